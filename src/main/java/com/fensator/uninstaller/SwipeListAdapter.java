/*
 * Fills the uninstaller list rows from a list of InstalledAppInfo. Each row shows the icon, name,
 * total size and an idle label, plus a checkbox that writes straight to the item's
 * isCheckboxSelected. Rows are recycled through a ViewHolder kept in the view tag, so every
 * visible field and the click listener are reset on each bind. The adapter reads the caller's list
 * directly and does not copy it.
 */
package com.fensator.uninstaller;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensator.opt.R;

import java.util.List;

public class SwipeListAdapter extends BaseAdapter {
	private List<InstalledAppInfo> data;
	private Context context;
	static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";
	static final String TF_PATH_DIGITAL = "fonts/digital.ttf";
	Typeface font_digital=null;
	Typeface font_xolonium=null;

	public SwipeListAdapter(Context context, List<InstalledAppInfo> data) {
		this.context = context;
		this.data = data;
		// Both typefaces are loaded from assets once per adapter, not once per row.
		font_xolonium = Typeface.createFromAsset(context.getAssets(), TF_PATH_XOLONIUM);
		font_digital = Typeface.createFromAsset(context.getAssets(), TF_PATH_DIGITAL);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public InstalledAppInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids are stable only while the list order does not change.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		 final InstalledAppInfo item = getItem(position);
		 final ViewHolder holder;
		 // A new row is inflated only when there is no view to recycle; otherwise the cached
		 // holder avoids repeated findViewById calls.
		 if (convertView == null)
		 {
			 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 convertView = inflater.inflate(R.layout.un_task_list_row, parent, false);
			 holder = new ViewHolder();
			 holder.icon = (ImageView) convertView.findViewById(R.id.id_task_image_icon);
			 holder.checkBox= (ImageView) convertView.findViewById(R.id.id_task_checkbox);
			 holder.parentCBLayout=(LinearLayout)convertView.findViewById(R.id.id_task_checkbox_lin);
			 holder.title = (TextView) convertView.findViewById(R.id.id_task_title); 
			 holder.idle = (TextView) convertView.findViewById(R.id.id_task_idle);
			 holder.size = (TextView) convertView.findViewById(R.id.id_task_size);
			 holder.parentBack=(LinearLayout)convertView.findViewById(R.id.back);
			 holder.backLeft = (TextView) convertView.findViewById(R.id.backTextLeft); 
			 holder.backRight = (TextView) convertView.findViewById(R.id.backTextRight);
			 convertView.setTag(holder);
		 }
		 else
		 {
			 holder = (ViewHolder) convertView.getTag();
		 }
		 
		
		 holder.idle.setTypeface(font_xolonium);
		 String summ;

		 // The long day count is cast to int: 0 shows "today", 1 shows "yesterday", and any other
		 // value shows the item's own dayStr text.
		 switch ((int) item.lastLaunchDay) 
		 {
		 case 0:
			 summ = context.getResources().getString(R.string.idle_today);
			 break;
		 case 1:
			 summ = context.getResources().getString(R.string.idle_yesterday);
			 break;
		 default:
			 summ =item.dayStr;
			 break;
		 }
		 // if idle>60 favorite - color to ORANGE!
		 if ((int) item.lastLaunchDay > 60)
		 {
			 holder.idle.setTextColor(context.getResources().getColor(R.color.color_text_orange));
		 }
		 else
		 {
			 // The colour is set in both branches because a recycled row may still carry orange
			 // from an earlier item.
			 holder.idle.setTextColor(context.getResources().getColor(R.color.color_text_white));
		 }
		 holder.idle.setText(summ);
		 
		 holder.backLeft.setTypeface(font_xolonium); 
		 holder.backRight.setTypeface(font_xolonium); 
		 holder.icon.setImageDrawable(item.icon);
		 holder.title.setTypeface(font_xolonium); 
		 holder.size.setTypeface(font_digital); 
		 holder.title.setText(item.appName);
		 // The displayed size is the sum stored in AppSize.totalSize, formatted by
		 // UninstallerMain.formatSize.
		 holder.size.setText(UninstallerMain.formatSize(item.appSize.totalSize));
		
		 // The checkbox image is set from the item's state on every bind, so a recycled row does
		 // not keep the previous item's check.
		 if(item.isCheckboxSelected)
		 {
			 holder.checkBox.setImageResource(R.drawable.checkbox_selector_on);
		 }
		 else
		 {
			 holder.checkBox.setImageResource(R.drawable.checkbox_selector_off);
		 }
		 
		 // A new listener is attached on every bind, so the click updates the item now shown in
		 // this row, not the one the view was first created for.
		 holder.parentCBLayout.setOnClickListener(new View.OnClickListener() {              
		        @Override  
		        public void onClick(View arg0) {
		        	// toggle the item's selection and its checkbox image
		        	if(item.isCheckboxSelected)
		        	{
		        		item.isCheckboxSelected=false;
		        		holder.checkBox.setImageResource(R.drawable.checkbox_selector_off);
		        	}
		        	else
		        	{
		        		item.isCheckboxSelected=true;
		        		holder.checkBox.setImageResource(R.drawable.checkbox_selector_on);
		        	}
		        }  
		    });   
		 		 
		 return convertView;
	}
		
	
	 /**
	  * Caches the row's child views so binding does not need to look them up again.
	  */
	 static class ViewHolder {
		 ImageView icon;
		 ImageView checkBox;
		 TextView title;
		 TextView idle;
		 TextView backLeft;
		 TextView backRight;
		 TextView size;
		 LinearLayout parentCBLayout;
		 LinearLayout parentBack;
	   }
	 
}

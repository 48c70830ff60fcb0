/*
 * Adapts a list of InstalledAppInfo to rows of app_task_list_row, each showing the app's icon,
 * name, total size and a checkbox image. getView reuses recycled rows through a ViewHolder stored
 * as the row's tag. It then rebinds every field, because a recycled row still shows the item it
 * last held. Tapping the checkbox area flips the item's isCheckboxSelected and swaps the image at
 * once, so the selection lives in the data objects rather than in the views.
 */
package com.fensator.appshare;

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

	/**
	 * Both fonts are loaded from assets once per adapter, in the constructor, rather than once per
	 * row.
	 */
	static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";	
	static final String TF_PATH_DIGITAL = "fonts/digital.ttf";	

    private Context context;
    /**
     * Held by reference, not copied, so changes the caller makes to the list are what getCount and
     * getItem see.
     */
    private List<InstalledAppInfo> data;
    
    Typeface font_digital = null ;
    Typeface font_xolonium = null ;


    public SwipeListAdapter(Context context, List<InstalledAppInfo> data) {
        this.context = context;
        this.data = data;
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
        // The id is just the position, so it does not follow an item if the list is reordered.
        return position;
    }

    static class ViewHolder {
    	ImageView icon;
        ImageView checkBox;
        LinearLayout parentCBLayout; 
        LinearLayout parentBack; 
        TextView title;
        TextView size;
        TextView backLeft; 
        TextView backRight; 
    } 

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder rowHolder ; 
    	final InstalledAppInfo item = getItem(position);
    	if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.app_task_list_row, parent, false);  
            rowHolder = new ViewHolder();
            
            rowHolder.icon = (ImageView)convertView.findViewById(R.id.id_task_image_icon) ;
	        rowHolder.checkBox = (ImageView)convertView.findViewById(R.id.id_task_checkbox) ;
            rowHolder.parentCBLayout = (LinearLayout)convertView.findViewById(R.id.id_task_checkbox_lin);
	        rowHolder.title = (TextView) convertView.findViewById(R.id.id_task_title);	
	        rowHolder.size = (TextView) convertView.findViewById(R.id.id_task_size);
	        rowHolder.parentBack =(LinearLayout)convertView.findViewById(R.id.back); 
	        rowHolder.backLeft = (TextView) convertView.findViewById (R.id.backTextLeft) ;
	        rowHolder.backRight = (TextView) convertView.findViewById (R.id.backTextRight) ;
            convertView.setTag(rowHolder);
        }else{
        	rowHolder = (ViewHolder)convertView.getTag();
        } 
    	
    	rowHolder.backLeft.setTypeface(font_xolonium);
    	rowHolder.backRight.setTypeface(font_xolonium);
        rowHolder.icon.setImageDrawable(item.icon);
    	rowHolder.title.setTypeface(font_xolonium);
    	rowHolder.size.setTypeface(font_digital);
    	rowHolder.title.setText(item.appName);
    	// Only totalSize is shown; the separate cache, data and code parts are not displayed.
    	rowHolder.size.setText(AppShareMain.formatSize(item.appSize.totalSize));
    	
    	// Both states are set explicitly, because a recycled row would otherwise keep the checkbox
    	// image of its previous item.
    	if (item.isCheckboxSelected){
    		rowHolder.checkBox.setImageResource(R.drawable.checkbox_selector_on);
    	}else{
    		rowHolder.checkBox.setImageResource(R.drawable.checkbox_selector_off);
    	}
    	
        // toggle the item's selection and its checkbox image
        rowHolder.parentCBLayout.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
    			// A new listener replaces the old one on every bind, so a recycled row toggles the
    			// item it currently shows, not the one it was inflated for.
    			if (item.isCheckboxSelected){
    				item.isCheckboxSelected = false ;
    	    		rowHolder.checkBox.setImageResource(R.drawable.checkbox_selector_off);
    			}else{
    				item.isCheckboxSelected = true ;
    				rowHolder.checkBox.setImageResource(R.drawable.checkbox_selector_on);
    			}    			
    		}
        });
        
        return convertView;
    }

}

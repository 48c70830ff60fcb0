/*
 * Binds a list of GameInfoItem objects to recycled rows of a swipe list, using one of two row
 * styles chosen by each item's isGameBooster flag. Plain app rows show the icon, name and
 * formatted task size plus a checkbox whose tap flips the item's isSelected field in place, so
 * whoever owns the list reads the selection from the same objects. Game rows show the summary, a
 * launch label on the swipe background and a blank checkbox. Because views are reused, every click
 * listener and the size color are cleared before the branch sets them for the current item.
 */
package com.fensator.gameboosterplus;

import android.content.Context;
import android.graphics.Color;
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

public class SwipeListGameAdapter extends BaseAdapter 
{
    private Context context;
    /**
     * The same list the caller holds; selection taps change its elements directly.
     */
    private List<GameInfoItem> data;
    static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf"; 
    Typeface font_xolonium = null;
    
    public SwipeListGameAdapter(Context context, List<GameInfoItem> data)
    {
            this.context = context;
            this.data = data;
            // The font is loaded once here and reused by every row.
            font_xolonium = Typeface.createFromAsset(context.getAssets(), TF_PATH_XOLONIUM);
    }

    @Override
    public int getCount()
    {
            return data.size();
    }

    @Override
    public GameInfoItem getItem(int position)
    {
            return data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
            // The position doubles as the id, so ids change if the list order changes.
            return position;
    }
    
    static class ViewHolder 
    {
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
    public View getView(int position, View convertView, ViewGroup parent)
    {
	    		ViewHolder holder = null;
	    		final GameInfoItem item = getItem(position);
	    		// New rows are inflated once and their child views cached in a ViewHolder tag; a
	    		// recycled row takes its cached holder.
	    		if (convertView == null)
	    		{
	    			LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    			convertView = mInflater.inflate(R.layout.gb_task_list_row, parent, false);
	    			holder = new ViewHolder(); 
	    			holder.icon = (ImageView) convertView.findViewById(R.id.id_task_image_icon);
	    			holder.checkBox = (ImageView) convertView.findViewById(R.id.id_task_checkbox);
	    			holder.parentCBLayout = (LinearLayout) convertView.findViewById(R.id.id_task_checkbox_lin);
	    			holder.title = (TextView) convertView.findViewById(R.id.id_task_title);
	    			holder.size = (TextView) convertView.findViewById(R.id.id_task_size);
	    			holder.backLeft = (TextView) convertView.findViewById(R.id.backTextLeft);
	    			holder.backRight = (TextView) convertView.findViewById(R.id.backTextRight);
	    			holder.parentBack = (LinearLayout) convertView.findViewById(R.id.back);
	    			convertView.setTag(holder);
	    		}
	    		else
	    		{
	    			holder = (ViewHolder) convertView.getTag();
	    		}
	    		holder.backLeft.setTypeface(font_xolonium);
	    		holder.backRight.setTypeface(font_xolonium);
	    		holder.size.setTextColor(context.getResources().getColor(R.color.color_theme_yellow));
	    		// A recycled row may still carry the checkbox or row listener of another item, so
	    		// both are removed before this item decides which to attach.
	    		holder.parentCBLayout.setOnClickListener(null);
	    		holder.parentCBLayout.setClickable(false);
	    		convertView.setOnClickListener(null);
	    		convertView.setClickable(false);
	    		
	    		if (!item.isGameBooster)
	    		{
		    			holder.icon.setImageDrawable(item.icon);
		            	holder.title.setTypeface(font_xolonium);
		            	holder.size.setTypeface(font_xolonium);
		            	holder.title.setText(item.appName);
		            	// The size is shown as text produced by GameBoosterMain.formatSize from
		            	// the item's taskSize.
		            	holder.size.setText(GameBoosterMain.formatSize(item.taskSize));
		        		if (item.isSelected)
		        			holder.checkBox.setImageResource(R.drawable.checkbox_selector_on);
		        	    else
		        	    	holder.checkBox.setImageResource(R.drawable.checkbox_selector_off);
		        		
		        	    // Captured as final so the click handler can update this row's checkbox
		        	    // image.
		        	    final ViewHolder checkHolder = holder;
		        	    holder.parentCBLayout.setOnClickListener(new View.OnClickListener() 
		        	    {
		        	    	@Override
		        	        public void onClick(View v) 
		        	        {
		        	    		// Toggles the flag on the item object itself, e.g. a selected item
		        	    		// becomes unselected and shows the off image; nothing else is
		        	    		// notified.
		        	    		if (item.isSelected)
		        	    		{
		        	    			item.isSelected = false;
		        	    		    checkHolder.checkBox.setImageResource(R.drawable.checkbox_selector_off);    			
		        	    		}
		        	    		else
		        	    		{
		        	    			item.isSelected = true;
		        	    		    checkHolder.checkBox.setImageResource(R.drawable.checkbox_selector_on);
		        	    		}
		        	        }
		        	    });
	    		}
	    		else
	    		{
	        			// Game rows get no checkbox listener, since the reset above left it null.
	        			holder.icon.setImageDrawable(item.icon);
						holder.title.setTypeface(font_xolonium);
						holder.size.setTypeface(font_xolonium);
						holder.title.setText(item.appName);
						holder.size.setText(item.summary);
						holder.backLeft.setText(R.string.gb_cd_launch);
						holder.parentBack.setBackgroundResource((R.drawable.ui_background_color_violet));
						holder.backRight.setText(R.string.gb_cd_launch);
					    holder.checkBox.setImageResource(R.drawable.btn_check_null);
						// Color and click listener are only set here; the lines above put a
						// recycled row back to the layout's color and no listener first.
						if (item.isAlreadyBoosted)
						{
							holder.size.setTextColor(Color.rgb(255, 209, 84)); 
							// Setting a listener makes the row clickable, so a tap on an already
							// boosted row is taken by this empty handler and does nothing.
							convertView.setOnClickListener(new View.OnClickListener() 
							{
							    	@Override
							        public void onClick(View v) 
							        {
							    		 
							        }
							 });
						}
	    		}
	    		return convertView;
    }
}

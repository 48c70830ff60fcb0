/*
 * Binds a list of GameInfoItem objects to rows of the transparent swipe-list layout, where every
 * row uses the game style regardless of isGameBooster. Each row shows the icon, name and summary,
 * a launch label on a transparent violet swipe background and a blank checkbox. Views are recycled
 * through a ViewHolder tag, so the size color and row click listener are reset on every bind
 * before an already boosted item sets its own color and listener.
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

public class SwipeListGameAdapterTransparent extends BaseAdapter 
{
    private Context context;
    private List<GameInfoItem> data;
    static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf"; 
    /**
     * Loaded once in the constructor and applied to every row's text views.
     */
    Typeface font_xolonium = null;
    
    public SwipeListGameAdapterTransparent(Context context, List<GameInfoItem> data)
    {
            this.context = context;
            this.data = data;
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
            // Ids are just positions, so they do not follow an item when the list is reordered.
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
	    		// Inflation and findViewById run only for a new row; recycled rows reuse the
	    		// cached holder.
	    		if (convertView == null)
	    		{
	    			LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    			convertView = mInflater.inflate(R.layout.gb_task_list_row_trans, parent, false);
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
	    		// Clearing the listener and clickable state undoes what a previous already boosted
	    		// item may have set on this recycled row.
	    		convertView.setOnClickListener(null);
	    		convertView.setClickable(false);
				holder.icon.setImageDrawable(item.icon);
				holder.title.setTypeface(font_xolonium);
				holder.size.setTypeface(font_xolonium);
				holder.title.setText(item.appName);
				holder.size.setText(item.summary);
				holder.backLeft.setText(R.string.gb_cd_launch);
				holder.parentBack.setBackgroundResource((R.drawable.ui_background_color_violet_trans));
				holder.backRight.setText(R.string.gb_cd_launch);
				// No checkbox listener is set here, so selection cannot be changed from this list.
				holder.checkBox.setImageResource(R.drawable.btn_check_null);
				// Text color and the empty click listener are set only here; a recycled row is put
				// back to the layout's color and no listener above.
				if (item.isAlreadyBoosted)
				{
						holder.size.setTextColor(Color.rgb(255, 164, 104)); 
						// The empty listener makes the row clickable, so taps on an already
						// boosted row are absorbed without effect.
						convertView.setOnClickListener(new View.OnClickListener() 
						{
						    	@Override
						        public void onClick(View v) 
						        {
						    		 
						        }
						 });
				}
	    		return convertView;
    }
}

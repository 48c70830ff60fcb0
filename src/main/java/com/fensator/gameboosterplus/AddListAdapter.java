/*
 * Binds each AddListItem from a list shared with AddListActivity to an inflated gb_add_list_row,
 * reusing recycled rows through a ViewHolder kept in the view's tag. Row colors and labels follow
 * the item's mode. The row button applies the change and removes the row itself.
 */
package com.fensator.gameboosterplus;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensator.opt.R;

import java.util.List;

public class AddListAdapter extends BaseAdapter {
static final String TF_PATH_XOLONIUM ="fonts/xolonium.otf";
Typeface font_xolonium = null;
    private Context context;
    /**
     * The same list instance the activity changes, so its edits show after notifyDataSetChanged.
     */
    private List<AddListItem> data;

    public AddListAdapter(Context context, List<AddListItem> data) {
        this.context = context;
        this.data = data;
        
        // The typeface is loaded once here and reused for every row.
        font_xolonium = Typeface.createFromAsset(context.getAssets(), TF_PATH_XOLONIUM);


    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public AddListItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when a row is removed.
        return position;
    }

    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final AddListItem item = getItem(position);
		// Child views are looked up only on inflation; recycled rows get their holder back from
		// the tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.gb_add_list_row, parent,
					false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.id_add_image_icon);
			holder.title = (TextView) convertView
					.findViewById(R.id.id_add_title);
			
			holder.backLeft=(TextView) convertView
					.findViewById(R.id.backTextLeft);
			holder.backRight=(TextView) convertView
					.findViewById(R.id.backTextRight);
			holder.bAdd=(Button) convertView
					.findViewById(R.id.button_row_add);
			
			holder.parentBack=(LinearLayout)
		convertView.findViewById(R.id.back);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
	
	holder.backLeft.setTypeface(font_xolonium);
	holder.backRight.setTypeface(font_xolonium);
	holder.bAdd.setTypeface(font_xolonium);
	
	// Add modes (below REMOVETYPE_IGTASK) use violet and cd_add, and remove modes use red and
	// cd_remove. Both branches set every field, so a recycled row never keeps the other mode's
	// look.
	if(item.addType<AddListItem.REMOVETYPE_IGTASK){
		holder.parentBack.setBackgroundResource(R.drawable.ui_background_color_violet);
		holder.bAdd.setText(R.string.cd_add);
		holder.backLeft.setText(R.string.cd_add);
		holder.backRight.setText(R.string.cd_add);
	}else{
		holder.parentBack.setBackgroundResource(R.drawable.ui_background_color_red);
		holder.bAdd.setText(R.string.cd_remove);
		holder.backLeft.setText(R.string.cd_remove);
		holder.backRight.setText(R.string.cd_remove);
	}

	// A new listener is set on every bind and captures this call's position and item. A click
	// saves the change through Added, then removes that index from the shared list.
	holder.bAdd.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			item.Added();
			data.remove(position);
			notifyDataSetChanged();
		}
	});
	holder.icon.setImageDrawable(item.icon);
	holder.title.setTypeface(font_xolonium);
	holder.title.setText(item.appName);

	return convertView;
}

/**
 * Caches the row's child views so getView skips findViewById on reuse.
 */
static class ViewHolder {

	ImageView icon;

	TextView title;
	TextView backLeft;
	TextView backRight;
	Button bAdd;
LinearLayout parentBack;

}

}

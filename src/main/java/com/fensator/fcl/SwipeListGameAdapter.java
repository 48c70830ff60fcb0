/*
 * Adapts a list of GameInfoItem to swipe rows: the front shows the icon, name and block state, and
 * the back shows two launch labels. Tapping the front flips the item's isSelected and saves the
 * change through AddToBlockedList or RemoveFromBlockedList. It then repaints the row and sets
 * FCLMain.needUpdate. The list is held by reference, so callers must notify the adapter after
 * changing it.
 */
package com.fensator.fcl;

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

public class SwipeListGameAdapter extends BaseAdapter {
	private Context context;
	private List<GameInfoItem> data;
	
	Typeface font_xolonium = null;
	static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";

	public SwipeListGameAdapter(Context context, List<GameInfoItem> data) {
		this.context = context;
		this.data = data;
		// Loaded once per adapter and shared by every row.
		font_xolonium = Typeface.createFromAsset(context.getAssets(), TF_PATH_XOLONIUM);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public GameInfoItem getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final GameInfoItem item = getItem(position);
		final ViewHolder holder;

		// Child views are looked up once per inflated row and kept in a ViewHolder tag, which
		// recycled rows reuse.
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.fc_task_list_row,
					parent, false);

			holder = new ViewHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.id_task_image_icon);
			holder.blockUnblock = (TextView) convertView
					.findViewById(R.id.id_task_checkbox);
			holder.parentCBLayout = (LinearLayout) convertView
					.findViewById(R.id.front);
			holder.title = (TextView) convertView
					.findViewById(R.id.id_task_title);
			holder.size = (TextView) convertView.findViewById(R.id.id_task_size);
			holder.backLeft = (TextView)convertView.findViewById(R.id.backTextLeft);
			holder.backRight = (TextView)convertView.findViewById(R.id.backTextRight);
			holder.parentBack = (LinearLayout) convertView
					.findViewById(R.id.back);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.backLeft.setTypeface(font_xolonium);
		holder.backRight.setTypeface(font_xolonium);
		
		holder.icon.setImageDrawable(item.icon);
		holder.blockUnblock.setTypeface(font_xolonium);
		holder.title.setTypeface(font_xolonium);
		holder.size.setTypeface(font_xolonium);

		holder.title.setText(item.appName);
		holder.backLeft.setText(R.string.fc_cd_launch);
		holder.parentBack.setBackgroundResource(R.drawable.ui_background_color_violet);
		holder.backRight.setText(R.string.fc_cd_launch);
		
		// isSelected means the app is on the block list: it shows green with an unblock label,
		// otherwise red with a block label.
		if (item.isSelected) {
			holder.blockUnblock
					.setBackgroundResource(R.drawable.button_color_green);
			holder.blockUnblock.setText(R.string.fc_cd_unblock);
			holder.size.setText(R.string.fc_cd_blocked);
		} else {
			holder.blockUnblock.setBackgroundResource(R.drawable.button_color_red);
			holder.blockUnblock.setText(R.string.fc_cd_block);
			holder.size.setText(R.string.fc_cd_unblocked);
		}

		// A new listener is set on every bind, because a recycled row would otherwise act on the
		// item it was first bound to.
		holder.parentCBLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The item flag and the stored list change together here, and the row's views are
				// updated directly without notifying the adapter.
				if (item.isSelected) {
					item.isSelected = false;
					item.RemoveFromBlockedList();
					holder.blockUnblock.setBackgroundResource(R.drawable.button_color_red);
					holder.blockUnblock.setText(R.string.fc_cd_block);
					holder.size.setText(R.string.fc_cd_unblocked);
				} else {
					item.isSelected = true;
					item.AddToBlockedList();
					holder.blockUnblock
							.setBackgroundResource(R.drawable.button_color_green);
					holder.blockUnblock.setText(R.string.fc_cd_unblock);
					holder.size.setText(R.string.fc_cd_blocked);
				}
				FCLMain.needUpdate = true;
			}

		});

		return convertView;
	}

	/**
	 * Caches the row's child views so getView skips findViewById on recycled rows.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView title;
		TextView size;
		TextView backLeft;
		TextView backRight;
		TextView blockUnblock;
		LinearLayout parentCBLayout;
		LinearLayout parentBack;
	}
}

/*
 * Binds a list of InstalledAppInfo entries to rows of bk_task_list_row, each showing an icon, the
 * app name, its formatted total size and a selection checkbox. Rows are recycled through a
 * ViewHolder stored as the view's tag. The two typefaces are loaded once in the constructor and
 * applied on every bind. Tapping the checkbox area flips isCheckboxSelected on the list element
 * itself, so the selection lives in the shared data rather than in the row view and survives
 * scrolling.
 */
package com.fensator.backup;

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

	private Context context;
	/**
	 * Held by reference, so the checkbox listener writes selection flags straight into these
	 * elements.
	 */
	private List<InstalledAppInfo> data;

	Typeface font_xolonium = null;
	Typeface font_digital = null;

	static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";
	static final String TF_PATH_DIGITAL = "fonts/digital.ttf";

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
		// The row position doubles as the ID, so an ID follows the slot, not the app, if the list
		// is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

 		final ViewHolder holder;
		final InstalledAppInfo item = getItem(position);

		if (convertView == null) {

			final LayoutInflater mInflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// Inflated against parent without attaching, so the row's layout params are applied.
			convertView = mInflater.inflate(R.layout.bk_task_list_row, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.id_task_image_icon);
			holder.checkBox = (ImageView) convertView.findViewById(R.id.id_task_checkbox);
			holder.parentCBLayout = (LinearLayout) convertView.findViewById(R.id.id_task_checkbox_lin);
			holder.title = (TextView) convertView.findViewById(R.id.id_task_title);
			holder.size = (TextView) convertView.findViewById(R.id.id_task_size);
			holder.parentBack = (LinearLayout) convertView.findViewById(R.id.back);
			holder.backLeft = (TextView) convertView.findViewById(R.id.backTextLeft);
			holder.backRight = (TextView) convertView.findViewById(R.id.backTextRight);
			convertView.setTag(holder);
		} else {
			// A recycled row still carries its old listener and images, so everything below is set
			// again for the current item.
			holder = (ViewHolder) convertView.getTag();
		}

		holder.backLeft.setTypeface(font_xolonium);
		holder.backRight.setTypeface(font_xolonium);

		holder.icon.setImageDrawable(item.icon);

		holder.title.setTypeface(font_xolonium);
		holder.size.setTypeface(font_digital);

		holder.title.setText(item.appName);
		// Size text is BackupMain.formatSize applied to appSize.totalSize.
		holder.size.setText(BackupMain.formatSize(item.appSize.totalSize));

		if (item.isCheckboxSelected)
			holder.checkBox.setImageResource(R.drawable.checkbox_selector_on);
		else
			holder.checkBox.setImageResource(R.drawable.checkbox_selector_off);

		// A new listener is attached on each bind so it captures the current item rather than the
		// one the recycled row showed before.
		holder.parentCBLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Swaps the image directly instead of calling notifyDataSetChanged, so only this
				// row's checkbox changes.
				if (item.isCheckboxSelected) {
					item.isCheckboxSelected = false;
					holder.checkBox.setImageResource(R.drawable.checkbox_selector_off);
				} else {
					item.isCheckboxSelected = true;
					holder.checkBox.setImageResource(R.drawable.checkbox_selector_on);

				}
			}
		});

		return convertView;
	}

	/**
	 * Caches the row's child views so that findViewById runs only when a row is first inflated.
	 */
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
}

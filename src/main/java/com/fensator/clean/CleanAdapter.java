/*
 * Feeds a sticky-header list of CleanItem rows, grouping rows by each item's headerType and
 * showing a title, summary, icon and optional checkbox per row. The item list and section start
 * indices are passed in and held in static fields, so the newest adapter's lists are what every
 * instance reads. Row and icon clicks call the item's Launch with the given Handler, and checkbox
 * clicks flip isCheckboxSelected on the item itself. The SectionIndexer methods map between
 * positions and sections through the start indices, whose titles come from the cl_privacy_headers
 * array.
 */
package com.fensator.clean;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fensator.opt.R;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Cleaning data adapter
 */
@SuppressLint("NewApi")
public class CleanAdapter extends BaseAdapter implements
		StickyListHeadersAdapter, SectionIndexer {
	private LayoutInflater mInflater;
	/**
	 * Index 0 titles the headerType 0 section and index 1 titles the headerType 3 section.
	 */
	private String[] mHeaderStrings;
	Context cont = null;

	/**
	 * Both typefaces are loaded once in the constructor and reused for every bound row and header.
	 */
	Typeface font_xolonium = null;
	Typeface font_digital = null;
	static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";
	static final String TF_PATH_DIGITAL = "fonts/digital.ttf";

	// ListItems to display
	private static List<CleanItem> mPrivacyItems = new ArrayList<CleanItem>();
	/**
	 * Start position of each section in mPrivacyItems, in ascending order; getHeaderView reads
	 * entries 0 and 1 for its counts.
	 */
	private static List<Integer> mHeaderIndices = new ArrayList<Integer>();
	
	Handler mhand;

	/**
	 * The lists are kept by reference, not copied, so later changes by the caller show after
	 * notifySub, and clear empties the caller's lists too.
	 */
	public CleanAdapter(Context context, List<CleanItem> items,
			List<Integer> headers, Handler hand) {

		// Initializations
		cont = context;
		mInflater = LayoutInflater.from(context);
		mHeaderStrings = context.getResources().getStringArray(
				R.array.cl_privacy_headers);
		mPrivacyItems = items;
		mHeaderIndices = headers;

		// Create the fonts
		font_xolonium = Typeface.createFromAsset(cont.getAssets(),
				TF_PATH_XOLONIUM);
		font_digital = Typeface.createFromAsset(cont.getAssets(),
				TF_PATH_DIGITAL);
		
		mhand = hand;

	}

	@Override
	public int getCount() {
		return mPrivacyItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mPrivacyItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the slot, not the item.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// A fresh row is inflated and its child views cached in a ViewHolder tag, so recycled rows
		// skip the lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.cl_privacy_list_item,
					parent, false);
			holder.viewTitle = (TextView) convertView
					.findViewById(R.id.id_privacy_item_title);
			holder.viewSummary = (TextView) convertView
					.findViewById(R.id.id_privacy_item_summary);
			holder.viewIcon = (ImageView) convertView
					.findViewById(R.id.id_privacy_item_image_icon);
			holder.viewCheckbox = (ImageView) convertView
					.findViewById(R.id.id_privacy_item_checkbox);
			holder.viewTextLin = (LinearLayout) convertView.findViewById(R.id.id_privacy_item_text_lin);
			convertView.setTag(holder);
		} else {
			// Recycle existing view
			holder = (ViewHolder) convertView.getTag();
		}

		// position is captured by the listeners. Because the holder is recycled, listeners are set
		// again on every bind so they point at the current row.
		holder.viewTitle.setTypeface(font_xolonium);
		holder.viewTitle.setText(mPrivacyItems.get(position).title);

		holder.viewSummary.setTypeface(font_xolonium);
		holder.viewSummary.setText(mPrivacyItems.get(position).summary);

		holder.viewIcon.setImageDrawable(mPrivacyItems.get(position).icon);
		
		holder.viewTextLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Launch the item
				mPrivacyItems.get(position).Launch(mhand);
				
			}
		});
		holder.viewIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Launch the item
				mPrivacyItems.get(position).Launch(mhand);
				
			}
		});
		

		// ---Checkbox
		if (mPrivacyItems.get(position).isCheckboxNeeded) {
			// The drawable is set on every bind because a recycled view may still show another
			// row's state.
			if (mPrivacyItems.get(position).isCheckboxSelected) {
				holder.viewCheckbox.setImageDrawable(cont.getResources()
						.getDrawable(R.drawable.checkbox_selector_on));
				
			} else {
				holder.viewCheckbox.setImageDrawable(cont.getResources()
						.getDrawable(R.drawable.checkbox_selector_off));
				
			}
			// The click flips the flag on the item and swaps the drawable directly, without
			// notifying the adapter.
			holder.viewCheckbox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mPrivacyItems.get(position).isCheckboxSelected) {
						mPrivacyItems.get(position).isCheckboxSelected = false;
						holder.viewCheckbox.setImageDrawable(cont
								.getResources().getDrawable(
										R.drawable.checkbox_selector_off));

					} else {
						mPrivacyItems.get(position).isCheckboxSelected = true;
						holder.viewCheckbox.setImageDrawable(cont
								.getResources().getDrawable(
										R.drawable.checkbox_selector_on));

					}

				}
			});

			

			
				// Types 1 and 2 add the count to the title: title "Cache" with numPrivacy 5
				// becomes "Cache (5)", and the span from 5 to 9 colours " (5)" off-white. This
				// runs only for rows with a checkbox.
				if (mPrivacyItems.get(position).alwaysPresentType == 1
						|| mPrivacyItems.get(position).alwaysPresentType == 2) {
					// Also add the number to the title
					SpannableString text = new SpannableString(
							mPrivacyItems.get(position).title
									+ " ("
									+ Integer
											.toString(mPrivacyItems.get(position).numPrivacy)
									+ ")");
					text.setSpan(
							new ForegroundColorSpan(cont.getResources()
									.getColor(R.color.color_text_off_white)),
							(mPrivacyItems.get(position).title.length()),
							text.length(), 0);
					holder.viewTitle.setText(text, TextView.BufferType.SPANNABLE);
				} //else title is ok 
				
			
		
			

		} else {
			// No Checkbox needed
			holder.viewCheckbox.setImageDrawable(cont.getResources()
					.getDrawable(R.drawable.btn_check_null));

		}

		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.cl_privacy_list_header,
					parent, false);
			holder.headerTitle = (TextView) convertView
					.findViewById(R.id.id_privacy_header_title);
			holder.numChild = (TextView) convertView
					.findViewById(R.id.id_privacy_header_text_num_children);
			holder.headerIcon = (ImageView) convertView
					.findViewById(R.id.id_privacy_header_image_icon);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// Set Typefaces
		holder.headerTitle.setTypeface(font_xolonium);
		holder.numChild.setTypeface(font_digital);
		// Any exception here leaves the header views as inflated or recycled.
		try {
			// Header types other than 0 and 3 leave the header views unchanged.
			switch (mPrivacyItems.get(position).headerType) {
			case 0:
				// Set Text
				holder.headerTitle.setText(mHeaderStrings[0]);
				// The count is the gap between the first two starts; indices [0, 4] show 4.
				holder.numChild
						.setText(Integer
								.toString(mHeaderIndices.get(1).intValue()
										- mHeaderIndices.get(0).intValue()));
				holder.headerIcon.setImageDrawable(cont.getResources()
						.getDrawable(R.drawable.icon_hc));
				break;
			case 3:
				// Manual Clean Items
				// Set Text
				holder.headerTitle.setText(mHeaderStrings[1]);
				try { //Get the count
					// The count runs from the second start to the end; 10 items with indices [0,
					// 4] show 6, and fewer than two indices fall back to 0.
					holder.numChild
					.setText(Integer
							.toString(mPrivacyItems.size()
									- mHeaderIndices.get(1).intValue()));
				} catch (Exception e) {
					//If none take
					holder.numChild
					.setText(Integer
							.toString(0));
				}
				
				holder.headerIcon.setImageDrawable(cont.getResources()
						.getDrawable(R.drawable.icon_manual_clean));
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}

		return convertView;
	}

	/**
	 * Consecutive items sharing a headerType share one header.
	 */
	@Override
	public long getHeaderId(int position) {
		// return the header for each item
		return mPrivacyItems.get(position).headerType;
	}

	@Override
	public int getPositionForSection(int section) {
		// Out-of-range sections are clamped: with two indices, section 5 becomes 1 and -2 becomes
		// 0; the list must hold at least one index.
		if (section >= mHeaderIndices.size()) {
			section = mHeaderIndices.size() - 1;
		} else if (section < 0) {
			section = 0;
		}
		return mHeaderIndices.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the section before the first start greater than the position: with indices [0,
		// 4], position 2 gives 0, position 7 falls through to 1, and a position below the first
		// start gives -1.
		for (int i = 0; i < mHeaderIndices.size(); i++) {
			if (position < mHeaderIndices.get(i)) {
				return i - 1;
			}
		}
		return mHeaderIndices.size() - 1;
	}

	@Override
	public Object[] getSections() {
		return mHeaderStrings;
	}

	/**
	 * Resets titles, indices and items together, then refreshes the list so it shows as empty.
	 */
	public void clear() {
		mHeaderStrings = new String[0];
		mHeaderIndices.clear();
		mPrivacyItems.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Lets callers refresh the list after changing items they hold.
	 */
	public void notifySub() {
		notifyDataSetChanged();
	}

	class HeaderViewHolder {
		TextView headerTitle;
		TextView numChild;
		ImageView headerIcon;
	}

	class ViewHolder {
		TextView viewTitle;
		TextView viewSummary;
		ImageView viewIcon;
		ImageView viewCheckbox;
		LinearLayout viewTextLin;
	}
}

/*
 * Feeds a sticky-header list of InstalledAppInfo rows split into two groups: not installed (header
 * id 0) and installed (header id 1). The constructor records where each group starts in
 * mHeaderIndices. getHeaderView and the section lookups read those starts, so the list must arrive
 * with every not-installed entry before every installed one. Each row shows name, version, size
 * and icon. Tapping the text or the icon calls install on the entry with the adapter's Handler,
 * and the checkbox flips isCheckboxSelected on the entry itself.
 */
package com.fensator.backup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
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

@SuppressLint("NewApi")
public class AppBackupAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer{

	/**
	 * Section titles from R.array.install_headers: index 0 titles the not-installed group and
	 * index 1 the installed group; getSections returns this array as is.
	 */
	private String[] mHeaderStrings;
	private LayoutInflater mInflater;
	/**
	 * The list this adapter was given; clear() empties that list.
	 */
	private List<InstalledAppInfo> mAllApkInfo = new ArrayList<InstalledAppInfo>();
	/**
	 * This adapter's section starts, 0 and then the first installed position.
	 */
	private List<Integer> mHeaderIndices = new ArrayList<Integer>();
	Context cont = null;

	static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";
	Typeface font_xolonium = null;
	
	static final String TF_PATH_DIGITAL = "fonts/digital.ttf";
	Typeface font_digital = null;
	/**
	 * Handed to every InstalledAppInfo.install call, which posts its dialog through it.
	 */
	Handler handler;

	public AppBackupAdapter(Context context, List<InstalledAppInfo> installedAppInfo, Handler hand) {
		this.cont = context;
		mInflater = LayoutInflater.from(context);
		mHeaderStrings = context.getResources().getStringArray(R.array.install_headers);
		mAllApkInfo = installedAppInfo;
		// Section 0 always starts at row 0; if no entry is installed the loop adds nothing and the
		// list stays [0]. Example: installed flags F,F,F,T,T give [0, 3].
		mHeaderIndices.add(0, 0);
		handler = hand;
		for(int i=0;i<mAllApkInfo.size(); i++){
			if(mAllApkInfo.get(i).isInstalled){
				mHeaderIndices.add(1, i);
				break;
			}
		}
		// Fonts are loaded once here and reused on every row and header bind.
		font_xolonium = Typeface.createFromAsset(cont.getAssets(), TF_PATH_XOLONIUM);
		font_digital = Typeface.createFromAsset(cont.getAssets(), TF_PATH_DIGITAL);
	}

	@Override
	public int getCount() {
		return mAllApkInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return mAllApkInfo.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;

		// Recycled rows carry their ViewHolder in the tag, so findViewById runs only when a row is
		// first inflated.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.bk_app_controller_list_item, parent, false);
			viewHolder.viewTitle = (TextView) convertView.findViewById(R.id.id_app_controller_item_title);
			viewHolder.viewSummary = (TextView) convertView.findViewById(R.id.id_app_controller_item_summary);
			viewHolder.viewSize = (TextView) convertView.findViewById(R.id.id_app_controller_item_size);
			viewHolder.viewIcon = (ImageView) convertView.findViewById(R.id.id_app_controller_item_image_icon);
			viewHolder.viewCheckbox = (ImageView) convertView.findViewById(R.id.id_app_controller_item_checkbox);
			viewHolder.viewTextLin = (LinearLayout) convertView.findViewById(R.id.id_app_controller_item_text_lin);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.viewTitle.setTypeface(font_xolonium);
		viewHolder.viewTitle.setText(mAllApkInfo.get(position).appName);
		viewHolder.viewSummary.setTypeface(font_xolonium);
		viewHolder.viewSummary.setText(mAllApkInfo.get(position).version);
		viewHolder.viewSize.setTypeface(font_xolonium);
		viewHolder.viewSize.setText(BackupMain.formatSize(mAllApkInfo.get(position).appSize.totalSize));
		viewHolder.viewIcon.setImageDrawable(mAllApkInfo.get(position).icon);
		// Listeners are set again on every bind, so a recycled row acts on its current position
		// and not on the one it was inflated for.
		viewHolder.viewTextLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAllApkInfo.get(position).install(handler);
			}
		});
		

		
		viewHolder.viewIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mAllApkInfo.get(position).install(handler);
			}
		});
		// The image is picked from the entry's flag on each bind, so a recycled row never shows
		// another entry's check state.
		if(mAllApkInfo.get(position).isCheckboxSelected)
			viewHolder.viewCheckbox.setImageDrawable(cont.getResources().getDrawable(R.drawable.checkbox_selector_on));
		else
			viewHolder.viewCheckbox.setImageDrawable(cont.getResources().getDrawable(R.drawable.checkbox_selector_off));
		// Flips the flag on the entry and swaps the image directly, without notifyDataSetChanged;
		// the next bind reads the same flag.
		viewHolder.viewCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mAllApkInfo.get(position).isCheckboxSelected){
					mAllApkInfo.get(position).isCheckboxSelected = false;
					viewHolder.viewCheckbox.setImageDrawable(cont.getResources().getDrawable(R.drawable.checkbox_selector_off));
				}
				else{
					mAllApkInfo.get(position).isCheckboxSelected = true;
					viewHolder.viewCheckbox.setImageDrawable(cont.getResources().getDrawable(R.drawable.checkbox_selector_on));
				}
			}
		});

		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		final HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.bk_app_controller_list_header, parent, false);
			holder.headerTitle = (TextView) convertView.findViewById(R.id.id_app_controller_header_title);
			holder.numChild = (TextView) convertView.findViewById(R.id.id_app_controller_header_text_num_children);
			holder.headerIcon = (ImageView) convertView.findViewById(R.id.id_app_controller_header_image_icon);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		
		holder.headerTitle.setTypeface(font_xolonium);
		holder.numChild.setTypeface(font_digital);
		// Counts come from the group start. With 10 entries and the first installed at 4, the
		// installed header shows 10-4=6 and the other header shows 4.
		if(mAllApkInfo.get(position).isInstalled){
			holder.headerTitle.setText(mHeaderStrings[1]);
			holder.numChild.setText(Integer.toString(mAllApkInfo.size()-mHeaderIndices.get(1)));
		}
		else{
			holder.headerTitle.setText(mHeaderStrings[0]);
			// With no installed entry mHeaderIndices has no index 1, so get throws and the count
			// falls back to the whole list size.
			try{
				holder.numChild.setText(Integer.toString(mHeaderIndices.get(1)));
			}catch(Exception e){
				holder.numChild.setText(Integer.toString(mAllApkInfo.size()));
			}
		}
		holder.headerIcon.setImageDrawable(cont.getResources().getDrawable(R.drawable.ic_launcher));
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Uses the same test as getHeaderView, so the sticky list starts a new header exactly
		// where this id changes.
		return mAllApkInfo.get(position).isInstalled ? 1 : 0;
	}

	@Override
	public int getPositionForSection(int section) {
		// Out-of-range sections are clamped. With starts [0, 4], section 5 becomes 1 and returns
		// 4, and section -1 becomes 0 and returns 0.
		if (section >= mHeaderIndices.size()) {
			section = mHeaderIndices.size() - 1;
		} else if (section < 0) {
			section = 0;
		}
		return mHeaderIndices.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the section before the first start past position. With [0, 4], position 2 stops
		// at i=1 and gives 0, while position 7 matches nothing and gives the last section, 1.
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
	 * Empties the given list as well, so any other adapter on it sees no data.
	 */
	public void clear(){
		// Titles and starts are reset along with the rows, so nothing from the old data is left
		// behind.
		mHeaderStrings = new String[0];
		mHeaderIndices.clear();
		mAllApkInfo.clear();
		notifyDataSetChanged();
	}

	/**
	 * Holds a row's child views in its tag so that a rebind skips the view lookups;
	 * HeaderViewHolder does the same for headers.
	 */
	class ViewHolder {
		TextView viewTitle;
		TextView viewSummary;
		TextView viewSize;
		ImageView viewIcon;
		ImageView viewCheckbox;
		LinearLayout viewTextLin;
	}

	class HeaderViewHolder {
		TextView headerTitle;
		TextView numChild;
		ImageView headerIcon;
	}

	
}

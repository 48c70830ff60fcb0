package com.fensator.gameboosterplus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fensator.opt.R;

/**
 * Side menu of GameBoosterMain with two rows: add games and remove games, both through
 * AddListActivity in the matching mode.
 */
public class SampleListFragment extends ListFragment {
	/**
	 * Assigned in SampleAdapter's constructor, so it stays null until the adapter is built.
	 */
	Context cont;
	Typeface font_xolonium = null;
	static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.gb_menu_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Built before the first cont lookup below, because its constructor is what assigns cont.
		SampleAdapter adapter = new SampleAdapter(getActivity());
		adapter.add(new SampleItem(cont.getResources().getString(R.string.gb_menu_add_games), 0));
		adapter.add(new SampleItem(cont.getResources().getString(R.string.gb_menu_remove_games), 0));
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		switch (position) {
		case 0: {
			Intent in = new Intent(cont, AddListActivity.class);
			in.putExtra(AddListActivity.ADDTYPEKEY, AddListItem.ADDTYPE_GAME);
			startActivity(in);
			GameBoosterMain.menu.toggle(true);
			break;
		}
		case 1: {
			// AddListActivity closes the menu itself when it leaves remove mode.
			Intent in = new Intent(cont, AddListActivity.class);
			in.putExtra(AddListActivity.ADDTYPEKEY, AddListItem.REMOVETYPE_GAME);
			startActivity(in);
			break;
		}
		}
	}

	private class SampleItem {
		public String tag;
		public int iconRes;

		public SampleItem(String tag, int iconRes) {
			this.tag = tag;
			this.iconRes = iconRes;
		}
	}

	/**
	 * The constructor also fills the outer fragment's cont and font, which onActivityCreated and
	 * getView read.
	 */
	public class SampleAdapter extends ArrayAdapter<SampleItem> {

		public SampleAdapter(Context context) {
			super(context, 0);
			cont = context;
			font_xolonium = Typeface.createFromAsset(cont.getAssets(), TF_PATH_XOLONIUM);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.gb_list_menu_row, null);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
			icon.setImageResource(getItem(position).iconRes);
			TextView title = (TextView) convertView.findViewById(R.id.row_title);
			title.setTypeface(font_xolonium);
			title.setText(getItem(position).tag);
			return convertView;
		}
	}
}

/*
 * The side menu of the Battery screen: one row with an ON/OFF button for each saver setting that
 * BatOff, BatOn, Battery and UpdateService read from the default preferences, and a row that shows
 * the saver log (the LOG string of "MyPref") in Battery's info dialog. A tap on any other row
 * closes the menu. SampleAdapter's constructor sets cont and prefs, so it is built first in
 * onActivityCreated.
 */
package com.fensator.bat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fensator.opt.R;

public class SampleListFragment extends ListFragment {
	Context cont;
	SharedPreferences prefs;

	Typeface font_xolonium = null;
	static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";

	/**
	 * The settings of rows 0 to 2 and the value each has while never set, the same defaults the
	 * readers use: true for checkBoxbtonoff leaves Bluetooth alone, for checkBoxsbonoff leaves
	 * the brightness alone, and for checkBoxscreenlogonoff logs each screen on and off.
	 */
	static final String[] SETTINGS = { "checkBoxbtonoff", "checkBoxsbonoff", "checkBoxscreenlogonoff" };
	static final boolean[] DEFAULTS = { false, false, true };
	static final int ROW_LOG = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bt_menu_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SampleAdapter adapter = new SampleAdapter(getActivity());
		adapter.add(cont.getResources().getString(R.string.bt_menu_bluetooth));
		adapter.add(cont.getResources().getString(R.string.bt_menu_brightness));
		adapter.add(cont.getResources().getString(R.string.bt_menu_screenlog));
		adapter.add(cont.getResources().getString(R.string.bt_menu_log));
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		switch (position) {
		case ROW_LOG:
			String log = cont.getSharedPreferences(Battery.prefName, Context.MODE_PRIVATE).getString("LOG", "");
			if (log.length() == 0)
				log = cont.getResources().getString(R.string.bt_log_empty);
			((Battery) getActivity()).infoDialog(log);
			break;

		default:
			Battery.menu.toggle(true);
			break;
		}
	}

	public class SampleAdapter extends ArrayAdapter<String> {
		public SampleAdapter(Context context) {
			super(context, 0);
			cont = context;
			font_xolonium = Typeface.createFromAsset(cont.getAssets(), TF_PATH_XOLONIUM);
			prefs = PreferenceManager.getDefaultSharedPreferences(cont);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their earlier state, so visibility, text and listener are set on
			// every call.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.bt_list_menu_row, null);
			}
			TextView title = (TextView) convertView.findViewById(R.id.row_title);
			title.setTypeface(font_xolonium);
			title.setText(getItem(position));
			final Button but = (Button) convertView.findViewById(R.id.bt_button_menu_setting);
			but.setTypeface(font_xolonium);

			if (position < SETTINGS.length) {
				final String key = SETTINGS[position];
				final boolean def = DEFAULTS[position];
				but.setVisibility(View.VISIBLE);
				showState(but, prefs.getBoolean(key, def));
				// The stored value is read again on each tap, so the tap flips what is saved.
				but.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean on = !prefs.getBoolean(key, def);
						prefs.edit().putBoolean(key, on).commit();
						showState(but, on);
					}
				});
			} else {
				but.setVisibility(View.GONE);
			}
			return convertView;
		}

		private void showState(Button but, boolean on) {
			if (on) {
				but.setBackgroundResource(R.drawable.button_color_green);
				but.setText(R.string.cd_on);
			} else {
				but.setBackgroundResource(R.drawable.button_color_red);
				but.setText(R.string.cd_off);
			}
		}
	}
}

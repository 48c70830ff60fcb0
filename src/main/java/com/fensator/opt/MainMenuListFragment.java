package com.fensator.opt;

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

import com.fensator.appshare.AppShareMain;
import com.fensator.backup.BackupMain;
import com.fensator.bat.Battery;
import com.fensator.clean.CleanerPlus;
import com.fensator.fcl.FCLMain;
import com.fensator.network.NetworkRestart;

/**
 * List fragment for the hub's side menu: one row for each of the eight tools. A row opens the same
 * activity as the tool's button in OptMain.onClick, then closes the menu.
 */
public class MainMenuListFragment extends ListFragment {
	Typeface font_xolonium = null;
	static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";
	Context cont;

	/** The tools in row order, each with its title and the activity it opens. */
	private static final int[] TITLES = { R.string.opt_tool_fcl, R.string.opt_tool_cleaner,
			R.string.opt_tool_gb, R.string.opt_tool_bat, R.string.opt_tool_un,
			R.string.opt_tool_bk, R.string.opt_tool_appshare, R.string.opt_tool_net };
	private static final Class<?>[] TOOLS = { FCLMain.class, CleanerPlus.class,
			com.fensator.gameboosterplus.GameBoosterMain.class, Battery.class,
			com.fensator.uninstaller.UninstallerMain.class, BackupMain.class, AppShareMain.class,
			NetworkRestart.class };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.opt_menu_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SampleAdapter adapter = new SampleAdapter(getActivity());
		for (int i = 0; i < TITLES.length; i++) {
			adapter.add(cont.getResources().getString(TITLES[i]));
		}
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		startActivity(new Intent(cont, TOOLS[position]));
		OptMain.menu.toggle(true);
	}

	/**
	 * The constructor also fills the outer fragment's cont and font fields, which
	 * onActivityCreated and getView read.
	 */
	public class SampleAdapter extends ArrayAdapter<String> {

		public SampleAdapter(Context context) {
			super(context, 0);
			cont = context;
			font_xolonium = Typeface.createFromAsset(cont.getAssets(), TF_PATH_XOLONIUM);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.opt_list_menu_row, null);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
			icon.setImageResource(R.drawable.ic_launcher);
			TextView title = (TextView) convertView.findViewById(R.id.row_title);
			title.setTypeface(font_xolonium);
			title.setText(getItem(position));
			return convertView;
		}
	}
}

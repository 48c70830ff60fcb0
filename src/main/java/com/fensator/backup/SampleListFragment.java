/*
 * Builds a two-row settings menu and reacts to taps on it. onActivityCreated fills a SampleAdapter
 * with two labelled rows. getView draws each row in a custom font, and on the second row only it
 * adds an on/off button that flips the "backup_auto" flag in shared preferences. onListItemClick
 * opens AppBackupActivity for row 0. Other handled positions start a share chooser, a store search
 * or an about dialog and then call BackupMain.menu.toggle(true). The adapter's constructor assigns
 * the fragment fields cont, prefs and font_xolonium, so it must run before anything reads them.
 */
package com.fensator.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fensator.opt.R;

import java.util.Calendar;

public class SampleListFragment extends ListFragment {
	/**
	 * Preferences file holding the "backup_auto" flag; assigned by SampleAdapter's constructor and
	 * read each time row 1 is bound or its button is clicked.
	 */
	SharedPreferences prefs;
	Typeface font_xolonium = null;
	static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";
	/**
	 * Set by SampleAdapter's constructor, not by the fragment lifecycle, so it stays null until
	 * onActivityCreated builds the adapter.
	 */
	Context cont;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so no container's layout params are applied to the menu root.
		return inflater.inflate(R.layout.bk_menu_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter must be built first, because its constructor assigns cont, which the next
		// two lines dereference.
		SampleAdapter adapter = new SampleAdapter(getActivity());
		// An icon resource of 0 leaves the row's image empty.
		adapter.add(new SampleItem(cont.getResources().getString(R.string.menu_apbackup), 0));
		adapter.add(new SampleItem(cont.getResources().getString(R.string.menu_autobackup), 0));

		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		// Positions follow adapter insertion order, with 0 as the app backup entry. Position 1 has
		// no case because that row's own button performs the auto-backup toggle.
		switch (position) {
		case 0:
			startActivity(new Intent(cont, AppBackupActivity.class));
			break;
		case 2:
			// Any failure to start the chooser is ignored, and the menu is still toggled
			// afterwards.
			try {

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String shareBody = "The easy way to backup all your apps! Download now: https://play.google.com/store/apps/details?id=com.fensator.backup\n";
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Backup Plus, Take backup of apps in 1 click!");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, cont.getResources().getString(R.string.cd_share)));
			} catch (Exception e) {
			}
			BackupMain.menu.toggle(true);
			break;

		case 3:
			BackupMain.menu.toggle(true);
			break;
		case 4:
			BackupMain.menu.toggle(true);
			break;
		case 5:
			// Tries the store app's URI scheme first. If no activity handles it, startActivity
			// throws, the web address is opened instead, and a second failure is ignored.
			try {
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Sampledev\""));
				startActivity(goToMarket);
			} catch (Exception e) {
				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sampledev"));
					startActivity(browserIntent);
				} catch (Exception e1) {

				}
			}
			BackupMain.menu.toggle(true);
			break;
		case 6:
			// The positive button has a null listener, so it only dismisses the dialog.
			new AlertDialog.Builder(cont)
					.setTitle(R.string.app_name)

					.setMessage(R.string.about_copyright)
					.setPositiveButton(R.string.cd_back, null)
					.show();

			BackupMain.menu.toggle(true);
			break;

		case 7:
			BackupMain.menu.toggle(true);
			break;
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

	public class SampleAdapter extends ArrayAdapter<SampleItem> {

		public SampleAdapter(Context context) {
			super(context, 0);
			// Sets the fragment's shared fields as a side effect, so every later use of cont,
			// prefs and font_xolonium depends on this constructor having run.
			cont = context;
			font_xolonium = Typeface.createFromAsset(cont.getAssets(), TF_PATH_XOLONIUM);
			prefs = cont.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so each branch below resets visibility, text and listener for the
			// current position instead of relying on the view's previous state.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.bk_list_menu_row, null);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
			icon.setImageResource(getItem(position).iconRes);
			TextView title = (TextView) convertView.findViewById(R.id.row_title);
			title.setTypeface(font_xolonium);
			final Button but = (Button) convertView.findViewById(R.id.button_menu_autobackup);
			but.setTypeface(font_xolonium);
			if (position == 1) {
				// Only row 1 shows the toggle button.
				but.setVisibility(View.VISIBLE);
				// The button's colour and label mirror the stored flag each time the row is bound;
				// a missing flag counts as off.
				if (prefs.getBoolean("backup_auto", false)) {
					but.setBackgroundResource(R.drawable.button_color_green);
					but.setText(R.string.cd_on);
				} else {
					but.setBackgroundResource(R.drawable.button_color_red);
					but.setText(R.string.cd_off);
				}
				but.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reads the flag again at click time rather than using the value seen at
						// bind, so repeated clicks alternate. commit writes synchronously before
						// the button is repainted.
						if (prefs.getBoolean("backup_auto", false)) {
							prefs.edit().putBoolean("backup_auto", false).commit();
							but.setBackgroundResource(R.drawable.button_color_red);
							but.setText(R.string.cd_off);
						} else {
							prefs.edit().putBoolean("backup_auto", true).commit();
							but.setBackgroundResource(R.drawable.button_color_green);
							but.setText(R.string.cd_on);
						}
					}
				});
			} else {
				but.setVisibility(View.GONE);
			}

			// Row 7's title is tinted theme yellow over its whole length; every other row gets
			// plain text.
			if (position == 7) {

				SpannableString spannable = new SpannableString(getItem(position).tag);
				spannable.setSpan(new ForegroundColorSpan(cont.getResources().getColor(R.color.color_theme_yellow)), 0, spannable.length(),
						0);

				title.setText(spannable, TextView.BufferType.SPANNABLE);
			} else {
				title.setText(getItem(position).tag);
			}
			return convertView;
		}

	}

	/**
	 * Day of week runs from 1 to 7, so the result is 3 or 4. For example, day 1 gives 1 % 2 + 3 =
	 * 4 and day 2 gives 0 + 3 = 3.
	 */
	int getRand() {
		Calendar cal = Calendar.getInstance();
		return (cal.get(Calendar.DAY_OF_WEEK) % 2) + 3;

	}

	/**
	 * Opens the store listing for packageName. FLAG_ACTIVITY_NEW_TASK lets con be a non-activity
	 * context. If that fails, the web listing is tried, and if that also fails a toast is shown.
	 */
	public static void LaunchGP(Context con, String packageName) {
		final int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
		try {
			Intent ratein = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			ratein.addFlags(flags);
			con.startActivity(ratein);
		} catch (Exception e) {
			try {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
				browserIntent.addFlags(flags);
				con.startActivity(browserIntent);
			} catch (Exception e1) {
				Toast.makeText(con.getApplicationContext(), "Rating not supported", Toast.LENGTH_LONG).show();
			}

		}
	}
}

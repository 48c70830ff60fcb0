/*
 * Looks like the system's "Unfortunately, <app> has stopped." dialog. With action
 * com.fensator.fcl.fake.show it covers a blocked app: OK sends the user home, and a long press on
 * OK, the unlock gesture, unlocks the app for FC_DetectService and uncovers it. With action
 * com.fensator.fcl.fake.practise it shows a hint, and the gesture records that the user practised.
 */
package com.fensator.fcl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fensator.opt.R;

public class FCrash extends Activity {
	public static final String ACTION_PRACTISE = "com.fensator.fcl.fake.practise";

	String blockedPackageName;
	boolean practise = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fc_crash);

		Button ok = (Button) findViewById(R.id.fc_crash_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!practise) {
					Intent i = new Intent();
					i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
				finish();
			}
		});
		ok.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (practise)
					getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE).edit()
					.putBoolean(FCLMain.HASPRACTISED, true).commit();
				else
					FC_DetectService.setUnlocked(blockedPackageName);
				finish();
				return true;
			}
		});
		show(getIntent());
	}

	/**
	 * A single-instance activity: a later lock arrives here rather than in a new screen.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		show(intent);
	}

	/**
	 * Names the blocked app by its label, or by this app's own label when the package is unknown.
	 */
	private void show(Intent intent) {
		practise = ACTION_PRACTISE.equals(intent.getAction());
		blockedPackageName = intent.getStringExtra("blockedPackageName");
		PackageManager pm = getPackageManager();
		CharSequence label;
		try {
			label = pm.getApplicationInfo(blockedPackageName, 0).loadLabel(pm);
		} catch (Exception e) {
			label = getApplicationInfo().loadLabel(pm);
		}
		((TextView) findViewById(R.id.fc_crash_message)).setText(getResources().getString(R.string.fc_crash_message, label));
		findViewById(R.id.fc_crash_hint).setVisibility(practise ? View.VISIBLE : View.GONE);
	}
}

/*
 * One row of the cleaner's list. The automatic rows (alwaysPresentType 11 cache, 12 clipboard, 1
 * browser history, 2 browser searches, 3 Play searches, 4 Maps, 5 Gmail) can be checked and
 * cleaned; the manual rows (8 call log, 9 SMS, 6 YouTube, 7 Google Search, and the custom rows of
 * privacy_settings_list) only open the app or screen where the user clears them.
 */
package com.fensator.clean;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Browser;
import android.provider.CallLog;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.widget.Toast;

import com.fensator.opt.R;

import java.lang.reflect.Method;

public class CleanItem {
	public String title;
	public String summary;
	public Drawable icon;
	public boolean isCheckboxNeeded;
	public boolean isCheckboxSelected;
	public int alwaysPresentType;
	public int numPrivacy = 0;
	public int headerType;
	String packageName;
	boolean isAlwaysPresent;
	boolean isCustom;
	Context cont;
	Activity act;

	// The last three references are passed as null by every caller and are not kept.
	public CleanItem(String title, Context con, Activity activity,
			String summary, String packageName, int headerType, Drawable icon,
			boolean isCheckboxNeeded, boolean isCheckboxSelected,
			boolean isAlwaysPresent, int alwaysPresentType, boolean isCustom,
			Object ref1, Object ref2, Object ref3) {
		this.title = title;
		this.cont = con;
		this.act = activity;
		this.summary = summary;
		this.packageName = packageName;
		this.headerType = headerType;
		this.icon = icon;
		this.isCheckboxNeeded = isCheckboxNeeded;
		this.isCheckboxSelected = isCheckboxSelected;
		this.isAlwaysPresent = isAlwaysPresent;
		this.alwaysPresentType = alwaysPresentType;
		this.isCustom = isCustom;
	}

	public void setSummary(String summ) {
		this.summary = summ;
	}

	/**
	 * Cleans what this row stands for. Manual rows have nothing to clean here.
	 */
	public void Clean() {
		switch (alwaysPresentType) {
		case 11:
			try {
				PackageManager pm = cont.getPackageManager();
				Method freeStorageAndNotify = pm.getClass().getMethod(
						"freeStorageAndNotify", Long.TYPE,
						IPackageDataObserver.class);
				// As in ServiceClean: asking for far more than any storage holds clears the cache
				// of every app.
				freeStorageAndNotify.invoke(pm, 10000000000000L,
						new IPackageDataObserver.Stub() {
							@Override
							public void onRemoveCompleted(String packageName,
									boolean succeeded) throws RemoteException {

							}
						});
				// The freed amount is the cache total the scan measured; a failed request frees
				// none.
				CleanerPlus.addnSaveTotalCleaned(cont, ((CleanerPlus) act).totalcache);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 12:
			cleanClipboard(cont);
			break;
		case 1:
			ServiceClean.cleanBrowserHistory(cont);
			break;
		case 2:
			ServiceClean.cleanBrowserSearch(cont);
			break;
		case 3:
			ServiceClean.cleanGooglePlaySearch(cont);
			break;
		case 4:
			CleanerPlus.needRefresh = true;
			try {
				new SearchRecentSuggestions(cont,
						"com.google.android.maps.SearchHistoryProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES).clearHistory();
			} catch (Exception e) {
			}
			break;
		case 5:
			CleanerPlus.needRefresh = true;
			try {
				new SearchRecentSuggestions(cont,
						"com.google.android.gmail.SuggestionsProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES).clearHistory();
			} catch (Exception e) {
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the app or screen of this row: the storage settings for the cache, the browser, the
	 * call log, the messaging app, the row's own app, or the app-details screen of a custom row.
	 * The clipboard has no screen. When nothing can open it, the handler shows a toast.
	 */
	public void Launch(Handler hand) {
		Intent in = null;
		PackageManager pm = cont.getPackageManager();

		if (isCustom) {
			in = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + packageName));
		} else {
			switch (alwaysPresentType) {
			case 11:
				in = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
				break;
			case 12:
				return;
			case 1:
			case 2:
				in = pm.getLaunchIntentForPackage(packageName);
				if (in == null) {
					in = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
							Intent.CATEGORY_APP_BROWSER);
				}
				break;
			case 8:
				in = new Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI);
				break;
			case 9:
				in = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
						Intent.CATEGORY_APP_MESSAGING);
				break;
			case 7:
				in = pm.getLaunchIntentForPackage(packageName);
				if (in == null) {
					in = new Intent(Intent.ACTION_WEB_SEARCH);
				}
				break;
			default:
				// Play Store, Maps, Gmail, YouTube: the app itself
				in = pm.getLaunchIntentForPackage(packageName);
				break;
			}
		}

		try {
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			cont.startActivity(in);
		} catch (Exception e) {
			hand.post(new Runnable() {
				public void run() {
					Toast.makeText(cont, R.string.cl_toast_no_app,
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Adds the number of history entries (not bookmarks) of the browser to numPrivacy. A missing
	 * or refused provider counts nothing.
	 */
	public void getBrowserHistory() {
		try {
			Cursor c = cont.getContentResolver().query(Browser.BOOKMARKS_URI,
					null, "bookmark = 0", null, null);
			if (c != null) {
				numPrivacy += c.getCount();
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the number of the browser's saved searches to numPrivacy.
	 */
	public void getBrowserSearch() {
		try {
			Cursor c = cont.getContentResolver().query(Browser.SEARCHES_URI,
					null, null, null, null);
			if (c != null) {
				numPrivacy += c.getCount();
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the recent searches of both Play Store suggestion providers to numPrivacy.
	 */
	public void getGooglePlaySearch() {
		String[] auth = { "com.android.vending.SuggestionsProvider",
				"com.google.android.finsky.RecentSuggestionsProvider" };
		for (String a : auth) {
			try {
				Cursor c = cont.getContentResolver().query(
						Uri.parse("content://" + a + "/suggestions"), null, null,
						null, null);
				if (c != null) {
					numPrivacy += c.getCount();
					c.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The clipboard's text, or an empty string when it holds none.
	 */
	public static String getClipboard(Context con) {
		String text = "";
		try {
			ClipboardManager cm = (ClipboardManager) con
					.getSystemService(Context.CLIPBOARD_SERVICE);
			if (cm.hasPrimaryClip()) {
				CharSequence cs = cm.getPrimaryClip().getItemAt(0)
						.coerceToText(con);
				if (cs != null) {
					text = cs.toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

	public static void cleanClipboard(Context con) {
		try {
			ClipboardManager cm = (ClipboardManager) con
					.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText("", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

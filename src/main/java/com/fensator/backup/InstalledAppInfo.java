/*
 * Holds one list entry's display data and flags, and acts on that entry. backupPackage copies an
 * apk found under /data/app into BackupPlus/Backup on external storage. cleanApk and
 * installPackage treat packageName as a file path, deleting it or handing it to the package
 * installer. install posts a dialog to the given Handler whose two buttons lead to that delete or
 * that install, and both paths set static refresh flags on AppBackupActivity, with installPackage
 * also setting one on BackupMain.
 */
package com.fensator.backup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fensator.opt.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class InstalledAppInfo {
	public String appName;
	public String packageName;
	Drawable icon;
	public AppSize appSize;
	public boolean isInstalled;
	public boolean isMovable;
	public boolean isInPhone;
	public Activity act;
	public String version;
	/**
	 * Starts false and is flipped by the list row's checkbox.
	 */
	public boolean isCheckboxSelected;
	public PermissionInfo[] permInfoArray;
	Context cont;
	/**
	 * The folder copyFile creates, then the same path with a trailing slash to which backupPackage
	 * appends the file name.
	 */
	private static final String outputBackupDir ="/BackupPlus/Backup";
	private static final String outputBackupPrefix ="/BackupPlus/Backup/";
	private static final String outputBackupSuffix  = ".apk";
	/**
	 * Installed apks are looked for as /data/app/<pkName>-<n>.apk.
	 */
	private static final String inputBackupPrefix =  "/data/app/";
	private static final String inputBackupSuffix1 =  "-1.apk";
	public long lastLaunchDay;
	public String dayStr;

	public InstalledAppInfo(Activity act,Context cont, String appName,
			String packageName, String version, long lastLaunchDay, Drawable icon, AppSize size,
			boolean isInstalled, boolean isMovable,
			boolean isInPhone, PermissionInfo[] permInfoArray, String dayStr) {
		this.act = act;
		this.cont = cont;
		this.appName = appName;
		this.packageName = packageName;
		this.lastLaunchDay = lastLaunchDay;
		this.icon = icon;
		this.appSize = size;
		this.isInstalled = isInstalled;
		this.isMovable = isMovable;
		this.isInPhone = isInPhone;
		this.permInfoArray = permInfoArray;
		this.version = version;
		this.isCheckboxSelected = false;
		this.dayStr = dayStr;
	}

	/**
	 * Returns true only when the whole input was copied and both streams closed. A missing input
	 * or an unwritable output is logged; any other exception just returns false.
	 */
	private static boolean copyFile(String inPath, String outPath, String outPathDir)
    {
        boolean ret = false;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            File outPathFileDir = new File(outPathDir);
            
            // If mkdirs fails, opening the output throws FileNotFoundException and the copy
            // returns false.
            if(!outPathFileDir.isDirectory())
                outPathFileDir.mkdirs();

        	in = new FileInputStream(inPath);
			out = new FileOutputStream(outPath);

            // Copies in 1024-byte chunks until read returns -1 at end of file.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();

            ret =true;
        }
        catch (FileNotFoundException e)
        {
            Log.e("tag", e.getMessage());
        }
        catch (Exception e)
        {
            ret = false;
        }
        finally
        {
            // a failed copy still closes both files
            try { if (in != null) in.close(); } catch (Exception e) { }
            try { if (out != null) out.close(); } catch (Exception e) { }
        }
        return ret;
    }
	
	// Looks for the installed apk under /data/app with suffixes -1 to -9, falling back to -1
	private static String validPath(String pkName){
		File f;
		String allPath = inputBackupPrefix + pkName + inputBackupSuffix1;
		// Example: if only com.x-2.apk exists, i=1 misses and i=2 returns /data/app/com.x-2.apk.
		for(int i=1; i< 10; i++){
			allPath = inputBackupPrefix + pkName + "-" + Integer.toString(i) +".apk";
			f = new File(allPath);
			if(f.exists())
				return allPath;
		}
		allPath = inputBackupPrefix + pkName + inputBackupSuffix1;
		return allPath;
	}
	
	/**
	 * The output name uses appName and version, not pkName. Example: appName Foo and version 1.2
	 * give <external storage>/BackupPlus/Backup/Foo_1.2.apk. A failed copy returns null.
	 */
	public String backupPackage(String pkName){
		String inPath = validPath(pkName);
		String outPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
				outputBackupPrefix +
				appName + "_" + version +  outputBackupSuffix;
		boolean suc = copyFile(inPath, outPath, Environment.getExternalStorageDirectory().getAbsolutePath() + outputBackupDir);
		if(!suc)
			outPath = null;
		return outPath;
	}
	
	public void cleanApk(){
		// packageName is used as a file path here, as in installPackage.
		deleteFile(packageName);
	}
	
    private void deleteFile(String fPath)
    {
        try{
        File file = new File(fPath);

        // Directories go through deleteRecursive; every exception is swallowed, so callers get no
        // result back.
        if(file != null)
            if(file.isDirectory())
                deleteRecursive(file);
            else
                file.delete();
        }catch(Exception e){}
    }

    static void deleteRecursive(File fileOrDirectory)
    {
        try
        {
            // Children are removed first because File.delete fails on a directory that is not
            // empty.
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);

            fileOrDirectory.delete();
        }
        catch (Exception e)
        {
        }

    }
    
    public void installPackage(){
    	Intent i = new Intent(Intent.ACTION_VIEW);
    	i.setDataAndType(Uri.fromFile(new File(packageName)),"application/vnd.android.package-archive");
    	// FLAG_ACTIVITY_NEW_TASK lets startActivity run from a non-Activity context. NO_HISTORY
    	// and EXCLUDE_FROM_RECENTS keep the installer out of the back stack and out of recents.
    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    	BackupMain.needRefresh = true;
    	AppBackupActivity.needRefresh = true;
    	cont.startActivity(i);
    }
    
    public void install(Handler h){
    	// The dialog is built in a Runnable posted to h, so it runs on the handler's thread. It is
    	// created on act because a dialog window needs an Activity.
    	h.post(new Runnable() {
			
			@Override
			public void run() {
				Spannable title = new SpannableString(appName);
				title.setSpan(
						new ForegroundColorSpan(cont.getResources().getColor(R.color.color_theme_yellow)), 0,
						title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				final Dialog dialog = new Dialog(act);
				dialog.setContentView(R.layout.bk_custom_dialog_3buttons);
				dialog.setTitle(title);
				Button dialogClean = (Button) dialog.findViewById(R.id.id_custom_dialog_buttonleft);
				Button dialogInstall = (Button) dialog.findViewById(R.id.id_custom_dialog_buttonright);
				TextView summary = (TextView) dialog.findViewById(R.id.id_custom_dialog_summary_text);
				summary.setText(getAppInfoStr(), TextView.BufferType.SPANNABLE);
				dialogClean.setText(R.string.cd_clean);
				// The right button reads Replace for an installed app and Install otherwise, but
				// both run installPackage.
				if(isInstalled)
					dialogInstall.setText(R.string.cd_replace);
				else
					dialogInstall.setText(R.string.cd_install);
				// Deletes the file at packageName, then sets the flag and calls
				// AppBackupActivity.refresh before closing the dialog.
				dialogClean.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteFile(packageName);
						AppBackupActivity.needRefresh = true;
						AppBackupActivity.refresh();
						dialog.dismiss();
					}
				});
				dialogInstall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						installPackage();
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

    }

	/**
	 * Builds the four-part summary and colours each label; the label spans are found by locating
	 * the blank-line separators.
	 */
	private SpannableString getAppInfoStr() {
		int color = cont.getResources().getColor(R.color.color_text_orange);
		String s = "APK: " + packageName + "\n\n" +
				   "Version: " + version + "\n\n" + 
				   "Size: " + BackupMain.formatSize(appSize.totalSize) + "\n\n" + 
				   dayStr +"\n\n";
		 SpannableString text = new SpannableString(s);
		 int sin = s.indexOf("\n\n");
		 // Span lengths match the labels: 5 covers "APK: ", 10 covers the separator plus
		 // "Version:", and 7 covers the separator plus "Size:".
		 text.setSpan(new ForegroundColorSpan(color), 0, 5, 0);
		 text.setSpan(new ForegroundColorSpan(color), sin, sin+10, 0);
		 // Searching from sin+1 skips the first separator, which relies on version holding no
		 // blank line.
		 text.setSpan(new ForegroundColorSpan(color), s.indexOf("\n\n",sin+1), s.indexOf("\n\n",sin+1)+7, 0);
		 // The last span runs through the first colon in dayStr. For "Last used: 3", indexOf gives
		 // 9 and the span covers the separator plus "Last used:"; with no colon it covers only the
		 // separator.
		 text.setSpan(new ForegroundColorSpan(color), s.indexOf("\n\n",(s.indexOf("\n\n",sin+1))+1), s.indexOf("\n\n",((s.indexOf("\n\n",sin+1))+1))+dayStr.indexOf(":")+3, 0);
		 return text;
	}
}

/*
 * Describes one installed app for the list and shares its APK. Both ways of sharing start from
 * validPath, which looks for the APK under /data/app/ with suffixes -1 to -9. getShareUri points
 * straight at that file. backupPackageTemp instead copies it through copyFile into a Temp folder
 * on external storage and returns a URI for the copy, or null if the copy fails. shareAPKS sends a
 * list of such URIs in one ACTION_SEND_MULTIPLE intent, limited to the Bluetooth package and shown
 * through a chooser.
 */
package com.fensator.appshare;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.fensator.opt.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class InstalledAppInfo {
	  Context   		cont ;
	  public Activity          act ;

	  public 	String 		appName  ;
      public 	String  	packageName ;
      public 	long 		lastLaunchDay ;
      Drawable  icon    ;
      public 	AppSize 			appSize ;
      public 	boolean   isInstalled  ;
      public 	boolean   isMovable  ;
      public 	boolean   isInPhone  ;
      public	PermissionInfo[] permInfoArray      ;
      public 	String version ;
      /**
       * Row selection flag; the constructor always starts it false, and the list adapter flips it
       * when the checkbox area is tapped.
       */
      public boolean isCheckboxSelected ;
      public String dayStr ;
      
      /**
       * Installed APKs are looked up as inputBackupPrefix + package + "-N.apk", and temp copies go
       * to the external storage root + tempOutputBackupPrefix.
       */
      private static final String inputBackupPrefix = "/data/app/";
      private static final String inputBackupSuffix1 = "-1.apk";
      private static final String tempOutputBackupPrefix =  "/AppSharePlus/Temp" ;
      private static final String outputBackupSuffix = ".apk";

      public InstalledAppInfo(Activity act, Context cont, String appName , String packageName, String version , long lastLaunchDay, Drawable icon
    		  , AppSize appSize   , boolean   isInstalled , boolean isMovable ,  boolean isInPhone,   PermissionInfo[] permInfoArray , String dayStr){
    	  this.act = act;
    	  this.cont = cont;
    	  this.appName = appName;
    	  this.packageName = packageName ;
    	  this.lastLaunchDay = lastLaunchDay ;
    	  this.icon = icon ;
    	  this.appSize = appSize ;
    	  this.isInstalled = isInstalled ;
    	  this.isMovable = isMovable ;
    	  this.isInPhone = isInPhone ;
    	  this.permInfoArray = permInfoArray ;
    	  this.version = version ;
    	  this.isCheckboxSelected = false ;
    	  this.dayStr = dayStr ;
      }
        
       
      public Uri getShareUri()
      {
    	  // Stays null only if an exception escapes while building the path or URI, so callers
    	  // must allow for a null result.
    	  Uri theUriToShare = null ;
			try  {
			    // The URI points at the installed APK, found as validPath finds it.
			    theUriToShare=Uri.fromFile(new File(validPath(this.packageName)));
	        } catch(Exception e) {
			} 
			return theUriToShare ;     
      }
      
      /**
       * Copies oldPath to newPath in 1024-byte chunks, creating folderPath first if it is not a
       * directory, and returns true only when the whole copy finished. Any exception, including a
       * failed mkdirs that makes the output stream fail to open, ends in false.
       */
      private static boolean copyFile(String oldPath, String newPath, String folderPath) { 
    	  boolean sucValue = false ;
    	  InputStream inStream = null ;
    	  OutputStream fs = null ;
          try { 
              int byteread = 0; 
              
               File f = new File(folderPath);
               if (!f.isDirectory()){ 
            	   f.mkdirs() ; 
               } 
              inStream = new FileInputStream(oldPath); // 读入原文件 
              fs = new FileOutputStream(newPath); 
              byte[] buffer = new byte[1024]; 
              // read returns -1 at end of file; each write uses byteread rather than the buffer
              // length because the last read may fill only part of the buffer.
              while ( (byteread = inStream.read(buffer)) != -1) { 
                  fs.write(buffer, 0, byteread); 
              } 
              inStream.close(); 
              fs.flush(); 
              fs.close();
              // sucValue must be set before the return, because the finally block still runs on
              // return and would otherwise delete the finished copy.
              sucValue = true ; 
              return true ;
          } 
          catch (FileNotFoundException e) { 
              // A missing source APK and a target that cannot be opened both arrive here, then
              // fall through to return false.
              Log.e("tag", e.getMessage()); 
          }
          catch (Exception e) { 
          } 
          finally {
              // a failed copy closes both files and leaves no partial copy
              try { if (inStream != null) inStream.close(); } catch (Exception e) { }
              try { if (fs != null) fs.close(); } catch (Exception e) { }
              if (!sucValue) new File(newPath).delete();
          }
          return sucValue;
      }
      
      
	private static String validPath(String pkName){
    		// check the apk suffixes -1 to -9 in turn;
    		// fall back to the -1 path if none of them exists.
    	int i = 0 ;
    	String defaultPath = inputBackupPrefix + pkName + inputBackupSuffix1 ;  
    	// Example: for package a.b with only a.b-2.apk present, the -1 check misses and
    	// /data/app/a.b-2.apk is returned.
    	for(i = 1; i< 10 ; i++){
    		String pkPath = inputBackupPrefix + pkName + "-" + Integer.toString(i) + ".apk";
    		File f = new File (pkPath);
    		if (f.exists()){
    			return pkPath ;
    		}
    	}  	
    	return defaultPath ;
    }
    
	public Uri backupPackageTemp(String pkName){
		String backupFrom = validPath (pkName) ; 
		// The file is named from appName (a '/' in it made '_', so the file stays in the
		// folder) and version, so two entries with the same name and
		// version write to the same temp file and the later copy overwrites the earlier.
		String backupTo =  Environment.getExternalStorageDirectory().getAbsolutePath() + tempOutputBackupPrefix + "/" + appName.replace("/", "_") + "_" + version + outputBackupSuffix ; 
		// copyFile creates the Temp folder when needed and tries to delete any partial file on
		// failure, so a null return here means the copy did not complete.
		boolean suc = copyFile(backupFrom, backupTo , Environment.getExternalStorageDirectory().getAbsolutePath() + tempOutputBackupPrefix);
		if (!suc) return null ;
		else return Uri.fromFile(new File(backupTo)) ;
	}
      
      /**
       * Sends every URI in one intent, with the subject and body both set to the cd_share string
       * plus " APKs". setPackage restricts the handlers to the Bluetooth package, and
       * FLAG_ACTIVITY_NEW_TASK lets the chooser start from a Context that is not an Activity.
       */
      public static void shareAPKS (Context cont,  ArrayList<Uri> uris){

      	String fullSubjString = cont.getResources().getString(R.string.cd_share) + " APKs" ;
	    // need to "send multiple" to get more than one
	    final Intent emailIntent = new Intent(
	    Intent.ACTION_SEND_MULTIPLE);
	    emailIntent.setType("*/*");
	    emailIntent.putExtra(Intent.EXTRA_EMAIL,
	    new String[] { "" });
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT,fullSubjString);
	    emailIntent.putExtra(Intent.EXTRA_TEXT, fullSubjString );
	
	    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
        emailIntent.setPackage("com.android.bluetooth");
	    Intent chooserIntent = new Intent(Intent.createChooser(emailIntent, fullSubjString));
	    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    cont.startActivity(chooserIntent);        	     	  
	    
      }
  }

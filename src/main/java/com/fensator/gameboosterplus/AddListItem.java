/*
 * Holds one app's label, package, icon and mode, and Added applies that mode's change to the
 * "gb_gamelist" preference, a "@@"-joined string of package names. Adding appends the package and
 * removing rebuilds the string without it. Both set GameBoosterMain.needRefresh and show a toast.
 */
package com.fensator.gameboosterplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.fensator.opt.R;

public class AddListItem {
	/**
	 * Values 1 to 3 are add modes and 4 and 5 are remove modes; callers compare against
	 * REMOVETYPE_IGTASK to tell them apart.
	 */
	public static final int ADDTYPE_GAME=1;
	public static final int ADDTYPE_IGTASK=2;
	public static final int ADDTYPE_IGTRASH=3;
	
	public static final int REMOVETYPE_IGTASK=4;
	public static final int REMOVETYPE_GAME=5;
	
	public String appName;

	public String packageName;
	public Drawable icon;

	public int addType=ADDTYPE_GAME;

	Context cont;
	public AddListItem(Context context, String appName,
			String packageName, Drawable icon,int addType) {

		this.cont=context;
		this.appName = appName;
		this.packageName = packageName;
		this.icon = icon;
		this.addType=addType;

	}
	public void ShowDialog(Context context){

	}
	
	/**
	 * Only ADDTYPE_GAME and REMOVETYPE_GAME change anything; other modes do nothing. Any exception
	 * is caught and ignored, which also skips the toast.
	 */
	public void Added(){
		try {
			SharedPreferences pref = cont.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);
			switch(addType){
			
			case AddListItem.ADDTYPE_GAME:{
				String savedGameList = pref.getString("gb_gamelist", null);
				// The first entry is stored bare and later ones get a "@@" separator, e.g. "a"
				// plus b gives "a@@b".
				if (savedGameList != null) {
					StringBuilder builderForGamelist=new StringBuilder(savedGameList)
					.append("@@").append(packageName);
					savedGameList= builderForGamelist
							.toString();
				} else {
					savedGameList= packageName;
				}
				// commit writes synchronously before the toast is shown.
				pref.edit().putString("gb_gamelist", savedGameList).commit();
				GameBoosterMain.needRefresh=true;
				
				Toast.makeText(cont, 
						new StringBuilder(cont.getResources().getString(R.string.gb_gamelist))
						.append(": ").append(appName)
						.append(" ")
						.append(cont.getResources().getString(R.string.gb_add_suc)).toString(), Toast.LENGTH_LONG).show();
			break;}
			
			case AddListItem.REMOVETYPE_GAME:{
				String savedGameList = pref.getString("gb_gamelist", null);
				if (savedGameList != null) {
					StringBuilder builderForGamelist=new StringBuilder();
					// Keeps each entry not equal to the package, each followed by "@@", then trims
					// the last separator. Removing b from "a@@b@@c" builds "a@@c@@" and stores
					// "a@@c". If nothing is left the value becomes null, and putString with null
					// removes the key.
					for(String s:savedGameList.split("@@")){
						if(!s.equals(packageName))
						builderForGamelist.append(s).append("@@");
					}
					String s=builderForGamelist.toString();
					if(s.length()>=2){
					s= s.substring(0,s.length()-2);
					}else{
						s=null;
					}
					savedGameList= s;
				}
				pref.edit().putString("gb_gamelist", savedGameList).commit();
				GameBoosterMain.needRefresh=true;
				
				Toast.makeText(cont, 
						new StringBuilder(cont.getResources().getString(R.string.gb_gamelist))
						.append(": ").append(appName)
						.append(" ")
						.append(cont.getResources().getString(R.string.gb_rem_suc)).toString(), Toast.LENGTH_LONG).show();
			break;}
			
			}
			
		} catch (Exception e) {
		}
		
	}
	

}

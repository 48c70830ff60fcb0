/*
 * Shows the side menu as a list fragment with two rows, the service switch and the practise entry,
 * and reacts to row taps. SampleAdapter draws each row in the xolonium font. Only row 0 gets an
 * on/off button, bound to the "fcl_blockeron" preference, which starts or stops FC_ScreenService
 * and FCLMain's block service. The adapter constructor sets the fragment's cont and prefs fields,
 * so it must run before anything reads them, as onActivityCreated arranges. getRand and LaunchGP
 * are standalone helpers.
 */
package com.fensator.fcl;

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
	 * Assigned in SampleAdapter's constructor from the activity; it stays null until the adapter
	 * is built.
	 */
	Context cont;
	SharedPreferences prefs;
	
	Typeface font_xolonium = null;
	static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a null parent, so the layout params on the root of fc_menu_list are not
        // resolved against the container.
        return inflater.inflate(R.layout.fc_menu_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built before the first cont lookup below, because its constructor is what assigns cont.
        SampleAdapter adapter = new SampleAdapter(getActivity());
        adapter.add(new SampleItem(cont.getResources().getString(R.string.fc_menu_service), 0));
        adapter.add(new SampleItem(cont.getResources().getString(R.string.fc_practise), 0));
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// Positions follow the order in which rows were added in onActivityCreated; a tap on row 0
    	// does nothing because its button handles the switch.
    	switch(position)
    	{
	    	case 0:
	    	break;
	    	
	    	case 1:
			{
	    		// Starts FCrash outside the fragment's task, using an explicit component plus the
	    		// action string, and passes this app's own package as blockedPackageName.
	    		Intent dialogIntent = new Intent ("com.fensator.fcl.fake.practise", null, cont.getApplicationContext(), FCrash.class );
	    		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
				Bundle extras = new Bundle();
				extras.putString("blockedPackageName", "com.fensator.opt");
				dialogIntent.putExtras(extras);
				cont.startActivity(dialogIntent);			
	    	}
	    	break;
	    	
	    	case 2:
			try {
				// Offers a plain-text share through a chooser titled with cd_share; a failure is
				// ignored and the menu is still toggled.
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String shareBody = "Lock apps securely without creating the sense of apps being locked! Download now: https://play.google.com/store/apps/details?id=com.fensator.fcl\n";
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "FC Locker, Lock your apps with confidence!");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, cont.getResources().getString(R.string.cd_share)));
			} catch (Exception e) {
			}
			
	    	// Each action that leaves the menu ends with toggle(true) on FCLMain.menu.
	    	FCLMain.menu.toggle(true);
			break;
	    	
	    	case 3:
				FCLMain.menu.toggle(true);
			break;
	    	
	    	case 4:
			FCLMain.menu.toggle(true);
			break;
			
	    	case 5:	    				
	    		try {
	        		// Tries the store app's market: scheme first. If no activity handles it, the
	        		// same publisher search is tried as a web address, and if that fails too
	        		// nothing is shown.
	        		Intent goToMarket = new Intent(Intent.ACTION_VIEW)
	                .setData(Uri.parse("market://search?q=pub:\"Example Dev\""));
	            startActivity(goToMarket);
	        	}
	    		catch(Exception e){
	    			try
	    			{
	    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Dev"));
	    				startActivity(browserIntent);
	    			}
	    			catch(Exception e1){}
	    		}
	        	
	        	FCLMain.menu.toggle(true);
	    	break;
	    	
	    	case 6:
	    		
	    		new AlertDialog.Builder(cont )
	                   .setTitle( R.string.app_name )
	                   .setMessage( R.string.about_copyright )
	                   .setPositiveButton( R.string.cd_back, null )
	                   .show();
	    	              
	    		FCLMain.menu.toggle(true);
	    	break;
	    	
	    	case 7:
	    		FCLMain.menu.toggle(true);
	    	break;
    	}
    }

    /**
     * One menu row: its label text and an image resource id.
     */
    private class SampleItem {
        public String tag;
        public int iconRes;
        public SampleItem(String tag, int iconRes) {
            this.tag = tag; 
            this.iconRes = iconRes;
        }
    }
    
    /**
     * Builds the menu rows, and also loads the font and preferences shared by the rows and the
     * fragment.
     */
    public class SampleAdapter extends ArrayAdapter<SampleItem> {
        public SampleAdapter(Context context) {
            super(context, 0);
            cont = context;
            
    		font_xolonium = Typeface.createFromAsset(cont.getAssets(), TF_PATH_XOLONIUM);
    		prefs = cont.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);
        }

        @Override 
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their earlier state, which is why visibility, text and typeface
            // are set on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.fc_list_menu_row, null);
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
            icon.setImageResource(getItem(position).iconRes);
            TextView title = (TextView) convertView.findViewById(R.id.row_title);
            final Button but = (Button) convertView.findViewById(R.id.button_menu_serice);
            but.setTypeface(font_xolonium);
    		title.setTypeface(font_xolonium);
    		
            if(position == 0)
            {
            	but.setVisibility(View.VISIBLE);
            	final Context con = cont;
                // Defaults to true, so with no stored value the switch shows on.
                if(prefs.getBoolean("fcl_blockeron", true))
                {
                	but.setBackgroundResource(R.drawable.button_color_green);
                	but.setText(R.string.cd_on);
                }
                else {
                	but.setBackgroundResource(R.drawable.button_color_red);
                	but.setText(R.string.cd_off);
                }
                
                // The listener re-reads the preference on each tap rather than using the state at
                // bind time, so the tap flips the real stored value.
                but.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					if(prefs.getBoolean("fcl_blockeron", true))
    	                 {
    	               	  try{
    	                    	// Switching off stops FC_ScreenService, calls
    	                    	// FCLMain.stopBlockService, stores false, drops the whole block
    	                    	// list and sets FCLMain.needRefresh, then shows the red off state.
    	                    	Intent i = new Intent(cont, FC_ScreenService.class);
    	                    	cont.stopService(i);
    	                    }catch(Exception e){}
    	               	  
    	               	  FCLMain.stopBlockService(con);
    	               	  prefs.edit().putBoolean("fcl_blockeron", false).commit();
    	               	  // Storing null removes "fcl_blocklist", so switching off also forgets
    	               	  // every blocked app.
    	               	  prefs.edit().putString("fcl_blocklist", null).commit();
    	               	  
    	               	  FCLMain.needRefresh = true;
    	               	  
    	               	  but.setBackgroundResource(R.drawable.button_color_red);
    	               	  but.setText(R.string.cd_off);
    	                 }
    	                 else
    	                 {
    	               	  // Switching on commits the preference before the services start, so
    	               	  // anything that reads it afterwards sees true.
    	               	  prefs.edit().putBoolean("fcl_blockeron", true).commit();
    	               	  
                      	  but.setBackgroundResource(R.drawable.button_color_green);
                      	  but.setText(R.string.cd_on);
                      	  
                      	  try{	
        						// Stopping first and then starting yields a fresh FC_ScreenService
        						// instance; a failure in either step is ignored.
        						Intent i = new Intent(cont, FC_ScreenService.class);
        						try{
                              	cont.stopService(i);
        						}catch(Exception e){}
        					  	cont.startService(i);
                      	  }catch(Exception e){}
                      	  
                      	  FCLMain.startBlockService(con);
    	                 }
    				}
    			});
            }
            else {
            	but.setVisibility(View.GONE);
            }
            
            // Row 7, when present, has its whole label tinted with color_theme_yellow.
            if(position == 7)
            {
	            SpannableString spannableString = new SpannableString(getItem(position).tag);
	            // apply color span
	            spannableString.setSpan(new ForegroundColorSpan(cont.getResources().getColor(R.color.color_theme_yellow)), 0, spannableString.length(), 0);
	            // Set the text in text view.
	            title.setText(spannableString, TextView.BufferType.SPANNABLE);
            }
            else
            	title.setText(getItem(position).tag);
            
            return convertView;
        }
    }
    
    /**
     * Derives 3 or 4 from the weekday. DAY_OF_WEEK runs from 1 to 7, so Sunday (1) gives 1 % 2 = 1
     * and returns 4, while Monday (2) gives 0 and returns 3.
     */
    int getRand() {
			
	  Calendar calendar = Calendar.getInstance();
	  int randomNumber = 0;

      randomNumber = calendar.get(Calendar.DAY_OF_WEEK);
      
      randomNumber = randomNumber % 2;
      randomNumber = randomNumber + 3; //3 or 4
      
      return randomNumber;
    }
    
    /**
     * Opens the store page for packageName with flags that keep it out of history and recents.
     * Without a store app it tries the web page, and if both fail it shows a toast.
     */
    public static void LaunchGP(Context con, String packageName)
	{
		try {
			Intent ratein = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + packageName));
			ratein.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			con.startActivity(ratein);
		} catch (Exception e) {
			try {
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
				browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				con.startActivity(browserIntent);
				
			} catch (Exception x) {
				Toast.makeText(con.getApplicationContext(), "Rating not supported", Toast.LENGTH_LONG)
						.show();
			}
		}
	}
}

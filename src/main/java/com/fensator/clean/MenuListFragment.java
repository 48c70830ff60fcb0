/*
 * Builds the cleaner's side menu as a list fragment with four rows: auto-clean on/off, what to
 * clean, clean frequency, and notify on/off. All settings live in one SharedPreferences file.
 * SampleAdapter's constructor opens that file and stores it, with the context, in the fragment
 * fields, so onActivityCreated must create the adapter before any other member uses cont or prefs.
 * Row clicks open dialogs that read current values through LoadShared or LoadSharedOpts and write
 * them back through SaveShared. The on/off buttons inside rows 0 and 3 write their preferences
 * directly, and turning auto-clean on or saving a frequency while it is on starts the clean
 * service.
 */
package com.fensator.clean;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class MenuListFragment extends ListFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A null root inflates the layout without attaching it. ListFragment expects this layout
		// to hold a ListView with the standard android list id.
		return inflater.inflate(R.layout.cl_menu_list, null);
	}

	/**
	 * Both stay null until SampleAdapter's constructor runs in onActivityCreated, and every
	 * dialog, save and getView path dereferences them.
	 */
	Context cont;
	SharedPreferences prefs;
	 public static final String PREF_KEY_AUTOCLEAN="cleaner_autocleancb";
	 public static final String PREF_KEY_CLEANOPT="cleaner_cleanopts";
	 public static final String PREF_KEY_CLEANFREQ="cleaner_cleanfreq";
	 public static final String PREF_KEY_CLEANNOTIFY="cleaner_cleannotify";
	    /**
	     * These five keys match the cl_cleanopt_opts checkboxes by index 0 to 4, in the same order
	     * in LoadShared and SaveShared.
	     */
	    public static final String PREF_SYSTEMCACHE="pref_systemcache";
	    public static final String PREF_CLIPBOARD="pref_clipboard";
	    public static final String PREF_BROWSERHISTORY="pref_browserhist";
	    public static final String PREF_BROWSERSEARCH="pref_browsersearch";
	    public static final String PREF_GPSEARCH="pref_gpsearch";
	 public static final int TYPE_CLEANFREQ_OPT=1;
	    public static final int TYPE_CLEANFREQ_VAL=2;
	    /**
	     * These select the branch in LoadShared, which handles only LOADTYPE_CLEANOPTS, and in
	     * SaveShared, which handles both.
	     */
	    public static final int LOADTYPE_CLEANOPTS=0;
	    public static final int LOADTYPE_CLEANFREQ=1;
	    public static final int TYPE_BOOSTFREQ_OPT=3;
	    public static final int TYPE_BOOSTFREQ_VAL=4;

	/**
	 * Holds the frequency dialog most recently built by showSingleSelection.
	 */
	private AlertDialog alert;

	/**
	 * Shows a multi-choice dialog of the clean targets, checked from the stored flags; the choices
	 * are written only when Save is pressed.
	 */
	private void showCleanOptions(){
        final AlertDialog.Builder builder =new AlertDialog.Builder(cont);
        builder.setTitle(cont.getResources().getString(R.string.cl_pref_cleanopt));
		
		final CharSequence[] choiceList = cont.getResources().getStringArray(R.array.cl_cleanopt_opts);

		// The same array serves as the dialog's initial checks and as the working copy the
		// listener edits. Cancel just drops it, so the preferences stay unchanged.
		final boolean[] b = LoadShared(LOADTYPE_CLEANOPTS,cont,prefs);
		builder.setMultiChoiceItems(choiceList, b, new DialogInterface.OnMultiChoiceClickListener()
		{
		    public void onClick(DialogInterface dialog, int which, boolean isChecked)
		    {
		        b[which] = isChecked;
		    }
		});
		builder.setPositiveButton(cont.getResources().getString(R.string.cl_pref_save), new DialogInterface.OnClickListener()
	        {
	            public void onClick(final DialogInterface dialog, final int which)
	            {
	            	 SaveShared(LOADTYPE_CLEANOPTS,b,0);
		        }
		});
		builder
		.setNegativeButton(R.string.cd_cancel, null);
		final AlertDialog alertc = builder.create();
		alertc.show();
	}

	/**
	 * Holds the frequency index chosen in the open dialog until Save reads it.
	 */
	int posi=0;
	/**
	 * Always loads the clean-frequency position, whatever loadType is; loadType only picks the
	 * SaveShared branch when Save is pressed.
	 */
	private void showSingleSelection(final int loadType){

        int pos=LoadSharedOpts(LOADTYPE_CLEANFREQ,cont,prefs);
        CharSequence[] choiceList=null;
        final String title =  cont.getResources().getString(R.string.cl_pref_cleanfreq);
        choiceList=cont.getResources().getStringArray(R.array.cleanfreq_opts_pro);
        alert=null;
        // Seeding posi with the stored index means pressing Save without tapping an item rewrites
        // the current value rather than index 0.
        posi=pos;
        AlertDialog.Builder builder = new AlertDialog.Builder(cont);
        builder.setTitle(title);
        builder.setSingleChoiceItems(choiceList, pos, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
            	  posi = which;
              }
        });

        builder.setPositiveButton(cont.getResources().getString(R.string.cl_pref_save), new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int which)
            {
                SaveShared(loadType,null,posi);
            }
        });
        builder.setNegativeButton(R.string.cd_cancel,null);
        alert = builder.create();
        alert.show();
	}
    /**
     * b is read only for LOADTYPE_CLEANOPTS and needs at least five entries; opts is read only for
     * LOADTYPE_CLEANFREQ. Any other saveType writes nothing.
     */
    private void SaveShared(int saveType,boolean[] b, int opts){

        SharedPreferences.Editor editor=prefs.edit();
        switch(saveType){
            case LOADTYPE_CLEANOPTS:
            {
                editor.putBoolean(PREF_SYSTEMCACHE,b[0]);
                editor.putBoolean(PREF_CLIPBOARD,b[1]);
                editor.putBoolean(PREF_BROWSERHISTORY,b[2]);
                editor.putBoolean(PREF_BROWSERSEARCH,b[3]);
                editor.putBoolean(PREF_GPSEARCH,b[4]);
                // commit writes synchronously, so the values are on disk before the dialog closes.
                editor.commit();
                break;
            }
            case LOADTYPE_CLEANFREQ:
            {
                // opts indexes the values array, while the dialog shows cleanfreq_opts_pro, so
                // both arrays must list their entries in the same order.
                editor.putString(PREF_KEY_CLEANFREQ,cont.getResources().getStringArray(R.array.cleanfreq_values_pro)[opts]);
                editor.commit();
                // Restarted after the commit so the service picks up the new frequency, while
                // auto-clean is on.
                if (prefs.getBoolean(PREF_KEY_AUTOCLEAN, false))
                    ServiceUtilities.startClean(cont);
                break;
            }
        }
    }
    /**
     * Returns null for any loadType other than LOADTYPE_CLEANOPTS. The array is sized from the
     * label array, so that array needs at least five entries. The defaults check only the system
     * cache.
     */
    public static boolean[] LoadShared(int loadType,Context c, SharedPreferences pre){
        boolean[] values=null;
        switch(loadType){
            case LOADTYPE_CLEANOPTS:
            {
                String [] opts= c.getResources().getStringArray(R.array.cl_cleanopt_opts);
                values=new boolean[opts.length];
                values[0]=pre.getBoolean(PREF_SYSTEMCACHE, true);
                values[1]=pre.getBoolean(PREF_CLIPBOARD, false);
                values[2]=pre.getBoolean(PREF_BROWSERHISTORY, false);
                values[3]=pre.getBoolean(PREF_BROWSERSEARCH, false);
                values[4]=pre.getBoolean(PREF_GPSEARCH, false);
                break;
            }
        }
        return values;
    }

    /* load selected item for Clean/boost frequency*/
    public static int LoadSharedOpts(int loadType,Context c, SharedPreferences pre){
        // Ignores loadType and always resolves the stored clean-frequency value to its index in
        // cleanfreq_values_pro. When nothing is stored the string "1" is matched; if the stored
        // value matches no entry, index 3 is returned, so the arrays need at least four entries.
        int pos=3;
        String[] opts=null;
        String fVal="";
        opts=c.getResources().getStringArray(R.array.cleanfreq_values_pro);
        fVal=pre.getString(PREF_KEY_CLEANFREQ,"1");
        for(int i=0;i<opts.length;i++){
            if(opts[i].equals(fVal)){
                pos=i;
                break;
            }
        }
        return pos;
    }
    
   
    
    /**
     * The adapter is built first because its constructor sets cont, which the following lines use.
     * The order of the add calls fixes positions 0 to 3, which getView and onListItemClick rely
     * on; every icon is 0.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SampleAdapter adapter = new SampleAdapter(getActivity());
        adapter.add(new SampleItem(cont.getResources().getString(R.string.cl_pref_autoclean), 0));
        adapter.add(new SampleItem(cont.getResources().getString(R.string.cl_pref_cleanopt), 0));
        adapter.add(new SampleItem(cont.getResources().getString(R.string.cl_pref_cleanfreq), 0));
        adapter.add(new SampleItem(cont.getResources().getString(R.string.cl_pref_cleannotify), 0));
        setListAdapter(adapter);
    }

    /**
     * Positions 0 and 3 have no case here because their rows act through the in-row button. Each
     * handled case calls CleanerPlus.menu.toggle(true) after its own action.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        switch (position) {
            case 1:
            {
            	showCleanOptions();
            	CleanerPlus.menu.toggle(true);
                break;
            }
            case 2:
            {
            	showSingleSelection(LOADTYPE_CLEANFREQ);
            	CleanerPlus.menu.toggle(true);
                break;
            }
            case 4:
            {
            	 // Any failure to start the share chooser is swallowed so the menu toggle below
            	 // still runs.
            	 try{
            	Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                 sharingIntent.setType("text/plain");
                 String shareBody ="Clean all junk in one click and restore your precious storage space! Download now: https://play.google.com/store/apps/details?id=com.fensator.clean\n";
                 sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Cleaner Plus, Best cleaner in Android!");
                 sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                 startActivity(Intent.createChooser(sharingIntent, cont.getResources().getString(R.string.cd_share)));
            	}
            	 catch(Exception e){}
            	CleanerPlus.menu.toggle(true);
                break;
            }
            case 5:
            {
            	CleanerPlus.menu.toggle(true);
                break;
            }
            case 6:
            {
            	CleanerPlus.menu.toggle(true);
            	break;
            }
            case 7:
            {
            	 // The market scheme is tried first. If no app handles it, the exception triggers
            	 // the browser fallback, and a second failure is ignored.
            	 try{
            		Intent goToMarket = new Intent(Intent.ACTION_VIEW)
            	        .setData(Uri.parse("market://search?q=pub:\"Example Studio\""));
            		startActivity(goToMarket);
            	 }
            	 catch(Exception e){
            		 try{
     	    	    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio"));
     	    		startActivity(browserIntent); 
            		 }
            		 catch(Exception e1){}
            	 }
            	CleanerPlus.menu.toggle(true);
                break;
            }
            case 8:
            {
            	new android.app.AlertDialog.Builder(cont).setTitle(R.string.app_name).setMessage(R.string.about_copyright)
    					.setPositiveButton(R.string.cd_back, null).show();
     	    	CleanerPlus.menu.toggle(true);
            	break;
            }
            case 9:
            {
            	CleanerPlus.menu.toggle(true);
                break;
            }
        }
        
    }
    /**
     * One typeface, loaded in the adapter constructor, is applied to every row's title, button and
     * summary.
     */
    Typeface font_xolonium=null;
    static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";
    /**
     * Besides binding rows, the constructor sets the outer fragment's cont, font_xolonium and
     * prefs, so it must run before anything else in the fragment uses them.
     */
    public class SampleAdapter extends ArrayAdapter<SampleItem> {

        public SampleAdapter(Context context) {
            super(context, 0);
            cont=context;
            font_xolonium = Typeface.createFromAsset(cont.getAssets(),
    				TF_PATH_XOLONIUM);
            // Private mode keeps this preferences file to this app; all keys above are read and
            // written in it.
            prefs=cont.getSharedPreferences("gamebooster_pref",Context.MODE_PRIVATE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// Recycled views keep their old listener and visibility, so every branch below resets
        	// the button visibility, the click listener and the summary.
        	if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.cl_list_menu_row, null);
            }
        	ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
            icon.setImageResource(getItem(position).iconRes);
            TextView title = (TextView) convertView.findViewById(R.id.row_title);
            final Button but = (Button) convertView.findViewById(R.id.button_menu);
            but.setTypeface(font_xolonium);
            title.setTypeface(font_xolonium);
            if(position==0){
    			
    			but.setVisibility(View.VISIBLE);
    			if(prefs.getBoolean(PREF_KEY_AUTOCLEAN, false)){
    				but.setBackgroundResource(R.drawable.button_color_green);
    				but.setText(R.string.cd_on);
    			}
    			else{
    				but.setBackgroundResource(R.drawable.button_color_red);
    				but.setText(R.string.cd_off);
    			}
    	   		   but.setOnClickListener(new View.OnClickListener() {
    		  	        public void onClick(View v) {
    		  	 
    		  	        	// The preference is read at click time, not at bind time, so repeated
    		  	        	// taps on the same bound view keep alternating.
    		  	        	if(prefs.getBoolean(PREF_KEY_AUTOCLEAN, false)){
    		  	        		ServiceUtilities.stopClean(cont);
    		  	        		prefs.edit().putBoolean(PREF_KEY_AUTOCLEAN, false ).commit();
    		  	        		// Turning auto-clean off also clears the notify flag, and turning
    		  	        		// it on sets the notify flag too.
    		  	        		prefs.edit().putBoolean( PREF_KEY_CLEANNOTIFY, false ).commit();
    		  	    			but.setBackgroundResource(R.drawable.button_color_red);
    		  	    			but.setText(R.string.cd_off);
    		  	        	}
    		  	        	else{
    		  	        		prefs.edit().putBoolean(PREF_KEY_AUTOCLEAN, true ).commit();	
    		  	     		    prefs.edit().putBoolean( PREF_KEY_CLEANNOTIFY, true ).commit();
    		  	    			but.setBackgroundResource(R.drawable.button_color_green);
    		  	    			but.setText(R.string.cd_on);
    		  	                // Both dialogs open at once, so the frequency dialog appears over
    		  	                // the options dialog. The service starts immediately, and a later
    		  	                // frequency save restarts it through SaveShared.
    		  	                showCleanOptions();
    		  	                showSingleSelection(LOADTYPE_CLEANFREQ);
    		  	    			ServiceUtilities.startClean(cont);
    		  	        	}
    		  	        	// the notify row shows the notify setting changed with it
    		  	        	SampleAdapter.this.notifyDataSetChanged();
    		  	      	         
    		  	        }
    		  	    });
    			
    	   		
    		}
    		else if(position==3){
    			but.setVisibility(View.VISIBLE);
    			if(prefs.getBoolean(PREF_KEY_CLEANNOTIFY, false)){
    				but.setBackgroundResource(R.drawable.button_color_green);
    				but.setText(R.string.cd_on);
    			}
    			else{
    				but.setBackgroundResource(R.drawable.button_color_red);
    				but.setText(R.string.cd_off);
    			}
    	   		but.setOnClickListener(new View.OnClickListener() {
    		  	        public void onClick(View v) {
    		  	        	// Changes only the notify flag; auto-clean and the service are left as
    		  	        	// they are.
    		  	        	if(prefs.getBoolean(PREF_KEY_CLEANNOTIFY, false)){
    		  	        		prefs.edit().putBoolean( PREF_KEY_CLEANNOTIFY, false ).commit();
    		  	    			but.setBackgroundResource(R.drawable.button_color_red);
    		  	    			but.setText(R.string.cd_off);
    		  	        	}
    		  	        	else{
    		  	        		prefs.edit().putBoolean( PREF_KEY_CLEANNOTIFY, true ).commit();
    		  	    			but.setBackgroundResource(R.drawable.button_color_green);
    		  	    			but.setText(R.string.cd_on);
    		  	        	}
    		  	     
    		  	        }
    		  	    });
    		}
    		else
    			but.setVisibility(View.GONE);
            TextView tvSum = (TextView) convertView.findViewById(R.id.row_summary);
            // Row 2 shows the current frequency label only while auto-clean is on. If the stored
            // value matches no entry, LoadSharedOpts yields index 3 and that label is shown.
            if(position==2 && prefs.getBoolean(PREF_KEY_AUTOCLEAN, false)){
            	tvSum.setVisibility(View.VISIBLE);
            	tvSum.setTypeface(font_xolonium);
            	String[] choiceListf=null;
            	choiceListf=cont.getResources().getStringArray(R.array.cleanfreq_opts_pro);
            	int posf=LoadSharedOpts(LOADTYPE_CLEANFREQ,cont,prefs);
            	tvSum.setText(choiceListf[posf]);
            }
            else
            tvSum.setVisibility(View.GONE);
            // Row 9 alone gets its title coloured with the theme yellow across its whole length;
            // other rows use plain text.
            if(position==9){
            SpannableString text = new SpannableString(getItem(position).tag);
            text.setSpan(new ForegroundColorSpan(cont.getResources().getColor(R.color.color_theme_yellow)), 0, text.length(), 0);
            title.setText(text, TextView.BufferType.SPANNABLE);
            }
            else
            	title.setText(getItem(position).tag);
            return convertView;
        }

    }

    /**
     * One menu row: the title text and the icon resource bound in getView.
     */
    private class SampleItem {
        public String tag;

        public int iconRes;

        public SampleItem(String tag, int iconRes) {
            this.tag = tag;
            this.iconRes = iconRes;
        }
    }
    int getRand(){
    	// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the result is 3 or 4. For
    	// example, Tuesday is 3, 3 % 2 is 1, and 1 + 3 gives 4.
    	return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 2+3;
    	}
    /**
     * Opens the store page for packageName through the market scheme, falls back to the web page,
     * and shows a toast if neither can start.
     */
    public static void LaunchGP(Context con,String packageName){
    	// NEW_TASK lets a non-activity context start the page. NO_HISTORY and EXCLUDE_FROM_RECENTS
    	// keep the store screen out of the back stack and the recents list.
    	int flags=Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK;
        try{
    		Intent ratein=(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName)));
    		ratein.addFlags(flags);
    		con.startActivity(ratein);
    	}catch(Exception e){
   	
    		try{
    			 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packageName));
    			 browserIntent.addFlags(flags);
    			 con.startActivity(browserIntent);
    		}catch(Exception e1){

    		    // The application context is used so the toast does not depend on the caller's
    		    // context.
    		    Toast.makeText(con.getApplicationContext(),
        		        "Rating not supported", Toast.LENGTH_LONG).show();
    		}
    	}
    }
}

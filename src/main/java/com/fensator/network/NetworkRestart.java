/*
 * Shows a screen that restarts the phone's network connection and lists the device's telephony
 * details. Tapping the button starts a frame animation and runs a cycle on a new thread. The cycle
 * sets airplane mode on and then off, pushes the radio state through hidden system services
 * reached by reflection, and turns mobile data off and back on when it is up. Afterwards it raises
 * a flag and posts a 60 second timeout; the signal strength listener reports success on a strong
 * enough reading, otherwise the timeout reports failure, and both paths post an animation stop on
 * the shared main-thread handler. An AsyncTask reads telephony values in the background and copies
 * them into the static list behind the list view.
 */
package com.fensator.network;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.fensator.opt.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds the views, the handler and the flags that link the restart thread, the signal listener and
 * the timeout.
 */
public class NetworkRestart extends SherlockFragmentActivity 
{
		/**
		 * Created with the activity on the main thread, so runnables posted here, even from the
		 * restart thread, run on the main thread, where dialogs and views may be touched.
		 */
		Handler mHandler=new Handler();
	    /**
	     * Only setMobileDataEnabledGingerplus writes this field, storing the connectivity service
	     * object it reads by reflection.
	     */
	    Object iConnectivityManager = null;
	    ImageView anim_v;
	    /**
	     * Static reference to the current activity, set in onCreate and used for dialogs,
	     * resources and services from the listener, the runnables and the list task.
	     */
	    static Context cont=null;
	    /**
	     * Raised by realRef after the restart cycle and cleared by the signal listener once it
	     * reports success; while it is false, signal readings show no dialog.
	     */
	    boolean checkForRef=false;
	    PhoneStateListener mSignalListener;
	    public static boolean needRefresh=false;
	    static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";
	   	Typeface font_xolonium=null;
	    Button btn_reset;
	    AnimationDrawable frameAnimation;
	    private TelephonyManager mTelManager;
	    /**
	     * Refresh starts this on a new thread, so the sleeps in realRef and toggleData block that
	     * thread and not the UI.
	     */
	    final Runnable run_ref = new Runnable() {
			public void run() {
				realRef();
			
			}
	};
	      
		    @Override
			protected void onCreate(Bundle savedInstanceState) 
			{
			        super.onCreate(savedInstanceState);
			        setContentView(R.layout.network_setter);
			        // Set before the adapter, listener or list task run, since they reach
			        // resources and dialogs through cont.
			        cont=this;
			        if (android.os.Build.VERSION.SDK_INT<14)
			        	getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background_color_green));  
			        getSupportActionBar().setDisplayUseLogoEnabled(true);
			        getSupportActionBar().setDisplayShowTitleEnabled(false);
			        getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.net_logo));
			        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			        
			        // The listener gets no readings until mTelManager.listen registers it below.
			        mSignalListener = new AndroidPhoneStateListener();
			        font_xolonium=Typeface.createFromAsset(getAssets(), TF_PATH_XOLONIUM);
			        btn_reset = (Button)findViewById(R.id.id_button_network);
                    btn_reset.setTypeface(font_xolonium);    
                    
	    			btn_reset.setOnClickListener(new View.OnClickListener()
		            {public void onClick(View v)
		              {     
		                	// Starts the animation and the restart, then refreshes the details
		                	// list right away, before the restart has run.
		                	Refresh();
		    			    new ListAppTask().execute();
		              }});
	    	
	    			anim_v=(ImageView)findViewById(R.id.network_anim);
	    			anim_v.setBackgroundResource(R.drawable.network_animation_list);
	    			// The background built from the animation list is an AnimationDrawable, which
	    			// is why the cast holds; StartAnimation and mstop later start and stop it
	    			// through frameAnimation.
	    			frameAnimation = (AnimationDrawable) anim_v.getBackground();
	    			
	    			// The adapter is given this same list object, and ListAppTask later clears and
	    			// refills it instead of replacing it, so the adapter always sees the current
	    			// rows.
	    			data = new ArrayList<NetworkList>();
	    			infoListView = (ListView) findViewById(R.id.networkinfo_list);
	    			
	    			//get handle
	    			mTelManager=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    			//strength update listener
	    			mTelManager.listen(mSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	    			//list adapter
	    			adapter = new NetworkListAdapter(cont, data);
	    			infoListView.setAdapter(adapter);
	    			//fullscreen
	    			updateFullscreenStatus(true);
	    			//get and populate list with network details
	    			new ListAppTask().execute();
			}
			
		@Override
			public void onRestart()
			{
		
			        super.onRestart();
			        // onStop removed the signal strength listener: register it again
			        mTelManager.listen(mSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			}

			@Override
			public void onResume()
			{
				try{
					// Puts the animation list back in case mstop left the still signal image, and
					// keeps the new drawable in frameAnimation; any exception here is ignored.
					anim_v.setBackgroundResource(R.drawable.network_animation_list);
	    			frameAnimation = (AnimationDrawable) anim_v.getBackground();
				}
				catch(Exception e){}
			        super.onResume();
			}

			@Override
			public void onPause()
			{

			        super.onPause();
				
			}

			@Override
			public void onStop()
			{
			
			        super.onStop();
			        //remove signal strength change listener
			        try{
				        // Signal updates pause here and resume in onRestart; an exception from the
				        // telephony service is ignored.
				        mTelManager.listen(mSignalListener, PhoneStateListener.LISTEN_NONE);
				    }catch(Exception e){}
			}

			@Override
			public void onDestroy()
			{
			        updateFullscreenStatus(false);
			        // Drops the pending timeout and animation stop, so no dialog follows on a gone screen.
			        mHandler.removeCallbacksAndMessages(null);
			        //remove signal strength change listener
			        try{
				        mTelManager.listen(mSignalListener, PhoneStateListener.LISTEN_NONE);
				    }catch(Exception e){}
			        super.onDestroy();
			}
	/**
	 * Timeout that realRef posts 60 seconds after the cycle. If it fires, it shows the
	 * unsuccessful dialog and schedules the animation stop. The listener's success path calls
	 * StopAnimation, which removes this runnable before it can fire.
	 */
	private Runnable mReachedLimit=new Runnable()
	{
		public void run()
		{
			try{
					// Runs on the main thread through mHandler; any exception while building or
					// showing the dialog is swallowed.
					new AlertDialog.Builder(cont).
						setTitle(cont.getResources().getString(R.string.cd_info)).
						setMessage(cont.getResources().getString(R.string.net_unsuc)).
						setPositiveButton(cont.getResources().getString(R.string.cd_ok), null).show();
					mHandler.removeCallbacks(mReachedLimit);
					// The animation keeps running for 4 more seconds before mstop replaces it with
					// the still image.
					StopAnimation();
				}
			catch (Exception e)
				{
					
				}
		}
		};
		void realRef()
		{
			// realRef runs on a thread of its own (see Refresh), so its sleeps do not hold the UI
			// thread; it touches no views. The order is airplane on, 400 ms pause, airplane off,
			// then a mobile data cycle.
			toggleAero(1);
			// 400 ms pause between turning airplane mode on and off.
			try{Thread.sleep(400);}catch(InterruptedException e) {e.printStackTrace();}
			toggleAero(0);
			 toggleData();
			
			// The flag is raised only after toggleData returns, which can include its 2 second off
			// period, so readings taken during the cycle itself show no dialog.
			checkForRef=true;
			// Posted from the restart thread but run on the main thread, because mHandler belongs
			// to it.
			mHandler.postDelayed(mReachedLimit,60000);
			try{Thread.sleep(400);}catch(InterruptedException e) {e.printStackTrace();}
			
		}
		/**
		 * Starts the animation on the calling UI thread, then the cycle on a new thread. Each call
		 * starts another thread, so taps made during a running cycle start overlapping cycles.
		 */
		public void Refresh()
		{
			StartAnimation();
			
			new Thread(run_ref).start();
		
		}
		/**
		 * Maps an ISO country code to the string resource named by the code in upper case: "de"
		 * looks up a string named "DE". getIdentifier returns 0 when no such resource exists, and
		 * any exception, such as for a null code, gives -1, so callers treat only values above 0
		 * as found.
		 */
		private int getStringResourceByName(String aString)
		{
			try{
				String packageName = cont.getPackageName();
				return cont.getResources().getIdentifier(aString.toUpperCase(Locale.US), "string", packageName);
				}catch (Exception e){return -1;}
				}
			
			/**
			 * Posted by StopAnimation: it stops the frames and shows the still signal9 image;
			 * removing itself only drops any other copy still pending.
			 */
			Runnable mstop=new Runnable()
		    {
		    	public void run()
		    	{
		    		frameAnimation.stop();
		    		anim_v.setBackgroundResource(R.drawable.signal9);
		    		mHandler.removeCallbacks(mstop);
	
		    	}
		    };

		 /**
		  * Resets the background on every start, so a start after mstop swapped in the still image
		  * gets a fresh animation drawable.
		  */
		 private void StartAnimation()
		{				
							anim_v.setBackgroundResource(R.drawable.network_animation_list);
							frameAnimation = (AnimationDrawable) anim_v.getBackground();
							 frameAnimation.start();
						
		}
		    /**
		     * Cancels the pending timeout first, then delays the visual stop by 4000 ms.
		     */
		    private void StopAnimation()
		    {
		   
		    		mHandler.removeCallbacks(mReachedLimit);
		    		mHandler.postDelayed(mstop,4000);
		    	
		    }
			/**
			 * true adds FLAG_FULLSCREEN and clears FLAG_FORCE_NOT_FULLSCREEN, and false does the
			 * reverse. The three requestLayout calls, each in its own try, ask the content view
			 * and the root view to lay out again so the flag change shows.
			 */
			private void updateFullscreenStatus(boolean bUseFullscreen)
			{
				if(bUseFullscreen)
				{      try{
					       getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  
						   getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			    	    }catch(Exception e){}					       
					}
				else
				{
					try{
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			    	  }catch(Exception e){}					
				}

				try{
					getWindow().getDecorView().findViewById(android.R.id.content).requestLayout();	 					
				}catch(Exception e){}	
				
				try
				{
					findViewById(android.R.id.content).requestLayout();					
				}catch(Exception e){} 
				
				try
				{
					findViewById(android.R.id.content).getRootView().requestLayout();
					
				}catch(Exception e){} 
			}
			private void toggleAero(int tog)
			{
				//Turn ON/OFF Airplane modes
		    	try
		    	{
		    	   // When the airplane setting is missing, a data cycle runs here instead, so on
		    	   // such a device one refresh cycles data here and again in realRef.
		    	   if (hasAirplaneModeSetting(cont))
		    		   {
		    				// tog is 1 to turn airplane mode on and 0 to turn it off. The
		    				// broadcast carries the same mode as its boolean "state" extra.
		    				Settings.System.putInt(cont.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, tog);
		    				Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		    		    	   intent.putExtra("state", tog == 1);
		    		    	   cont.sendBroadcast(intent);
		    		   }
		    	   else 
		    		   toggleData();
		    	}catch(Exception e){}
		    	
		    	try
		    	{
		    		// Runs whether or not the setting exists: tog 1 passes enabled true and tog 0
		    		// passes false.
		    		toggleRadio(cont,tog==1);
		    	}catch(Exception e){}
			}
		 	/**
		 	 * Below API 21 it calls the hidden setRadio on the connectivity service with the
		 	 * inverse of enabled, so enabled true, as when airplane mode goes on, passes false.
		 	 * From API 21 it calls setCellInfoListRate on the telephony service with 0 when
		 	 * enabled is false and 10 when it is true. Each reflective failure listed is caught
		 	 * and ignored.
		 	 */
		 	public static void toggleRadio(Context context, boolean enabled)
		  	 {
		  		if (android.os.Build.VERSION.SDK_INT<21)
		  	 	{
		  		  	 try
		  		    {
		  		    	 final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		  				
		  		    	 // Class.forName on the runtime class name gives the implementation class,
		  		    	 // on which the hidden mService field is looked up.
		  		    	 final Class conmanClass = Class.forName(conman.getClass().getName());
		  				
		  	             final Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
		  				
		  	             iConnectivityManagerField.setAccessible(true);
		  				
		  	             final Object iConnectivityManager = iConnectivityManagerField.get(conman);
		  				
		  	             final Class iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
		  				
		  	             // Logs each declared method name of the service class under the tag
		  	             // "methods"; the array is not used otherwise.
		  	             Method[] m = iConnectivityManagerClass.getDeclaredMethods();
		  	             for (int i = 0; i < m.length; i++)
		  	            	 Log.d("methods", m[i].getName());
		  	             
		  	             final Method setRadiosMethod = iConnectivityManagerClass.getDeclaredMethod("setRadio", Integer.TYPE,Boolean.TYPE);
		  				
		  	             setRadiosMethod.setAccessible(true);
		  				
		  	             // Passes 0 and the negated enabled value to setRadio.
		  	             setRadiosMethod.invoke(iConnectivityManager, 0,(!enabled));
		  		    }
		  		    catch (final SecurityException e)
		  			{
		  				 // Could not change radio settings
		  	        }
		  			catch (final IllegalArgumentException e)
		  			{
		  				 // Could not change radio settings
		  	        }
		  			catch (ClassNotFoundException e)
		  			{
		  				 // Could not change radio settings
		  			}
		  			catch (NoSuchFieldException e)
		  			{
		  				 // Could not change radio settings
		  	        }
		  			catch (IllegalAccessException e)
		  			{
		  				// Could not change radio settings
		  	        }
		  			catch (NoSuchMethodException e)
		  			{
		  	           //Could not change radio settings
		  	        }
		  			catch (InvocationTargetException e)
		  			{
		  				// Could not change radio settings
		  	        }		  	    	 
		  	 	}
		  		else
		  		{
	  		    	 try
	  		    	 {
	  	               final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	  	            
	  	               Class clsTelMgr = Class.forName(tm.getClass().getName());
	  				   Method mthdGetITelephony = clsTelMgr.getDeclaredMethod("getITelephony");
			  	        
			  	        // getITelephony is not public, so it must be made accessible before
			  	        // invoke.
			  	        mthdGetITelephony.setAccessible(true);//this is very important
			  	        
			  	        Object objITelephony  = mthdGetITelephony.invoke(tm);
	  		    	    
	  		    	    clsTelMgr = Class.forName(objITelephony.getClass().getName());
	  		        	            
	  		            mthdGetITelephony  = clsTelMgr.getDeclaredMethod("setCellInfoListRate", int.class);
				  	        
				  	    mthdGetITelephony.setAccessible(true);
				  	       
				  	    // enabled false invokes setCellInfoListRate(0); enabled true invokes
				  	    // setCellInfoListRate(10).
				  	    if (!enabled)
				  	    	mthdGetITelephony.invoke(objITelephony, 0);
				  	     else 
				  	    	mthdGetITelephony.invoke(objITelephony, 10);
	  	           }
	  	           catch (final IllegalArgumentException e)
	  			   {
	  	        	   	// Could not change radio settings
	  	           }
	  			   catch (final SecurityException e)
	  			   {
	  			   	//Could not change radio settings
	  	           }
	  			   catch (ClassNotFoundException e)
	  			   {
	  				  //Could not change radio settings
	  			   }
	  			   catch (IllegalAccessException e)
	  			   {
	  				  //Could not change radio settings
	  	           }
	  			   catch (NoSuchMethodException e)
	  			   {
	  	              //Could not change radio settings
	  	           }
	  	           catch (InvocationTargetException e)
	  	           {
	  				  //Could not change radio settings
	  		       }	  	    	 
		  			
		  		}
		  	}

		    /**
		     * Cycles mobile data only when the mobile network is connected or connecting; in any
		     * other state it does nothing. Above API 9 it uses setMobileDataEnabledGingerplus,
		     * otherwise the telephony data connectivity calls, with a 2 second off period that
		     * blocks the calling thread. If the device reports no mobile network info, the
		     * resulting exception is caught by the outer catch and nothing changes.
		     */
		    private void toggleData()
		    { 
	    		//get current state of connectivity
			   ConnectivityManager conMgr = null;
			   try
			   {
				   	   conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				   	   if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED ||  conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTING)
				   	   {
					   	   if (android.os.Build.VERSION.SDK_INT>9)
					   	   {
						     setMobileDataEnabledGingerplus(this,false);
						     try{Thread.sleep(2000);}catch(InterruptedException e) {e.printStackTrace();}
						     setMobileDataEnabledGingerplus(this,true);
					   	   }
					   	  else 
					   	   {
							  switchMobileDataEnabledGingerLess(this,false);
							  try{Thread.sleep(2000);}catch(InterruptedException e) {e.printStackTrace();}
							  switchMobileDataEnabledGingerLess(this,true);
					     }
				   }
		    }catch(Exception e){} 
	}

	  // True when the airplane mode setting exists, whatever its value
	  public static boolean hasAirplaneModeSetting(Context context)
      {
    	  boolean exists = true;
    	  try 
    	  {
    	      // getInt without a default throws SettingNotFoundException when the setting is
    	      // missing; the value it returns is discarded.
    	      Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
    	  }
    	  catch(Settings.SettingNotFoundException e)
    	  {
    		  exists = false;  		  
    	  }
    	  return exists;
      }
      
	  /**
	   * Reads the hidden mService field of ConnectivityManager and invokes its
	   * setMobileDataEnabled(boolean); the reflective failures listed are caught and ignored.
	   */
	  private void setMobileDataEnabledGingerplus(Context context, boolean enabled) 
      {
	  		try
	  	    {
	  	       final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	  			
	  	       final Class conmanClass = Class.forName(conman.getClass().getName());
	  			
	  		   final Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
	  			
	  		   iConnectivityManagerField.setAccessible(true);
	  			
	  		   // This writes the instance field iConnectivityManager, unlike toggleRadio, which keeps
	  		   // a local of the same name.
	  		   iConnectivityManager = iConnectivityManagerField.get(conman);
	  			
	  		   final Class iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
	  			
	  		   final Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
	  			
	  		   setMobileDataEnabledMethod.setAccessible(true);
	  		   
	  		   setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
	        } 
	  		catch (final SecurityException e)
	  		{
	  	        // Could not change mobile data settings
	        } 
	  		catch (final IllegalArgumentException e) 
	  		{
	  	        // Could not change mobile data settings
	        }
	  		catch (ClassNotFoundException e)
	  		{
	  			//Could not change mobile data settings
	  		} catch (NoSuchFieldException e)
	  		{
	  	        //Could not change mobile data settings
	        } catch (IllegalAccessException e)
	        {
	  			//Could not change mobile data settings
	        } catch (NoSuchMethodException e)
	        {
	  			// Could not change mobile data settings
	        } catch (InvocationTargetException e)
	        {
	  			// Could not change mobile data settings
	        }
	   }

	   /**
	    * Gets the hidden ITelephony object from the TelephonyManager and invokes
	    * disableDataConnectivity when flag is false or enableDataConnectivity when it is true. The
	    * parameter cont hides the static field of the same name inside this method.
	    */
	   private void switchMobileDataEnabledGingerLess(Context cont,boolean flag) 
	   {
		      Class telephonyManagerClass = null;
		      TelephonyManager telephonyManager = (TelephonyManager) cont.getSystemService(Context.TELEPHONY_SERVICE);
		      try 
		      {
			        telephonyManagerClass = Class.forName(telephonyManager.getClass().getName());
		      }
		      catch (ClassNotFoundException e) 
		      {
		      }
		      try 
		      {
			        Method getITelephonyMethod = telephonyManagerClass.getDeclaredMethod("getITelephony");

			        getITelephonyMethod.setAccessible(true);

			        Object ITelephonyStub = getITelephonyMethod.invoke(telephonyManager);

			        Class<?>ITelephonyClass = Class.forName(ITelephonyStub.getClass().getName());

			        Method dataConnSwitchmethod = null;

			        if (!flag) 
			        {
			         dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("disableDataConnectivity");
			        }
			        else
			        {
			        	dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("enableDataConnectivity");
			        }

			        dataConnSwitchmethod.setAccessible(true);

			        dataConnSwitchmethod.invoke(ITelephonyStub);

			     } catch (SecurityException e)
			     {
			        // Could not change mobile data settings
			     } catch (IllegalArgumentException e) {
			       // Could not change mobile data settings
			      } catch (NoSuchMethodException e) 
			      {
			      // Could not change mobile data settings
			      }catch (IllegalAccessException e)
			      {
			      // Could not change mobile data settings
			      }catch (InvocationTargetException e)
			      {
			      // Could not change mobile data settings
			      }catch (ClassNotFoundException e)
			      {
			      // Could not change mobile data settings
			      }
	   }	

	   @Override
	   public boolean onOptionsItemSelected(MenuItem item)
	   {
		   switch (item.getItemId())
		   {
			   // The home or up item, enabled in onCreate, closes the screen.
			   case android.R.id.home:
				   finish();
				   return true;
			   default:
				   return super.onOptionsItemSelected(item);
		   }
	   }

	   @Override
	   public boolean onKeyDown(int keyCode, KeyEvent event)
	   {
		   // Back closes the activity directly and consumes the key.
		   if (keyCode == KeyEvent.KEYCODE_BACK)
		   {
			   finish();
			   return true;
		   }
		   return super.onKeyDown(keyCode, event);
	   }

	   /**
	    * Reports success of a pending restart from signal readings; signalStrengthValue keeps the
	    * last GSM reading.
	    */
	   public class AndroidPhoneStateListener extends PhoneStateListener 
	   {
			
			public int signalStrengthValue;

			@SuppressLint("NewApi")
			public void onSignalStrengthsChanged(SignalStrength signalStrength)
			{
	               super.onSignalStrengthsChanged(signalStrength);
	           if ( signalStrength.isGsm() )
		           {
		        	   signalStrengthValue=signalStrength.getGsmSignalStrength();
			    	   // GSM strength is in asu, with 99 meaning unknown. A reading of 12 while
			    	   // checkForRef is true passes, stops the animation and shows net_suc
			    	   // followed by "12 asu."; a reading of 3 or 99 does nothing.
			    	   if (signalStrengthValue>=5&&signalStrengthValue!=99&&checkForRef)
				    	   {
				    		   StopAnimation();
				    		  	new AlertDialog.Builder(cont).
				    			setTitle(cont.getResources().getString(R.string.cd_info)).
				    			setMessage(	cont.getResources().getString(R.string.net_suc)+ " " + Integer.toString(signalStrength.getGsmSignalStrength())+ " asu.").
				    			setPositiveButton(cont.getResources().getString(R.string.cd_ok), null).show();
				    		  	// Cleared so later readings do not show the dialog again until the
				    		  	// next restart.
				    		  	checkForRef=false;
				    	   }
                   } 
		         else
		          {
		        	 int cdmaDbm=signalStrength.getCdmaDbm();
			    	 int cdmaEcio=signalStrength.getCdmaEcio();
			    	   // Either test is enough. With dBm -100 and Ec/Io -90, -100 fails against
			    	   // -95 but -90 passes against -130, so success is shown with "-100 dB.".
			    	   if ((cdmaDbm >= -95 ||cdmaEcio>= -130)&&checkForRef)
				    	   {
				    			StopAnimation();
			                	new AlertDialog.Builder(cont).
					    		setTitle(cont.getResources().getString(R.string.cd_info)).
					    		setMessage(	cont.getResources().getString(R.string.net_suc)+ " " + Integer.toString(signalStrength.getCdmaDbm())+ " dB.").
					    		setPositiveButton(cont.getResources().getString(R.string.cd_ok), null).show();
			                	checkForRef=false;
				    	   }
		          }
			}
		}
	  
	   /**
	    * Static list shared with the adapter; onCreate replaces it with a new list for each
	    * activity instance.
	    */
	   private static List<NetworkList> data;

	   /**
	    * One row of the details list: title is resolved from the resource id when the row is
	    * built, and summary is stored as given, which may be null.
	    */
	   public static class NetworkList {
			String title;
			String summary;

			public NetworkList(Context con,int titleRes,String summary)
			{
				this.title = con.getResources().getString(titleRes);
				this.summary = summary;
			}
		}
	    private NetworkListAdapter adapter;
		private ListView infoListView;
		/**
		 * Set to true when a network or SIM operator name is non-empty.
		 */
		boolean gotOp=false;
		public class ListAppTask extends AsyncTask<Void, Void, List<NetworkList>> 
		{
			@Override
			protected List<NetworkList> doInBackground(Void... args)
			{
				//used to hold data that the listview uses
				List<NetworkList> data = new ArrayList<NetworkList>();

				// getLine1Number may return null, and the row then has a null summary.
				data.add(new NetworkList(cont,R.string.net_phoneno,mTelManager.getLine1Number()));//get phone number
				
				if (mTelManager.getNetworkOperatorName()!=null&&!"".equals(mTelManager.getNetworkOperatorName()))
				{
					gotOp=true;    
					data.add(new NetworkList(cont,R.string.net_operator,mTelManager.getNetworkOperatorName()));//get n\w op
				}
				// PHONE_TYPE_NONE, and any value not listed, adds no phone type row.
				switch (mTelManager.getPhoneType()) 
				{
				 case TelephonyManager.PHONE_TYPE_NONE:break;
				 case TelephonyManager.PHONE_TYPE_GSM:data.add(new NetworkList(cont,R.string.net_phonetype,"GSM"));break;
				 case TelephonyManager.PHONE_TYPE_CDMA:data.add(new NetworkList(cont,R.string.net_phonetype,"CDMA"));break;
				case TelephonyManager.PHONE_TYPE_SIP:data.add(new NetworkList(cont,R.string.net_phonetype,"SIP"));break;
				}
				// For the ISO code "fr", a string resource named FR supplies the shown text; if
				// none exists, the raw code "fr" is shown.
				int countryRes=getStringResourceByName(mTelManager.getNetworkCountryIso());
				if (countryRes>0)
				data.add(new NetworkList(cont,R.string.net_netcountry,cont.getResources().getString(countryRes)));//get n\w country
				else 
				data.add(new NetworkList(cont,R.string.net_netcountry,mTelManager.getNetworkCountryIso()));//get n\w country
				// The device id row is added only when the id is not null.
				if (mTelManager.getDeviceId()!=null)
				data.add(new NetworkList(cont,R.string.net_deviceid,mTelManager.getDeviceId()));//IMEI!
				
				
				// Only the six listed states add SIM rows. Each adds the state, the SIM country
				// and the SIM serial, and READY also adds the SIM operator when its name is
				// non-empty. Any other state leaves the SIM section out.
				switch (mTelManager.getSimState())
				{
					case TelephonyManager.SIM_STATE_UNKNOWN:
						data.add(new NetworkList(cont,R.string.net_simstate,"Unknown"));//get sim state
						int simCountryRes=getStringResourceByName(mTelManager.getSimCountryIso());
						if (simCountryRes>0)
						data.add(new NetworkList(cont,R.string.net_simcountry,cont.getResources().getString(simCountryRes)));//get sim country
						else 
						data.add(new NetworkList(cont,R.string.net_simcountry,mTelManager.getSimCountryIso()));//get sim country
						data.add(new NetworkList(cont,R.string.net_simserial,mTelManager.getSimSerialNumber()));//get sim sn
					break;
					case TelephonyManager.SIM_STATE_ABSENT:
						data.add(new NetworkList(cont,R.string.net_simstate,"Absent"));//get sim state
						int simCountryRes1=getStringResourceByName(mTelManager.getSimCountryIso());
						if (simCountryRes1>0)
						data.add(new NetworkList(cont,R.string.net_simcountry,cont.getResources().getString(simCountryRes1)));//get sim country
						else 
						data.add(new NetworkList(cont,R.string.net_simcountry,mTelManager.getSimCountryIso()));//get sim country
						data.add(new NetworkList(cont,R.string.net_simserial,mTelManager.getSimSerialNumber()));//get sim sn
					break;
					case TelephonyManager.SIM_STATE_PIN_REQUIRED:
						data.add(new NetworkList(cont,R.string.net_simstate,"PIN required"));//get sim state
						int simCountryRes2=getStringResourceByName(mTelManager.getSimCountryIso());
						if (simCountryRes2>0)
						data.add(new NetworkList(cont,R.string.net_simcountry,cont.getResources().getString(simCountryRes2)));//get sim country
						else 
						data.add(new NetworkList(cont,R.string.net_simcountry,mTelManager.getSimCountryIso()));//get sim country
						data.add(new NetworkList(cont,R.string.net_simserial,mTelManager.getSimSerialNumber()));//get sim sn
					break;
					case TelephonyManager.SIM_STATE_PUK_REQUIRED:
						data.add(new NetworkList(cont,R.string.net_simstate,"PUK required"));//get sim state
						int simCountryRes3=getStringResourceByName(mTelManager.getSimCountryIso());
						if (simCountryRes3>0)
						data.add(new NetworkList(cont,R.string.net_simcountry,cont.getResources().getString(simCountryRes3)));//get sim country
						else 
						data.add(new NetworkList(cont,R.string.net_simcountry,mTelManager.getSimCountryIso()));//get sim country
						data.add(new NetworkList(cont,R.string.net_simserial,mTelManager.getSimSerialNumber()));//get sim sn
					break;
					case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
						data.add(new NetworkList(cont,R.string.net_simstate,"N\\W locked"));//get sim state
						int simCountryRes4=getStringResourceByName(mTelManager.getSimCountryIso());
						if (simCountryRes4>0)
						data.add(new NetworkList(cont,R.string.net_simcountry,cont.getResources().getString(simCountryRes4)));//get sim country
						else 
						data.add(new NetworkList(cont,R.string.net_simcountry,mTelManager.getSimCountryIso()));//get sim country
						data.add(new NetworkList(cont,R.string.net_simserial,mTelManager.getSimSerialNumber()));//get sim sn
					break;
					case TelephonyManager.SIM_STATE_READY: 
						data.add(new NetworkList(cont,R.string.net_simstate,"Ready"));//get sim state
						if (mTelManager.getSimOperatorName()!=null&&!"".equals(mTelManager.getSimOperatorName()))
						{
							gotOp=true;    
							data.add(new NetworkList(cont,R.string.net_simop,mTelManager.getSimOperatorName()));
						}
						int simCountryRes5=getStringResourceByName(mTelManager.getSimCountryIso());
						if (simCountryRes5>0)
						data.add(new NetworkList(cont,R.string.net_simcountry,cont.getResources().getString(simCountryRes5)));//get sim country
						else 
						data.add(new NetworkList(cont,R.string.net_simcountry,mTelManager.getSimCountryIso()));//get sim country
						data.add(new NetworkList(cont,R.string.net_simserial,mTelManager.getSimSerialNumber()));//get sim sn
					break;
				}
				return data;
			}
			@Override
			protected void onPostExecute(List<NetworkList> result) {
				// Runs on the main thread. It clears and refills the same list object the adapter
				// holds, then notifies it so the list view redraws.
				data.clear();
				data.addAll(result);
				adapter.notifyDataSetChanged();
			}
		}
	 }

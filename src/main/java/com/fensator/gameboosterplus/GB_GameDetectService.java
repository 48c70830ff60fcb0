/*
 * A started and bindable service that records its live instance in a static field so other code
 * can call isInstanceCreated. Each start command launches an AsyncTask whose background step calls
 * doSomethingRepeatedly. START_STICKY asks the system to recreate the service after it is killed.
 */
package com.fensator.gameboosterplus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import java.net.URL;

public class GB_GameDetectService extends Service {
/**
 * Handed to every binding client; MyBinder.getService returns this running service.
 */
private final IBinder binder=new MyBinder();
 /**
  * Set in onCreate and onStartCommand and cleared in onDestroy.
  */
 static Context instance=null;
public static boolean isInstanceCreated() { 
    return instance != null; 
}
	



@Override
public IBinder onBind(Intent arg0) {
	return binder;
}


public class MyBinder extends Binder {
GB_GameDetectService getService() {
	return GB_GameDetectService.this;
	}
	}
@Override
public void onCreate() {
	instance=this;
}


@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	instance=this;
	// Any exception from starting the task is caught and ignored.
	try{
		new DoBackgroundTask().execute();
	}catch(Exception e){}
	
	return START_STICKY;
}




    private void doSomethingRepeatedly(){
    	}
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	instance=null;
    
    }
    
    /**
     * The result is always 0, and onPostExecute does nothing with it.
     */
    public class DoBackgroundTask extends AsyncTask<URL, Integer, Long> {
        @Override
        protected Long doInBackground(URL... urls) {
            doSomethingRepeatedly();
            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {
          
        }
    }


}

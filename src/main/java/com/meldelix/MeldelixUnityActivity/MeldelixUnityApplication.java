/*
 * Runs configuration entries from an optional resource array at start-up, starts Crittercism only
 * when its class exists, and preloads AsyncTask.
 */
package com.meldelix.MeldelixUnityActivity;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.crittercism.unity.CrittercismAndroid;

public class MeldelixUnityApplication extends MultiDexApplication {
    private static final String TAG = "MeldelixUnityApplication";

    public void onCreate() {
        Log.d(TAG, "onCreate called!");
        super.onCreate();
        int resId = this.getApplicationContext().getResources().getIdentifier("application_oncreate_list", "array", this.getPackageName());

        // getIdentifier yields 0 when the array is absent, so this step is skipped.
        if(resId != 0){
            String[] configs = getApplicationContext().getResources().getStringArray(resId);
            MeldelixUnityUtils.invokeConfigs(this, configs);
        }
		
		if(MeldelixUnityUtils.isClass(this, "com.crittercism.unity.CrittercismAndroid")){
			CrittercismAndroid.Init(this);
		}
		
		// Loads AsyncTask on the thread running onCreate so its static setup happens there; any
		// failure is ignored.
		try{
			// Force initialization of the AsyncTask class
			Class.forName("android.os.AsyncTask");
		}catch(Throwable t){
		
		}
		
    }
}

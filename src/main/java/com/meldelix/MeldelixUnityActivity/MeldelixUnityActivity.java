/*
 * Hosts the Unity player and relays platform events into the game. Push and local notification
 * payloads from intents go to the MeldelixUnityCallbacks object through UnitySendMessage, and
 * permission results go to MeldelixPermissionsObject as JSON. Activity results fan out to listeners
 * held in a static list. onCreate, onStart and onStop each look up a string-array resource by name
 * and, when it exists, pass its entries to MeldelixUnityUtils.invokeConfigs. The data URI of the
 * launch intent and of each new intent is saved to shared preferences, and a push payload carrying
 * reward items is kept in a static field.
 */
package com.meldelix.MeldelixUnityActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeldelixUnityActivity extends UnityPlayerActivity {

    /**
     * Called once per registered listener for every activity result, with this activity as the
     * last argument.
     */
    public interface Listener
    {
        public void onNotify(int requestCode, int resultCode, Intent data, MeldelixUnityActivity context);
    }

    private static final String TAG = "MeldelixUnityActivity";
    public static final String GCM_KEY_FOR_IDENTIFICATION = "gcm";
    private static final String USER_INFO = "userInfo";

    private static final String GAME_OBJECT = "MeldelixUnityCallbacks";
    private static final String GAME_METHOD_LOCALNOTIFICATION = "ReceiveLocalNotification";
    private static final String GAME_METHOD_PUSHNOTIFICATION = "ReceivePushNotification";
    
    /**
     * Static, so it is shared by every instance and survives activity recreation; this class only
     * ever overwrites it and never resets it.
     */
    private static String notificationMessage;
    
    public static void setNotificationMessage(String notificationMessage)
    {
    	MeldelixUnityActivity.notificationMessage = notificationMessage;
    }
    
    public static String getNotificationMessage()
    {
    	return notificationMessage;
    }

    /**
     * Listeners are only added, never removed, and a listener registered twice is notified twice.
     */
    private static List<Listener> listeners = new ArrayList<Listener>();
    public static void registerListener(Listener listener){
        listeners.add(listener);
    }

    private void notifyOnActivityResult(int requestCode, int resultCode, Intent data){
        for (Listener l : listeners)
        {
            try
            {
                // Each listener gets its own try block, so one that throws does not stop the
                // listeners after it.
                l.onNotify(requestCode, resultCode, data, this);
            }
            catch (Exception e)
            {
                if (e.getMessage() != null)
                {
                    Log.e(TAG, e.getMessage());
                }
                else
                {
                    Log.e(TAG, "listener.onNotify failed");
                }
            }
        }
    }

    /**
     * Re-applies sticky immersive mode whenever the system UI visibility changes.
     */
   private void hideSystemUi() 
   {  
    //Set the sticky IMMERSIVE flag.
    //Set the content to appear under the system bars so that the content
    //doesn't resize when the system bars hide and show.
    getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
	            // The flags are re-applied on every visibility change, so bars the user reveals by
	            // swiping are hidden again.
	            @Override
	            public void onSystemUiVisibilityChange(int visibility) 
	            {
	               // Hide the nav bar and status bar
	               getWindow().getDecorView().setSystemUiVisibility(
	                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                    | View.SYSTEM_UI_FLAG_FULLSCREEN
	                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	            }
	        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
    	super.onWindowFocusChanged(hasFocus);
    	// Focus regained installs a fresh listener, which replaces the earlier one on the decor
    	// view.
    	if (hasFocus)
    	{  
    		hideSystemUi();  
    	}
    }  
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Checks the launch intent's extras; onNewIntent calls it again after swapping in the new
        // intent.
        StoreTheMessageIfGcmSourceAndPnRewardsInPayload();
        
        hideSystemUi();
        
    	// getIdentifier returns 0 when no array of that name exists, and then no configs run; see
    	// MeldelixUnityUtils for the entry format.
    	int resId = getApplicationContext().getResources().getIdentifier("activity_oncreate_list", "array", getPackageName());
	    if (resId != 0) MeldelixUnityUtils.invokeConfigs(this, getApplicationContext().getResources().getStringArray(resId));

        Log.d(TAG, "onCreate called!");
    }
    
    private void StoreTheMessageIfGcmSourceAndPnRewardsInPayload()
    {
    	// Keep the GCM payload from the launch intent when it carries PN rewards.
        final Bundle extras = getIntent().getExtras();
	    if ((extras != null) && extras.containsKey(GCM_KEY_FOR_IDENTIFICATION))
	    {
	        // The extra is cast to String; when it lacks pnRewarditems, the earlier stored message
	        // is kept, and that earlier value is what the log below prints.
	        final String payload = (String)extras.get(GCM_KEY_FOR_IDENTIFICATION);

	        // pnRewarditems in payload.
	    	if (payload.contains("pnRewarditems"))
	    	{
	    		MeldelixUnityActivity.setNotificationMessage(payload);			    		
	    	}
	    	
	       	Log.d(TAG, "The Payload For PN Rewards "  + MeldelixUnityActivity.getNotificationMessage());
	    }        
    }
    
    @Override
	public void onStart()
	{
        super.onStart();
        
    	int resId = getApplicationContext().getResources().getIdentifier("activity_onstart_list", "array", getPackageName());
        if (resId != 0) MeldelixUnityUtils.invokeConfigs(this, getApplicationContext().getResources().getStringArray(resId));
	    
	    // Runs on every start, so the current intent's data URI is saved again each time the
	    // activity becomes visible.
	    sendLaunchData(this.getIntent());
	}

    @Override
	public void onStop()
	{
        super.onStop();
        
    	int resId = getApplicationContext().getResources().getIdentifier("activity_onstop_list", "array", getPackageName());
        if (resId != 0) MeldelixUnityUtils.invokeConfigs(this, getApplicationContext().getResources().getStringArray(resId));
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	try
    	{
    	    super.onActivityResult(requestCode, resultCode, data);
    	    Log.d(TAG, "onCreate onActivityResult invoked requestCode " + requestCode + " resultCode " + resultCode);
    	    notifyOnActivityResult(requestCode, resultCode, data);
    	}
    	catch (Exception e)
    	{
    		if (e.getMessage() != null)
    		{
    		    Log.e(TAG, e.getMessage());
    		}
    		else
    		{
    		    Log.e(TAG, "onCreate onActivityResult failed");
    		}
    	}
    }

    @Override
    public void onNewIntent(Intent intent) 
    {           		
    	try
    	{
    	    Log.d(TAG, "MeldelixUnityActivity onNewIntent");
    	    
    	    Bundle bundle = intent.getExtras();
    	    Log.d(TAG, "Received extras in MeldelixUnityActivity: " + bundle);
    	    
		    // The intent must be replaced before StoreTheMessageIfGcmSourceAndPnRewardsInPayload
		    // runs, because that method reads getIntent() and would otherwise check the old launch
		    // intent.
		    this.setIntent(intent);
		    super.setIntent(intent);
		    
		    if ((bundle != null) && (bundle.containsKey(GCM_KEY_FOR_IDENTIFICATION))) 
		    {
		    	Log.d(TAG, "*******MeldelixUnityActivity got a GCM");
		    	
		    	final String payload = (String)bundle.get(GCM_KEY_FOR_IDENTIFICATION);

		    	StoreTheMessageIfGcmSourceAndPnRewardsInPayload();    	
		    	
		    	Log.d(TAG, "The Payload For PN " + payload);

		    	// The raw payload string is sent unchanged to the game's push callback.
		    	UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD_PUSHNOTIFICATION, payload);
		    }
		   
		    // The two checks are independent, so an intent carrying both keys sends both messages,
		    // push first.
		    if ((bundle != null) && (bundle.containsKey(USER_INFO)))
		    {
		    	Log.d(TAG, "*******MeldelixUnityActivity got a localnotification");

		    	final String payload = bundle.getString(USER_INFO);
		    
		    	UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD_LOCALNOTIFICATION, payload);
		    }
		    
		    // Store the launch data of the new intent as well.
		    sendLaunchData(intent);
    	}
    	catch (Exception e)
    	{
    		// Any exception is only logged at debug level, and the remaining steps, including
    		// sendLaunchData, are skipped.
    		Log.d(TAG, e.toString() + e.getMessage());
    	}
    }
    
    public void sendLaunchData(Intent intent)
    {
    	// An intent without a data URI leaves the previously stored value in place.
    	if (intent != null && intent.getData() != null)
    	{
    		Log.d(TAG, "*******MeldelixUnityActivity getData is valid and store in player preference");
    		Uri targetUrl = intent.getData();
    		// Key under which the launch URI is stored in the player prefs.
    		final SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putString("ReceiveLaunchData", targetUrl.toString());    		       		    		
    		editor.commit();
    	}
    }
  
    @Override
    public void onTrimMemory(int level) 
    {
        //Any trim level is forwarded to onLowMemory.
        onLowMemory();
    }
    
    @Override
    public void onLowMemory() {
        sendLowMemoryToUnity();
    }

    public void sendLowMemoryToUnity() {
    }
    @Override
    public void onBackPressed() {
    	//Consumes back button events.
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult");
        try {
            // Example: requestCode 7, one permission and grantResults {0} give
            // {"requestCode":7,"permissions":[...],"grantResults":[0]}; key order follows the
            // HashMap.
            JSONArray p = new JSONArray(permissions);
            JSONArray g = new JSONArray(grantResults);
            Map<String, Object> r = new HashMap<String, Object>();
            r.put("requestCode", requestCode);
            r.put("permissions", p);
            r.put("grantResults", g);
            JSONObject jsonObject = new JSONObject(r);
            UnityPlayer.UnitySendMessage("MeldelixPermissionsObject", "OnRequestPermissionsResult", jsonObject.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred during onRequestPermissionsResult", e);
            // On failure an empty string is sent so the Unity side still receives a reply for the
            // request.
            UnityPlayer.UnitySendMessage("MeldelixPermissionsObject", "OnRequestPermissionsResult", "");
        }
    }
}

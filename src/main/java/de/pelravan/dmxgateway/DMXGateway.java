/*
 * Runs the app as a Cordova web view activity: it enables JavaScript, a wide viewport and overview
 * loading, turns zoom off, hides the status and navigation bars, then loads the configured start
 * URL. The bars are hidden again on each resume. A watcher thread, behind a static flag, checks
 * every 2 s whether the launcher is in front and, if so, brings this activity back.
 */
package de.pelravan.dmxgateway;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

@SuppressLint("SetJavaScriptEnabled")
public class DMXGateway extends CordovaActivity { 
	
	
	private WifiManager.MulticastLock lock;
	
	/**
	 * While false, the homescreen watcher thread is never started.
	 */
	private static boolean AUTO_HOMESCREEN_RETURN = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Creates appView, which the WebView settings below depend on.
        super.init();
        
        if (AUTO_HOMESCREEN_RETURN)
        {
        	//Detect when Application is on Homescreen
        	new Thread() {   //creating a new thread    
        		public void run() {   
        			while (!isInterrupted() ) {   
        				try {  
        					Thread.sleep(2000);  //wait 2 seconds    
        				} catch (InterruptedException e) {  
        					e.printStackTrace();   
        				}   
        				//current activity  
        				String className=
        						((ActivityManager)   
        								getSystemService(Context.ACTIVITY_SERVICE))  
        						.getRunningTasks(1).get(0).topActivity.getClassName();   


        				System.out.println("Current Activity: " + className); 
        				if ("com.android.launcher2.Launcher".equals(className)) {   
        					System.out.println("CALLING APP"); 
        					//call application  

        					Context context=getApplication().getApplicationContext();  
        					
        					Intent i = new Intent(context, DMXGateway.class);
    			    	   	// Needed because the intent is started from the application context
    			    	   	// rather than an activity.
    			    	   	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     			    	    i.setAction(Intent.ACTION_MAIN);
     			    	    // MAIN with LAUNCHER makes the intent match a launcher-icon start of
     			    	    // this activity.
     			    	    i.addCategory(Intent.CATEGORY_LAUNCHER);
     			    	    context.startActivity(i); 
        				}  
        				
        			}   
        		}   
        	}.start();  
        }
        
    	WebSettings webSettings = ((WebView)(appView.getEngine().getView())).getSettings();
    	webSettings.setJavaScriptEnabled(true);
    	webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        
        // The HIDE flags remove the status and navigation bars. The LAYOUT flags lay out the
        // content as if the bars were already hidden, so it does not resize when they come and go.
        appView.getEngine().getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
         
        super.loadUrl(Config.getStartUrl());          
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	System.out.println("Paused appView timers"); 
    }
     
    @Override
    protected void onResume() {
    	super.onResume();
    	System.out.println("Resumed appView timers"); 
    	// Applied again on every resume, because the system clears these flags when the user
    	// touches the screen or the activity leaves the foreground.
    	appView.getEngine().getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    
    @Override
    public Object onMessage(String id, Object data) {
       System.out.println("MESSAGE: "+id);
       
       
       // Only logs the id; handling is left to Cordova.
       return super.onMessage(id, data);
    }
    
    @Override
    public void onDestroy(){
    	if(lock != null){
    		lock.release();
    	}
    	super.onDestroy();
    }
        	
    
    
}

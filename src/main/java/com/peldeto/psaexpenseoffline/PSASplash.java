/*
 * Shows a splash layout for about two seconds on a background thread, then picks the next screen
 * from what the local database holds and whether a network is connected. onCreate resets the
 * application's app and sync status to 0 and then starts the thread. The thread finishes this
 * activity, opens a PSADbHelper, reads the refresh-token and URL counts, starts the chosen
 * activity and closes the helper.
 */
package com.peldeto.psaexpenseoffline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.sforce.android.soap.partner.AsyncSforce;

public class PSASplash extends Activity {
		
		Intent i;
		PSADbHelper dbHelper;
		String url;
		String _UserId = null;
		 
			@Override
			public void onCreate(Bundle savedInstanceState) {					
					
						super.onCreate(savedInstanceState); 
						
						ApplicationData appData = ((ApplicationData)getApplicationContext()); 
						appData.setAppStatus(0); 
						appData.setSyncStatus(0);						
						// requestWindowFeature has to run before setContentView, or Android
						// throws.
						requestWindowFeature(Window.FEATURE_NO_TITLE);
						setContentView(R.layout.psasplash); 
						
						url=AsyncSforce.getMeMyPSAURL();
						Thread splashThread = new Thread()
						{
							
							public void run()
							{
										// Sleeps in 100 ms steps until 2000 ms have passed, which
										// takes 20 sleeps.
										int waited = 0;
										try {
										// keep the splash screen for two seconds
										while (waited < 2000) {
										sleep(100);
										waited = waited + 100;
										}
										}
										catch(InterruptedException e) {
										// interrupted: continue with the navigation below
									}
									finally {
										// Inside finally, so the activity is finished and the next
										// screen opens even if the sleep is interrupted.
										finish();		
										Context context= getApplicationContext();
		        						dbHelper = new PSADbHelper(context);
		        						dbHelper.open();
									
		        						int count = dbHelper.getCountRefreshToken();
			     						int urlcount = dbHelper.getCountUrl();			     						


										Log.v("psa", "urlcount value is====="+urlcount);
										
										  i=new Intent();	      							
		      							  // With no token and no URL, the user picks a host first.
		      							  // Otherwise a connected device always goes to login.
		      							  // Offline, for example with count=1 and urlcount=0, it
		      							  // goes straight to PSAExpenseHome.
		      							  if(count==0 && urlcount==0)
		      							  {
		      							  i.setClassName("com.peldeto.psaexpenseoffline", "com.peldeto.psaexpenseoffline.PreferenceOptional");  
		      							  }
		      							  else{
		      								if(isNetworkAvailable())
		      								{    							
		      									i.setClassName("com.peldeto.psaexpenseoffline", "com.peldeto.psaexpenseoffline.SforceOAuthLogin");
		      								}
		      								else
		      								{
		      									if(count!=0)
		      									{
		      										i.setClassName("com.peldeto.psaexpenseoffline", "com.peldeto.psaexpenseoffline.PSAExpenseHome");
		      									}
		      									else
		      									{
		      										// Offline with a stored URL but no token, login is
		      										// still chosen, and SforceOAuthLogin shows its
		      										// no-connection dialog in that case.
		      										i.setClassName("com.peldeto.psaexpenseoffline", "com.peldeto.psaexpenseoffline.SforceOAuthLogin");
		      									}      								 
		      								}		
		      							 
		      							  } 
		      							  
		      							  startActivity(i);
		      							  dbHelper.close();	
									}				
								    						
								}						
								
					};
					splashThread.start();

			}
		
		/**
		 * Only checks that an active network is reported and connected, not that it reaches the server.
		 */
		public boolean isNetworkAvailable() 
        {
             ConnectivityManager connectivityManager 
                   = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
             NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
             Log.v("Network availibility =========== ", activeNetworkInfo+"");
             // getActiveNetworkInfo returns null when no default network exists, so the null check
             // has to come first.
             return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
		
	}

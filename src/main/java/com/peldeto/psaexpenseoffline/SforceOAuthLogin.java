/*
 * Logs in to Salesforce with OAuth against the stored host, saves the refresh token and instance
 * URL, and opens PSAExpenseHome. onCreate loads the consumer key and callback URL, initialises
 * Salesforce and picks the host (the stored row or login.salesforce.com). When online, it runs a
 * full login if no token is stored, or an automatic login with the first stored token. Offline, it
 * shows a dialog that ends the process. LoginResponseListener handles the result, and an
 * invalid_grant fault triggers reLogin, which deletes the tokens and runs the full login again.
 * dbHelper stays open from onCreate until onDestroy, because the listener writes through it.
 */
package com.peldeto.psaexpenseoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;

import com.sforce.android.soap.partner.AsyncSforce;
import com.sforce.android.soap.partner.BaseResponseListener;
import com.sforce.android.soap.partner.OAuthConnectorConfig;
import com.sforce.android.soap.partner.OAuthLoginResult;
import com.sforce.android.soap.partner.Salesforce;
import com.sforce.android.soap.partner.fault.ApiFault;

import java.util.List;

public class SforceOAuthLogin extends Activity {
	
	Button loginButton;
	Context context;
	PSADbHelper dbHelper;
	
	String callbackUrl;
	String consumerKey;	
	
	String url;
	String id;

	String AsyncSforce_url;
	
	public static String refreshTocken;
	public static String instanceUrl;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	
		setContentView(R.layout.sforceoauthlogin);
		
		context = SforceOAuthLogin.this;
		
		consumerKey = getResources().getString(R.string.consumerKey); 		 
		callbackUrl = getResources().getString(R.string.callbackUrl);           
		
		
		Salesforce.init(context);

		
		dbHelper = new PSADbHelper(SforceOAuthLogin.this);
		dbHelper.open();
		// Same single-row rule as the host screen; with no row, or more than one, production login
		// is used.
		if (dbHelper.getCountUrl() == 1) {
			List<String> list_url = dbHelper.selectAllUrl();
			url = list_url.get(0);
		}
		else
		{
			url = "login.salesforce.com";
		}
		
		final OAuthConnectorConfig parameters = new OAuthConnectorConfig(consumerKey, callbackUrl);		
				
		 try {		      
					int value = dbHelper.getTockenCount();
					if(isNetworkAvailable())
					{
									
					if(value==0)
					{
					    Salesforce.loginOAuth(SforceOAuthLogin.this, parameters, new LoginResponseListener(),url);
						Log.v("psa", "loginoauth--------------");
					}
					else
					{
						// Only the first stored token is used for the automatic login.
						List<String> refTocken = dbHelper.selectAllTocken();
						String tocken = refTocken.get(0);
						Salesforce.autologinOAuth(SforceOAuthLogin.this, parameters, new LoginResponseListener(),tocken,url);
						Log.v("psa", "autologinoauth-------------->>>>>>");
					}
					}
					 else
				     {
						 
						AlertDialog.Builder builder1 = new AlertDialog.Builder(SforceOAuthLogin.this);
						builder1.setTitle("No Internet Connection Found.");
						// The dialog cannot be dismissed with back, so the only way out is OK,
						// which ends the whole process through System.exit(0).
						builder1.setMessage("The Expenses app is in offline mode and is not logged in. To use the Expenses app, you must first log in when an internet connection is available.")
							   .setCancelable(false)
							   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {
									   dialog.cancel();
									   System.exit(0);

									   }
								   });
							
                         AlertDialog delalert = builder1.create();
                         delalert.show();                       
                        
				     }	
	        } catch (Exception e) {
	            // A failure from the database or from starting the login is only printed, and the
	            // activity stays on its layout.
	            e.printStackTrace();
	        }
		 
		AsyncSforce_url=AsyncSforce.getMeMyPSAURL();
		Log.v("psa", "in SforceOAuthLogin on create url is "+AsyncSforce_url);		
  }

	public boolean isNetworkAvailable() 
	{
      ConnectivityManager connectivityManager 
            = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      Log.v("Network availibility =========== ", activeNetworkInfo+"");
      return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	
	  public class LoginResponseListener extends BaseResponseListener {
		
		
		
		@Override
	  	public void onComplete(Object sObjects) {
	  		Log.v("psa", "onComplete LoginResponseListener");
	  		try{
	  			// If the cast or a database call throws, the catch below only logs, and the flow
	  			// still finishes and opens the home screen.
	  			OAuthLoginResult result = (OAuthLoginResult)sObjects;
	  			
	  			// The static fields are set from every successful result, even when the token is
	  			// not stored below.
	  			refreshTocken=result.getRefreshToken();
	  			instanceUrl=result.getInstanceUrl();
	  			Log.v("psa", "refreshTocken received");
	  			Log.v("psa", "instanceUrl is=>>>>>>> "+instanceUrl );
	  			
	  			int count = dbHelper.getCountRefreshToken();
	  			
	  			 // Inserts only when no token exists, so an automatic login never replaces the
	  			 // stored row. reLogin deletes the rows first so the new token can be inserted.
	  			 if(count==0){	    				   
	    			   dbHelper.insertRefreshTocken(refreshTocken, instanceUrl);	    			
					}
	  			 
	  	   		}catch(Exception e)
	  	   		{
	  	   			Log.v("psa", "Exception in login");
	  	   		}
	  		
	  		// The result is set before finish so that it is delivered with it.
	  		setResult(RESULT_OK); 
	  		finish();
	  	
	  		Intent i=new Intent();
	  		i.setClass(context, PSAExpenseHome.class);
	  		startActivity(i);
	  	}

	  
	  	@Override
	  	public void onSforceError(ApiFault apiFault) {
	  		String code = apiFault.getExceptionCode().getValue();
	  		Log.v("psa", "CODE"+code);
	  		// A refused consent is only printed; the user stays on this screen.
	  		if (code.equals("access_denied"))
	  	        {
	  			
	  	            // User refused to give consent for us to access data.
	  	            System.out.println("User didn't grant access");
	  	        }
	  		// An invalid_grant fault, for example from a revoked refresh token, falls back to a
	  		// full interactive login.
	  		if (code.equals("invalid_grant"))
  	        {
  			reLogin();
  	        }
	  	}
	  	
	  	@Override
	  	public void onException(Exception e) {
	  	}
	  	
	  	
	  }  
	  
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the open in onCreate.
		dbHelper.close();
	}

	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	    // Returns true without inflating any items, so the menu is empty.
	    return true;
	 }
	  

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}   

	
	private void psa_logOut() {
        AsyncSforce_url=AsyncSforce.getMeMyPSAURL();
                Context context=getApplicationContext();
                // CookieSyncManager is created before CookieManager is used, as older WebView
                // versions require.
                CookieSyncManager.createInstance (context);               
                CookieManager.getInstance().getCookie(AsyncSforce_url); 
                            CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.removeAllCookie();
                // Clears the stored host and tokens before handing control back to host selection.
                dbHelper.deleteAllUrl();
                dbHelper.deleteAllTocken();
		Intent i=new Intent();		
		i.setClass(context, PreferenceOptional.class);
		startActivity(i);
        finish();		
		
	}
	
	 public void reLogin()
	{
				
		
		    // Re-reads the OAuth configuration and initialises Salesforce again before starting a
		    // new login.
		    context = getApplicationContext();
		    consumerKey = getResources().getString(R.string.consumerKey); 		 
		  	callbackUrl = getResources().getString(R.string.callbackUrl);           
		              
		  	
		    Salesforce.init(context);
		    
		    int count = dbHelper.getCountRefreshToken();
			// Deleting the tokens makes the count in onComplete zero, so the new refresh token is
			// inserted.
			if(count!=0)
			{
			dbHelper.deleteAllTocken();
			}
			  	
					
			final OAuthConnectorConfig parameters = new OAuthConnectorConfig(consumerKey, callbackUrl);
			
			// Reuses the host chosen in onCreate.
			Salesforce.loginOAuth(SforceOAuthLogin.this, parameters, new LoginResponseListener(),url);
		
		
	}
}

/*
 * Synchronizes offline expense data with a SOAP web service in two chained background phases.
 * initiateSync builds a SoapConnection from the stored instance URL and session, then starts
 * SyncAllData only when the shared sync status in ApplicationData is idle. SyncAllData checks that
 * the internet is reachable and pulls reports, limits, expense lines, picklists and attachment
 * flags into the local database; on success it starts SaveExpense, which uploads queued local
 * expenses and writes the server's results back. Both phases share dbHelper, progress, error and
 * the progress dialog, with progress running 0 to 50 while pulling and 50 to 100 while pushing. On
 * failure an alert is shown and the sync status is reset; an invalid session instead starts an
 * OAuth auto-login whose listener stores the refresh token.
 */
package com.peldeto.psaexpenseoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import com.peldeto.psaexpenseoffline.wrapper.Attachment;
import com.peldeto.psaexpenseoffline.wrapper.Expense;
import com.sforce.android.soap.partner.BaseResponseListener;
import com.sforce.android.soap.partner.OAuthConnectorConfig;
import com.sforce.android.soap.partner.OAuthLoginResult;
import com.sforce.android.soap.partner.Salesforce;
import com.sforce.android.soap.partner.fault.ApiFault;
import com.sforce.soap.MobileExpenseOfflineAPI.ExpenseAttachment;
import com.sforce.soap.MobileExpenseOfflineAPI.ExpenseDetail;
import com.sforce.soap.MobileExpenseOfflineAPI.ExpenseLimit;
import com.sforce.soap.MobileExpenseOfflineAPI.ExpenseReport;
import com.sforce.soap.MobileExpenseOfflineAPI.Picklist;
import com.sforce.soap.MobileExpenseOfflineAPI.SoapConnection;
import com.sforce.soap.MobileExpenseOfflineAPI.SyncRequest;
import com.sforce.soap.MobileExpenseOfflineAPI.SyncResponse;
import com.sforce.ws.ConnectorConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class PSABackgroundSync
{
 	/**
 	 * Activity that started the sync; when null, no progress dialog is built, no progress is
 	 * published, and the post-save finish or restart paths have no target.
 	 */
 	private Activity asyncActivity;
 	Context context;
 	public SoapConnection sc;
 	PSADbHelper dbHelper;
 	/**
 	 * Cumulative percentage shared by both phases; SyncAllData adds to its current value, and
 	 * SaveExpense resets it to 50 before adding per-record steps.
 	 */
 	public Integer progress=0;
 	private ProgressDialog pDialog;
 	/**
 	 * Set by SaveExpense when the server reports an error for expenseDetail;
 	 * SaveExpense.onPostExecute then restarts asyncActivity instead of finishing it.
 	 */
 	public Boolean isExpenseError= false;
 	/**
 	 * When true, the dialog keeps the spinner style, and a successful save without an expense
 	 * error finishes asyncActivity.
 	 */
 	public Boolean isFromSave= false;
 	public Boolean isFromList= false;
 	public Boolean isFromTimer= false;
 	/**
 	 * Only changes the dialog message to the plural form.
 	 */
 	public Boolean isBatchAssociation= false;
 public	ApplicationData appData;
 /**
  * Message shown by the failure dialogs; written by the doInBackground of whichever phase failed
  * and read later on the UI thread, including inside button handlers.
  */
 String error;
 /**
  * Optional extra expense appended to the upload; its external id decides which errored server
  * result is handed to ApplicationData.setExpense.
  */
 public ExpenseDetail expenseDetail;
 /**
  * Rebuilt from the local queue on every SaveExpense run.
  */
 public List<ExpenseDetail> expenseDetails;	
 public Dialog dialog;

    /**
     * Receives the result of the OAuth auto-login started when SyncAllData fails with an invalid
     * session.
     */
    public class LoginResponseListener extends BaseResponseListener {

        @Override
        public void onComplete(Object sObjects) {
        	Log.v("psa","onComplete LoginResponseListener");
            try
            {
	     	    dbHelper.open();
            OAuthLoginResult result = (OAuthLoginResult) sObjects;

            String refreshTocken = result.getRefreshToken();
            String instanceUrl = result.getInstanceUrl();
            Log.v("psa","instanceUrl is=>>>>>>> "+instanceUrl);
            // A token is inserted only when none is stored, so an existing refresh token and URL
            // are kept rather than duplicated.
            int count  = dbHelper.getCountRefreshToken();
          	if(count==0)
          	 {
          		dbHelper.insertRefreshTocken(refreshTocken, instanceUrl);
          	 }
          	dbHelper.close();
        }
            catch(Exception e)
            {
            	Log.v("psa","Exception in login");
            }
        }

        @Override
        public void onSforceError(ApiFault apiFault) {
            String code = apiFault.getExceptionCode().getValue();
            Log.v("psa","CODE" +code);
            if (code.equals("access_denied")) {
                System.out.println("User didn't grant access");
            }
            if (code.equals("invalid_grant")) {
            	if(asyncActivity!=null){
			asyncActivity.finish();
			Intent i = new Intent();
			i.setClassName("com.peldeto.psaexpenseoffline", "com.peldeto.psaexpenseoffline.SforceOAuthLogin");
			asyncActivity.startActivity(i);
            	}
			dbHelper.close();
            }
        }

        /**
         * Exceptions from the auto-login are ignored.
         */
        @Override
        public void onException(Exception e) {
        }

    }

	/**
	 * Opens dbHelper here; the onPostExecute paths close it, or this method when a sync is
	 * already running.
	 */
	public void initiateSync(Context cont, Activity mActivity)
	{
		context= cont;
		asyncActivity= mActivity;
		dbHelper= new PSADbHelper(context);
		dbHelper.open();
		 ConnectorConfig cfg = new ConnectorConfig();
	
		 // Requires at least one stored instance URL; an empty list throws from get(0).
		 List<String> list = dbHelper.getInstanceUrl();
		 String serverurl = list.get(0);
		 // The endpoint is the instance URL plus the path of the MobileExpenseOfflineAPI web
		 // service class in the pse namespace.
		 cfg.setServiceEndpoint(serverurl+"/services/Soap/class/pse/MobileExpenseOfflineAPI");
	 cfg.setRequestHeader("Accept-Encoding", "gzip");
	 cfg.setCompression(true);
	 // Timeout in milliseconds, so 20000 is 20 seconds.
	 cfg.setConnectionTimeout(20000);
	     		
				try {
					// A failure here is only printed, so sc keeps whatever value it had before
					// this call.
					sc = new SoapConnection(cfg);
				} catch (com.sforce.ws.ConnectionException e) {
					e.printStackTrace();
				}
				try 
			       {
					// If the session lookup throws a NullPointerException, Salesforce is
					// initialised with this context and the session header is set once more.
					sc.setSessionHeader(Salesforce.getMeMySessionId());
			        } 
					catch (java.lang.NullPointerException e)
			        {
			        		Salesforce.init(context);
			        		sc.setSessionHeader(Salesforce.getMeMySessionId());

			        }
				

			  appData= (ApplicationData)cont.getApplicationContext();
			  // Status 0 means no sync is running. onPreExecute sets it to 1 and it returns to 0
			  // only when a failure path or SaveExpense.onPostExecute finishes, so a second call
			  // while a sync is running only closes the helper it opened.
			  if(appData.getSyncStatus()==0){
				  SyncAllData sync= new SyncAllData();
				  sync.execute();
			  }
			  else{
				  dbHelper.close();
			  }
	}
	
	/**
	 * Pull phase; its result is the array of keyed server sections, or null on any failure, with
	 * the reason left in error.
	 */
	public class SyncAllData extends  AsyncTask<Void, Integer, SyncResponse[]>
	{
	      
	/**
	 * Runs on the UI thread before doInBackground. It marks the sync as running, and when there is
	 * an activity it builds the dialog: a spinner reading Saving Expense by default, a plural
	 * message for batch association, or a horizontal bar reading Synchronizing when the call does
	 * not come from a save.
	 */
	protected void onPreExecute()
	{
		appData.setSyncStatus(1);
		if(asyncActivity!=null){
			pDialog= new ProgressDialog(asyncActivity);
		pDialog.setMessage("Saving Expense...");
		pDialog.setIndeterminate(false);
		pDialog.setProgress(0);
		if(isBatchAssociation){
			pDialog.setMessage("Saving Expenses...");
		}
		else if(!isFromSave){
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setMessage("Synchronizing...");	
		}
		pDialog.setCanceledOnTouchOutside(false);
		// A null format hides the current-of-maximum count so only the percentage shows.
		pDialog.setProgressNumberFormat(null);
		
		pDialog.show();
		}
	}


	/**
	 * Stays false unless a connected network answers the probe request with HTTP 200.
	 */
	protected SyncResponse[] doInBackground(Void... params)  {
		 Boolean isReachable=false;
		 ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		    if (networkInfo != null && networkInfo.isConnected()) 
		    {
		        // Check that the internet is actually reachable, not just that a network is connected
		        try 
		        {
		            // The probe URL can be overridden through the psa.reachability.url system
		            // property.
		            URL url = new URL(System.getProperty("psa.reachability.url", "http://www.google.co.in"));
		            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
		            urlc.setRequestMethod("GET");
		            urlc.setRequestProperty("Connection", "close");
		            urlc.setConnectTimeout(20000); 
		            urlc.connect();
		            int val=urlc.getResponseCode();
		            Log.v("psa", "Network status Where 200 network is Reachable where 0 Network is UnReachable       "+val);
		            // Only 200 counts as reachable; a redirect or any other code gives the
		            // no-internet error below.
		            if(urlc.getResponseCode()==200)
		            {
		                isReachable=true;
		            }
		            else
		            {
		            	isReachable=false;
		            }
		        } 
		        catch (IOException e) 
		        {
		        	// An IOException leaves isReachable false, which leads to the fixed
		        	// no-internet message.
		        	Log.e("psa", "PSABackgroundSync Network reachability exception    "+e.getMessage());
		          
		        }
		    }
		    SyncResponse[] response= null;
		    if(isReachable)
		    {
		  
		try
		{
			SyncRequest request= new SyncRequest();
			// The request carries the last sync time and project ids, so the server returns
			// changes made since that time for those projects.
			request.setLastSyncTime(dbHelper.getLastSyncTime());
			request.setProjectIds(dbHelper.getProjectIds());
			response = sc.SyncAllData(request);
			Log.v("--------Psa------",response+"");
			// Integer division spreads 50 points over the sections. For example, 5 sections add 10
			// each, and 3 sections add 16 each for 48, with the remainder filled in by
			// publishProgress(50) below. An empty array divides by zero, and the
			// ArithmeticException ends up in the catch below as the error.
			Integer responseLength=50/response.length;
			for(int i=0;i< response.length;i++)
			{
				
				// Section keys are matched ignoring case; an unknown key stores nothing but still
				// advances the progress.
				if(response[i].getKey().equalsIgnoreCase("Reports"))
				{
					ExpenseReport[] list_Reports= response[i].getReports();
					for(int j=0; j< list_Reports.length; j++)
					{
					   Log.v("========PSA========",list_Reports[j]+"");
					   dbHelper.insertReport(list_Reports[j]);
					}
					// Ids the server reports as deleted are removed locally after the returned
					// reports are inserted.
					if(response[i].getDeletedRecords().length>0){
					String[] deletedRecords = response[i].getDeletedRecords();
					Log.v("Deleted Expense Reports===========",deletedRecords+"" );
					for(String str : deletedRecords)
					{
						dbHelper.deleteReport(str);
					}
					}
				}
				else if (response[i].getKey().equalsIgnoreCase("Expense Limits"))
				{
					ExpenseLimit[] list_ExpenseLimits= response[i].getExpenseLimits();

					for(int j=0; j< list_ExpenseLimits.length; j++)
					{
					   Log.v("psa","Expense Limits ++++++++++++" + list_ExpenseLimits[j]);
					    dbHelper.insertLimitRate(list_ExpenseLimits[j]);
					}
					if(response[i].getDeletedRecords().length>0){
					String[] deletedRecords = response[i].getDeletedRecords();
					Log.v("psa","Deleted Expense Limits===========" + deletedRecords);
					dbHelper.deleteLimitsRate(deletedRecords);
					}
				}
				else if(response[i].getKey().equalsIgnoreCase("Expense Lines"))
				{
					ExpenseDetail[] list_Expenses= response[i].getExpense();
					for(int j=0; j< list_Expenses.length; j++)
					{
					   Log.v("========PSA========",list_Expenses[j]+"");
					   dbHelper.insertExpense(list_Expenses[j],false);
					   // For each pulled line, dbHelper.deleteExpenseFromSync is called with the
					   // server expense id and the NotResponseGetExpense mode; SaveExpense uses
					   // the external id with the ResponseGetExpense mode.
					   dbHelper.deleteExpenseFromSync(list_Expenses[j].getExpenseId(),"NotResponseGetExpense");
					}
					if(response[i].getDeletedRecords().length>0){
					String[] deletedRecords= response[i].getDeletedRecords();
					dbHelper.deleteExpense(deletedRecords);
					}
				}
				else if(response[i].getKey().equalsIgnoreCase("Picklists"))
				{
						    Picklist[] pickLists=response[i].getPickLists();
					        for(Picklist pick : pickLists)
						    {
						    	 // For each known picklist, its local category is deleted before
						    	 // the new values are inserted, so the list is replaced rather
						    	 // than merged. Keys other than the three handled here are
						    	 // ignored.
						    	 if(pick.getKey().equalsIgnoreCase("Expense Type"))
						    	 {
						    		 dbHelper.deletePicklist("Type"); 
						    		 dbHelper.insertType(pick.getValues());
						    	 }
						    	 else if (pick.getKey().equalsIgnoreCase("Rate Unit"))
						    	 {
						    		 dbHelper.deletePicklist("Rateunit");
						    		 dbHelper.insertRateunit(pick.getValues());
						    	 }
						    	 else if(pick.getKey().equalsIgnoreCase("Currency Code"))
						    	 {
						    		 dbHelper.deletePicklist("Currency");
						    		 dbHelper.insertCurrency(pick.getValues());
						    	 }
						     }				
				}
				else if(response[i].getKey().equalsIgnoreCase("Attachment")){
			    		// This section only updates the photo flag of each expense and removes the
			    		// attachment ids the server lists as deleted.
			    		ExpenseDetail[] list_Expenses= response[i].getExpense();
			    		for(int j=0; j< list_Expenses.length; j++)
			    		{
			    		   Log.v("========PSA========",list_Expenses[j]+"");
			    		   dbHelper.updateIsPhoto(list_Expenses[j].getExpenseId(),list_Expenses[j].getIsPhotoAttached());
						   dbHelper.deleteAttachment(list_Expenses[j].getDeletedAttachs());
			    		}		
			    }
				if(asyncActivity!=null){
				 progress=progress+responseLength;
				 publishProgress(progress);
				}
			}
			if(asyncActivity!=null){
			// Tops the bar up to exactly 50, covering the remainder of the integer division above.
			publishProgress(50);
			}
			Log.v("--------Psa------",response+"");
			return response;
		   	 }
           catch(Exception e)
           {
        		 e.printStackTrace();
        		 Log.v("psa","Message ********* "+e.getMessage());
        		 // The error text is cut from the message. If the message contains (pse), it runs
        		 // from just after the first colon up to (pse), so X: Bad data (pse) becomes the
        		 // text Bad data with its spaces kept. Otherwise it runs up to the word Class, and
        		 // failing both the whole message is used.
        		 String message=e.getMessage()!=null ? e.getMessage() : e.toString();
        		 if(message.contains("(pse)"))
        		 {
        			 error= message.substring(message.indexOf(":")+1,message.indexOf("(pse)"));
        		 }
        		 else if(message.contains("Class"))
        		 {
        			 error= message.substring(message.indexOf(":")+1,message.indexOf("Class"));
        		 }
        		 else
        		 {
        			 error= message;
        		 }
        		 response=null;
        		 }
		    }
		    else
		    {
		    	// No connected network, or a failed probe, ends the pull without contacting the
		    	// service.
		    	response=null;
		    	 error= "No internet connection available. Try again later.";
		    }
		    return response;
    	}


		protected void onProgressUpdate(Integer... args) 
		{
			// pDialog exists only when asyncActivity was non-null, which is the only case in which
			// progress is published.
			pDialog.setProgress(args[0]);
		}
		protected void onPostExecute(SyncResponse[] response)
		{
			// A null result is a failure. Otherwise the helper stays open, the status stays 1, and
			// SaveExpense is started.
			if(response==null)
			 {
				// An expired session is refreshed with the stored refresh token and URL through
				// LoginResponseListener; the sync is not retried here, but the status is reset so
				// the next initiateSync can run. This requires a stored token and URL.
				if(error.contains("Invalid Session ID found in SessionHeader")){
				                    String consumerKey =context.getResources().getString(R.string.consumerKey);
			                        String callbackUrl = context.getResources().getString(R.string.callbackUrl);
			                        OAuthConnectorConfig parameters = new OAuthConnectorConfig(consumerKey, callbackUrl);
			                     	List<String> list = dbHelper.selectAllTocken();
			        	            String tocken = list.get(0);
			        	    		
			        	    		List<String> list_url = dbHelper.selectAllUrl();
			        	    	    String url = list_url.get(0);
			        	    	
			        	    	    Salesforce.autologinOAuth(null, parameters, new LoginResponseListener(), tocken, url);
			        	    	    Log.v("psa","autologinoauth-------------->>>>>>");
			        	    	    dbHelper.close();
	            	            appData.setSyncStatus(0);
	            	            if(asyncActivity!=null){
	            	            	pDialog.dismiss();
	            	            }
				}
				else
				{
			    dbHelper.close();
			    appData.setSyncStatus(0);
				// Open list screens are recreated after a failed sync. The alert below is shown
				// only when a current activity exists.
				if(appData.getCurrentActivity()!=null && (appData.getCurrentActivity().getClass().getSimpleName().equalsIgnoreCase("ExpenseList") || appData.getCurrentActivity().getClass().getSimpleName().equalsIgnoreCase("ExpenseReportList")))
			    {
			     appData.getCurrentActivity().recreate();
			    }
			if(appData.getCurrentActivity() != null)
			{
			 if(asyncActivity!=null){
				 pDialog.dismiss();
			 }
			AlertDialog.Builder builder1 = new AlertDialog.Builder(appData.getCurrentActivity());
			// For the missing-service error, the only button deletes the local PSA.sqlite
			// database, finishes the activity and opens a browser on the store listing of the
			// earlier app.
			if(error.contains("No service available for class 'pse.MobileExpenseOfflineAPI'"))
			{
				builder1.setTitle("Incompatible Version of PSA");
				builder1.setMessage("You have logged in to an organization that has a version of PSA which is not compatible with this version of the app. Please download and install the previous version of the app.");
				builder1.setPositiveButton("Install Previous PSA Expenses App",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The error field is read when the button is clicked, not when the dialog
						// is built.
						if(error.contains("No service available for class 'pse.MobileExpenseOfflineAPI'"))
						{
							dialog.cancel();
							// Falls back to the current activity when the sync was started without
							// one.
							Activity activity= asyncActivity!=null ? asyncActivity : appData.getCurrentActivity();
							activity.getApplicationContext().deleteDatabase("PSA.sqlite");
							activity.finish();
							Uri uriUrl = Uri.parse("https://play.google.com/store/apps/details?id=com.peldeto.PsaExpense&hl=en");
							Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
							activity.startActivity(launchBrowser);
						}
					}
				});
			}
			else
			{
    		builder1.setTitle("PSA Expenses");
    		
	    	builder1.setMessage(error)
	           		  .setPositiveButton("OK",new DialogInterface.OnClickListener() {
	           			  public void onClick(DialogInterface dialog, int id) {
	           				// For the inactive-resource and no-resource messages, the app exits if
	           				// the current screen is PSAExpenseHome. The two associated-with
	           				// strings differ only by a double space, so both spellings match.
	           				if(error.contains("Your Salesforce user account is associated with a contact record that is not an active resource. Contact your manager for assistance.") 
	           				|| error.contains("No Resource record found for your Salesforce user.") || error.contains("Your Salesforce user account is associated  with a contact record that is not an active resource. Contact your manager for assistance."))
	       	            	{
	       	            		
	       	           				dialog.cancel();

	       	           			if(appData.getCurrentActivity().getClass().getSimpleName().equalsIgnoreCase("PSAExpenseHome"))
	       	       	            	{
	       	           				System.exit(0);
	       	       	            	}
	       	            	}
	       	            	else
	       	            	{
	       	            		dialog.cancel();
	       	            	}
	           			  }
	    		   });
			}
			// Not cancelable, so the dialog closes only through its button.
			builder1.setCancelable(false);
	        AlertDialog delalert = builder1.create();
	        delalert.show();
			}
				}
			 
			}
			else
			{
				// Success path: the push runs with the same helper, connection and status.
				new SaveExpense().execute();
			}
		}
	}
	
	/**
	 * Push phase; its result is the service's save response, or null with error set.
	 */
	public class SaveExpense extends  AsyncTask<Void, Integer,SyncResponse>
	{

		@Override
		protected SyncResponse doInBackground(Void... params) 
		{
			SyncResponse response = null;
			SyncRequest request= new SyncRequest();
			request.setLastSyncTime(dbHelper.getLastSyncTime());
			// Besides the last sync time, the request carries the ids of expenses deleted locally.
			request.setDeletedRecords(dbHelper.getIdsForDeleteExpenses());
			// Every expense queued with the ToSync status becomes one ExpenseDetail in upload
			// order.
			Cursor cur= dbHelper.getToSyncExpenses("ToSync");
			expenseDetails= new ArrayList<ExpenseDetail>();
			if( cur.moveToFirst())
			{
			do
			{
				ExpenseDetail singleExpenseDetails= new ExpenseDetail();
				// Columns are read by position: 0 is the local external id, 2 the server id, 3 to
				// 19 the expense fields and 21 the report status. Columns 1 and 20 are not read.
				singleExpenseDetails.setExternalId(cur.getString(0));
				singleExpenseDetails.setExpenseId(cur.getString(2));
				GregorianCalendar calender;
				   
				// The stored date is parsed as yyyy-MM-dd in GMT, so the calendar holds midnight
				// GMT of that day; a parse failure is only printed. A null date leaves the field
				// unset.
				String ExpDate=cur.getString(3);
				if(ExpDate!=null)
				{
				        Log.v("psa", "date string"+ExpDate);
				    	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				    	df.setTimeZone(TimeZone.getTimeZone("GMT"));
				    	 Date parsed = null;
				        try {
							parsed = df.parse(ExpDate);
						        } catch (ParseException e)
						        {
									e.printStackTrace();
								}
				        Log.v("psa", "date" + parsed);
				        calender= new GregorianCalendar();
				        calender.setTime(parsed);
				        Log.v("psa", "calendar" + calender);
				       
							singleExpenseDetails.setExpenseDate(calender);
				}
				singleExpenseDetails.setExpenseType(cur.getString(4));
				// Amount and distance are stored as text and parsed only when present; otherwise
				// they stay unset.
				if(cur.getString(5)!=null){
				singleExpenseDetails.setExpenseAmount(Double.parseDouble(cur.getString(5)));
				}
				singleExpenseDetails.setCurrencyIsoCode(cur.getString(6));
				singleExpenseDetails.setDescription(cur.getString(7));
				if(cur.getString(8)!=null){
				singleExpenseDetails.setDistance(Double.parseDouble(cur.getString(8)));
				}
				singleExpenseDetails.setNotes(cur.getString(9));
				singleExpenseDetails.setRateUnit(cur.getString(10));
				singleExpenseDetails.setExpRepName(cur.getString(11));
				singleExpenseDetails.setExpenseReport(cur.getString(12));
				singleExpenseDetails.setAccount(cur.getString(13));
				singleExpenseDetails.setAccountId(cur.getString(14));
				singleExpenseDetails.setProjectId(cur.getString(15));
				// Boolean.valueOf gives true only for the text true in any case; null or any other
				// text gives false.
				singleExpenseDetails.setIsBillable(Boolean.valueOf(cur.getString(16)));
				singleExpenseDetails.setIsError(Boolean.valueOf(cur.getString(17)));
				singleExpenseDetails.setIsPhotoAttached(Boolean.valueOf(cur.getString(18)));
				singleExpenseDetails.setError(cur.getString(19));
				singleExpenseDetails.setExpStatus(cur.getString(21));
                 List<Attachment>  listAttachForId;
				 ExpenseAttachment[] list_attach;
				 String[] deletedIds;
				 // Attachments are keyed by the server id when known, otherwise by the local external id
				 if(cur.getString(2)!=null)
				 {
				      listAttachForId =dbHelper.getLocalAttachmentsForId(cur.getString(2));
				      list_attach=getExpenseAttachArrayForID(listAttachForId);
				      deletedIds=dbHelper.getDeletedAttachmentForExp(cur.getString(2));
				 }
				 else
				 {
					listAttachForId =dbHelper.getLocalAttachmentsForId(cur.getString(0));
				    list_attach=getExpenseAttachArrayForID(listAttachForId);
				    deletedIds=dbHelper.getDeletedAttachmentForExp(cur.getString(0));
				 }
				// The auto-mileage flag is taken from the local rules for this project and expense
				// type on every upload.
				if(dbHelper.isAutoMileage(singleExpenseDetails.getProjectId(),singleExpenseDetails.getExpenseType()))
				{
					singleExpenseDetails.setIsAutoMileage(true);
				}
				else
				{
					singleExpenseDetails.setIsAutoMileage(false);
				}
				singleExpenseDetails.setDeletedAttachs(deletedIds);
				singleExpenseDetails.setList_attach(list_attach);
				
				
				expenseDetails.add(singleExpenseDetails);
			}
			while(cur.moveToNext());
			}
			cur.close();

			 // The extra expense, when set, is sent after the queued ones.
			 if(expenseDetail!= null)
			 {
				 expenseDetails.add(expenseDetail);
			 }
			 

			ExpenseDetail[] expenses= expenseDetails.toArray(new ExpenseDetail[expenseDetails.size()]);
				
					Log.v("psa","no of records to save--------------"+expenses.length);
				request.setExpense(expenses);
				try
				{
					// On success, the server's current sync time becomes the next lastSyncTime, so
					// the following pull only asks for later changes. A failure leaves the old
					// time in place.
					response= sc.saveExpenses(request);
					String lastSyncTime= response.getCurrentSyncTime();
					
					dbHelper.updateLastSyncTime(lastSyncTime);
					Log.v("Response save ========= ", response.getCurrentSyncTime()+"");
					Log.v("Response save ========= ", response.getExpense()+"");
					String[] deletedRecords= response.getDeletedRecords();
					ExpenseDetail[] list_Exp= response.getExpense() ;
					// Records the server reports as deleted are removed locally before the
					// returned expenses are processed.
					dbHelper.deleteExpense(deletedRecords);
					// The pull phase ends at 50, so the push counts on from there.
					progress=50;
					for(int j=0; j< list_Exp.length; j++)
				    {
					    	Log.v("========PSA========",list_Exp[j]+"");
							// A null isError counts as success. The error fields are cleared, the
							// pending local record is removed by external id, the server copy and
							// its returned attachments are stored, and local attachments are
							// removed under both ids. This needs non-null expense and external
							// ids, because both are converted with toString().
							if(list_Exp[j].getIsError()==null)
							{
								list_Exp[j].setIsError(false);
								list_Exp[j].setError("");
								dbHelper.deleteExpenseFromSync(list_Exp[j].getExternalId(),"ResponseGetExpense");
								dbHelper.insertExpense(list_Exp[j],false);
								ExpenseAttachment[] list_attach= list_Exp[j].getList_attach();
								for(ExpenseAttachment expAttach:list_attach)
								{
									Attachment attachment= new Attachment();
									attachment.setData(expAttach.getBody());
									attachment.setExpId(expAttach.getParentId());
									attachment.setId(expAttach.getAttachId());
									attachment.setName(expAttach.getFileName());
									attachment.setType(expAttach.getContentType());
									dbHelper.insertAttachment(attachment,false);
								}
								dbHelper.deleteLocalAttachmentsAfterSync(list_Exp[j].getExpenseId().toString(),list_Exp[j].getExternalId().toString());
							}
							else if(!list_Exp[j].getIsError().toString().equalsIgnoreCase("true"))
							{
								dbHelper.deleteExpenseFromSync(list_Exp[j].getExternalId(),"ResponseGetExpense");
								dbHelper.insertExpense(list_Exp[j],false);
								ExpenseAttachment[] list_attach= list_Exp[j].getList_attach();
								for(ExpenseAttachment expAttach:list_attach)
								{
									Attachment attachment= new Attachment();
									attachment.setData(expAttach.getBody());
									attachment.setExpId(expAttach.getParentId());
									attachment.setId(expAttach.getAttachId());
									attachment.setName(expAttach.getFileName());
									attachment.setType(expAttach.getContentType());
									dbHelper.insertAttachment(attachment,false);
								}
								
								dbHelper.deleteLocalAttachmentsAfterSync(list_Exp[j].getExpenseId().toString(),list_Exp[j].getExternalId().toString());
							}
							else
							{
								// An errored result that is not the extra expense is stored with
								// the error flag and marked Modified. When no extra expense was
								// sent, the branch further below keeps the locally known expense
								// number before storing.
								if(expenseDetail!=null)
								{
								if(!expenseDetail.getExternalId().equalsIgnoreCase(list_Exp[j].getExternalId()))
								{
									dbHelper.insertExpense(list_Exp[j],true);
									dbHelper.updateExpenseStatus(list_Exp[j].getExpenseId(),"Modified");
								}
								else
								{
								  // The errored result for the extra expense is copied into an
								  // Expense for ApplicationData instead of the database, and
								  // isExpenseError is raised so the caller is restarted to show
								  // it.
								  Expense exp= new Expense();
								  exp.setExternalId(list_Exp[j].getExternalId().toString());
								  exp.setNumber(list_Exp[j].getExpenseNumber());
								  Log.v("psa", "Expense current from save" + list_Exp[j].getExpenseId());
								  if((list_Exp[j].getExpenseId())!=null)
								  {
									  exp.setId(list_Exp[j].getExpenseId().toString());
								  }
								  // The date is formatted in GMT as yyyy-MM-dd, the same form used
								  // when parsing queued expenses above.
								  GregorianCalendar exp_date_cal=(GregorianCalendar) list_Exp[j].getExpenseDate();
								 exp_date_cal.setTimeZone(TimeZone.getTimeZone("GMT"));
								 String expense_date= DateFormat.format("yyyy-MM-dd", exp_date_cal).toString();
								  exp.setDate(expense_date);
								  exp.setType(list_Exp[j].getExpenseType().toString());
								  if(list_Exp[j].getExpenseAmount()!=null){
								  exp.setAmount(list_Exp[j].getExpenseAmount().toString());
								  }
								  exp.setCurrency(list_Exp[j].getCurrencyIsoCode());
							       // Null or empty text fields become empty strings; distance
							       // stays null and a missing photo flag becomes false.
							       if(list_Exp[j].getDescription() == null  || list_Exp[j].getDescription().isEmpty())
								  {
									                     exp.setDescription("");
								  }
								  else 
								  {    	
									                	exp.setDescription(list_Exp[j].getDescription());
							        		}  
								 if(list_Exp[j].getDistance() != null) {
							     exp.setDistance(list_Exp[j].getDistance().toString());
								 }
							      else
							      {
							    	  exp.setDistance(null);
							      }
							      if(list_Exp[j].getNotes() == null  || list_Exp[j].getNotes().isEmpty())
								  {
								     exp.setNotes("");
								  }
								  else 
								  {    	
									exp.setNotes(list_Exp[j].getNotes());
						        		}  
							    
							      if(list_Exp[j].getRateUnit() == null  || list_Exp[j].getRateUnit().isEmpty())
								  {
								     exp.setRateunit("");
								  }
								  else 
								  {    	
							     exp.setRateunit(list_Exp[j].getRateUnit());
							      }
							      exp.setExprepName(list_Exp[j].getExpRepName());
							      exp.setExprepId(list_Exp[j].getExpenseReport());
							      exp.setAccount(list_Exp[j].getAccount());
							      exp.setAccount(list_Exp[j].getAccount());
							      exp.setProjectId(list_Exp[j].getProjectId());
							      exp.setIsBillable(list_Exp[j].getIsBillable().toString());
							      exp.setIsError(list_Exp[j].getIsError().toString());
							      exp.setRepStatus(list_Exp[j].getExpStatus());
							      if(list_Exp[j].getIsPhotoAttached()!=null){
							      exp.setIsPhoto(list_Exp[j].getIsPhotoAttached().toString());
							      }
							      else{
							    	  exp.setIsPhoto("false");
							      }
							      if(list_Exp[j].getError() == null  || list_Exp[j].getError().isEmpty())
								  {
							    	  exp.setError("");
								  }
								  else 
								  {    	
									  exp.setError(list_Exp[j].getError());
						        		}  
							      isExpenseError= true;		
								  ApplicationData appCon = (ApplicationData) context.getApplicationContext();
								  appCon.setExpense(exp);
								}
							}
							else
							{
								String expenseNumber=null;
								if(list_Exp[j].getExpenseId()!=null)
								{
									 expenseNumber= dbHelper.getExpenseNumberForID(list_Exp[j].getExpenseId());
								}
								if(expenseNumber!=null)
								{
									list_Exp[j].setExpenseNumber(expenseNumber);
								}
								dbHelper.insertExpense(list_Exp[j],true);
							}
							}
							// Each record adds 50 divided by the record count, as integer
							// division. For example, 4 records add 12 each to reach 98, and the
							// final publishProgress(100) completes the bar. An empty result skips
							// the loop, so no division happens.
							if(asyncActivity!=null){
						     Log.v("psa","progress  ================= "+progress);
						     progress=progress+(50/list_Exp.length);
						     publishProgress(progress);
							}
				}
				}
				catch(Exception e){
					e.printStackTrace();
					Log.v("psa","Message ********* "+e.getMessage());
					// The error text is cut from the message the same way as in the pull phase.
					String message=e.getMessage()!=null ? e.getMessage() : e.toString();
					if(message.contains("(pse)"))
					{
						 error= message.substring(message.indexOf(":")+1,message.indexOf("(pse)"));
					}
					else if(message.contains("Class"))
					{
						error= message.substring(message.indexOf(":")+1,message.indexOf("Class"));
					}
					else
					{
						error= message;
					}
					response= null;
				}
				// 100 is published whether the save succeeded or not.
				if(asyncActivity!=null){
					 publishProgress(100);
				}
				return response;
			}
		protected void onProgressUpdate(Integer... args) 
		{
			if(asyncActivity!=null){
				pDialog.setProgress(args[0]);
			}
		}
		protected void onPostExecute(SyncResponse response)
		{
			// The failure handling matches the pull phase, without the session and missing-service
			// cases.
			if(response==null)
			 {
			    dbHelper.close();
			    appData.setSyncStatus(0);
				if(appData.getCurrentActivity()!=null && (appData.getCurrentActivity().getClass().getSimpleName().equalsIgnoreCase("ExpenseList") || appData.getCurrentActivity().getClass().getSimpleName().equalsIgnoreCase("ExpenseReportList")))
			    {
			     appData.getCurrentActivity().recreate();
			    }
			if(appData.getCurrentActivity() != null)
			{
			if(asyncActivity!=null){
			pDialog.dismiss();
			}
			AlertDialog.Builder builder1 = new AlertDialog.Builder(appData.getCurrentActivity());
    		builder1.setTitle("PSA Expenses");
    		
	    	builder1.setMessage(error)
	           		  .setCancelable(false)
	           		  .setPositiveButton("OK",new DialogInterface.OnClickListener() {
	           			  public void onClick(DialogInterface dialog, int id) {
	           				// For the inactive-resource and no-resource messages, the app exits
	           				// when the current screen is PSAExpenseHome; any other message just
	           				// closes the dialog.
	           				if(error.contains("Your Salesforce user account is associated with a contact record that is not an active resource. Contact your manager for assistance.") 
	           				|| error.contains("No Resource record found for your Salesforce user.") || error.contains("Your Salesforce user account is associated  with a contact record that is not an active resource. Contact your manager for assistance."))
	       	            	{
	       	            		
	       	           				dialog.cancel();
	       	           			Log.v("psa","activity name==========="+(appData.getCurrentActivity().getClass().getSimpleName().equalsIgnoreCase("PSAExpenseHome")));

	       	           			if(appData.getCurrentActivity().getClass().getSimpleName().equalsIgnoreCase("PSAExpenseHome"))
	       	       	            	{
	       	           				System.exit(0);
	       	       	            	}
	       	            	}
	       	            	else
	       	            	{
	       	            		dialog.cancel();
	       	            	}
	           			  }
	    		   });
	        AlertDialog delalert = builder1.create();
	        delalert.show();
			}
			}
			else
			{
				// On success the status goes back to 0 and the helper opened by initiateSync is
				// closed, ending the sync.
				appData.setSyncStatus(0);
				dbHelper.close();
				 Log.v("psa","Inside Post execute <<<<<<<<<<<"+isFromSave+isExpenseError);
				 if(asyncActivity!=null){
					 pDialog.dismiss();
				 }
				 
				 // The success paths that use asyncActivity (finish when saving without an expense
				 // error, restart when there is one) need the sync to have been started with an
				 // activity.
				 if(isFromSave && !isExpenseError)
				 {
					 asyncActivity.finish();
				 }
				 else if(isExpenseError)
				 {
					 // Before Honeycomb the activity is restarted by finishing it and starting its
					 // own intent with a recreated extra and no animation; later versions call
					 // recreate().
					 if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
						{
						  Intent intent = asyncActivity.getIntent();
						  intent.putExtra("recreated", true);
						  asyncActivity.overridePendingTransition(0, 0);
						  intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						  asyncActivity.finish();

						  asyncActivity.overridePendingTransition(0, 0);
						  asyncActivity.startActivity(intent);
						 }
						 else
						 {
							 asyncActivity.recreate();
						 } 
				 }
				 else if(appData.getCurrentActivity()!=null && (appData.getCurrentActivity().getClass().getSimpleName().equalsIgnoreCase("ExpenseList") || appData.getCurrentActivity().getClass().getSimpleName().equalsIgnoreCase("ExpenseReportList")))
			    {
					if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
					{
					  Intent intent = appData.getCurrentActivity().getIntent();
					  intent.putExtra("recreated", true);
					  appData.getCurrentActivity().overridePendingTransition(0, 0);
					  intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					  appData.getCurrentActivity().finish();

					  appData.getCurrentActivity().overridePendingTransition(0, 0);
					  appData.getCurrentActivity().startActivity(intent);
					 }
					 else
					 {
						 appData.getCurrentActivity().recreate();
					 } 
			    }			
			}
		}
		
		/**
		 * Copies id, data, type and name of each local attachment into a service attachment; the
		 * parent id is left unset. An empty list gives an empty array.
		 */
		private ExpenseAttachment[] getExpenseAttachArrayForID(
				List<Attachment> attachment) {
			List<ExpenseAttachment> expAttachment= new ArrayList<ExpenseAttachment>();
			int i;
			for(i=0;i<attachment.size();i++)
			{
				ExpenseAttachment attach= new ExpenseAttachment();
				attach.setAttachId(attachment.get(i).getId());
				attach.setBody(attachment.get(i).getData());
				attach.setContentType(attachment.get(i).getType());
				attach.setFileName(attachment.get(i).getName());
				expAttachment.add(attach);
			}
			ExpenseAttachment[] attachmentExp= new ExpenseAttachment[expAttachment.size()];
			attachmentExp= expAttachment.toArray(attachmentExp);
			return attachmentExp;
		}
	}
}

/*
 * Shows the receipt images attached to one expense as a grid of thumbnails and lets the user open
 * or delete them. The activity picks a theme by platform version and adds an
 * ExpenseReceiptsFragment only on first creation. The fragment reads expense ids and statuses from
 * its arguments. On each onResume it builds a fresh ImageAdapter, whose getCount reloads
 * attachments from PSADbHelper into expAttachs and updates the shared imgCount. Tapping a
 * thumbnail opens ViewGallery. Long-pressing asks to delete: when online and the attachment has a
 * server id, DeleteAttachment calls the SOAP service; otherwise only the local database is
 * changed, and the grid is then rebuilt through onResume.
 */
package com.peldeto.psaexpenseoffline;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.peldeto.psaexpenseoffline.wrapper.Attachment;
import com.sforce.android.soap.partner.Salesforce;
import com.sforce.soap.MobileExpenseOfflineAPI.ExpIsPhoto;
import com.sforce.soap.MobileExpenseOfflineAPI.SoapConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExpenseReceipts extends SherlockFragmentActivity { 
	
	/**
	 * Depth counter handed to each new fragment as "num". It is saved under "level" and restored
	 * in onCreate, so addFragmentToStack keeps counting after the activity is recreated.
	 */
	int mStackLevel = 1;
	
	/**
	 * Attachment count last set by ImageAdapter.getCount or by newBundle. Because it is static,
	 * every fragment instance shares it. onResume reads it to choose the empty layout, and it is
	 * sent to ViewGallery as "count".
	 */
	static int imgCount=0;
	/**
	 * Shared static holding the latest fragment arguments, or the bundle passed to newBundle. The
	 * thumbnail click listener reads "title" from it.
	 */
	static Bundle b;
	static Bundle bn;
	
	static Boolean isnew;
	static byte[] data;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	// setTheme has to run before super.onCreate and setContentView so the inflated views pick
    	// up the theme. Below Honeycomb the Sherlock light theme supplies the action bar.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    		setTheme(R.style.Theme_Sherlock_Light);    		
    	} else {
    		setTheme(R.style.Theme_PSATheme);
    	}
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);

        
        // After recreation the fragment manager restores the existing fragment, so a fragment is
        // added only when there is no saved state. Adding one again would stack a second fragment
        // in simple_fragment.
        if (savedInstanceState == null) {
            // Do first time initialization -- add initial fragment.
            Fragment newFragment = ExpenseReceiptsFragment.newInstance(mStackLevel);
            getSupportFragmentManager().beginTransaction().add(R.id.simple_fragment, newFragment).commit();
        } else {
            mStackLevel = savedInstanceState.getInt("level");
        }
        
        
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("level", mStackLevel);
    }
    
    /**
     * Replaces the whole activity layout with noreceipt, which drops the simple_fragment
     * container.
     */
    public void setcontext(){
    	setContentView(R.layout.noreceipt);
    	 
    }
    
    
    /**
     * Each call raises the level and swaps a new fragment into simple_fragment. Because the
     * transaction is added to the back stack, Back pops it and brings the previous fragment back.
     */
    public void addFragmentToStack() {
        mStackLevel++;

        // Instantiate a new fragment.
        Fragment newFragment = ExpenseReceiptsFragment.newInstance(mStackLevel);

        // Replace the fragment in the activity, pushing this transaction
        // on to the back stack.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.simple_fragment, newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
    }

	/**
	 * Holds the receipt grid for one expense. Its state comes from its arguments in onCreate, and
	 * onResume rebuilds the grid from the database.
	 */
	public static class ExpenseReceiptsFragment extends SherlockFragment {

        /**
         * Static grid, context and root view, shared by all instances. The delete handlers and
         * DeleteAttachment use con for database access.
         */
        static GridView grid_main;
		static Context con;
		static View vw;
		public ProgressDialog dialog;
		public List<Attachment> expAttachs;
		File imagefiletodelete;
        Boolean isNew;
        String repStatus;
        /**
         * Index in expAttachs of the attachment being deleted. It is set in the delete dialog and
         * read by DeleteAttachment on its background thread.
         */
        public int selected;
        String ExpId;
        String ExternalId;
        String ExpStatus;
        /**
         * Message shown by DeleteAttachment.onPostExecute when the server call returns null.
         */
        public String error;
        String attachId;


        /**
         * The arguments built here carry only "num". onCreate reads its other keys from the same
         * bundle.
         */
        static ExpenseReceiptsFragment newInstance(int num) {
            ExpenseReceiptsFragment f = new ExpenseReceiptsFragment();

            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);

            return f;
        }

        /**
         * Puts bn into the static b and copies its "imagecount" into imgCount. It returns null and
         * creates no fragment.
         */
        static ExpenseReceiptsFragment newBundle(Bundle bn) {
            
            b=bn;
            imgCount = b.getInt("imagecount");
            Log.v("psa", "image count" +imgCount);
            Log.v("psa", "got bundle");
            return null;
        }

        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            
            // String keys missing from the arguments come back as null. ExpId or ExternalId being
            // null decides which id getCount queries with.
            b = this.getArguments();
            con = getActivity();
            isNew=b.getBoolean("isnew");
            isnew=isNew;
            repStatus=b.getString("repStatus");
            ExpId=b.getString("ExpId");
            ExternalId=b.getString("ExternalId");
            ExpStatus=b.getString("expStatus");
            // Without this call the fragment's onCreateOptionsMenu would not be invoked.
            setHasOptionsMenu(true);

        }
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            MenuItem men = menu.add(Menu.NONE, 0, 0, "Capture Receipt");   
            men.setIcon(R.drawable.content_new_picture_m).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            // The capture item is disabled when the report status is "Submitted" or the expense
            // status is "Deleted", compared ignoring case.
            if(repStatus.equalsIgnoreCase("Submitted") || ExpStatus.equalsIgnoreCase("Deleted")){
            	men.setEnabled(false);
            }else{
            	men.setEnabled(true);
            }
            
        }
        
        /**
         * Runs on every resume and is also called directly after a delete. Each time it builds a
         * new adapter, so the grid reloads from the database.
         */
        public void onResume(){
        super.onResume();
        Log.v("psa", "on resume");
        // vw is the view inflated in onCreateView, which the fragment lifecycle runs before
        // onResume.
        grid_main = (GridView)vw.findViewById(R.id.GridView01);
        RelativeLayout rl = (RelativeLayout)vw.findViewById(R.id.relativelayout1);
        // The grid is shown by default and is swapped for the empty layout only by the check
        // below.
        rl.setVisibility(View.GONE);
        grid_main.setVisibility(View.VISIBLE);
        ImageAdapter adapter = new ImageAdapter(getActivity());
        grid_main.setAdapter(adapter);
        
        // Only a saved expense (isNew false) whose imgCount is 0 shows relativelayout1 instead of
        // the grid. A new expense keeps the empty grid visible.
        if (isNew == false && imgCount==0){

        grid_main.setVisibility(View.GONE);
        rl.setVisibility(View.VISIBLE);

        
        }

        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
      
          Log.v("psa", "View called");
          // Kept in the static vw so onResume can look up the grid and the empty layout.
          vw= inflater.inflate(R.layout.gallery, container, false);
          return vw;
          
        }
        
        
        public class ImageAdapter extends BaseAdapter {

                
        public static final   int ACTIVITY_CREATE=10;
        File path;
        String[] fileNames=null;
        

        Context mContext;

        public ImageAdapter(Context c) {
                 mContext = c;
        }

        /**
         * Opens the database on each call and rebuilds expAttachs: synced attachments first, then
         * local ones. Positions therefore follow that combined order. ExpId is used when present,
         * otherwise ExternalId. getView and both listeners index expAttachs by position, so they
         * depend on this list.
         */
        public int getCount() {
        
        	expAttachs = new ArrayList<Attachment>();
        	PSADbHelper dbHelper = new PSADbHelper(mContext);
        	dbHelper.open();
        	String Id;
        	if(ExpId !=null){
        		Id=ExpId;
        	}else{
        		Id=ExternalId;
        	}
        	expAttachs.addAll(dbHelper.getAttachmentsForId(Id));
        	expAttachs.addAll(dbHelper.getLocalAttachmentsForId(Id));
        	Log.v("psa", "Attachments array ===== "+expAttachs.size());
        	dbHelper.close();
        	// Keeps the shared count in step with what the grid shows, for onResume and
        	// ViewGallery.
        	imgCount = expAttachs.size();
            return expAttachs.size();
        }

        /**
         * getItem and getItemId are not used for lookup. Cells index expAttachs directly.
         */
        public Object getItem(int arg0) {
                return null;
        }

        public long getItemId(int position) {
                return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
                View v;
                ImageView iv;
                
                
                
                
                   
                // The attachment bytes are decoded to a full-size bitmap each time a cell is
                // bound.
                byte[] imageArray = expAttachs.get(position).getData();
                Bitmap bitmapimg = BitmapFactory.decodeByteArray(imageArray
                        		, 0, imageArray.length);
                
                int width = bitmapimg.getWidth();
                int height = bitmapimg.getHeight();
                int newWidth = 80;
                int newHeight = 100;
                // calculate the scale
                float scaleWidth = ((float) newWidth) / width;
                float scaleHeight = ((float) newHeight) / height;

                // createa matrix for the manipulation
                Matrix matrix = new Matrix();
                // resize the bit map
                matrix.postScale(scaleWidth, scaleHeight);
                // The filter flag set to true asks for bilinear filtering while scaling.
                Bitmap resizedBitmap = Bitmap.createBitmap(bitmapimg, 0, 0, width, height, matrix, true);
                BitmapDrawable d = new BitmapDrawable(resizedBitmap);

                
                // A recycled cell passed in as convertView is reused; otherwise the icon layout is
                // inflated.
                if(convertView==null){

                    v = getSherlockActivity().getLayoutInflater().inflate(R.layout.icon, null);
                    iv = (ImageView)v.findViewById(R.id.icon_image);
                    
                }
                else
                  {
                    v = convertView;               
                    iv = (ImageView)v.findViewById(R.id.icon_image);
                  }

                    iv.setMaxHeight(80);
                    iv.setMaxWidth(80);
                    iv.setImageDrawable(d);
                    // p is used only in the click log.
                    final String p = Integer.toString(position);   
                    // Opens ViewGallery with request code 2, passing the tapped position, the
                    // count, the title, both expense ids and the new flag.
                    iv.setOnClickListener(new View.OnClickListener(){
				                        
				                        	@Override
				                        	public void onClick(View view) {
				                        		Log.v("psa onclick image", p);
				                        		Intent intent =new Intent(getSherlockActivity().getApplicationContext(), 
				                        				ViewGallery.class); 
				                        		intent.putExtra("isfromdetails", true);
				                        		intent.putExtra("position", position);
				                        		intent.putExtra("count", imgCount);
				                        		intent.putExtra("title", b.getString("title"));
				                        		intent.putExtra("ExpId", ExpId);
				                        		intent.putExtra("ExpExtId", ExternalId);
				                        		expAttachs.get(position).getExternalId();
				                        		if(isNew){
				                        			intent.putExtra("isnew", true);
				                        		}else{
				                        			intent.putExtra("isnew", false);
				                        		}
				                        		startActivityForResult(intent, 2);
				                        	}
				                        });
                    // A long press asks for confirmation before deleting the receipt at this
                    // position.
                    iv.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            
                            AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                            builder.setTitle("Delete Receipt");
                            builder.setMessage("This will permanently delete the expense receipt. Do you want to delete the expense receipt?")
                            .setCancelable(false)
                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    	// Stored before the branch so DeleteAttachment can find
                                    	// the attachment after it leaves the UI thread.
                                    	selected = position;
                                    	
                                    	ApplicationData appData = (ApplicationData)getSherlockActivity().getApplicationContext();
                                		// Online with a server id, DeleteAttachment removes the
                                		// attachment on the server and locally, and its
                                		// onPostExecute refreshes the grid. Online without a
                                		// server id, only the local attachment row is deleted.
                                		// Offline with a server id, the local row is deleted and
                                		// the synced record is marked "Deleted". Offline without
                                		// one, only the local row goes.
                                		if(appData.isNetworkAvailable()){
                                			if(expAttachs.get(position).getId() != null){
                                	            	new DeleteAttachment().execute();
                                                
                                            }else{
                                            	PSADbHelper dbHelper = new PSADbHelper(con);
	                        	        		dbHelper.open();
	                        	        		dbHelper.deleteLocalAttachment(expAttachs.get(position).getExternalId());
	                        	        		dbHelper.close();
	                        	        		onResume();
                                            }
                                		}else{
                                			if(expAttachs.get(position).getId() != null){
                                				PSADbHelper dbHelper = new PSADbHelper(con);
                                		        dbHelper.open();
                                		        dbHelper.deleteLocalAttachment(expAttachs.get(position).getExternalId());
                                		        dbHelper.updateAttachmentStatus(expAttachs.get(position).getId(),"Deleted");
                                		        dbHelper.close();
	                                	    	
                                				 
                                			}else{
                                				PSADbHelper dbHelper = new PSADbHelper(con);
		                        				dbHelper.open();
		                        				dbHelper.deleteLocalAttachment(expAttachs.get(position).getExternalId());
		                        				dbHelper.close();
                                			}
                                			onResume();
                                		}
                                        
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                            AlertDialog alert = builder.create();
                            alert.show();
                            // Returning true consumes the long press, so the click listener does
                            // not also open the gallery.
                            return true;
                        }
                    });

                // Recycle the full-size decoded bitmap
                    if (bitmapimg != null) {
                        bitmapimg.recycle();
                    }

                    
                    return v;

            }
            

            }
        
        /**
         * Shows a progress dialog, deletes the selected attachment over SOAP in the background,
         * and returns the server's ExpIsPhoto reply. It returns null, with error set, on any
         * failure.
         */
        class DeleteAttachment extends AsyncTask<Void, Void, ExpIsPhoto>{

            @Override
            protected void onPreExecute() {
                dialog = new ProgressDialog(getSherlockActivity());
                dialog.setMessage("Deleting Attachment..");
                dialog.setIndeterminate(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();      
            }

            @Override
            protected ExpIsPhoto doInBackground(Void... arg0) {
                
                PSADbHelper dbHelper = new PSADbHelper(con);
                try{
                ConnectorConfig cfg = new ConnectorConfig();
                
                dbHelper.open();
                // The endpoint is built from the first instance URL stored in the database plus
                // the MobileExpenseOfflineAPI class path.
                String serverurl = dbHelper.getInstanceUrl().get(0);
                cfg.setServiceEndpoint(serverurl+"/services/Soap/class/pse/MobileExpenseOfflineAPI");            
                cfg.setRequestHeader("Accept-Encoding", "gzip");
                cfg.setCompression(true);
                // The timeout is in milliseconds, so 20 * 1000 gives 20 seconds.
                cfg.setConnectionTimeout(20 * 1000);
                SoapConnection sc;
                    try {
                        sc = new SoapConnection(cfg);
                } catch (ConnectionException e) {
                    e.printStackTrace();
                    dbHelper.close();
                    error = e.getMessage();
                    return null;
                }   
                // On a NullPointerException, Salesforce.init is run with the application context
                // and the session header is set once more.
                try{
                sc.setSessionHeader(Salesforce.getMeMySessionId());                 
                }catch(NullPointerException e){ 
                    Salesforce.init(getSherlockActivity().getApplicationContext());
                    sc.setSessionHeader(Salesforce.getMeMySessionId()); 
                }
                
                // The server id of the attachment chosen in the dialog; only attachments with a
                // non-null id reach this task.
                String req = expAttachs.get(selected).getId();
                ExpIsPhoto response = sc.deleteAttachment(req);
                // Copies the expense's photo flag from the reply, then deletes the local row whose
                // id the server reports as deleted.
                dbHelper.updateIsPhoto(response.getExpeId(), response.getIsPhoto());
                String[] deletedId={response.getAttachId()};
                dbHelper.deleteAttachment(deletedId);
                dbHelper.close();
                return response;
                
                }catch(Exception e){
                    dbHelper.close();
                    e.printStackTrace();
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                    Log.v("psa", error);
                    return null;
                }
                
            }
            @Override
            protected void onPostExecute(ExpIsPhoto response) {
                // The grid is refreshed through onResume whether or not the delete succeeded.
                dialog.dismiss();
                if(response == null){
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getSherlockActivity());
                    builder1.setTitle("PSA Expenses");
                    builder1.setMessage(error).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog delalert = builder1.create();
                    delalert.show();
                }
                onResume();
            }
        }   
      }   

}

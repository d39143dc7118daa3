/*
 * Home screen of an expense app: it keeps a connectivity receiver, a sync timer and background
 * syncs going, shows a badge with the number of expenses waiting to sync, and turns camera or
 * gallery images into JPEG attachments in the local database. onCreate registers the receiver and
 * either starts a sync or shows an offline alert. onResume refreshes the badge and, when the app
 * status is 1, syncs again and resets the status to 0. takePhoto launches the camera or the
 * picker; onActivityResult decodes the image into bMap and calls copyPhoto, which rotates, scales,
 * compresses and stores it and then deletes its temporary folders. Logout deletes the database and
 * returns to the splash screen, while the static menu lets MyReceiver swap the logout icon as
 * connectivity changes.
 */
package com.peldeto.psaexpenseoffline;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.peldeto.psaexpenseoffline.wrapper.Attachment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class PSAExpenseHome extends SherlockActivity{

	// Shared with MyReceiver so the connectivity icon can be updated
	static private Menu menu;
	
	/**
	 * Request codes that onActivityResult compares to tell a camera result from a gallery pick.
	 */
	private final static int CAMERA_PIC_REQUEST = 10; 
	private static final int SELECT_PHOTO = 100;
	/**
	 * Tracks whether receiver is currently registered, so onResume, onDestroy, onUserLeaveHint and
	 * logout register or unregister it only once; Android throws if a receiver that is not
	 * registered is unregistered.
	 */
	private Boolean connIntentFilterIsRegistered = false;
	private MyReceiver receiver;
	
	PSADbHelper dbHelper;
	protected ApplicationData appData;
	
	/**
	 * camfile is the file the camera is told to write; path is its string form, saved in
	 * onSaveInstanceState so a recreated activity can find the photo again.
	 */
	File camfile, folder;
	String path = null;
	/**
	 * Decoded image that onActivityResult hands to copyPhoto through this field.
	 */
	Bitmap bMap = null;
	/**
	 * The camera output URI, or the picked content URI, which copyPhoto checks to choose how to
	 * read EXIF.
	 */
	private Uri fileUri;
	

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the layout is inflated with
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	setTheme(R.style.Theme_Sherlock_Light);
		}else{
			setTheme(R.style.Theme_PSATheme);
		}
        super.onCreate(savedInstanceState);
        // The cast requires the application object to be an ApplicationData, which holds the app
        // status and current activity.
        appData = (ApplicationData) getApplicationContext();
        // A camera result can reach a recreated activity before onResume: the file comes back
        // from the saved state and copyPhoto gets its dbHelper here.
        if(savedInstanceState != null && savedInstanceState.getString("path") != null){
        	path = savedInstanceState.getString("path");
        	camfile = new File(path);
        }
        dbHelper = new PSADbHelper(this);
        
        if(receiver != null){
        	unregisterReceiver(receiver);
        }
        receiver = new MyReceiver();
	    // Registered here and flagged so onDestroy and onUserLeaveHint know to unregister it.
	    registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	    connIntentFilterIsRegistered = true;
        setContentView(R.layout.main);    
        setTitle("Expenses");
        
		// When online, this activity is passed to the sync along with the application context;
		// offline, the user gets a non-cancelable notice instead.
		if(isNetworkAvailable()){
			
			PSABackgroundSync sync= new PSABackgroundSync();
        	Context cont=getApplicationContext();
        	Log.v("Context =========== ", ""+cont);
			sync.initiateSync(cont, this);
	
		}else{
			
			AlertDialog.Builder ConnectivityError = new AlertDialog.Builder(this);
			ConnectivityError.setTitle("No Internet Connection Found.");
			ConnectivityError.setMessage("The Expenses App is in offline mode. Expenses will not be synchronized with PSA until an internet connection is available and the Expenses App is in online mode.")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {

						dialog.cancel();
					}
				});
			AlertDialog delalert = ConnectivityError.create();
			delalert.show();
		}
		
		// The periodic sync timer starts in both cases, online or not.
		TimerSync.startTimer(getApplicationContext());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.v("psa","=================onResume==============");
		appData.setCurrentActivity(this);
		// A fresh helper is opened just to count pending expenses and closed again; the field
		// stays set for copyPhoto.
		dbHelper = new PSADbHelper(this);
		dbHelper.open();
		TextView badge = (TextView) findViewById(R.id.BadgeView);
		Integer noOfToSync = dbHelper.expenseCountInToSync();
		// Badge style depends on digit count, e.g. 7 pending uses badge_one and 12 uses badge_two;
		// zero hides the badge.
		if(noOfToSync > 0){
			if(noOfToSync >= 10){
				badge.setBackgroundResource(R.drawable.badge_two);
			}else{
				badge.setBackgroundResource(R.drawable.badge_one);
			}
			badge.setText(String.valueOf(noOfToSync));
			badge.setVisibility(View.VISIBLE);
		}else{
			badge.setVisibility(View.GONE);
		}
		dbHelper.close();
	
		// Status 1 asks for one sync on this resume; setting it back to 0 stops the next resume
		// from repeating it.
		int appStatus = appData.getAppStatus();
		if(1 == appStatus){
			if(isNetworkAvailable()){
				PSABackgroundSync sync= new PSABackgroundSync();
	        	sync.initiateSync(this, null);
			}else{
				AlertDialog.Builder ConnectivityError = new AlertDialog.Builder(this);
				ConnectivityError.setTitle("No Internet Connection Found.");
				ConnectivityError.setMessage("The Expenses App is in offline mode. Expenses will not be synchronized with PSA until an internet connection is available and the Expenses App is in online mode.")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
				AlertDialog delalert = ConnectivityError.create();
				delalert.show();
			}
			appData.setAppStatus(0);	
			TimerSync.startTimer(getApplicationContext());
		}
		// Re-registers the receiver after onUserLeaveHint unregistered it.
		if(!connIntentFilterIsRegistered){
			registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			connIntentFilterIsRegistered = true;
		}
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Stored in the static field so MyReceiver can rebuild the item when connectivity changes.
		this.menu = menu;
		if(isNetworkAvailable()){
			// The only item, id 0, is the logout action; its icon reflects the connection state at
			// menu creation.
			menu.add(0,0,0, "Logout").setIcon(R.drawable.plug).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}else{
			menu.add(0,0,0, "Logout").setIcon(R.drawable.unplug).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);			
		}
		return true; 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v("psa","logout called");
		final CharSequence[] items = {"Logout", "Cancel"};

        AlertDialog.Builder logoutAlert = new AlertDialog.Builder(this);
        logoutAlert.setTitle("PSA Expenses");
        logoutAlert.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Index 0 is "Logout"; any other choice just closes the dialog.
                if(item==0)
                {
                	dialog.dismiss();
            		logout();	
                }
                else
                {
                	dialog.dismiss();
                }
            }
        });

        AlertDialog delalert = logoutAlert.create();
		delalert.setCanceledOnTouchOutside(false);
        delalert.show();

		return false;
	}

	public void logout(){		
		PSADbHelper dbHelper = new PSADbHelper(this);
		dbHelper.open();		
		// The pending-sync count only picks the warning text; both branches end in
		// startNewActivityAfterLogout when the user continues.
		int syncCount = dbHelper.expenseCountInToSync();

		dbHelper.close();
		if(syncCount > 0){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("PSA Expense");
			builder.setMessage("Log Off Now? This device contains unsynchronized expense records. If you continue, all expense data on this device will be deleted including unsynchronized expense records.")
				.setCancelable(false).setNegativeButton("Cancel", null)
				.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
						startNewActivityAfterLogout();
					}
				});
			AlertDialog delalert = builder.create();
			delalert.show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("PSA Expense");
			builder.setMessage("Log Off Now? If you continue, all expense data stored on this device will be deleted.")
				.setCancelable(false).setNegativeButton("Cancel", null)
				.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
						startNewActivityAfterLogout();
					}
				});
			AlertDialog delalert = builder.create();
			delalert.show();
		}
	}

	public void startNewActivityAfterLogout(){
		// The flag is cleared so onDestroy does not unregister the same receiver a second time.
		unregisterReceiver(receiver);
		connIntentFilterIsRegistered = false;
		TimerSync.stopTimer("PSAExpenseHome");
		Intent i=new Intent();
		i.setClass(this, PSASplash.class);
		// Deleting the database removes all local expense data; the result is only logged and the
		// splash screen opens either way.
		Boolean deleteDb = PSAExpenseHome.this.getApplicationContext().deleteDatabase("PSA.sqlite");
		if(deleteDb){
			Log.v("psa","Logout Success");
		}else{
			Log.v("psa","Logout failed");
		}
		// This activity is finished before the splash screen starts, so it is not left on the back
		// stack.
		finish();
		startActivity(i);
	}

	/**
	 * Takes a View so it can serve as a click handler; the view is not used.
	 */
	public void gotoExpenseList(View view){
		Intent intent = new Intent(this, ExpenseList.class);
		intent.putExtra("isToAssign", false);
    	startActivity(intent);
	}

	public void gotoNewExpense(View view){
		Intent inte = new Intent(this, ExpenseDetails.class);
		// Flags the detail screen to open as a new, unassigned expense that does not return to the
		// list.
		inte.putExtra("isNew", true);
		inte.putExtra("isToAssign", false);
		inte.putExtra("backtolist", false); 
		inte.putExtra("isfromgallery" , true) ;
	    startActivity(inte);
	}

	/** Opens the image gallery. */
	public void sendMessage(View view) {
		Intent intent = new Intent(this, ImageGallery.class);
    	startActivity(intent);
	}
	
	 public void takePhoto(View view){
		 
 		// val is 0 to 99 and names the camera file, e.g. val 42 gives PSA/Cam/img42.jpg under
 		// external storage.
 		final Random rand = new Random();
		final int val = rand.nextInt(100);
		final CharSequence[] items = {"Camera", "Photo Gallery" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select the Image Source");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	if(item==0)
		    	{  
		    		Intent cameraIntent;
		    		String state = Environment.getExternalStorageState();
		    		// Both the camera and the picker need external storage mounted; otherwise only
		    		// a notice is shown.
		    		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    		     cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    		     
		    		     File fold = new File(Environment.getExternalStorageDirectory().toString() + "/PSA/Cam");
			    			fold.mkdirs();

			    			String extStorageDirectory = fold.toString();
			    			// camfile and path are set before the camera starts so
			    			// onActivityResult and onSaveInstanceState can find the file.
			    			camfile = new File(extStorageDirectory, "img" + val + ".jpg");
			    			
			    			path = camfile.toString();
			    			Log.v("psa", "file path = " + camfile.toString());
			    			fileUri = Uri.fromFile(new File(fold.getPath()+"/"+"img"+val+".jpg"));
			    			Log.v("psa", "file uri = " + fileUri.toString());
			    			cameraIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			    			// With EXTRA_OUTPUT the camera writes the full image to fileUri, and
			    			// the result intent may come back null, which onActivityResult handles
			    			// in its else branch.
			    			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			    	    	startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
		    		}else{
		    			//There is no SD Card
		    			AlertDialog.Builder builder = new AlertDialog.Builder(PSAExpenseHome.this);
	    				builder.setTitle("Insufficient Memory").setMessage("This device does not contain enough memory to handle receipts correctly. You can still use this app to enter expenses, but you might not be able to carry out certain actions on receipts.")
	    				.setCancelable(false)
	    				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    					dialog.dismiss();
	    				}
	    			});
	    			AlertDialog alert = builder.create();
	    			alert.show();
		    		}
		    	}
		    	else {
		    		String state = Environment.getExternalStorageState();
		    		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    			Intent i = new Intent(Intent.ACTION_PICK,  android.provider.MediaStore.Images.Media. EXTERNAL_CONTENT_URI );
		    			// The picker returns a content URI in the result intent's data.
		    			startActivityForResult(i, SELECT_PHOTO);
		    		}else{
		    			//There is no SD Card
		    			AlertDialog.Builder builder = new AlertDialog.Builder(PSAExpenseHome.this);
	    				builder.setTitle("Insufficient Memory").setMessage("Unable to select. This device does not contain enough memory to complete the action.")
	    				.setCancelable(false)
	    				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    					dialog.dismiss();
	    				}
	    			});
	    			AlertDialog alert = builder.create();
	    			alert.show();
		    		}
		    	}
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	    }
    
    
   

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Camera results are handled whether or not data is null; resultCode is not read, so
    	// camfile.exists() decides whether a photo was taken.
    	if( data != null){   
    	Log.v("psa","request code" + requestCode);
    		if (requestCode == CAMERA_PIC_REQUEST) {
    			if(camfile.exists()){
    				bMap = BitmapFactory.decodeFile(path);
    				try {
    					copyPhoto();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    				// The camera file is removed once its bytes are stored as an attachment, and
    				// the gallery screen opens afterward.
    				camfile.delete();
    			 
					Intent intent = new Intent(this, ImageGallery.class);
			    	startActivity(intent);
    			}
    		}
    		if(requestCode == SELECT_PHOTO){
    			Log.v("psa","pick photo");
    			// path takes the URI's path and fileUri the URI so copyPhoto can look for EXIF
    			// there. The pixels themselves come through the content resolver.
    			Uri imageUri = data.getData();
    			// path is built from the URI's path; it names a real file only when the URI points
    			// at one.
    			File f = new File(imageUri.getPath());
    			path = f.toString(); 
    			fileUri = imageUri;
    			InputStream imageStream = null;
    			try {
    				imageStream = getContentResolver().openInputStream(imageUri);
    			} catch (FileNotFoundException e) {
    				e.printStackTrace();
    				// If the stream cannot be opened, nothing is stored and the gallery screen is
    				// not opened.
    				return;
    			}
    			bMap  = BitmapFactory.decodeStream(imageStream);
    			try {
    				copyPhoto();
    				// The stream is closed only after copyPhoto, and is skipped if copyPhoto
    				// throws.
    				imageStream.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    			    			
    			
				Intent intent = new Intent(this, ImageGallery.class);
		    	startActivity(intent);
    			
    		} 
        }else{
    		Log.v("psa","request code data null" + requestCode);
        	if (requestCode == CAMERA_PIC_REQUEST) { 
    			if(camfile.exists()){
	        		bMap = BitmapFactory.decodeFile(path);
				try {
					copyPhoto();
				} catch (IOException e) {
					e.printStackTrace();
				}
				camfile.delete();
			 
				Intent intent = new Intent(this, ImageGallery.class);
				startActivity(intent);
    			}
			} 
        	
        	
        }
    }		 
    /**
     * Rotates and scales bMap, stores it as a JPEG attachment, then clears the temporary folders.
     * It needs bMap and path set (and fileUri for a picked image) and uses dbHelper, which
     * onCreate and onResume create.
     */
    public void copyPhoto()throws IOException{
    	Log.v("psa", "height = "+Integer.toString(bMap.getHeight()) + "width = "+ Integer.toString(bMap.getWidth()));

    	ExifInterface exif = null;
    	try {
    		// A content URI's path names no file, so from API 24 its EXIF is read as a stream.
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && fileUri != null && "content".equals(fileUri.getScheme())){
    			InputStream exifStream = getContentResolver().openInputStream(fileUri);
    			exif = new ExifInterface(exifStream);
    			exifStream.close();
    		}else{
			exif = new ExifInterface(path);
    		}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	// A missing or unreadable EXIF block counts as normal orientation, which leads to the
    	// no-rotation branch.
    	int orientation = exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL) : ExifInterface.ORIENTATION_NORMAL;
    	int rotate = 0;

    	// Only the three rotation tags set an angle; every other value, flips included, leaves
    	// rotate at 0.
    	switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_270:
            rotate = 270;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            rotate = 180;
            break;
        case ExifInterface.ORIENTATION_ROTATE_90:
            rotate = 90;
            break;
    	}
    	Log.v("psa", " orien = "+orientation);
    	Log.v("psa", " angle = "+ rotate);
    	Bitmap bMapRotate;
    	// An EXIF angle rotates the image by that amount, keeping all pixels.
    	if(rotate != 0){
    		Matrix matrix = new Matrix();
        	matrix.postRotate(rotate);
        	bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);
    	}else{
    		// Without EXIF rotation, wide images are turned by 90 degrees
    		Matrix matrix = new Matrix();
        	matrix.postRotate(90);
        	// Example: a 1600x1200 image with no EXIF angle is wider than 850, so it becomes
        	// 1200x1600; an 800-wide image is copied at its size without rotating.
        	if(bMap.getWidth() > 850){
        		bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);
        	}else{
        		bMapRotate = Bitmap.createScaledBitmap(bMap, bMap.getWidth(), bMap.getHeight(), true);
        	}
    	}
    	
		// The source bitmap is recycled only on API levels below 16
		if(bMap != null){
			// From API 16 on, bMap is left to the garbage collector rather than recycled here.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				bMap.recycle();
				bMap=null;
			}
		}
    	
    	Bitmap bMapScaled = null;
    	Log.v("psa", "height = "+Integer.toString(bMapRotate.getHeight()) + "width = "+ Integer.toString(bMapRotate.getWidth()));
    	int width = bMapRotate.getWidth();
    	int height ;
    	// Scaling keeps the aspect ratio: for a 1200x1600 bitmap, percent = 850/1200 ≈ 0.7083, so
    	// the result is 850x(int)(1600*0.7083) = 850x1133.
    	if(width > 850){
    		float percent = 850.0f/width;
    		width = 850;
    		height = (int)(bMapRotate.getHeight() * percent);
    		
    		
    		bMapScaled = Bitmap.createScaledBitmap(bMapRotate, width, height, true);
    		Log.v("psa", "height = "+Integer.toString(bMapScaled.getHeight()) + "width = "+ Integer.toString(bMapScaled.getWidth()));
    	
    	}else{
    		// Images 850 wide or narrower keep their size.
    		width = bMapRotate.getWidth();
    		height = bMapRotate.getHeight();
    		bMapScaled  = Bitmap.createScaledBitmap(bMapRotate, width, height, true);
    	}
    	
    	FileOutputStream out = null;
    	File f = null;
    	int val = 0;
        try {
        	File folder = new File(Environment.getExternalStorageDirectory().toString() + "/PSA/Received");
			folder.mkdirs();
			
			String extStorageDirectory = folder.toString();
			// A second random 0 to 99 names the output file and the attachment, e.g. img17.jpg and
			// "img17".
			Random r = new Random();
			val = r.nextInt(100);
       		f = new File(extStorageDirectory, "img" + val + ".jpg");
       		out = new FileOutputStream(f.toString());
       		
       		// Quality 40 of 100 trades image detail for a smaller stored attachment.
       		bMapScaled.compress(Bitmap.CompressFormat.JPEG, 40, out);
       		
       		if(bMapRotate != null){
            	bMapRotate.recycle();
            }
        } catch (FileNotFoundException e) {
			e.printStackTrace();
			// If the output file cannot be created, copyPhoto returns without storing anything or
			// cleaning up.
			return;
		}
       		
       	try {
       		out.close();
       	} catch (IOException e) {
       		e.printStackTrace();
       	}
	        
    	byte[] byteArray = null;
    	
    	FileInputStream fis = null;
    	
    	try {
			fis = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	byte[] buf = new byte[1024];
    	
        
		try {
			
			// The JPEG just written is read back in 1024-byte chunks to get the bytes stored in
			// the database.
			for ( int readNum; (readNum = fis.read(buf)) != -1; ) {
		    	bos.write( buf, 0, readNum );
			} 
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        byteArray = bos.toByteArray();
    	
        try {
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        if(bMapScaled != null)
        bMapScaled.recycle();
                
		// The attachment is stored with null expense id, id and external id, so it is not tied to
		// any expense.
		Attachment attachment = new Attachment();
		attachment.setData(byteArray);
		attachment.setExpId(null);
		attachment.setId(null);
		attachment.setName("img"+val);
		attachment.setType("image/jpeg");
		attachment.setExternalId(null);
		
		// dbHelper must already exist; onCreate and onResume create it, and it is opened and
		// closed around the insert.
		dbHelper.open();
        dbHelper.insertAttachment(attachment, true);
        dbHelper.close();
        
    	// The written JPEG is deleted once its bytes are in the database.
    	f.delete();
    	// Subfolders are cleared and removed first, because /PSA can only be deleted once it is
    	// empty.
    	deleteFilesAndFolder("/PSA/Received");
    	deleteFilesAndFolder("/PSA/Cam");
    	deleteFilesAndFolder("/PSA");
    }
    
    /**
     * path is relative to the external storage root; it removes the folder's direct children, then
     * the folder itself.
     */
    void deleteFilesAndFolder(String path){
    	 File folder = new File(Environment.getExternalStorageDirectory().toString() + path);
    	 if (folder.isDirectory()) {
             // Children are deleted one level deep only; File.delete fails silently on a non-empty
             // subfolder, which would also leave the parent in place.
             for (File child : folder.listFiles()) {
                 child.delete();
             }
         }
         folder.delete();
    }	
    
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
              = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Returns true only while the active network is connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Static, so it holds no activity reference; it reaches the options menu only through the
	 * static menu field.
	 */
	public static class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			ApplicationData appData = (ApplicationData) context.getApplicationContext();
			// Broadcasts without extras are ignored.
			if (intent.getExtras() != null) {
	            NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
	            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
	                Log.v("psa", "Network " + ni.getTypeName() + " connected");
	                if(menu != null){
	                	Log.v("psa", "inside if");
	                	// Clearing before adding keeps exactly one logout item, now with the
	                	// connected icon.
	                	menu.clear();
	                	menu.add(0, 0, 0, "Logout").setIcon(R.drawable.plug).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	                	// A sync starts on connection only when checkAppStatus() returns this
	                	// package name. Because it sits inside the menu check, there is no sync
	                	// before the menu exists.
	                	if(appData.checkAppStatus().equalsIgnoreCase("com.peldeto.psaexpenseoffline")){
	                		PSABackgroundSync sync= new PSABackgroundSync();
	                		sync.initiateSync(context, null);
	                	}
	                }
	                
	            } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
	                Log.v("psa", "There's no network connectivity");
	                if(menu != null){
	                	Log.v("psa", "Inside if not");
	                	menu.clear();
		                menu.add(0,0,0, "Logout").setIcon(R.drawable.unplug).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	                }
	            }
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate so a camera result still finds its file after the activity is
		// recreated.
		outState.putString("path", path);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The sync timer stops whenever this activity is destroyed.
		TimerSync.stopTimer("PSAExpenseHome");
		// The receiver is unregistered unless onUserLeaveHint or the logout already did it, and
		// the flag is reset so a new registration is not skipped.
		if(connIntentFilterIsRegistered){
			unregisterReceiver(receiver);
		}
		connIntentFilterIsRegistered = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// The timer is stopped and the receiver unregistered only when checkAppStatus() does not
		// return this package name.
		if(!appData.checkAppStatus().equalsIgnoreCase("com.peldeto.psaexpenseoffline")){
			TimerSync.stopTimer("PSAExpenseHome");
			unregisterReceiver(receiver);
			connIntentFilterIsRegistered = false;
		}
	}	
	
}

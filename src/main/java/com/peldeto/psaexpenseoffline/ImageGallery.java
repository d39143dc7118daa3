/*
 * Shows receipt attachments saved on the device as a grid of thumbnails, opens a tapped one in
 * ViewGallery and deletes one after a long-press confirmation. onResume reloads the shared
 * attaches list from PSADbHelper and installs a new ImageAdapter, which reads that list for its
 * count and for each cell's image. Deleting calls onResume again so the list and grid are rebuilt
 * from the database. With no attachments the screen switches to the noreceipt layout instead.
 */
package com.peldeto.psaexpenseoffline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.peldeto.psaexpenseoffline.wrapper.Attachment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageGallery extends SherlockActivity{
	/**
	 * Shared with ImageAdapter; replaced with a fresh list on each onResume.
	 */
	List<Attachment> attaches;
	File path;
	/**
	 * Holds the drawable built by the latest getView call; each call overwrites it.
	 */
	BitmapDrawable d;
	@Override
	public void onCreate(Bundle b) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			setTheme(R.style.Theme_Sherlock_Light);
		else
			setTheme(R.style.Theme_PSATheme);
	       super.onCreate(b);
	       setContentView(R.layout.gallery);
	       getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	       
	}
	@Override
	public void onResume()
	{
		super.onResume();
		attaches = new ArrayList<Attachment>();
		PSADbHelper dbHelper = new PSADbHelper(this.getApplicationContext());
		dbHelper.open();
		attaches.addAll(dbHelper.getGalleryAttachment());
		dbHelper.close();

		// The grid is only populated when at least one attachment exists.
		if(attaches.size()>0){
			GridView grid_main = (GridView) findViewById(R.id.GridView01);
			ImageAdapter ad = new ImageAdapter(this);
			grid_main.setAdapter(ad);
		}else
		{
			setContentView(R.layout.noreceipt);
				
		}
		
	}
	public class ImageAdapter extends BaseAdapter {
	       Context mContext;
	       public ImageAdapter(Context c) {
	           mContext = c;
	       }
	       public int getCount() {
	           return attaches.size();
	       }
	       /**
	        * The grid gets its content only through getView, so item lookup and ids are not
	        * supplied.
	        */
	       public Object getItem(int position) {
	           return null;
	       }
	       public long getItemId(int position) {
	           return 0;
	       }
	       public View getView(final int position, View convertView, 
	       ViewGroup parent) {
	    	   
	           Attachment attach = attaches.get(position);
	           // The full image is decoded from the stored bytes each time a cell is drawn.
	           Bitmap bitmapOrg = BitmapFactory.decodeByteArray(attach.getData(), 0,attach.getData().length);
	           
	           int width = bitmapOrg.getWidth();
	           int height = bitmapOrg.getHeight();
	           // Width and height are scaled separately, so aspect ratio is not kept: a 400x500
	           // image gives 0.2 and 0.2, while an 800x500 image gives 0.1 and 0.2, both ending at
	           // 80x100.
	           int newWidth = 80;
	           int newHeight = 100;
	           
	           // calculate the scale to the thumbnail size
	           float scaleWidth = ((float) newWidth) / width;
	           float scaleHeight = ((float) newHeight) / height;

	           // create a matrix for the manipulation
	           Matrix matrix = new Matrix();
	           // resize the bit map
	           matrix.postScale(scaleWidth, scaleHeight);

	           // recreate the new Bitmap
	           Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
	                           width, height, matrix, true);
	           // Wraps the scaled bitmap for display in the cell.
	           d = new BitmapDrawable(resizedBitmap); 
	           
	           View v = convertView;
	           ImageView iv;
	           // A recycled cell view is reused; only a new cell inflates the icon layout.
	           if (convertView == null) {
	                   v = getLayoutInflater().inflate(R.layout.icon, null);
	                   iv = (ImageView) v.findViewById(R.id.icon_image);
	           } else {
	                   iv = (ImageView) v.findViewById(R.id.icon_image);
	           }
	           iv.setMaxHeight(80);
	           iv.setMaxWidth(80);
	           iv.setImageDrawable(d);

	           // Tapping opens ViewGallery at this grid position with isfromdetails false; p is
	           // used only for logging.
	           iv.setOnClickListener(new View.OnClickListener() {
	               String p = Integer.toString(position);
	               @Override
	               public void onClick(View view) {
	            	   Log.v("psa onclick image",p);
	            	   Intent viewGallery = new Intent(ImageGallery.this,
							ViewGallery.class);
	            	   viewGallery.putExtra("isfromdetails", false);
					   viewGallery.putExtra("position", position);
					   ImageGallery.this.startActivity(viewGallery);
	               }
	           });
	           // Long press asks for confirmation; Delete removes the attachment by its external
	           // id, and Cancel just closes the dialog.
	           iv.setOnLongClickListener(new View.OnLongClickListener() {

	               @Override
	               public boolean onLongClick(View view) {
	            	   AlertDialog.Builder builder = new AlertDialog.Builder(ImageGallery.this);
						builder.setMessage("Are you sure you want to delete this receipt?")
								.setCancelable(false)
								.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int id) {
										PSADbHelper dbHelper = new PSADbHelper(getApplicationContext());
										dbHelper.open();
										dbHelper.deleteLocalAttachment(attaches.get(position).getExternalId());
										dbHelper.close();
										// Calling onResume directly rereads the attachments and
										// replaces the adapter so the deleted receipt disappears.
										onResume();
									}
								})
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
	                   // Returning true consumes the long press so the click listener does not
	                   // also open the viewer.
	                   return true;
	               }
	           });
	           
	           return v;
	       }
	   }
	   /**
	    * The home button finishes the activity; other items go to the superclass.
	    */
	   public boolean onOptionsItemSelected(MenuItem item) {
	        boolean retval = true;
	    	switch (item.getItemId()) {
	            case android.R.id.home:
	                 finish();
	                break;
	            default:
	                retval = super.onOptionsItemSelected(item);
	                break;
	        }
	        return retval;
	    }
}

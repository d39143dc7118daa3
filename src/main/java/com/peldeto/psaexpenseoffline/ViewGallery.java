package com.peldeto.psaexpenseoffline;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.peldeto.psaexpenseoffline.wrapper.Attachment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one receipt full size: the one at "position" in the list the caller showed. From the
 * gallery (isfromdetails false) that is the unassigned receipts, and the menu offers Assign, which
 * opens the expense list in assign mode for this receipt. From an expense's receipts
 * (isfromdetails true) it is the expense's server receipts, then its local ones, for ExpId or,
 * when that is null, ExpExtId.
 */
public class ViewGallery extends SherlockActivity {
	List<Attachment> attaches;
	Attachment shown;
	boolean isFromDetails;

	@Override
	public void onCreate(Bundle b) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			setTheme(R.style.Theme_Sherlock_Light);
		else
			setTheme(R.style.Theme_PSATheme);
		super.onCreate(b);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		if (extras == null)
			extras = new Bundle();
		isFromDetails = extras.getBoolean("isfromdetails");
		int position = extras.getInt("position");
		if (isFromDetails && extras.getString("title") != null)
			setTitle(extras.getString("title"));

		// The same order as the caller's grid, so position names the same receipt.
		attaches = new ArrayList<Attachment>();
		PSADbHelper dbHelper = new PSADbHelper(getApplicationContext());
		dbHelper.open();
		if (isFromDetails) {
			String id = extras.getString("ExpId");
			if (id == null || id.length() == 0)
				id = extras.getString("ExpExtId");
			attaches.addAll(dbHelper.getAttachmentsForId(id));
			attaches.addAll(dbHelper.getLocalAttachmentsForId(id));
		} else {
			attaches.addAll(dbHelper.getGalleryAttachment());
		}
		dbHelper.close();

		if (position < 0 || position >= attaches.size()) {
			// The receipt went away meanwhile.
			finish();
			return;
		}
		shown = attaches.get(position);
		ImageView iv = new ImageView(this);
		iv.setBackgroundColor(Color.BLACK);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		byte[] data = shown.getData();
		Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap != null)
			iv.setImageBitmap(bitmap);
		setContentView(iv);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!isFromDetails && shown != null)
			menu.add(0, 0, 0, "Assign").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case 0:
			if (!isFromDetails && shown != null) {
				// The list's assign mode: tap an expense, then Assign.
				Intent intent = new Intent(this, ExpenseList.class);
				intent.putExtra("isToAssign", true);
				intent.putExtra("imageExtId", shown.getExternalId());
				startActivity(intent);
				finish();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}

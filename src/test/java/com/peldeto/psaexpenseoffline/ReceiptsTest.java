/*
 * Robolectric tests of receipts: taking a photo or picking an image from home, storing it as an
 * unassigned receipt, browsing those receipts in ImageGallery and ViewGallery, and assigning one
 * to an expense both online and offline. A capture test presses Photo on home, chooses dialog item
 * 0 (camera) or 1 (picker), answers the recorded startActivityForResult intent with a file or a
 * content URI, and reads the stored rows back through gallery(). The static helpers build blank
 * bitmaps, encode them as JPEG, tag EXIF orientation and fake the camera and picker answers;
 * ExpenseDetailsTest uses them too.
 */
package com.peldeto.psaexpenseoffline;

import static com.peldeto.psaexpenseoffline.ExpenseDetailsTest.item;
import static com.peldeto.psaexpenseoffline.ExpenseDetailsTest.press;
import static com.peldeto.psaexpenseoffline.ExpenseDetailsTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldeto.psaexpenseoffline.wrapper.Attachment;
import com.peldeto.psaexpenseoffline.wrapper.Expense;
import com.sforce.soap.MobileExpenseOfflineAPI.PsaOrg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J14 capture from home, J15 the gallery, J16 ViewGallery and J17 assign a receipt to an expense. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptsTest extends PsaTestSupport {

	@Test
	public void homePhotoIsTurnedScaledStoredAsUnassignedAndTheGalleryOpens() throws Exception {
		offline();
		// The camera and picker need mounted external storage; with it removed, the next test
		// shows both refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PSAExpenseHome home = Robolectric.buildActivity(PSAExpenseHome.class).setup().get();
		press(home, "Photo");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// A 400 by 300 photo tagged ROTATE_90 is expected back as 300 by 400, and the camera's own
		// file is removed once copied.
		File taken = answerCamera(home, picture(400, 300), ExifInterface.ORIENTATION_ROTATE_90);
		assertFalse(taken.exists());
		assertEquals(ImageGallery.class.getName(), className(shadowOf(home).getNextStartedActivity()));

		press(home, "Photo");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		answerPicker(home, picture(2000, 1000), 0);
		assertEquals(ImageGallery.class.getName(), className(shadowOf(home).getNextStartedActivity()));

		List<Attachment> gallery = gallery();
		assertEquals(2, gallery.size());
		// Pair i holds the expected width and height of the i-th stored receipt: the turned photo
		// at 300 by 400, and the 2000 by 1000 pick at 850 by 1700.
		int[][] sizes = { { 300, 400 }, { 850, 1700 } };
		for (int i = 0; i < 2; i++) {
			Attachment a = gallery.get(i);
			assertEquals("image/jpeg", a.getType());
			// 0xFF 0xD8 is the JPEG start-of-image marker, so the stored bytes are JPEG whatever
			// the source.
			assertEquals((byte) 0xFF, a.getData()[0]);
			assertEquals((byte) 0xD8, a.getData()[1]);
			Bitmap stored = BitmapFactory.decodeByteArray(a.getData(), 0, a.getData().length);
			assertEquals(sizes[i][0], stored.getWidth());
			assertEquals(sizes[i][1], stored.getHeight());
		}
	}

	@Test
	public void withoutExternalStorageBothSourcesSayInsufficientMemory() {
		offline();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		PSAExpenseHome home = Robolectric.buildActivity(PSAExpenseHome.class).setup().get();
		for (int source = 0; source < 2; source++) {
			press(home, "Photo");
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
			// Each source, camera then picker, ends in the same dialog and starts nothing.
			assertEquals("Insufficient Memory", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			assertNull(shadowOf(home).getNextStartedActivity());
		}
	}

	@Test
	public void galleryShowsUnassignedReceiptsOpensOneFullSizeAndDeletesOnLongPress() {
		offline();
		PSAExpenseHome home = Robolectric.buildActivity(PSAExpenseHome.class).setup().get();
		press(home, "Receipts");
		Intent open = shadowOf(home).getNextStartedActivity();
		// With no receipts yet the gallery is laid out without GridView01, so findViewById returns
		// null.
		assertNull(Robolectric.buildActivity(ImageGallery.class, open).setup().get().findViewById(R.id.GridView01));

		PSADbHelper dbHelper = db();
		dbHelper.insertAttachment(receipt(null, 100, 200), true);
		dbHelper.insertAttachment(receipt(null, 300, 200), true);
		// The receipt with an expense id counts as assigned and is left out of the grid, so two
		// cells remain.
		dbHelper.insertAttachment(receipt("a0E000000000001", 50, 50), true);
		dbHelper.close();
		ImageGallery g = Robolectric.buildActivity(ImageGallery.class, open).setup().get();
		GridView grid = (GridView) g.findViewById(R.id.GridView01);
		assertEquals(2, grid.getAdapter().getCount());

		// Position 1 holds the 300-wide receipt, which ViewGallery must show at full size;
		// isfromdetails false marks a launch from the gallery, where Assign is offered.
		thumbnail(grid, 1).performClick();
		Intent view = shadowOf(g).getNextStartedActivity();
		assertFalse(view.getBooleanExtra("isfromdetails", true));
		ViewGallery v = Robolectric.buildActivity(ViewGallery.class, view).setup().get();
		assertEquals(300, shown(v).getWidth());
		assertNotNull(item(v, "Assign"));

		// Deleting position 0 by long press leaves the 300-wide receipt alone, as the decode below
		// checks.
		ExpenseDetailsTest.deleteReceipt(grid, 0);
		grid = (GridView) g.findViewById(R.id.GridView01);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(300, BitmapFactory.decodeByteArray(gallery().get(0).getData(), 0, gallery().get(0).getData().length).getWidth());
		// The receipt at position 1 went away meanwhile.
		assertTrue(Robolectric.buildActivity(ViewGallery.class, view).setup().get().isFinishing());
	}

	@Test
	public void assignFromViewGalleryUploadsOnlineAndQueuesTheExpenseOffline() {
		// Home's start-up with a network, followed by idle(), loads the org's expenses, so the
		// assign list has rows to choose from.
		signIn();
		Robolectric.buildActivity(PSAExpenseHome.class).setup();
		idle();
		PSADbHelper dbHelper = db();
		dbHelper.insertAttachment(receipt(null, 120, 160), true);
		dbHelper.insertAttachment(receipt(null, 140, 160), true);
		dbHelper.close();

		// Ids of the org's expenses described as "Flight to Boston" and "Airport taxi to the
		// client office".
		String flight = "a0E000000000001", taxi = "a0E000000000002";
		// Online, the receipt is uploaded at once: the org gains one attachment, the local copy
		// gets a server id and the expense is flagged as having a photo.
		ExpenseList list = assign(0, "Flight to Boston");
		assertTrue(list.isFinishing());
		assertEquals(1, PsaOrg.get().getAttachments(flight).size());
		assertTrue(PsaOrg.get().getExpense(flight).getIsPhotoAttached());
		dbHelper = db();
		List<Attachment> uploaded = dbHelper.getAttachmentsForId(flight);
		assertEquals(1, uploaded.size());
		assertNotNull(uploaded.get(0).getId());
		assertEquals("true", dbHelper.getExpenseForId(flight).getIsPhoto());
		dbHelper.close();

		// Offline, the receipt stays local and the expense is queued as ToSync while its stored
		// row becomes Modified.
		offline();
		// One of the two receipts is already assigned, so the size is 1 and position 0 is the
		// remaining one.
		list = assign(gallery().size() - 1, "Airport taxi to the client office");
		assertTrue(list.isFinishing());
		assertTrue(PsaOrg.get().getAttachments(taxi).isEmpty());
		dbHelper = db();
		assertEquals(1, dbHelper.getLocalAttachmentsForId(taxi).size());
		Expense queued = dbHelper.getExpenseFromToSync(null, taxi);
		assertEquals("ToSync", queued.getStatus());
		assertEquals("true", queued.getIsPhoto());
		assertEquals("Modified", dbHelper.getExpenseForId(taxi).getStatus());
		dbHelper.close();
		assertTrue(gallery().isEmpty());
	}

	/** ViewGallery on the gallery's receipt at position -> Assign -> the list: tap the expense, Assign. */
	private ExpenseList assign(int position, String description) {
		// Extras as the gallery sends them: not from details, and the grid position of the
		// receipt.
		Intent view = new Intent(app, ViewGallery.class).putExtra("isfromdetails", false).putExtra("position", position);
		ViewGallery v = Robolectric.buildActivity(ViewGallery.class, view).setup().get();
		// Assign closes ViewGallery and starts ExpenseList with isToAssign set.
		select(v, "Assign");
		assertTrue(v.isFinishing());
		Intent assign = shadowOf(v).getNextStartedActivity();
		assertEquals(ExpenseList.class.getName(), className(assign));
		assertTrue(assign.getBooleanExtra("isToAssign", false));
		ExpenseList list = Robolectric.buildActivity(ExpenseList.class, assign).setup().get();
		idle();
		ListView lv = (ListView) list.findViewById(R.id.expenselistview);
		// Each row is built from the adapter with no view to reuse and matched on its expense_desc
		// text; rows without that view are skipped.
		for (int i = 1; i < lv.getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			TextView desc = (TextView) row.findViewById(R.id.expense_desc);
			if (desc != null && description.contentEquals(desc.getText())) {
				lv.performItemClick(row, i, lv.getItemIdAtPosition(i));
				idle();
				press(list, "Assign");
				return list;
			}
		}
		// No row carried the description, so the test fails naming it; the return only satisfies
		// the compiler.
		fail(description);
		return null;
	}

	private List<Attachment> gallery() {
		PSADbHelper dbHelper = db();
		// Reads the unassigned receipts, opening and closing a helper on each call.
		List<Attachment> list = dbHelper.getGalleryAttachment();
		dbHelper.close();
		return list;
	}

	// ---- pictures, shared with ExpenseDetailsTest ----

	static Bitmap picture(int width, int height) {
		// A blank picture; only its width and height matter to these tests.
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	static byte[] jpeg(Bitmap picture) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		return bos.toByteArray();
	}

	/** A local receipt as the app stores one: unassigned when expId is null. */
	static Attachment receipt(String expId, int width, int height) {
		// The name is "img" plus the width, so two receipts of equal width share a name.
		Attachment a = new Attachment();
		a.setData(jpeg(picture(width, height)));
		a.setName("img" + width);
		a.setType("image/jpeg");
		a.setExpId(expId);
		return a;
	}

	/** Answers the camera as Android does: the picture written where EXTRA_OUTPUT asked, no data. */
	static File answerCamera(Activity a, Bitmap picture, int exifOrientation) throws Exception {
		// Takes the intent that home passed to startActivityForResult.
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		write(file, picture, exifOrientation);
		// A camera given EXTRA_OUTPUT writes the file and returns no data, so the result intent is
		// null.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		return file;
	}

	/** Writes the picture as a JPEG file, with the EXIF orientation given (0: none). */
	static void write(File file, Bitmap picture, int exifOrientation) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg(picture));
		}
		// Orientation 0 leaves the file untagged; otherwise ExifInterface rewrites the tag in the
		// file itself.
		if (exifOrientation != 0) {
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
			exif.saveAttributes();
		}
	}

	/** Answers the image picker as Android does: a content URI of the picked image. */
	static void answerPicker(Activity a, Bitmap picture, int exifOrientation) throws Exception {
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The URI ends in the width, so picks of different widths get different URIs.
		Uri uri = Uri.parse("content://media/external/images/media/" + picture.getWidth());
		File file = File.createTempFile("picked", ".jpg");
		write(file, picture, exifOrientation);
		// The bytes are kept in memory and the temporary file is removed; the supplier hands out a
		// new stream on each open.
		byte[] bytes = Files.readAllBytes(file.toPath());
		file.delete();
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
	}

	/** The thumbnail the grid shows at position. */
	static View thumbnail(GridView grid, int position) {
		// A fresh row is built for the position, as no view is passed for reuse.
		return grid.getAdapter().getView(position, null, grid).findViewById(R.id.icon_image);
	}

	/** The picture ViewGallery shows. */
	static Bitmap shown(ViewGallery v) {
		ViewGroup content = (ViewGroup) v.findViewById(android.R.id.content);
		// Expects ViewGallery's first content child to be an ImageView holding a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) content.getChildAt(0)).getDrawable()).getBitmap();
	}

	// ---- home's capture: a camera result after recreation, a blocked folder, picked images ----

	@Test
	public void cameraPhotoReachesARecreatedHomeAndABlockedFolderGivesUpTheCopy() throws Exception {
		offline();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<PSAExpenseHome> controller = Robolectric.buildActivity(PSAExpenseHome.class).setup();
		press(controller.get(), "Photo");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		Bundle saved = new Bundle();
		// The state is saved before destroy, so the new home must find the camera's output file
		// from that bundle alone.
		controller.pause().stop().saveInstanceState(saved).destroy();
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			out.write(jpeg(picture(300, 400)));
		}
		// The camera's result reaches a new home, as after the process was ended meanwhile.
		controller = Robolectric.buildActivity(PSAExpenseHome.class).create(saved).start().restoreInstanceState(saved).postCreate(saved);
		PSAExpenseHome home = controller.get();
		home.onActivityResult(10, Activity.RESULT_OK, null);
		controller.resume();
		assertEquals(1, gallery().size());
		assertEquals(ImageGallery.class.getName(), className(shadowOf(home).getNextStartedActivity()));

		// A file stands where the Received folder would be made.
		File received = new File(Environment.getExternalStorageDirectory(), "PSA/Received");
		// An empty file at PSA/Received keeps a directory from being made there.
		received.getParentFile().mkdirs();
		new FileOutputStream(received).close();
		press(home, "Photo");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		answerCamera(home, picture(300, 400), 0);
		// The count stays at 1: the second photo is not stored when its copy cannot be made.
		assertEquals(1, gallery().size());
		received.delete();
	}

	@Test
	public void pickedContentIsTurnedByItsExifAndAPickThatCannotBeOpenedIsSkipped() throws Exception {
		offline();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PSAExpenseHome home = Robolectric.buildActivity(PSAExpenseHome.class).setup().get();
		press(home, "Photo");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The 400 by 300 pick tagged ROTATE_90 is stored 300 wide.
		answerPicker(home, picture(400, 300), ExifInterface.ORIENTATION_ROTATE_90);
		byte[] stored = gallery().get(0).getData();
		assertEquals(300, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());
		assertEquals(ImageGallery.class.getName(), className(shadowOf(home).getNextStartedActivity()));

		press(home, "Photo");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		// The file URI points at a file never written, so opening it fails; the pick is skipped
		// without adding a receipt.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "gone.jpg"))));
		idle();
		assertEquals(1, gallery().size());
	}
}

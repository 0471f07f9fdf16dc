/*
 * Tests the photo sheet as MainActivity opens it through the "wst" bridge's uploadPhoto. The
 * @Before method checks the for-result launch and its request code, then builds
 * SelectPhotoActivity with that same intent. Each test clicks one button and feeds a result back
 * through the shadow. The camera test registers MediaScanner under the "media" authority and
 * expects its call method to receive the photo file's path.
 */
package com.dh.bankdoctor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.dh.bankdoctor.activity.MainActivity;
import com.dh.bankdoctor.activity.SelectPhotoActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SelectPhotoActivityTest {

	SelectPhotoActivity sheet;
	ShadowActivity shadow;

	@Before
	public void uploadPhotoOpensTheSheetForResult() {
		MainActivity activity = MainActivityTest.launch();
		MainActivityTest.wst(activity).uploadPhoto();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SelectPhotoActivity.class.getName(), started.intent.getComponent().getClassName());
		// The request code must equal MainActivity's own constant so its result handling
		// recognizes the reply.
		assertEquals(MainActivity.TO_SELECT_PHOTO, started.requestCode);
		sheet = Robolectric.buildActivity(SelectPhotoActivity.class, started.intent).setup().get();
		shadow = shadowOf(sheet);
	}

	@Test
	public void pickedPhotoIsReturned() {
		sheet.findViewById(R.id.btn_pick_photo).performClick();
		Intent pick = shadow.peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// receiveResult finds the request code from the started intent and delivers the result to
		// onActivityResult.
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		assertTrue(sheet.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(photo, shadow.getResultIntent().getData());
	}

	/** Stands in for the phone's media scanner, which Android asks to turn the camera's output file into a content Uri. */
	public static class MediaScanner extends ContentProvider {
		String file;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			file = arg;
			Bundle out = new Bundle();
			// Records arg, which the camera test reads as the file path, and answers with a
			// content Uri under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
			return out;
		}

		/**
		 * The remaining provider methods are unused here and return empty values.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void cameraPhotoFileIsReturned() {
		MediaScanner scanner = Robolectric.setupContentProvider(MediaScanner.class, "media");
		sheet.findViewById(R.id.btn_take_photo).performClick();
		Intent camera = shadow.peekNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertTrue(camera.hasExtra(MediaStore.EXTRA_OUTPUT));
		// The path lies under the app's external files dir, where onClick places photo.jpg.
		assertTrue(scanner.file.startsWith(sheet.getExternalFilesDir(null).getPath()));
		// Null data: the camera result carries no Uri, so the sheet must return its own photoUri.
		shadow.receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// The result is the plain file Uri, not the content Uri the provider returned.
		assertEquals(Uri.fromFile(new File(scanner.file)), shadow.getResultIntent().getData());
	}

	@Test
	public void cancelReturnsCanceled() {
		sheet.findViewById(R.id.btn_cancel).performClick();
		assertTrue(sheet.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
	}
}

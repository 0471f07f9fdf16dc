/*
 * Tests the customer-service dialog that the "wst" bridge opens for a phone number. setUp launches
 * the main activity, calls toCustomerService and takes the newest dialog. The tests then check its
 * texts and both buttons.
 */
package com.dh.bankdoctor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dh.bankdoctor.activity.MainActivity;
import com.dh.bankdoctor.view.PhoneDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PhoneDialogTest {

	MainActivity activity;
	Dialog dialog;

	@Before
	public void setUp() {
		activity = MainActivityTest.launch();
		MainActivityTest.wst(activity).toCustomerService("4008001234");
		dialog = ShadowDialog.getLatestDialog();
	}

	String text(int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void customerServiceShowsTheNumber() {
		assertTrue(dialog instanceof PhoneDialog);
		assertTrue(dialog.isShowing());
		assertEquals("4008001234", text(R.id.title));
		assertEquals("4008001234", text(R.id.message));
		// The positive button is labelled cancel and the negative one call, so the tests click by
		// id rather than by role.
		assertEquals("取消", text(R.id.positiveButton1));
		assertEquals("呼叫", text(R.id.negativeButton1));
	}

	@Test
	public void callStartsTheCallAndCloses() {
		dialog.findViewById(R.id.negativeButton1).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The number is wrapped in a tel: Uri for ACTION_CALL.
		assertEquals("tel:4008001234", call.getDataString());
		// The call path closes the dialog as well as starting the call.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void cancelOnlyCloses() {
		dialog.findViewById(R.id.positiveButton1).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(dialog.isShowing());
	}
}

/*
 * Robolectric tests for the gesture set-up screen that drive the real pad view with touch events.
 * setUp saves "alice" as the user name, so a stored pattern appears under the key "alice". draw
 * turns a node list into DOWN, MOVE and UP events at node centres, using the same cell formula as
 * the pad. The tests cover a matching second drawing, a mismatch followed by a retry, reset, and
 * cancel.
 */
package com.dh.bankdoctor;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dh.bankdoctor.fund.GestureEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GestureEditActivityTest {

	GestureEditActivity activity;
	SharedPreferences config;
	View pad;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(GestureEditActivity.class).setup().get();
		config = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
		config.edit().putString("username", "alice").commit();
		// The pad that onCreate adds is expected as the container's first child.
		pad = ((ViewGroup) activity.findViewById(R.id.gesture_container)).getChildAt(0);
	}

	/** A finger goes down on the first node, slides over the others and lifts on the last. */
	void draw(int... nodes) {
		for (int i = 0; i < nodes.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			touch(action, nodes[i]);
		}
		// UP repeats the last node; the pad skips nodes it already has, so this only ends the
		// stroke and hands over the pattern.
		touch(MotionEvent.ACTION_UP, nodes[nodes.length - 1]);
	}

	void touch(int action, int node) {
		float x = ((node - 1) % 3 + 0.5f) * pad.getWidth() / 3;
		float y = ((node - 1) / 3 + 0.5f) * pad.getHeight() / 3;
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta state.
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	TextView tip() {
		return (TextView) activity.findViewById(R.id.text_tip);
	}

	@Test
	public void samePatternTwiceIsSavedUnderTheUserName() {
		assertEquals(activity.getString(R.string.setup_gesture_pattern), tip().getText().toString());
		draw(1, 2, 3, 5, 7);
		assertEquals(activity.getString(R.string.setup_gesture_pattern_again), tip().getText().toString());
		assertFalse(config.contains("alice"));
		draw(1, 2, 3, 5, 7);
		assertEquals("12357", config.getString("alice", ""));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void differentSecondPatternSavesNothingAndAsksAgain() {
		draw(1, 4, 7, 8);
		draw(1, 4, 7, 9);
		assertFalse(config.contains("alice"));
		assertFalse(activity.isFinishing());
		// The red tip is the mismatch path's only visible sign besides the shake.
		assertEquals(Color.RED, tip().getCurrentTextColor());

		// The first drawing survived the mismatch, so repeating it now saves.
		draw(1, 4, 7, 8);
		assertEquals("1478", config.getString("alice", ""));
	}

	@Test
	public void resetForgetsTheFirstPattern() {
		draw(1, 2, 3);
		activity.findViewById(R.id.text_reset).performClick();
		draw(9, 8, 7);
		draw(9, 8, 7);
		assertEquals("987", config.getString("alice", ""));
	}

	@Test
	public void cancelSavesNothing() {
		draw(2, 5, 8);
		activity.findViewById(R.id.text_cancel).performClick();
		assertTrue(activity.isFinishing());
		assertFalse(config.contains("alice"));
	}
}

/*
 * Sets a gesture password: the user draws the same pattern twice on a 3 x 3 pad, and the pattern
 * is then stored in the "config" preferences. The key is the value saved there as "username".
 * GesturePad turns touches into a string of node digits and calls onPattern each time the finger
 * lifts. onPattern keeps the first drawing in firstPattern. On a match it saves and finishes; on a
 * mismatch it shows a red, shaking tip. Reset clears firstPattern, so the next drawing counts as
 * the first again.
 */
package com.dh.bankdoctor.fund;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.dh.bankdoctor.R;

/**
 * 设置手势密码：同一图案绘制两次，保存在config中以用户名为键
 */
public class GestureEditActivity extends Activity {

	private TextView text_tip;
	private ColorStateList tipColor;
	/**
	 * Null until the first drawing is made. A mismatch does not clear it, so a wrong second
	 * drawing can be retried against the same first one.
	 */
	private String firstPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_edit);
		text_tip = (TextView) findViewById(R.id.text_tip);
		// Kept so later tips return to the layout's colour after the red mismatch colour.
		tipColor = text_tip.getTextColors();
		((ViewGroup) findViewById(R.id.gesture_container)).addView(new GesturePad(this));

		findViewById(R.id.text_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.text_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				firstPattern = null;
				showTip(getString(R.string.setup_gesture_pattern), tipColor);
			}
		});
	}

	private void showTip(String tip, ColorStateList color) {
		text_tip.setText(tip);
		text_tip.setTextColor(color);
	}

	private void onPattern(String pattern) {
		if (firstPattern == null) {
			firstPattern = pattern;
			showTip(getString(R.string.setup_gesture_pattern_again), tipColor);
		} else if (firstPattern.equals(pattern)) {
			SharedPreferences sharedPre = getSharedPreferences("config", MODE_PRIVATE);
			// Stored under the saved user name, or under an empty key when no name is saved;
			// commit writes before finish runs.
			sharedPre.edit().putString(sharedPre.getString("username", ""), pattern).commit();
			finish();
		} else {
			showTip("与上一次绘制不一致，请重新绘制", ColorStateList.valueOf(Color.RED));
			text_tip.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
		}
	}

	/**
	 * 3 x 3 的手势面板：按下、滑过节点时按顺序记下节点编号(1-9)，抬起时交出图案
	 */
	private class GesturePad extends View {

		private final StringBuilder pattern = new StringBuilder();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float fingerX;
		private float fingerY;

		GesturePad(Context context) {
			super(context);
			paint.setStrokeWidth(8);
		}

		private float centerX(int node) {
			// Column is (node - 1) % 3, and the centre sits half a cell in: node 5 on a 300-wide
			// pad gives (1 + 0.5) * 300 / 3 = 150.
			return ((node - 1) % 3 + 0.5f) * getWidth() / 3;
		}

		private float centerY(int node) {
			return ((node - 1) / 3 + 0.5f) * getHeight() / 3;
		}

		private float radius() {
			// On a 300 x 300 pad the radius is 33.3, so each node covers 66.7 of its 100-wide cell
			// and the gaps between nodes hit nothing.
			return Math.min(getWidth(), getHeight()) / 9f;
		}

		private int nodeAt(float x, float y) {
			for (int node = 1; node <= 9; node++) {
				if (Math.hypot(x - centerX(node), y - centerY(node)) <= radius()) {
					return node;
				}
			}
			return 0;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				pattern.setLength(0);
			}
			fingerX = event.getX();
			fingerY = event.getY();
			int node = nodeAt(fingerX, fingerY);
			// Each node is added at most once; node digits are single characters, so indexOf on
			// the digit matches exactly.
			if (node > 0 && pattern.indexOf(String.valueOf(node)) < 0) {
				pattern.append(node);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// A stroke that touched no node is not reported, so it cannot become the first
				// drawing.
				if (pattern.length() > 0) {
					onPattern(pattern.toString());
				}
				pattern.setLength(0);
			}
			invalidate();
			// Returning true keeps MOVE and UP events coming to this view after DOWN.
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			paint.setColor(Color.BLUE);
			for (int i = 0; i < pattern.length(); i++) {
				int node = pattern.charAt(i) - '0';
				boolean last = i == pattern.length() - 1;
				int next = last ? 0 : pattern.charAt(i + 1) - '0';
				// Each segment joins consecutive nodes, and the last one follows the finger to its
				// current point.
				canvas.drawLine(centerX(node), centerY(node), last ? fingerX : centerX(next), last ? fingerY : centerY(next), paint);
			}
			for (int node = 1; node <= 9; node++) {
				paint.setColor(pattern.indexOf(String.valueOf(node)) < 0 ? Color.GRAY : Color.BLUE);
				canvas.drawCircle(centerX(node), centerY(node), radius(), paint);
			}
		}
	}
}

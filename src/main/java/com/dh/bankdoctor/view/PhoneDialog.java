/*
 * Dialog for calling customer service, built through a Builder that collects a title, a message,
 * and two labelled buttons with their listeners. create() inflates the phone layout and fills in
 * the title and message. It wires each button to call its listener with the dialog and the
 * matching DialogInterface button constant, then sets the layout as content. Clicking a button
 * does not dismiss the dialog by itself; closing is left to the listeners.
 */
package com.dh.bankdoctor.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dh.bankdoctor.R;

/**
 * 拨打客服电话的对话框
 */
public class PhoneDialog extends Dialog {

	public PhoneDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public PhoneDialog create() {
			// Each create() builds a fresh dialog and layout from the Builder's current settings,
			// so one Builder can make several dialogs.
			PhoneDialog dialog = new PhoneDialog(context, R.style.Dialog);
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog_phone_layout, null);
			((TextView) layout.findViewById(R.id.title)).setText(title);
			((TextView) layout.findViewById(R.id.message)).setText(message);
			setButton(layout, R.id.positiveButton1, positiveButtonText, positiveButtonClickListener, dialog, DialogInterface.BUTTON_POSITIVE);
			setButton(layout, R.id.negativeButton1, negativeButtonText, negativeButtonClickListener, dialog, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		private void setButton(View layout, int id, String text, final DialogInterface.OnClickListener listener,
				final PhoneDialog dialog, final int which) {
			TextView button = (TextView) layout.findViewById(id);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is called directly, so both setPositiveButton and
					// setNegativeButton need a listener before create() for clicks to work.
					listener.onClick(dialog, which);
				}
			});
		}
	}
}

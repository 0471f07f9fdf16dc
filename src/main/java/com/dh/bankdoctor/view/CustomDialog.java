/*
 * Builds a loading dialog whose image spins with the loading animation and keeps a reference to it
 * so close() can dismiss it later. close() acts only on the dialog from the latest
 * createLoadingDialog call. It does nothing before any dialog exists or when the dialog is hidden.
 */
package com.dh.bankdoctor.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.dh.bankdoctor.R;

/**
 * 页面加载中的对话框
 */
public class CustomDialog {

	private Context context;
	private Dialog dialog;

	public CustomDialog(Context context) {
		this.context = context;
	}

	/**
	 * 创建加载对话框：转动的加载图片
	 */
	public Dialog createLoadingDialog() {
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_normal_layout, null);
		layout.findViewById(R.id.iv).startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading));
		dialog = new Dialog(context, R.style.loading_dialog);
		dialog.setContentView(layout);
		return dialog;
	}

	/**
	 * 关闭加载对话框
	 */
	public void close() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}

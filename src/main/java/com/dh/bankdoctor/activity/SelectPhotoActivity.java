/*
 * Lets the user either take a camera photo or pick one from the gallery, then returns the image's
 * Uri to the caller as this activity's result. onClick starts one of two child activities, each
 * with its own request code, or finishes as canceled. onActivityResult puts either the picked Uri
 * or the camera's target file Uri into the result. photoUri is set before the camera starts and is
 * read when the camera returns.
 */
package com.dh.bankdoctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.dh.bankdoctor.R;

import java.io.File;

/**
 * 选择图片：拍照或从相册选择，选中图片的Uri作为结果返回
 */
public class SelectPhotoActivity extends Activity implements View.OnClickListener {

	private static final int TAKE_PHOTO = 1;
	private static final int PICK_PHOTO = 2;
	private Uri photoUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_photo);
		findViewById(R.id.btn_take_photo).setOnClickListener(this);
		findViewById(R.id.btn_pick_photo).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			// The camera writes into this file, so the same Uri is kept for onActivityResult.
			photoUri = Uri.fromFile(new File(getExternalFilesDir(null), "photo.jpg"));
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(camera, TAKE_PHOTO);
			break;
		case R.id.btn_pick_photo:
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO);
			break;
		default:
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A non-OK result from either child leaves this screen open so the user can choose again.
		if (resultCode == RESULT_OK) {
			Intent result = new Intent();
			// A pick result carries its Uri in data, while the camera result is read from the
			// photoUri set in onClick.
			result.setData(requestCode == PICK_PHOTO ? data.getData() : photoUri);
			setResult(RESULT_OK, result);
			finish();
		}
	}
}

/*
 * Picture-choice popup: it starts the camera (request 1) or the gallery picker (request 2). On
 * RESULT_OK it hands the returned Intent to its caller with result code 1. Cancel, or a child that
 * comes back without RESULT_OK, closes it with no result set.
 */
package com.ralvevo.wg.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.ralvevo.wg.R;

/**
 * 类名:SelectPicPopupActivity
 * 说明:选择图片弹窗：拍照或从相册选取，结果以resultCode 1返回给调用者
 */
public class SelectPicPopupActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_dialog);
		findViewById(R.id.btn_take_photo).setOnClickListener(this);
		findViewById(R.id.btn_pick_photo).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_take_photo) {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
		} else if (id == R.id.btn_pick_photo) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, 2);
		} else {
			// Any click other than the two photo buttons, which here is only btn_cancel, closes
			// the popup.
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked, so camera and gallery results both come back as result code
		// 1.
		if (resultCode == RESULT_OK) {
			setResult(1, data);
		}
		// The popup closes after every return, whatever the result.
		finish();
	}
}

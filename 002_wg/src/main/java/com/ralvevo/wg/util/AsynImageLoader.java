/*
 * Shows the placeholder at once, then starts a new thread for each call to download and decode the
 * image. The bitmap is posted to the main looper, because views must only be changed on the UI
 * thread. A failed download or a null decode leaves the placeholder in place.
 */
package com.ralvevo.wg.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * 类名:AsynImageLoader
 * 说明:先显示默认图片，后台线程下载网络图片后在主线程显示
 */
public class AsynImageLoader {

	public void showImageAsyn(final ImageView imageView, final String url,
			int resId) {
		imageView.setImageResource(resId);
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			try {
				InputStream in = new URL(url).openStream();
				final Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					// The stream is closed even when decoding throws.
					in.close();
				}
				if (bitmap != null) {
					handler.post(() -> imageView.setImageBitmap(bitmap));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}
}

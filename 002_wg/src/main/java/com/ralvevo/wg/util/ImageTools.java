/*
 * Static helpers for photo files and bitmaps: save as PNG, read back as Base64, delete, read the
 * EXIF rotation, rotate, and crop to a centred square. No state is shared between them.
 */
package com.ralvevo.wg.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 类名:ImageTools
 * 说明:图片保存、转Base64、删除、旋转和裁剪
 */
public class ImageTools {

	/**
	 * 把图片以png保存到path目录下，文件名为photoName.png
	 */
	public static File savePhotoToSDCard(Bitmap photoBitmap, String path,
			String photoName) {
		File dir = new File(path);
		// Creates the directory and any missing parents; a directory that already exists is fine.
		dir.mkdirs();
		File photoFile = new File(dir, photoName + ".png");
		try (FileOutputStream out = new FileOutputStream(photoFile)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The File is returned whether or not the write succeeded.
		return photoFile;
	}

	/**
	 * 读取图片文件，返回Base64编码(不换行)，读取失败时为null
	 */
	public static String readFileAsBase64(File file) {
		try {
			// NO_WRAP keeps the Base64 on one line with no line breaks.
			return Base64.encodeToString(Files.readAllBytes(file.toPath()),
					Base64.NO_WRAP);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 删除path目录下的fileName文件
	 */
	public static void deletePhotoAtPathAndName(String path, String fileName) {
		// The return value of delete is discarded, so a missing file raises no error.
		new File(path, fileName).delete();
	}

	/**
	 * 读取图片的旋转角度，读不到时为0
	 */
	public static int readPictureDegree(String path) {
		try {
			// A missing orientation tag defaults to NORMAL, which maps to 0.
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * 旋转图片
	 */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// For 90 or 270 degrees the new bitmap's width and height are swapped; filtering is on for
		// smoother pixels.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * 从中间裁剪成正方形
	 */
	public static Bitmap ImageCrop(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Example: 400×300 gives side 300 and offsets (50, 0), taking the middle 300×300.
		int side = Math.min(w, h);
		return Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2,
				side, side);
	}
}

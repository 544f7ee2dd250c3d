package com.eagletsoft.mobi.common.image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

/**
 * Makes pictures from the gallery or the camera fit to send: upright, at most MAX_SIZE pixels on
 * their longer side, stored as JPEG.
 */
public class ImageUtil {

	private static final int MAX_SIZE = 1280;
	private static final int QUALITY = 80;

	/**
	 * The bitmap scaled down to MAX_SIZE on its longer side; a smaller one is returned as it is.
	 */
	public static Bitmap ratio(Bitmap bitmap) {
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer <= MAX_SIZE) {
			return bitmap;
		}
		float scale = (float) MAX_SIZE / longer;
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
	}

	/**
	 * The picture in the file, decoded small enough and turned upright as its EXIF data says.
	 */
	public static Bitmap fixRotationAndCompress(Context context, String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(options);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		return rotate(ratio(bitmap), new ExifInterface(path));
	}

	/**
	 * The picture behind the uri (a gallery pick), decoded small enough and turned upright.
	 */
	public static Bitmap fixRotationAndCompress(Context context, Uri uri) throws IOException {
		if ("file".equals(uri.getScheme())) {
			return fixRotationAndCompress(context, uri.getPath());
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		options.inSampleSize = sampleSize(options);
		options.inJustDecodeBounds = false;
		Bitmap bitmap;
		in = context.getContentResolver().openInputStream(uri);
		try {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		ExifInterface exif;
		in = context.getContentResolver().openInputStream(uri);
		try {
			exif = new ExifInterface(in);
		} finally {
			in.close();
		}
		return rotate(ratio(bitmap), exif);
	}

	/**
	 * Writes the bitmap as a JPEG file at the path.
	 */
	public static void storeImage(Bitmap bitmap, String path) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
		} finally {
			out.close();
		}
	}

	private static int sampleSize(BitmapFactory.Options options) {
		int sampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_SIZE) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	private static Bitmap rotate(Bitmap bitmap, ExifInterface exif) {
		int degrees;
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			degrees = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degrees = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degrees = 270;
			break;
		default:
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}

package com.eagletsoft.mobi.common.file;

import java.io.File;

import android.content.Context;
import android.net.Uri;

/**
 * Where the app keeps its files, and the file a camera picture is to be written to.
 */
public class FileStore {

	/** The file of the last getOutputMediaFileUri, which the camera writes to. */
	public static String currentPath;
	public static Uri currentUri;

	/**
	 * The app's own folder on external storage, or in internal storage when there is none.
	 */
	public static File getDiskDir(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir;
	}

	/**
	 * A new picture file in the named folder under getDiskDir, remembered as currentPath and
	 * currentUri; null when the folder can't be made.
	 */
	public static Uri getOutputMediaFileUri(Context context, String dirName) {
		File dir = new File(getDiskDir(context), dirName);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		currentPath = file.getAbsolutePath();
		currentUri = Uri.fromFile(file);
		return currentUri;
	}

	public static boolean isFileExists(String path) {
		return path != null && new File(path).exists();
	}
}

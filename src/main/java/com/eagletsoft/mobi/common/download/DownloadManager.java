package com.eagletsoft.mobi.common.download;

import android.app.ProgressDialog;
import android.content.Context;

import com.eagletsoft.mobi.common.http.service.ServiceClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManager {

	/**
	 * Downloads url (absolute, or relative to the server) into the app's files folder as
	 * fileName, moving the dialog's progress bar (in KB) as it goes. Call it off the main thread.
	 */
	public static File getFileFromServer(Context context, String url, String fileName, ProgressDialog pd) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(ServiceClient.getAbsoluteUrl(url)).openConnection();
		conn.setConnectTimeout(10000);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("download failed: " + conn.getResponseCode());
		}
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		File file = new File(dir, fileName);
		pd.setMax(Math.max(conn.getContentLength() / 1024, 0));
		InputStream in = conn.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			long total = 0;
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				total += n;
				pd.setProgress((int) (total / 1024));
			}
		} finally {
			out.close();
			in.close();
			conn.disconnect();
		}
		return file;
	}
}

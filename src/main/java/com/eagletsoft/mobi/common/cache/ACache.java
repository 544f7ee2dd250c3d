/*
 * Stores each string value in its own file under the cache folder. The file name is the MD5 hex of
 * the key, and the content is the expiry time in milliseconds, a newline, then the value. Reading
 * checks that time and deletes the file once it has passed, or when the file cannot be read or
 * parsed. All reads and writes lock on the one shared instance.
 */
package com.eagletsoft.mobi.common.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A small key/value store in files under the app's cache folder. Each value has a lifetime in
 * seconds; once it is over the value is gone.
 */
public class ACache {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Made on the first get and kept after that, so only the first Context's cache folder is ever
	 * used.
	 */
	private static ACache instance;

	private File dir;

	private ACache(File dir) {
		this.dir = dir;
	}

	public static synchronized ACache get(Context context) {
		if (instance == null) {
			instance = new ACache(new File(context.getCacheDir(), "ACache"));
		}
		return instance;
	}

	public synchronized void put(String key, String value, int saveTime) {
		// This is an absolute expiry time, and the long multiply keeps large lifetimes from
		// overflowing. For example, saveTime 60 gives now + 60000 ms.
		long expiry = System.currentTimeMillis() + saveTime * 1000L;
		byte[] bytes = (expiry + "\n" + value).getBytes(UTF8);
		OutputStream out = null;
		try {
			// The folder may not exist yet on the first write or after the system clears the
			// cache.
			dir.mkdirs();
			out = new FileOutputStream(fileOf(key));
			out.write(bytes);
		} catch (IOException e) {
			// A failed write can leave a partial file, so it is removed instead of being read back
			// later.
			fileOf(key).delete();
		} finally {
			close(out);
		}
	}

	/**
	 * The value kept under key, or null when there is none or its lifetime is over.
	 */
	public synchronized String getAsString(String key) {
		File file = fileOf(key);
		if (!file.exists()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] bytes = new byte[(int) file.length()];
			int read = 0;
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				// A file that is shorter than its reported length ends the loop early, and only
				// the bytes read are decoded.
				if (n < 0) break;
				read += n;
			}
			String content = new String(bytes, 0, read, UTF8);
			int nl = content.indexOf('\n');
			// A missing newline (nl = -1) or a bad number throws a RuntimeException. That is
			// caught, so the file is deleted as if it had expired.
			if (System.currentTimeMillis() < Long.parseLong(content.substring(0, nl))) {
				return content.substring(nl + 1);
			}
		} catch (IOException e) {
		} catch (RuntimeException e) {
		} finally {
			close(in);
		}
		// Reached for an expired entry and for any unreadable or malformed file.
		file.delete();
		return null;
	}

	private File fileOf(String key) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			// Two hex digits per byte give a 32-character name, whatever characters the key holds.
			for (byte b : md.digest(key.getBytes(UTF8))) {
				sb.append(String.format("%02x", b));
			}
			return new File(dir, sb.toString());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}

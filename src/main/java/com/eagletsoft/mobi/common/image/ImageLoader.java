package com.eagletsoft.mobi.common.image;

import java.io.File;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ViewTarget;
import com.eagletsoft.mobi.common.R;
import com.eagletsoft.mobi.common.http.service.ServiceClient;

/**
 * Shows pictures in image views through Glide. A picture is a full URL, a file on the device,
 * or a path on the server, which is read from the server address (system property
 * "mtho2o.server").
 */
public class ImageLoader {

	static {
		// Glide keeps its requests under their own tag id (settable once), so views keep their tags
		ViewTarget.setTagId(R.id.glide_tag);
	}

	public static void init(Context context) {
		Glide.get(context);
	}

	/**
	 * Shows the picture, with the placeholder while it loads, when it fails and when there is no
	 * picture. Nothing is loaded for an activity that is already destroyed.
	 */
	public static void load(Context context, String url, ImageView imageView, int placeholderRes) {
		if (context instanceof Activity && ((Activity) context).isDestroyed()) {
			return;
		}
		if (url == null || url.length() == 0) {
			Glide.clear(imageView);
			imageView.setImageResource(placeholderRes);
			return;
		}
		File file = new File(url);
		if (file.isAbsolute() && file.exists()) {
			Glide.with(context).load(file).placeholder(placeholderRes).dontAnimate().into(imageView);
		} else {
			Glide.with(context).load(url.contains("://") ? url : ServiceClient.getAbsoluteUrl(url)).placeholder(placeholderRes).dontAnimate().into(imageView);
		}
	}
}

/*
 * Fills one list row per Connection, reusing a recycled row view when one is given. The friend's
 * picture, name, last message and update time come from the connection. The unread badge comes
 * from a map keyed by connection id, which the caller replaces through setUnreads.
 */
package com.ixvito.mtho2o.connection.view;

import java.util.HashMap;
import java.util.Map;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eagletsoft.mobi.common.adapter.AbstractListAdapter;
import com.eagletsoft.mobi.common.image.ImageLoader;
import com.ixvito.mtho2o.R;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.connection.msg.MessageAdapter;

/**
 * The conversation list: the friend, the last message's brief and time, and the unread count.
 */
public class MessageConnectionAdapter extends AbstractListAdapter<Connection> {

	/**
	 * Starts empty, so rows show no badge before setUnreads; the map passed in is held as is, not
	 * copied.
	 */
	private Map<Long, Integer> unreads = new HashMap<Long, Integer>();

	/**
	 * @param unreads the unread count by connection id
	 */
	public void setUnreads(Map<Long, Integer> unreads) {
		this.unreads = unreads;
	}

	@Override
	protected View createOrUpdateView(int position, View convertView, Connection conn, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_connection_item, parent, false);
		}
		// The placeholder drawable shows while the picture loads.
		ImageLoader.load(parent.getContext(), conn.getFriendPic(), (ImageView) convertView.findViewById(R.id.iv_pic), R.drawable.user_placeholder);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(conn.getFriendName());
		((TextView) convertView.findViewById(R.id.tv_message)).setText(conn.getMessage());
		((TextView) convertView.findViewById(R.id.tv_time)).setText(conn.getUpdateTime() > 0 ? MessageAdapter.formatTime(conn.getUpdateTime()) : "");
		// An update time of 0 or less leaves the time blank.
		TextView tvUnreads = (TextView) convertView.findViewById(R.id.tv_unreads);
		Integer n = unreads.get(conn.getId());
		// A missing entry or a count of 0 or less hides the badge.
		tvUnreads.setVisibility(n != null && n > 0 ? View.VISIBLE : View.GONE);
		tvUnreads.setText(String.valueOf(n));
		return convertView;
	}
}

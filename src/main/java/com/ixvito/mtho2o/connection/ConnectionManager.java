package com.ixvito.mtho2o.connection;

import android.content.Context;

import com.ixvito.mtho2o.R;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.local.UserLocal;

/**
 * Makes the conversations the app itself keeps.
 */
public class ConnectionManager {

	private static ConnectionManager instance = new ConnectionManager();

	private Context context;

	public static ConnectionManager getInstance() {
		return instance;
	}

	private ConnectionManager() {
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * The current user's (or, logged out, "" 's) feedback thread with customer service, not yet
	 * stored.
	 */
	public Connection createFeedbackConnection() {
		Connection conn = new Connection();
		conn.setUserId(UserLocal.getInstance().getCurrentUserId());
		conn.setInnerId(1);
		conn.setFriendName(context.getString(R.string.msg_connection_feedback));
		return conn;
	}
}

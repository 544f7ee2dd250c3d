package com.ixvito.mtho2o.connection.chat;

import java.io.File;

import android.content.Context;

import com.eagletsoft.mobi.common.file.FileStore;

/**
 * The chats' storage on the device: each conversation keeps its pictures and recordings in
 * chat/<connection id> under the app's folder.
 */
public class ChatManager {

	private static ChatManager instance = new ChatManager();

	public static ChatManager getInstance() {
		return instance;
	}

	private ChatManager() {
	}

	public void init(Context context) {
		new File(FileStore.getDiskDir(context), "chat").mkdirs();
	}
}

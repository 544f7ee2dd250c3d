package com.ixvito.mtho2o.connection.msg.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;

/**
 * Plays one sound at a time under an id: a recording (a file on the device or a media URL) or a
 * resource Uri, maybe looped. Listeners are told "voiceover" with the id when it ends or stops.
 */
public class VoicePlayer {

	private static VoicePlayer instance = new VoicePlayer();

	private Context context;
	private MediaPlayer player;
	private String playingId;
	private List<OnPropertyChangeListener> listeners = new CopyOnWriteArrayList<OnPropertyChangeListener>();

	public static VoicePlayer getInstance() {
		return instance;
	}

	private VoicePlayer() {
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}

	public void play(String playingId, String fileOrMediaId) {
		stop();
		player = new MediaPlayer();
		try {
			player.setDataSource(fileOrMediaId);
		} catch (Exception e) {
			stop();
			return;
		}
		start(playingId, false);
	}

	public void play(String key, Uri uri, boolean loop) {
		stop();
		player = new MediaPlayer();
		try {
			player.setDataSource(context, uri);
		} catch (Exception e) {
			stop();
			return;
		}
		start(key, loop);
	}

	private void start(String id, boolean loop) {
		playingId = id;
		player.setLooping(loop);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				stop();
				return true;
			}
		});
		try {
			player.prepareAsync();
		} catch (Exception e) {
			stop();
		}
	}

	/**
	 * Stops what plays, if anything.
	 */
	public void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
		if (playingId != null) {
			String id = playingId;
			playingId = null;
			for (OnPropertyChangeListener l : listeners) {
				l.onChange("voiceover", this, id);
			}
		}
	}

	/**
	 * @return the id of what plays, or null
	 */
	public String getPlayingId() {
		return playingId;
	}

	public void addOnPropertyChangeListener(OnPropertyChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeOnPropertyChangeListener(OnPropertyChangeListener listener) {
		listeners.remove(listener);
	}
}

/*
 * Runs one microphone recording at a time and reports on it while it runs. initFile names the
 * output file and clears the times. start opens the recorder and posts a ticker on the main looper
 * every TICK ms. close stops the ticker and the recorder and stamps the end time. isValidRec and
 * getMessage then judge and wrap the result. The ticker smooths the peak amplitude and checks the
 * elapsed time against the timeout, so initFile must come before start and getMessage, which both
 * read file.
 */
package com.ixvito.mtho2o.connection.msg.composer;

import java.io.File;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ixvito.mtho2o.connection.msg.raw.RawVoiceMessage;

/**
 * Records from the microphone into an AMR file, telling the listener the loudness (0 to about 10)
 * while it records, shortly before the time limit and at it.
 */
public class VoiceComposor {

	public interface OnVoiceListener {
		void onAmpChanged(double signalEMA);

		void onTimeout();

		void onAlmostTimeout();
	}

	/**
	 * A shorter recording is not worth sending.
	 */
	private static final long MIN_LENGTH = 1000;
	/**
	 * The warning fires once the elapsed time reaches timeout minus ALMOST; a 60000 ms timeout
	 * warns at 55000 ms.
	 */
	private static final long ALMOST = 5000;
	private static final long TICK = 200;

	private OnVoiceListener listener;
	private int timeout;
	private File file;
	private MediaRecorder recorder;
	private long startTime, endTime;
	private double signalEMA;
	/**
	 * Keeps onAlmostTimeout to one call per recording; start resets it.
	 */
	private boolean almostTold;
	private Handler handler = new Handler(Looper.getMainLooper());

	private Runnable ticker = new Runnable() {
		@Override
		public void run() {
			// A tick that runs after close finds no recorder and stops rescheduling.
			if (recorder == null) {
				return;
			}
			// Moving average keeping 60% of the old value plus 40% of the new peak scaled by 3000;
			// from 0, a peak of 15000 gives 0.4 × 5 = 2.0.
			signalEMA = 0.6 * signalEMA + 0.4 * recorder.getMaxAmplitude() / 3000.0;
			long length = SystemClock.uptimeMillis() - startTime;
			if (listener != null) {
				listener.onAmpChanged(signalEMA);
				// A timeout of 0 or less turns off both the warning and the timeout.
				if (timeout > 0 && !almostTold && length >= timeout - ALMOST) {
					almostTold = true;
					listener.onAlmostTimeout();
				}
				// The ticker stops posting itself, but the recorder keeps running until close.
				if (timeout > 0 && length >= timeout) {
					listener.onTimeout();
					return;
				}
			}
			// Without a listener the ticker keeps sampling and never times out.
			handler.postDelayed(this, TICK);
		}
	};

	public void setListener(OnVoiceListener listener) {
		this.listener = listener;
	}

	/**
	 * @param timeout the longest recording, in milliseconds
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void initFile(File dir, String name) {
		file = new File(dir, name);
		// Zeroed times keep isValidRec false until a recording has both started and closed.
		startTime = endTime = 0;
	}

	public void start() {
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			recorder.release();
			recorder = null;
			return;
		}
		startTime = SystemClock.uptimeMillis();
		signalEMA = 0;
		almostTold = false;
		handler.postDelayed(ticker, TICK);
	}

	/**
	 * Ends the recording, if one runs.
	 */
	public void close() {
		if (recorder == null) {
			return;
		}
		handler.removeCallbacks(ticker);
		try {
			// stop throws when no valid audio was captured, as when it is stopped right after
			// start; a zero startTime then marks the recording invalid.
			recorder.stop();
		} catch (RuntimeException e) {
			// nothing was recorded
			startTime = 0;
		}
		recorder.release();
		recorder = null;
		endTime = SystemClock.uptimeMillis();
	}

	public boolean isValidRec() {
		// A recording started at 10000 and closed at 10800 lasts 800 ms, below MIN_LENGTH, so it
		// is rejected.
		return startTime > 0 && endTime - startTime >= MIN_LENGTH;
	}

	public RawVoiceMessage getMessage() {
		return new RawVoiceMessage(file.getAbsolutePath(), endTime - startTime);
	}
}

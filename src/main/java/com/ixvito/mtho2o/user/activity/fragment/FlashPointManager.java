/*
 * Moves a set of views around fixed anchor points by posting a repeating task to a shared Handler.
 * Every 500 ms the task asks each registered point for new layout params and sends them to that
 * Handler as a message. stop cancels the task, sends a message with what 0 and empties the list.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FlashPointManager {
	
	private List<FlashPoint> list = new ArrayList<FlashPoint>();
	private Handler handler;
	
	public FlashPointManager(final Handler handler) {
		this.handler = handler;
	}
	
	public void add(ImageView iv, int zerox, int zeroy, int range) {
		list.add(new FlashPoint(iv, zerox, zeroy, range));
	}
	
	public void start() {
		handler.post(refreshion);
	}
	
	public void stop() {
		handler.removeCallbacks(refreshion);
		Message msg = Message.obtain();
		msg.what = 0;
		handler.sendMessage(msg);
		list.clear();
	}
	
	/**
	 * Reschedules itself after each pass, so it runs until stop removes it; calling start twice
	 * posts it twice, and removeCallbacks clears both.
	 */
	private Runnable refreshion = new Runnable() {
		@Override
		public void run() {
			for (int i = 0; i < list.size(); i++) {
				FlashPoint fp = list.get(i);
				Message msg = Message.obtain();
				// Offset by one so that 0 stays free for the stop message.
				msg.what = i + 1;
				msg.obj = fp.refresh();
				handler.sendMessage(msg);
			}
			handler.postDelayed(this, 500);
		}
	};
	
	public static class FlashPoint {
		View v;
		int zerox;
		int zeroy;
		int range;
		int padding;
		int scope;
		public FlashPoint(View v, int zerox, int zeroy, int range) {
			this.v = v;
			this.zerox = zerox;
			this.zeroy = zeroy;
			this.range = range;
			// Half of range, truncated: 20 gives 10, so offsets run from -9 to 9. A range
			// below 2 gives 0, and nextInt throws.
			this.scope = (int)(range * 0.5);
		}
		
		/**
		 * Edits the view's own params object in place: zerox 100, randomx 7 and negx false give
		 * leftMargin 93.
		 */
		public RelativeLayout.LayoutParams refresh() {
			Random r = new Random();
			int randomx = r.nextInt(scope);
			int randomy = r.nextInt(scope);
			boolean negx = r.nextBoolean();
			boolean negy = r.nextBoolean();
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
			params.leftMargin = (negx ? 1 : -1) * randomx + zerox;
			params.topMargin = (negy ? 1 : -1) * randomy + zeroy;
			
			return params;
		}
	}
}

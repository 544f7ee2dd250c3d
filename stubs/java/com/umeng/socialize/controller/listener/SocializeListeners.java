/*
 * Stand-in for the old Umeng share SDK's SocializeListeners (not on any Maven repository).
 */
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

	public interface SnsPostListener {
		void onStart();

		/**
		 * @param eCode 200 when the post went out
		 */
		void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity);
	}

}

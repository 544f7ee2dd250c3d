/*
 * Binds each MessageRec of one conversation to one of three row layouts: a time break when the
 * record has no message, otherwise an incoming or outgoing bubble chosen by the record's io flag.
 * Each bind resets visibility, text and click handlers on every part of the recycled row, so
 * nothing from the previous record stays visible. User actions are not handled here; they go out
 * through fire to the one OnPropertyChangeListener, with a tag and the record or card.
 */
package com.ixvito.mtho2o.connection.msg;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eagletsoft.mobi.common.adapter.AbstractListAdapter;
import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;
import com.eagletsoft.mobi.common.file.FileStore;
import com.eagletsoft.mobi.common.image.ImageLoader;
import com.ixvito.mtho2o.R;
import com.ixvito.mtho2o.connection.chat.MessagePeer;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.connection.msg.db.MessageRec;
import com.ixvito.mtho2o.connection.msg.player.VoicePlayer;

/**
 * The rows of a conversation: time breaks, and each kind of message incoming (left) or outgoing
 * (right, with its sending state). Tells the listener "resend" (the record) on a failed message's
 * button, "listen" (the record) on a recording, "property.out"/"property.in" (the PropertyMessage)
 * on a property card; the header click listener hears a tap on the friend's picture.
 */
@SuppressWarnings("rawtypes")
public class MessageAdapter extends AbstractListAdapter<MessageRec> {

	/**
	 * These values must stay within 0 to getViewTypeCount() - 1, as ListView recycling requires.
	 */
	private static final int TYPE_TIME = 0, TYPE_IN = 1, TYPE_OUT = 2;

	private MessagePeer from;
	private Connection conn;
	private OnPropertyChangeListener propertyChangeListener;
	private View.OnClickListener onHeaderClickListener;

	public static String formatTime(long time) {
		// Today and the message's day are compared as yyyy-MM-dd strings: a message from today
		// shows only HH:mm, and one from any other day gets MM-dd in front.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String pattern = new SimpleDateFormat("yyyy-MM-dd").format(new Date(time)).equals(day) ? "HH:mm" : "MM-dd HH:mm";
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	/**
	 * from supplies the outgoing avatar and conn the fallback incoming avatar; when either is
	 * null, the bind falls back to the placeholder.
	 */
	public void setConnectionPair(MessagePeer from, Connection conn) {
		this.from = from;
		this.conn = conn;
	}

	public void setPropertyChangeListener(OnPropertyChangeListener listener) {
		this.propertyChangeListener = listener;
	}

	public void setOnHeaderClickListner(View.OnClickListener listener) {
		this.onHeaderClickListener = listener;
	}

	@Override
	public int getViewTypeCount() {
		// With three types, ListView only hands back a convertView inflated from the same layout.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		MessageRec rec = getItem(position);
		// A record without a message is a time break, which is how addTimebreakIfNeed builds one.
		if (rec.getRaw() == null) {
			return TYPE_TIME;
		}
		// Any io other than "o", including null, counts as incoming.
		return "o".equals(rec.getIo()) ? TYPE_OUT : TYPE_IN;
	}

	@Override
	protected View createOrUpdateView(int position, View convertView, final MessageRec rec, ViewGroup parent) {
		int type = getItemViewType(position);
		if (convertView == null) {
			int layout = type == TYPE_TIME ? R.layout.chat_row_time : (type == TYPE_IN ? R.layout.chat_row_in : R.layout.chat_row_out);
			convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
		}
		Context context = parent.getContext();
		if (type == TYPE_TIME) {
			((TextView) convertView.findViewById(R.id.tv_time)).setText(formatTime(rec.getTime()));
			return convertView;
		}

		IMessage raw = rec.getRaw();
		ImageView ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
		if (type == TYPE_IN) {
			// Prefer the picture carried by the message, then the conversation's friend picture,
			// then the placeholder.
			String pic = !StringUtils.isEmpty(raw.getUserPic()) ? raw.getUserPic() : (conn != null ? conn.getFriendPic() : null);
			ImageLoader.load(context, pic, ivAvatar, R.drawable.user_placeholder);
			ivAvatar.setOnClickListener(onHeaderClickListener);
		} else {
			ImageLoader.load(context, from != null ? from.getPic() : null, ivAvatar, R.drawable.user_placeholder);
			// The spinner shows only while sending and the resend button only after a failure;
			// both are set on every bind because the row may be recycled from another record.
			convertView.findViewById(R.id.pb_sending).setVisibility(MessageRec.STATUS_SENDING.equals(rec.getStatus()) ? View.VISIBLE : View.GONE);
			View ibResend = convertView.findViewById(R.id.ib_resend);
			ibResend.setVisibility(MessageRec.STATUS_FAILED.equals(rec.getStatus()) ? View.VISIBLE : View.GONE);
			// The handler is replaced on every bind so that it refers to this row's record.
			ibResend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fire("resend", rec);
				}
			});
		}

		TextView tvText = (TextView) convertView.findViewById(R.id.tv_text);
		ImageView ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
		TextView tvVoice = (TextView) convertView.findViewById(R.id.tv_voice);
		View llProperty = convertView.findViewById(R.id.ll_property);
		// Exactly one content view shows for the four message kinds; an unknown kind hides all
		// four.
		tvText.setVisibility(raw instanceof TextMessage ? View.VISIBLE : View.GONE);
		ivImage.setVisibility(raw instanceof ImageMessage ? View.VISIBLE : View.GONE);
		tvVoice.setVisibility(raw instanceof VoiceMessage ? View.VISIBLE : View.GONE);
		llProperty.setVisibility(raw instanceof PropertyMessage ? View.VISIBLE : View.GONE);

		if (raw instanceof TextMessage) {
			tvText.setText(((TextMessage) raw).getContent());
		} else if (raw instanceof ImageMessage) {
			// A local file at ref takes precedence, which covers the time before the upload sets
			// url.
			String image = FileStore.isFileExists(rec.getRef()) ? rec.getRef() : ((ImageMessage) raw).getUrl();
			ImageLoader.load(context, image, ivImage, R.drawable.placeholder);
		} else if (raw instanceof VoiceMessage) {
			int duration = ((VoiceMessage) raw).getDuration();
			// The player names a recording "message" plus the record id, so only that row reads as
			// playing.
			if (("message" + rec.getId()).equals(VoicePlayer.getInstance().getPlayingId())) {
				tvVoice.setText(R.string.msg_voice_playing);
			} else {
				// A zero or negative duration leaves just the play label; a duration of 3 gives
				// the label followed by " 3″".
				tvVoice.setText(context.getString(R.string.msg_voice_play) + (duration > 0 ? " " + duration + "″" : ""));
			}
			tvVoice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fire("listen", rec);
				}
			});
		} else if (raw instanceof PropertyMessage) {
			final PropertyMessage pm = (PropertyMessage) raw;
			ImageLoader.load(context, pm.getPic(), (ImageView) convertView.findViewById(R.id.iv_prop_pic), R.drawable.placeholder);
			((TextView) convertView.findViewById(R.id.tv_prop_name)).setText(pm.getDicName());
			// Sale type S picks the sale price text, R the rent text, and any other the
			// msg_price_new text; an empty price leaves the line blank.
			int unit = "S".equals(pm.getSaleType()) ? R.string.msg_price_sale : ("R".equals(pm.getSaleType()) ? R.string.msg_price_rent : R.string.msg_price_new);
			((TextView) convertView.findViewById(R.id.tv_prop_price)).setText(StringUtils.isEmpty(pm.getPrice()) ? "" : context.getString(unit, pm.getPrice()));
			final String tag = type == TYPE_IN ? "property.in" : "property.out";
			llProperty.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fire(tag, pm);
				}
			});
		}
		return convertView;
	}

	/**
	 * Does nothing when no listener is set.
	 */
	private void fire(String tag, Object data) {
		if (propertyChangeListener != null) {
			propertyChangeListener.onChange(tag, this, data);
		}
	}
}

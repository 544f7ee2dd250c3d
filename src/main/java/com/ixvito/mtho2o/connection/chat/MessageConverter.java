package com.ixvito.mtho2o.connection.chat;

import com.google.gson.Gson;
import com.ixvito.mtho2o.connection.msg.BaseMessage;
import com.ixvito.mtho2o.connection.msg.IMessage;
import com.ixvito.mtho2o.connection.msg.ImageMessage;
import com.ixvito.mtho2o.connection.msg.PropertyMessage;
import com.ixvito.mtho2o.connection.msg.TextMessage;
import com.ixvito.mtho2o.connection.msg.VoiceMessage;

/**
 * Messages to and from their kind (text, image, voice, property; "time" for a time break) and
 * content: JSON as the device keeps them, or the content the chat server carries (the text, the
 * uploaded file's URL, the property card as JSON).
 */
public class MessageConverter {

	private static final String[] KINDS = { "text", "image", "voice", "property" };
	private static final Class<?>[] TYPES = { TextMessage.class, ImageMessage.class, VoiceMessage.class, PropertyMessage.class };

	private Gson gson = new Gson();

	public String getKind(IMessage message) {
		for (int i = 0; message != null && i < TYPES.length; i++) {
			if (TYPES[i] == message.getClass()) {
				return KINDS[i];
			}
		}
		return "time";
	}

	public String toJson(IMessage message) {
		return message == null ? null : gson.toJson(message);
	}

	public BaseMessage fromJson(String kind, String json) {
		for (int i = 0; json != null && i < KINDS.length; i++) {
			if (KINDS[i].equals(kind)) {
				return (BaseMessage) gson.fromJson(json, TYPES[i]);
			}
		}
		return null;
	}

	public String toWire(IMessage message) {
		if (message instanceof TextMessage) {
			return ((TextMessage) message).getContent();
		} else if (message instanceof ImageMessage) {
			return ((ImageMessage) message).getUrl();
		} else if (message instanceof VoiceMessage) {
			return ((VoiceMessage) message).getMediaId();
		}
		return toJson(message);
	}

	/**
	 * @return the message, or null for a kind this app does not know
	 */
	public BaseMessage fromWire(String kind, String content) {
		if ("text".equals(kind)) {
			TextMessage m = new TextMessage();
			m.setContent(content);
			return m;
		} else if ("image".equals(kind)) {
			ImageMessage m = new ImageMessage();
			m.setUrl(content);
			return m;
		} else if ("voice".equals(kind)) {
			VoiceMessage m = new VoiceMessage();
			m.setMediaId(content);
			return m;
		} else if ("property".equals(kind)) {
			return gson.fromJson(content, PropertyMessage.class);
		}
		return null;
	}
}

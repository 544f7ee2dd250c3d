/*
 * A chat screen for a single connection: it shows messages stored in the local database and
 * appends live ones received from MessageManager. onCreate reads the Connection from the
 * "connection" extra and stamps it with the current user id. prepareActivityData loads the first
 * page, registers this activity as a chat listener and clears the connection's unread count.
 * Scrolling to the top loads older pages, with mIndex as the database cursor. When no message
 * exists, a greeting from "*" is saved and shown. Sending and resending go through MessageManager,
 * and its send callbacks only redraw the list.
 */
package com.ixvito.mtho2o.user.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.eagletsoft.mobi.common.adapter.ListScrollingMonitor;
import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;
import com.eagletsoft.mobi.common.service.progress.ViewProgressIndicator;
import com.ixvito.mtho2o.R;
import com.ixvito.mtho2o.connection.chat.MessageConverter;
import com.ixvito.mtho2o.connection.chat.MessageManager;
import com.ixvito.mtho2o.connection.chat.MessagePeer;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.connection.msg.MessageAdapter;
import com.ixvito.mtho2o.connection.msg.TextMessage;
import com.ixvito.mtho2o.connection.msg.db.MessageDbHelper;
import com.ixvito.mtho2o.connection.msg.db.MessageRec;
import com.ixvito.mtho2o.connection.msg.db.MessageRecBuilder;
import com.ixvito.mtho2o.fragment.ConfirmDialog;
import com.ixvito.mtho2o.fragment.LoadingMoreView;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.user.M4GetOtoUserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FeedbackActivity extends SecondActionBarActivity implements MessageManager.OnChatListener, OnPropertyChangeListener {
	private Connection conn;
	private View inputPanel;
	private Button bSend;
	private ListView lvContent;
	private EditText etInput;
	private MessageAdapter mAdapter;
	private ViewProgressIndicator headerIndicator;
	
	/**
	 * Records in the order shown, with the oldest loaded record first; loading an older page
	 * prepends to it.
	 */
	private ArrayList<MessageRec> messages = new ArrayList<MessageRec>();
	/**
	 * -1 means no record has been seen yet; updateMessageIndex treats any negative value as unset.
	 */
	private long mIndex = -1;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		conn = (Connection) getIntent().getExtras().get("connection");
		// Concatenating with "" turns the numeric user id into the String the connection stores.
		conn.setUserId(""
				+ UserLocal.getInstance().getCurrent().getUserId());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("conn", conn);
		outState.putSerializable("messages", messages);
		// mIndex is autoboxed to a Long, matching the Long cast used in onRestoreInstanceState.
		outState.putSerializable("mIndex", mIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		conn = (Connection) restoreState(savedInstanceState, "conn");
		messages = (ArrayList<MessageRec>) restoreState(savedInstanceState, "messages");
		mIndex = (Long) restoreState(savedInstanceState, "mIndex");
	}

	@Override
	protected void initActivityViews() {
		super.initActivityViews();
		updateTitle(conn.getFriendName());

		bSend = (Button) findViewById(R.id.b_send);
		inputPanel = findViewById(R.id.input_panel);
		etInput = (EditText) findViewById(R.id.et_message);
		lvContent = (ListView) findViewById(R.id.lv_content);

		registerSticky(bSend);

		// startTyping is also a view click handler, but it ignores its View argument, so null is
		// accepted.
		startTyping(null);
		
		updateSendStatus();
		TextWatcher tw = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSendStatus();
			}
		};
		etInput.addTextChangedListener(tw);

		
		View loadingHeadererView = new LoadingMoreView(lvContent.getContext());
		// Passing false makes the header unselectable; it only holds the progress view shown while
		// older messages load.
		lvContent.addHeaderView(loadingHeadererView, null, false);
		
		mAdapter = new MessageAdapter();

		mAdapter.setPropertyChangeListener(this);
		lvContent.setAdapter(mAdapter);
	
		headerIndicator = new ViewProgressIndicator(loadingHeadererView.findViewById(com.ixvito.mtho2o.handheld.user.R.id.ll_content));
		lvContent.setOnScrollListener(new ListScrollingMonitor() {

			@Override
			protected void reachTop() {
				// A load is skipped while the header indicator is already showing.
				if (!headerIndicator.isInProgress()) {
					headerIndicator.show();
					int mcIndex = messages.size() - 1;
					loadDbToMessage();
					// Keeps the previously top message in view, for example 5 messages with
					// mcIndex 4; after 20 older ones load, the size is 25, so mcIndex becomes 25-4
					// = 21, which is that message's adapter index 20 plus the header row.
					if (messages.size() - 1 > mcIndex) {
						// Transcript mode is disabled during the jump so the refresh does not pull
						// the list to the bottom, then restored.
						lvContent.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
						mAdapter.notifyDataSetChanged();
						mcIndex = messages.size() - mcIndex;
						lvContent.setSelection(mcIndex);
						lvContent.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					}
					headerIndicator.dismiss();
		        }
			}
			@Override
			protected void reachBottom() {
			}
		});

	}

	@Override
	protected void prepareActivityData() {
		super.prepareActivityData();
		M4GetOtoUserInfo user = UserLocal.getInstance().getUserDetail();

		MessagePeer from = new MessagePeer("" + user.getUserInfo().getUserId(),
				user.getUserInfo().getDisplayName(), user.getUserInfo()
						.getUserPic());

		mAdapter.setConnectionPair(from, conn);
		lvContent.setAdapter(mAdapter);

		loadDbToMessage();

		updateActivityViews();

		// Registered after the initial load; onDestroy removes this listener.
		MessageManager.getInstance().addChatListener(this);
		MessageManager.getInstance().clearUnreads(conn);
	}

	@Override
	protected void updateActivityViews() {
		super.updateActivityViews();
		mAdapter.setData(messages);
		mAdapter.notifyDataSetChanged();
		// 调用setSelection，目的是使得LisetView处于底部，显示初始消息
		lvContent.setSelection(lvContent.getCount() - 1);
	}
	
	private List<MessageRec> loadMoreMessageRec() {
		MessageDbHelper messageDBHelper = new MessageDbHelper(this);
		// mIndex is the cursor and 20 is the page size; a fresh helper is opened and closed on
		// each call.
		List<MessageRec> list = messageDBHelper.findInner(conn.getUserId(),
				conn.getInnerId(), mIndex, 20);
		messageDBHelper.close();
		return list;
	}
	
	private synchronized void loadDbToMessage() {
		List<MessageRec> list = loadMoreMessageRec();

		MessageConverter converter = new MessageConverter();
		for (MessageRec rec : list) {
			// Each record is inserted at position 0, so the page's last record ends up on top and
			// its id is left in mIndex.
			messages.add(0, rec);
			mIndex = rec.getId();
		}

		// An empty conversation gets a greeting TextMessage from "*"; it is inserted into the
		// database, so it stays on later visits, and mIndex takes its id.
		if (messages.isEmpty()) {
			TextMessage tm = new TextMessage();
			tm.setContent(getString(R.string.msg_feedback));
			tm.setFrom("*");
			MessageRec rec = new MessageRecBuilder().setConnection(conn).setMessage(tm).build();
			MessageDbHelper messageDBHelper = new MessageDbHelper(this);
			messageDBHelper.insert(rec);
			messageDBHelper.close();
			messages.add(rec);
			mIndex = rec.getId();
		}
	}

	public void updateSendStatus() {
		// Send is enabled only while the input is visible and holds non-blank text; whitespace
		// alone counts as blank.
		if (etInput.getVisibility() == View.VISIBLE
				&& !StringUtils.isBlank(etInput.getText().toString())) {
			bSend.setEnabled(true);
		} else {
			bSend.setEnabled(false);
		}
	}

	public void startTyping(View v) {
		etInput.setVisibility(View.VISIBLE);
		updateSendStatus();
		inputPanel.refreshDrawableState();
	}

	private void addTimebreakIfneed() {
		// The time break is decided against the last shown message; an empty list gets none.
		if (messages.size() > 0) {
			MessageRec timebreak = MessageManager.getInstance().addTimebreakIfNeed(
					conn, messages.get(messages.size() - 1));
			if (timebreak != null) {
				addMessageToView(timebreak);
			}
		}
	}

	public void sendOut(View v) {
		// The time break is added before the text so that it appears above the new message.
		addTimebreakIfneed();

		addMessageToView(MessageManager.getInstance().sendText(conn,
				etInput.getText().toString()));

		// Clearing the field triggers afterTextChanged, which disables Send again.
		etInput.setText("");
	}

	private void updateMessageIndex(MessageRec rec) {
		// Keeps mIndex at the smallest positive id seen: with mIndex 40, id 55 leaves it at 40 and
		// id 30 sets it to 30; ids of 0 or below only count while mIndex is unset.
		if (mIndex < 0 || ((rec.getId() > 0) && (mIndex > rec.getId()))) {
			mIndex = rec.getId();
		}
	}

	private void addMessageToView(MessageRec rec) {
		updateMessageIndex(rec);
		mAdapter.append(rec);
		mAdapter.notifyDataSetChanged();
		// Always-scroll mode lets the list follow the appended message to the bottom.
		lvContent.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	}

	@Override
	protected void onDestroy() {
		// The listener is unregistered before teardown so that no callback reaches a destroyed
		// activity.
		MessageManager.getInstance().removeChatListener(this);
		super.onDestroy();
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onConnectedFail() {
	}

	@Override
	public void onChat(Connection connx, MessageRec rec) {
		// Only messages belonging to this connection are appended; they are read, as it is open.
		if (MessageRecBuilder.isRecForConnection(conn, rec) ) {
			addMessageToView(rec);
			// The unread count is cleared for the connection the callback passed, because the
			// message is shown while this screen is open.
			MessageManager.getInstance().clearUnreads(connx);
		}
	}

	@Override
	public void onSending(MessageRec rec) {
	}

	@Override
	public void onSentFail(MessageRec rec) {
		// A change in send status only needs the existing row redrawn; nothing is appended.
		if (MessageRecBuilder.isRecForConnection(this.conn, rec)) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSent(MessageRec rec) {
		if (MessageRecBuilder.isRecForConnection(this.conn, rec)) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onUnreadsUpdated(int totalUnreads,
			Map<Long, Integer> unreadsByConnection) {
	}

	@Override
	public void onChange(String tag, Object source, Object data) {
		// Only the "resend" tag is handled; data must be the MessageRec to send again.
		if ("resend".equals(tag)) {
			final MessageRec rec = (MessageRec) data;
			dialog = ConfirmDialog.createConfirmDialog(this,
					getString(R.string.hint_info), "重新发送此消息吗？",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MessageManager.getInstance().resendOut(conn, rec);
							// Transcript mode is disabled so the list stays where the user was
							// instead of jumping to the bottom after the refresh.
							lvContent
									.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
							mAdapter.notifyDataSetChanged();
							// dialog holds the most recently created confirm dialog, which is the
							// one this click belongs to.
							dialog.dismiss();
						}
					});
			dialog.show();
		}
	}
}

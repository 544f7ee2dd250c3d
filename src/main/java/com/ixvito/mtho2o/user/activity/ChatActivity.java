/*
 * Runs one chat conversation screen: it loads stored messages for a single Connection, lets the
 * user send text, voice, images and property cards, and shows incoming and outgoing records in a
 * MessageAdapter-backed list. The screen is built from the intent in onCreate, views are wired in
 * initActivityViews, and prepareActivityData then fills the list and registers with the
 * MessageManager singleton. After that, sending and receiving both end in addMessageToView, which
 * keeps mIndex at the oldest known id so that scrolling to the top can page in older records.
 * Voice recording is driven by a touch listener plus the VoiceComposor callbacks, which share the
 * isTapping, tapIndex and sendIndex fields.
 */
package com.ixvito.mtho2o.user.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.eagletsoft.mobi.common.adapter.ListScrollingMonitor;
import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;
import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.file.FileStore;
import com.eagletsoft.mobi.common.image.ImageUtil;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.ViewProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.R;
import com.ixvito.mtho2o.connection.chat.MessageManager;
import com.ixvito.mtho2o.connection.chat.MessagePeer;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.connection.db.ConnectionDbHelper;
import com.ixvito.mtho2o.connection.msg.MessageAdapter;
import com.ixvito.mtho2o.connection.msg.PropertyMessage;
import com.ixvito.mtho2o.connection.msg.VoiceMessage;
import com.ixvito.mtho2o.connection.msg.composer.VoiceComposor;
import com.ixvito.mtho2o.connection.msg.db.MessageDbHelper;
import com.ixvito.mtho2o.connection.msg.db.MessageRec;
import com.ixvito.mtho2o.connection.msg.db.MessageRecBuilder;
import com.ixvito.mtho2o.connection.msg.player.VoicePlayer;
import com.ixvito.mtho2o.connection.msg.raw.RawVoiceMessage;
import com.ixvito.mtho2o.favorite.PropertyRec;
import com.ixvito.mtho2o.fragment.ConfirmDialog;
import com.ixvito.mtho2o.fragment.LoadingMoreView;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.user.In4GetOtoUserInfo;
import com.ixvito.mtho2o.model.user.M4GetOtoUserInfo;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Receives MessageManager chat callbacks and adapter property events ("property.in",
 * "property.out", "resend", "listen", "voiceover") and routes each to sending, refreshing or
 * navigation.
 */
public class ChatActivity extends SecondActionBarActivity implements MessageManager.OnChatListener, OnPropertyChangeListener {
	
	private boolean isPush;
	private Connection conn;
	private ListView lvContent;
	private MessageAdapter mAdapter;
	private ArrayList<MessageRec> messages = new ArrayList<>();
	/**
	 * Paging cursor into the message database; -1 means no record is known yet, otherwise it holds
	 * the smallest record id seen, which bounds the next page of older messages.
	 */
	private long mIndex = -1;
	
	private ImageButton ibKeyboard, ibVoice, ibAdd;
	private EditText etInput;
	private Button bSend, bSpeak;
	private View buttons, picturell, camerall, propertyll, inputPanel;
	
	private File chatDir;
	/**
	 * Maximum voice recording length in milliseconds, handed to the VoiceComposor, which then
	 * fires onAlmostTimeout and onTimeout.
	 */
	private int timeout = 60000;
	/**
	 * Saved across instance state so the intent's preset property and text go out once only, even
	 * if the activity is recreated.
	 */
	private boolean isSentOutDefault;
	
	private Dialog dialog;
	/**
	 * Holds only the timeout warning sample loaded in initActivityViews and played from
	 * onAlmostTimeout.
	 */
	private SoundPool soundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
	
	private View vSpeakPopup, vSpeakCancelPopup;
	private ImageView ivVol;
	
	private ViewProgressIndicator headerIndicator;
	
	private VoiceComposor voiceComposor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		
		// The Connection extra must be present; a missing extra fails here, before any view is set
		// up.
		conn = (Connection) getIntent().getExtras().get("connection");	
		isPush = getIntent().getBooleanExtra("push", false);	
		// Stamps the logged-in user's id onto the connection as a string; the database lookups
		// below use this id to select the owner's rows.
		conn.setUserId("" + UserLocal.getInstance().getCurrent().getUserId());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the loaded messages and the paging cursor, so a recreated screen keeps its history
		// and goes on paging from the same point.
		saveState(outState, "conn", conn);
		saveState(outState, "isPush", isPush);
		saveState(outState, "messages", messages);
		saveState(outState, "mIndex", mIndex);
		saveState(outState, "isSentOutDefault", isSentOutDefault);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		conn = (Connection) restoreState(savedInstanceState, "conn");
		isPush = (Boolean) restoreState(savedInstanceState, "isPush");
		messages = (ArrayList<MessageRec>) restoreState(savedInstanceState, "messages");
		mIndex = (Long) restoreState(savedInstanceState, "mIndex");
		isSentOutDefault = (Boolean) restoreState(savedInstanceState, "isSentOutDefault");
	}
	
	/**
	 * Fills in the friend's name and picture when either is blank, and only for connections whose
	 * inner id is 0. It tries the local connection table first and calls the remote user-info
	 * service only if a value is still empty after that.
	 */
	private void loadUserInfo() {
		if (conn.getInnerId() == 0 && (StringUtils.isEmpty(conn.getFriendName()) || StringUtils.isEmpty(conn.getFriendPic()))) {
			ConnectionDbHelper dbHelper = new ConnectionDbHelper(this);
			Connection dbconn = dbHelper.findByFriend(conn.getUserId(), conn.getFriendId());
			if (dbconn != null) {
				conn.setFriendName(dbconn.getFriendName());
				conn.setFriendPic(dbconn.getFriendPic());
			}
			// The helper is opened per call and closed right after one lookup.
			dbHelper.close();
		}
		
		if (conn.getInnerId() == 0 && (StringUtils.isEmpty(conn.getFriendName()) || StringUtils.isEmpty(conn.getFriendPic()))) {
			new XServiceTaskManager().addTask(new XServiceTask("loadUser") {						
				@Override
				protected RequestHandle doInBackground() {
					In4GetOtoUserInfo info = new In4GetOtoUserInfo();
					info.setUserId(conn.getFriendId());
					
					return ServiceUsages.getOtoUserInfo("loadUser", this, info);
				}
				
				@Override
				public void onFinished(String tag, ServiceResult result) {
					if (result.isError()) {
						StandardErrorHandler.handle(ChatActivity.this, result);
					} else {
						M4GetOtoUserInfo info = (M4GetOtoUserInfo) result.getData();
						conn.setFriendName(info.getUserInfo().getDisplayName());
						conn.setFriendPic(info.getUserInfo().getUserPic());					
					}
				}
				
			}).start();
		}
	}

	@Override
	protected void initActivityViews() {
		super.initActivityViews();
		
		// Called before updateTitle further down, so a name found in the local database is shown
		// at once.
		loadUserInfo();
		
		ivVol = (ImageView) findViewById(R.id.iv_vol);
		vSpeakPopup = findViewById(R.id.popup_speaking);
		vSpeakCancelPopup = findViewById(R.id.popup_speaking_canceling);

		ibAdd = (ImageButton) findViewById(R.id.ib_add);
		bSend = (Button) findViewById(R.id.b_send);
		inputPanel = findViewById(R.id.input_panel);
		ibKeyboard = (ImageButton) findViewById(R.id.ib_keyboard);
		ibVoice = (ImageButton) findViewById(R.id.ib_voice);
		bSpeak = (Button) findViewById(R.id.b_speak);
		etInput = (EditText) findViewById(R.id.et_message);
		lvContent = (ListView) findViewById(R.id.lv_content);
		
		buttons = findViewById(R.id.buttons);
		picturell = findViewById(R.id.picturell);
		picturell.setOnClickListener(new OnPicture());
		camerall = findViewById(R.id.camerall);
		camerall.setOnClickListener(new OnCamera());
		
		propertyll = findViewById(R.id.propertyll);
		propertyll.setOnClickListener(new OnProperty());
		
		bSpeak.setOnTouchListener(new SpeakOnTouchListener());
		
		// Passed to registerSticky in the parent activity.
		registerSticky(bSend);
		
		// Starts in text-input mode with the extra buttons hidden; the null view is accepted
		// because startTyping never reads its argument.
		startTyping(null);
		updateSendStatus();
		TextWatcher tw = new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Re-evaluates on every edit, so the send button appears as soon as non-blank text
				// is typed.
				updateSendStatus();
			}
		};
		etInput.addTextChangedListener(tw);
		
		voiceComposor = new VoiceComposor();
		voiceComposor.setListener(new ThisOnVoiceListener());
		voiceComposor.setTimeout(timeout);
		// Plays nothing yet; the pool prepares the sample for onAlmostTimeout.
		soundPool.load(this, R.raw.timeout, 1);
		
		updateTitle(conn.getFriendName());
		
		// Voice and image files for this conversation go in a per-connection folder named by
		// conn.getId(); mkdirs is harmless when the folder already exists.
		chatDir = new File(FileStore.getDiskDir(getApplicationContext()), "chat/" + conn.getId());
		chatDir.mkdirs();			
		
		mAdapter = new MessageAdapter();
		mAdapter.setOnHeaderClickListner(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChatActivity.this, UserProfileActivity.class);
				intent.putExtra("name", conn.getFriendName());
				intent.putExtra("id", conn.getFriendId());
				startActivity(intent);
			}
		});
		mAdapter.setPropertyChangeListener(this);
		
		M4GetOtoUserInfo user = UserLocal.getInstance().getUserDetail();
		MessagePeer from = new MessagePeer("" + user.getUserInfo().getUserId(), user.getUserInfo().getDisplayName(), user.getUserInfo().getUserPic());			
		mAdapter.setConnectionPair(from, conn);
		
		final View loadingHeadererView = new LoadingMoreView(lvContent.getContext());
		// The header is not selectable, but it still takes list position 0, which the scroll
		// restore in reachTop counts on.
		lvContent.addHeaderView(loadingHeadererView, null, false);
		
		lvContent.setAdapter(mAdapter);
		headerIndicator = new ViewProgressIndicator(loadingHeadererView.findViewById(com.ixvito.mtho2o.handheld.user.R.id.ll_content));
		
		lvContent.setOnScrollListener(new ListScrollingMonitor() {						
			@Override
			protected void reachTop() {
				// Prevents a second page load while the header indicator is still showing.
				if (headerIndicator.isInProgress()) {
					return;
				}
				
				headerIndicator.show();
				
				// Keeps the restored position steady: with 10 messages mcIndex is 9; a page of 20
				// older records makes the size 30, so mcIndex becomes 30 - 9 = 21. Position 21 is
				// the old first message, after the header and the 20 inserted rows. Transcript
				// mode is disabled first so the list does not jump back to the bottom.
				int mcIndex = messages.size() - 1;
				loadDbToMessage();
				if (messages.size() - 1 > mcIndex) {
					lvContent.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					mAdapter.notifyDataSetChanged();
					mcIndex = messages.size() - mcIndex;
					lvContent.setSelection(mcIndex);
				}
				
				headerIndicator.dismiss();
			}
			
			@Override
			protected void reachBottom() {
			}
		});
	}

	@Override
	protected void prepareActivityData() {
		super.prepareActivityData();
		
		// The first page is loaded with mIndex still -1, before the adapter is given the list.
		loadDbToMessage();
		updateActivityViews();
		
		// Registered from here on and removed in onDestroy, so incoming records reach onChat only
		// while this screen exists.
		MessageManager.getInstance().addChatListener(this);
		MessageManager.getInstance().clearUnreads(conn);
		if (isPush) {
			// Only when opened from a push notification does it ask the manager to fetch offline
			// messages.
			MessageManager.getInstance().startLoadOffline();
		}
	}
	
	@Override
	protected void updateActivityViews() {
		super.updateActivityViews();
		
		mAdapter.setData(messages);
		mAdapter.notifyDataSetChanged();
		// Positions the freshly bound list before any preset messages are sent.
		lvContent.setSelection(130);
					
		sendDefault();
	}
	
	private void sendDefault() {
		if (!isSentOutDefault) {
			// Reads the optional "property" and "text" extras; either, both or neither may be
			// present, and the property is sent first.
			PropertyRec pr = (PropertyRec) getIntent().getSerializableExtra("property");
			if (pr != null) {
				sendProperty(pr);
			}
			String text = getIntent().getStringExtra("text");
			if (text != null) {
				sendText(text);
			}
			isSentOutDefault = true;
		}		
	}
	
	/**
	 * Reads one page of up to 20 records at the mIndex cursor. Direct chats (inner id 0) are
	 * queried by friend id, and inner conversations by inner id.
	 */
	private List<MessageRec> loadMoreMessageRec() {
		MessageDbHelper messageDBHelper = new MessageDbHelper(this);
		
		List<MessageRec> list;
		
		if (conn.getInnerId() == 0) {
			list = messageDBHelper.find(conn.getUserId(), conn.getFriendId(), mIndex, 20);
		} else {
			list = messageDBHelper.findInner(conn.getUserId(), conn.getInnerId(), mIndex, 20);
		}
		
		messageDBHelper.close();
		
		return list;
	}
	
	/**
	 * Each record is inserted at the front, so the returned order is reversed in the list. mIndex
	 * ends as the id of the last record returned. It is synchronized because both the first load
	 * and reachTop call it on the shared list.
	 */
	private synchronized void loadDbToMessage() {
		List<MessageRec> list = loadMoreMessageRec();
		
		for (MessageRec rec : list) {
			messages.add(0, rec);
			mIndex = rec.getId();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(com.ixvito.mtho2o.handheld.user.R.menu.chat, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		int id = item.getItemId();
		// Opens the friend's profile just as tapping a message header does, passing the same name
		// and id extras.
		if (id == com.ixvito.mtho2o.handheld.user.R.id.action_namecard) {
			Intent intent = new Intent(this, UserProfileActivity.class);
			intent.putExtra("name", conn.getFriendName());
			intent.putExtra("id", conn.getFriendId());
			startActivity(intent);			
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shows the send button only in text mode with non-blank input; otherwise the add button takes
	 * its place. INVISIBLE is used rather than GONE so the two can swap without moving the layout.
	 */
	public void updateSendStatus() {
		if (etInput.getVisibility() == View.VISIBLE &&
				!StringUtils.isBlank(etInput.getText().toString())) {
			bSend.setVisibility(View.VISIBLE);
			ibAdd.setVisibility(View.INVISIBLE);
		} else {
			bSend.setVisibility(View.INVISIBLE);
			ibAdd.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Toggles the picture, camera and property panel; the two input-mode methods always hide it
	 * again.
	 */
	public void showButtons(View v) {
		if (buttons.getVisibility() == View.VISIBLE) {
			buttons.setVisibility(View.GONE);
		} else {
			buttons.setVisibility(View.VISIBLE);
		}
		buttons.refreshDrawableState();
	}
	
	public void startTyping(View v) {
		etInput.setVisibility(View.VISIBLE);
		bSpeak.setVisibility(View.INVISIBLE);
		ibVoice.setVisibility(View.VISIBLE);
		ibKeyboard.setVisibility(View.INVISIBLE);
		buttons.setVisibility(View.GONE);
		updateSendStatus();
		inputPanel.refreshDrawableState();
	}
	
	public void showSpeak(View v) {
		etInput.setVisibility(View.INVISIBLE);
		bSpeak.setVisibility(View.VISIBLE);
		ibVoice.setVisibility(View.INVISIBLE);
		ibKeyboard.setVisibility(View.VISIBLE);
		buttons.setVisibility(View.GONE);	
		updateSendStatus();
		inputPanel.refreshDrawableState();
	}
	
	/**
	 * Clears the field after sending and returns focus to it for the next message.
	 */
	public void sendOut(View v) {
		sendText(etInput.getText().toString());
		v.clearFocus();
		etInput.setText("");
		etInput.requestFocus();
	}
	
	public void sendText(String text) {
		// Any time-break record must be appended before the new message so the divider appears
		// above it.
		addTimebreakIfneed();
		
		addMessageToView(MessageManager.getInstance().sendText(conn, text));
	}

	public void sendVoice(RawVoiceMessage rvm) {
		addTimebreakIfneed();
		
		addMessageToView(MessageManager.getInstance().sendVoice(conn, rvm));
		
		// Closes the recording popups once the voice record has been handed to the manager.
		changeToTypingState();
	}
	
	public void sendImage(String file, int width, int height) {
		addTimebreakIfneed();
		
		addMessageToView(MessageManager.getInstance().sendImage(conn, file, width, height));
		
		changeToTypingState();
	}
	
	public void sendProperty(PropertyRec pr) {
		addTimebreakIfneed();
		
		addMessageToView(MessageManager.getInstance().sendProperty(conn, pr));
		
		changeToTypingState();
	}
	
	/**
	 * Asks the manager whether a time divider is needed, comparing against the newest message, or
	 * against null for an empty conversation, and shows any record it returns.
	 */
	private void addTimebreakIfneed() {
		if (messages.size() > 0) {
			MessageRec timebreak = MessageManager.getInstance().addTimebreakIfNeed(conn, messages.get(messages.size() - 1));
			if (timebreak != null) {
				addMessageToView(timebreak);
			}
		} else {
			MessageRec timebreak = MessageManager.getInstance().addTimebreakIfNeed(conn, null);
			if (timebreak != null) {
				addMessageToView(timebreak);
			}
		}
	}
	
	/**
	 * Moves the cursor to older ids only. With mIndex 50, a record with id 40 sets it to 40 and a
	 * record with id 60 leaves it alone. Ids of 0 or below are ignored once a cursor exists, but
	 * while mIndex is -1 any id is taken.
	 */
	private void updateMessageIndex(MessageRec rec) {
		if (mIndex < 0 || (rec.getId() > 0 && mIndex > rec.getId())) {
			mIndex = rec.getId();
		}
	}
	
	private void addMessageToView(MessageRec rec) {
		updateMessageIndex(rec);
		mAdapter.append(rec);
		mAdapter.notifyDataSetChanged();
		
		// Always-scroll makes the list follow the newly appended row; the resend and paging paths
		// switch this off again.
		lvContent.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	}

	/**
	 * Pair each press of the speak button with at most one send: a press raises tapIndex and a
	 * completed release or timeout raises sendIndex. While tapIndex > sendIndex, a recording is
	 * open and still unsent.
	 */
	int tapIndex, sendIndex;
	private void changeToSpeakingState() {
		bSpeak.setSelected(true);
		bSpeak.setText(R.string.msg_speak_release);		
		vSpeakPopup.setVisibility(View.VISIBLE);
		
		changeToSpeakingPopupState();
	}
	
	private void changeToTypingState() {
		bSpeak.setSelected(false);
		bSpeak.setText(R.string.msg_speak);
		clearPopup();
	}
	
	private void clearPopup() {
		vSpeakCancelPopup.setVisibility(View.INVISIBLE);
		vSpeakPopup.setVisibility(View.INVISIBLE);
		vSpeakCancelPopup.refreshDrawableState();
		vSpeakPopup.refreshDrawableState();
	}
	
	private void changeToSpeakingPopupState() {
		vSpeakCancelPopup.setVisibility(View.INVISIBLE);
		vSpeakPopup.setVisibility(View.VISIBLE);
	}
	
	private void changeToCancelPopupState() {
		vSpeakCancelPopup.setVisibility(View.VISIBLE);
		vSpeakPopup.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * True from ACTION_DOWN until the recording is finished by release or timeout, so a repeated
	 * down event does not restart recording.
	 */
	boolean isTapping = false;
	public class SpeakOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (!isTapping) {
					tapIndex ++;
					isTapping = true;
					changeToSpeakingState();
					
					// Each recording gets a new file named by the current time in milliseconds in
					// the chat folder.
					voiceComposor.initFile(chatDir, System.currentTimeMillis()+".amr");
					voiceComposor.start();
				}
				
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Recording is closed on every release, even if onTimeout has already closed and
				// sent it.
				voiceComposor.close();
				
				if (isTapping) {
					int padding = 80;
					int left = v.getLeft();
					int top = v.getTop();
					int bottom = top + v.getHeight();
					int right = left + v.getWidth();
					// Sends only while the speaking popup, not the cancel popup, is up and the
					// touch point lies within 80 pixels of the button's bounds; releasing further
					// away discards the clip.
					if (vSpeakPopup.getVisibility() == View.VISIBLE && event.getX() > left - padding && event.getX() < right + padding && 
							event.getY() > top - padding && event.getY() < bottom + padding) {
						// After a timeout sendIndex has already caught up, so this release sends
						// nothing more. Trace: press gives tap 1 and send 0; timeout sends and
						// makes send 1; release finds isTapping false and only resets the UI.
						if (tapIndex > sendIndex) {
							if (voiceComposor.isValidRec()) {
								sendVoice(voiceComposor.getMessage());
								
							} else {
								Toast.makeText(ChatActivity.this, R.string.record_tooshort, Toast.LENGTH_SHORT).show();
							}
						}
					}
					
					sendIndex ++;
					isTapping = false;
				}
				changeToTypingState();
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// While the finger moves during an open recording, leaving the padded area
				// switches to the cancel popup and coming back restores the speaking popup.
				if (isTapping && tapIndex > sendIndex) {
					int padding = 80;
					int left = v.getLeft();
					int top = v.getTop();
					int bottom = top + v.getHeight();
					int right = left + v.getWidth();
					if (event.getX() > left - padding && event.getX() < right + padding && 
							event.getY() > top - padding && event.getY() < bottom + padding) {
						changeToSpeakingPopupState();
					} else {
						changeToCancelPopupState();
					}
				}
			}
			// The event is not consumed here, so the button's own touch handling still runs.
			return false;
		}
	}
	
	public class OnCamera implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				// When a file URI is available the camera writes the full photo there; without it,
				// only a thumbnail comes back in the "data" extra.
				Uri pickUri = FileStore.getOutputMediaFileUri(ChatActivity.this, "aa/chat");
				if (pickUri != null) {
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pickUri);
				}
				// Request code 1 marks a camera result in onActivityResult.
				startActivityForResult(cameraIntent, 1);

			} catch (ActivityNotFoundException anfe) {
				anfe.printStackTrace();
			}
		}
	}
	
	public class OnPicture implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
			galleryIntent.setType("image/*");
			// Request code 0 marks a gallery pick; both codes share the image branch of
			// onActivityResult.
			startActivityForResult(galleryIntent, 0);
		}
	}
	
	public class OnProperty implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(ChatActivity.this, PropertySelectionActivity.class);
			// Code 999 returns the chosen property in the "selection" extra.
			ChatActivity.this.startActivityForResult(intent, 999);
		}
	}
	
	public class ThisOnVoiceListener implements VoiceComposor.OnVoiceListener {

		@Override
		public void onAmpChanged(double signalEMA) {
			// The amplitude is truncated to an int and mapped to five volume images: 0-1, 2-3, 4-6
			// and 7-9 give levels 1 to 4, and everything else, negatives included, gives level 5.
			// For example, 5.8 becomes 5 and shows level 3.
			switch ((int) signalEMA) {
            	case 0 :
        		case 1 :
        			ivVol.setImageResource(R.drawable.msg_volumn_1);
        			break;
            	case 2 :
        		case 3 :
        			ivVol.setImageResource(R.drawable.msg_volumn_2);
        			break;
            	case 4 :
        		case 5 :
        		case 6 :
        			ivVol.setImageResource(R.drawable.msg_volumn_3);
        			break;
            	case 7 :
        		case 8 :
        		case 9 :
        			ivVol.setImageResource(R.drawable.msg_volumn_4);
        			break;
            	default :
        			ivVol.setImageResource(R.drawable.msg_volumn_5);
        			break;
			}
		}

		@Override
		public void onTimeout() {
			voiceComposor.close();
			sendVoice(voiceComposor.getMessage());
			
			sendIndex ++;
			isTapping = false;
		}

		@Override
		public void onAlmostTimeout() {
			// Plays sample id 1, the only sample loaded into this pool.
			soundPool.play(1, 1, 1, 0, 0, 1);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Paired with onStop, so voice playback state changes reach onChange only while the screen
		// is visible.
		VoicePlayer.getInstance().addOnPropertyChangeListener(this);
	}
	
	@Override
	protected void onStop() {
		// Playback is stopped before the listener is removed, so audio does not go on after the
		// screen is left.
		VoicePlayer.getInstance().stop();
		VoicePlayer.getInstance().removeOnPropertyChangeListener(this);
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		MessageManager.getInstance().removeChatListener(this);
		soundPool.release();
		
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
		// Only records belonging to this conversation are shown; they are marked read at once
		// because the user is looking at them.
		if (MessageRecBuilder.isRecForConnection(conn, rec)) {
			addMessageToView(rec);
			MessageManager.getInstance().clearUnreads(connx);
		}
	}
	
	@Override
	public void onSentFail(MessageRec rec) {
		if (MessageRecBuilder.isRecForConnection(conn, rec)) {
			// Repaints so the row can show the failed state and its resend control.
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onSent(MessageRec rec) {
		if (MessageRecBuilder.isRecForConnection(conn, rec)) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSending(MessageRec rec) {
		if (MessageRecBuilder.isRecForConnection(conn, rec)) {
		}
	}
	
	@Override
	public void onUnreadsUpdated(int totalUnreads, Map<Long, Integer> unreads) {		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		switch (requestCode) {
			case 999:
				if (data != null) {
					// A cancelled picker can return null data, which is skipped.
					sendProperty((PropertyRec) data.getSerializableExtra("selection"));
				}
				break;
			case 0:
			case 1:
				try {
	                // Frees the bitmap kept from the previous image before decoding a new one.
	                if(bmp!=null){
	                    bmp.recycle();
	                }
	                if(resultCode == Activity.RESULT_OK){
	                    if(data!=null && data.hasExtra("data")){
	                        // uri为空,直接获取bitmap
	                        bmp = (Bitmap) data.getExtras().getParcelable("data"); //就是将其设为result_ok的数据data
	                        bmp = ImageUtil.ratio(bmp);
	                        
	                    }else if(data!=null && data.getData()!=null){
	                        // 从返回的uri读取图片
	                        bmp = ImageUtil.fixRotationAndCompress(this, data.getData());
	                        
	                    }else{
	                        // 拍照才得到的uri为空
	                        bmp = ImageUtil.fixRotationAndCompress(this, FileStore.currentPath);
	                        
	                    }
	                    
	                    // The processed image is stored as a timestamped JPEG in the chat folder,
	                    // and that path, with the bitmap's dimensions, is what gets sent.
	                    File file = new File(chatDir, System.currentTimeMillis() + ".jpg");
	                    ImageUtil.storeImage(bmp, file.getAbsolutePath());
	                    bmp.recycle();
	                    
	                    sendImage(file.getAbsolutePath(), bmp.getWidth(), bmp.getHeight());	                    
	                }
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure in decoding, storing or sending ends in this toast, and nothing
					// is added to the list.
					Toast.makeText(this, "图片发送失败", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	@Override
	public void onChange(String tag, Object source, Object data) {
		if ("property.out".equals(tag)) {
			PropertyMessage pm = (PropertyMessage) data;

			Bundle bundle = new Bundle();
			bundle.putString("id", pm.getPropId());
			bundle.putString("cityId", pm.getCityId());
			bundle.putString("title", pm.getDicName());
			
			// Sale type "N" opens the standard property page, and any other type opens the
			// second-hand page with the sale type attached.
			if ("N".equals(pm.getSaleType())) {
				bundle.putBoolean("is_recommendation", false);
				ThisApp.defaultDispatcher.dispatch(Event.make("GO_PROPERTY", this, bundle));
			}
			else {
				// 二手房传参
				bundle.putString("PROPERTY_SALE_TYPE", pm.getSaleType());
				bundle.putBoolean("is_recommendation", false);
				ThisApp.defaultDispatcher.dispatch(Event.make("GO_SECOND_PROPERTY", this, bundle));
			}
		}
		else if ("property.in".equals(tag)) {
			PropertyMessage pm = (PropertyMessage) data;

			Bundle bundle = new Bundle();
			bundle.putString("id", pm.getPropId());
			bundle.putString("cityId", pm.getCityId());
			// Incoming cards also pass the friend as agent, and for non-"N" types they are marked
			// as a recommendation, unlike outgoing cards.
			bundle.putString("agentId", conn.getFriendId());
			bundle.putString("agentName", conn.getFriendName());
			bundle.putString("title", pm.getDicName());
			if ("N".equals(pm.getSaleType())) {
				bundle.putBoolean("is_recommendation", false);
				ThisApp.defaultDispatcher.dispatch(Event.make("GO_PROPERTY", this, bundle));
			}
			else {
				// 二手房传参
				bundle.putString("PROPERTY_SALE_TYPE", pm.getSaleType());
				bundle.putBoolean("is_recommendation", true);
				ThisApp.defaultDispatcher.dispatch(Event.make("GO_SECOND_PROPERTY", this, bundle));
			}
		}
		else if ("resend".equals(tag)) {
			final MessageRec rec = (MessageRec) data;
			dialog = ConfirmDialog.createConfirmDialog(this, getString(R.string.hint_info), "重新发送此消息吗？", new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Ignores confirm clicks within 2000 ms of the last accepted one, so a double
					// tap does not resend twice.
					if (lastResendClick + 2000 > System.currentTimeMillis()) {
						return;
					}
					
					lastResendClick = System.currentTimeMillis();
					MessageManager.getInstance().resendOut(conn, rec);
					// Disables auto-scroll so the refresh redraws the resent row without jumping
					// to the bottom.
					lvContent.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					mAdapter.notifyDataSetChanged();

					dialog.dismiss();
				}
			});
			dialog.show();
		}
		else if ("listen".equals(tag)) {
			try {
				MessageRec<VoiceMessage> voiceRec = (MessageRec<VoiceMessage>)data;
				// Tapping the voice message that is already playing stops it, while tapping
				// another one starts it: from the local file when that file exists, otherwise by
				// the raw media id.
				String playingId = "message" + voiceRec.getId();
				if (playingId.equals(VoicePlayer.getInstance().getPlayingId())) {
					VoicePlayer.getInstance().stop();
				} else {					
					if (FileStore.isFileExists(voiceRec.getRef())) {
						VoicePlayer.getInstance().play(playingId, voiceRec.getRef());
					} else {
						VoicePlayer.getInstance().play(playingId, voiceRec.getRaw().getMediaId());
					}
				}
		
				mAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show();
			}
		}
		else if ("voiceover".equals(tag)) {
			// Refreshes rows when playback ends so the playing indicator is cleared.
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Last decoded image, kept between results so it can be recycled before the next one.
	 */
	private Bitmap bmp;
	/**
	 * Time of the last accepted resend confirmation, used for the 2-second guard.
	 */
	private long lastResendClick = 0;
}

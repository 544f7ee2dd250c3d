/*
 * Shows one chat conversation, passed in as a "connection" extra, as a scrolling list backed by a
 * MessageAdapter. Stored messages are read from MessageDbHelper in pages of 20, and reaching the
 * top of the list loads the next page and keeps the view near where the user was. Live traffic
 * arrives through MessageManager's chat listener callbacks, which are filtered to this
 * conversation before the adapter is refreshed. An optional "text.incoming" extra is sent once as
 * an opening message. Tapping a property card in the chat dispatches a navigation event.
 */
package com.ixvito.mtho2o.user.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.eagletsoft.mobi.common.adapter.ListScrollingMonitor;
import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;
import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.service.progress.ViewProgressIndicator;
import com.ixvito.mtho2o.R;
import com.ixvito.mtho2o.connection.chat.MessageConverter;
import com.ixvito.mtho2o.connection.chat.MessageManager;
import com.ixvito.mtho2o.connection.chat.MessagePeer;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.connection.msg.MessageAdapter;
import com.ixvito.mtho2o.connection.msg.PropertyMessage;
import com.ixvito.mtho2o.connection.msg.db.MessageDbHelper;
import com.ixvito.mtho2o.connection.msg.db.MessageRec;
import com.ixvito.mtho2o.connection.msg.db.MessageRecBuilder;
import com.ixvito.mtho2o.connection.msg.player.VoicePlayer;
import com.ixvito.mtho2o.fragment.LoadingMoreView;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.User;
import com.ixvito.mtho2o.user.ThisApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PushChatActivity extends SecondActionBarActivity  implements MessageManager.OnChatListener, OnPropertyChangeListener {
	private MessageAdapter mAdapter;
	private ListView lvContent;
	private	Connection conn;
	/**
	 * Older pages from the database are inserted at index 0 of this list; it is saved and restored
	 * with the instance state.
	 */
	private ArrayList<MessageRec> messages = new ArrayList<MessageRec>();

	/**
	 * Paging cursor into the database, starting at -1; after each load it holds the id of the last
	 * record returned, which the next findInner call continues from.
	 */
	private long mIndex = -1;
	
	private ViewProgressIndicator headerIndicator;
	
	/**
	 * Set once the "text.incoming" extra has been handled; it is saved with the instance state so
	 * a recreated activity does not send it again.
	 */
	private boolean isSentOutDefault;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_pushchat);
		// The activity must be started with a "connection" extra holding a Connection; without
		// extras this line fails.
		conn = (Connection) getIntent().getExtras().get("connection");
		conn.setUserId(UserLocal.getInstance().getCurrentUserId());
		
		// Chat events reach this activity from here until onDestroy removes the listener.
		MessageManager.getInstance().addChatListener(this);
		MessageManager.getInstance().clearUnreads(conn);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Each key here must match the one read back in onRestoreInstanceState.
        saveState(outState, "conn", conn);
        saveState(outState, "messages", messages);
        saveState(outState, "mIndex", mIndex);
        saveState(outState, "isSentOutDefault", isSentOutDefault);
    }
	
	@SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        conn = (Connection) restoreState(savedInstanceState, "conn");
        messages = (ArrayList<MessageRec>) restoreState(savedInstanceState, "messages");
        // Unboxing relies on both values having been written by onSaveInstanceState; a missing key
        // would fail here.
        mIndex = (Long) restoreState(savedInstanceState, "mIndex");
        isSentOutDefault = (Boolean) restoreState(savedInstanceState, "isSentOutDefault");
    }

	@Override
	protected void initActivityViews() {
		super.initActivityViews();
		lvContent = (ListView) findViewById(R.id.lv_content);
		
		updateTitle(conn.getFriendName());
		
		mAdapter = new MessageAdapter();
		mAdapter.setPropertyChangeListener(this);
		
		User user = UserLocal.getInstance().getCurrent();
		
		// With no current user, the local peer is built with all-null fields instead of being left
		// null.
		MessagePeer from = null;
		if (user != null) {
			from = new MessagePeer(user.getUserId() + "", user.getDisplayName(), user.getUserPic());
		} else {
			from = new MessagePeer(null, null, null);
		}
		mAdapter.setConnectionPair(from, conn);
		
		View loadingHeadererView = new LoadingMoreView(lvContent.getContext());
		// The loading header is added as non-selectable, so it shifts list positions by one but
		// cannot be clicked.
		lvContent.addHeaderView(loadingHeadererView, null, false);
		lvContent.setAdapter(mAdapter);
		
		headerIndicator = new ViewProgressIndicator(loadingHeadererView.findViewById(com.ixvito.mtho2o.handheld.user.R.id.ll_content));
		
		lvContent.setOnScrollListener(new ListScrollingMonitor() {
			
			@Override
			protected void reachTop() {
				// The in-progress check stops repeated top-reached events from loading the same
				// page twice.
				if (!headerIndicator.isInProgress()) {
					
					headerIndicator.show();
					
					// Example: with 20 messages, mcIndex is 19; after a page of 20 more arrives
					// the size is 40, and mcIndex becomes 40 - 19 = 21. The list then selects
					// position 21, which counts the header row.
					int mcIndex = messages.size() - 1;
					loadDbToMessage();
					if (messages.size() - 1 > mcIndex) {
						// Transcript scrolling is turned off here so the refresh does not jump to
						// the bottom; addMessageToView turns it back on.
						lvContent.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                	    mAdapter.notifyDataSetChanged();
                	    mcIndex = messages.size() - mcIndex;
                	    lvContent.setSelection(mcIndex);
					}
					
					headerIndicator.dismiss();
				}
			}
			
			@Override
			protected void reachBottom() {}
			
		});
	}

	@Override
	protected void prepareActivityData() {
		super.prepareActivityData();
		
		loadDbToMessage();
		
		updateActivityViews();
	}

	@Override
	protected void updateActivityViews() {
		super.updateActivityViews();
		
		mAdapter.setData(messages);
		mAdapter.notifyDataSetChanged();
		lvContent.setSelection(130);
		
		// This runs after the first page has been loaded, so a time break can compare against the
		// newest stored message.
		sendDefault();
	}
	
	private void sendDefault() {
	    if (!isSentOutDefault) {
    	    String text = getIntent().getStringExtra("text.incoming");
    	    if (text != null) {
                
                addTimebreakIfneed();
                addMessageToView(MessageManager.getInstance().sendIncomingText(conn, text));
    	    }
    	    
    	    isSentOutDefault = true;
	    }
	}
	
	private List<MessageRec> loadMoreMessageRec() {
		MessageDbHelper messageDBHelper = new MessageDbHelper(this);
        // Reads at most 20 records for this user and conversation, starting from the mIndex
        // cursor.
        List<MessageRec> list = messageDBHelper.findInner(conn.getUserId(), conn.getInnerId(), mIndex, 20);
        messageDBHelper.close();
        return list;
	}
	
	private synchronized void loadDbToMessage() {
		List<MessageRec> list = loadMoreMessageRec();
		
		new MessageConverter();
		for (MessageRec rec : list) {
			// Each record is inserted at the front, so the list ends up in the reverse of the
			// order findInner returned them.
			messages.add(0, rec);
			mIndex = rec.getId();
		}
	}
	
	private void updateMessageIndex(MessageRec rec) {
	    // Keeps mIndex at the smallest positive id seen. Example: if mIndex is 50, a record with
	    // id 30 sets it to 30, while ids of 0 or 70 leave it unchanged.
	    if (mIndex < 0 || (rec.getId() > 0 && mIndex > rec.getId())) {
	        mIndex = rec.getId();
	    }
	}
	
	private void addTimebreakIfneed() {
	    if (messages.size() > 0) {
            // A time break is considered only against the last message, and only when the list is
            // not empty.
            MessageRec timebreak = MessageManager.getInstance().addTimebreakIfNeed(conn, messages.get(messages.size() - 1));
            if (timebreak != null) {
                addMessageToView(timebreak);
            }
        }
	}
	
	private void addMessageToView(MessageRec rec) {
	    updateMessageIndex(rec);
	    mAdapter.append(rec);
        mAdapter.notifyDataSetChanged();
        // Always-scroll keeps the newly added message in view and undoes the setting disabled
        // while paging back.
        lvContent.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	}

	@Override
	protected void onStop() {
		// Stops any voice message still playing once the screen is no longer visible.
		VoicePlayer.getInstance().stop();
		
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		MessageManager.getInstance().removeChatListener(this);
		
		super.onDestroy();
	}

    @Override
    public void onConnected() {}

    @Override
    public void onConnectedFail() {}

    @Override
    public void onUnreadsUpdated(int totalUnreads, Map<Long, Integer> unreads) {}
    
    @Override
    public void onChat(Connection connx, MessageRec rec) {
        // Unreads are cleared because the conversation is on screen.
        if (MessageRecBuilder.isRecForConnection(conn, rec)) {
            mAdapter.append(rec);
            mAdapter.notifyDataSetChanged();
            MessageManager.getInstance().clearUnreads(connx);
        }
    }

    @Override
    public void onSentFail(MessageRec rec) {
        if (MessageRecBuilder.isRecForConnection(conn, rec)) {
            // Redraws so the record's changed send state is shown.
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
	public void onChange(String tag, Object source, Object data) {
		// Only property cards, incoming or outgoing, are handled; other tags are ignored.
		if ("property.in".equals(tag) || "property.out".equals(tag)) {
			PropertyMessage pm = (PropertyMessage) data;

			Bundle bundle = new Bundle();
			bundle.putString("id", pm.getPropId());
			bundle.putString("title", pm.getDicName());
			// Sale type "N" opens the plain property screen; any other type opens the
			// second-property screen and also passes the sale type along.
			if ("N".equals(pm.getSaleType())) {
				bundle.putBoolean("is_recommendation", false);

				ThisApp.defaultDispatcher.dispatch(Event.make("GO_PROPERTY", this, bundle));
			} else {
				bundle.putString("PROPERTY_SALE_TYPE", pm.getSaleType());
				bundle.putBoolean("is_recommendation", false);
				ThisApp.defaultDispatcher.dispatch(Event.make("GO_SECOND_PROPERTY", this, bundle));
			}
		}
	}

}

/*
 * Shows the current user's chat conversations as a list, loaded from the local connection database
 * and kept current by MessageManager chat events. prepareData rebuilds three structures together:
 * the ordered list handed to the adapter, and two lookup maps that index the same Connection
 * objects by friend id or by inner id. Live events move a conversation to the top of the list
 * through updateConnection. Login or logout notices from UserLocal clear isPreparedData, so the
 * next visibility or resume reloads everything. The chat listener is added in updateViews and
 * removed in onDestroyView, and the UserLocal listener is added in initViews and removed in
 * onDestroy.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;
import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.fragment.StatefulFragment;
import com.ixvito.mtho2o.connection.ConnectionManager;
import com.ixvito.mtho2o.connection.chat.MessageManager;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.connection.db.ConnectionDbHelper;
import com.ixvito.mtho2o.connection.msg.IMessage;
import com.ixvito.mtho2o.connection.msg.db.MessageRec;
import com.ixvito.mtho2o.connection.view.MessageConnectionAdapter;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.user.ThisApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MessageTabFragment extends StatefulFragment implements MessageManager.OnChatListener, OnPropertyChangeListener {
    /**
     * Display order for the list. Each entry is also held in one of the two maps below, so
     * removing and reinserting by identity keeps list and maps in step.
     */
    private ArrayList<Connection> conns = new ArrayList<Connection>();
    /**
     * Friend conversations keyed by friend id; holds only connections whose inner id is 0.
     */
    private HashMap<String, Connection> connMap = new HashMap<String, Connection>();
    /**
     * Conversations with a non-zero inner id keyed by that id, including the feedback connection
     * with inner id 1.
     */
    private HashMap<Integer, Connection> innerconnMap = new HashMap<Integer, Connection>();

    private ListView lvConnections;
    private MessageConnectionAdapter adapter;
    private View view;
    private View headerView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        view = inflater.inflate(R.layout.fragment_message_tab, container, false);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.message, menu);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // These keys must match the ones read back in onRestoreInstanceState.
        saveState(outState, "conns",  conns);
        saveState(outState, "connMap",  connMap);
        saveState(outState, "innerconnMap",  innerconnMap);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // The casts are unchecked because restoreState hands back a plain object; each key pairs
        // with the saveState call of the same name.
        conns = (ArrayList<Connection>)restoreState(savedInstanceState, "conns");
        connMap = (HashMap<String, Connection>)restoreState(savedInstanceState, "connMap");
        innerconnMap = (HashMap<Integer, Connection>)restoreState(savedInstanceState, "innerconnMap");
    }

    @Override
    protected void whenVisible() {
        super.whenVisible();
        // Both this and onResume reload only when isPreparedData is false, which onChange sets on
        // login or logout.
        if (!isPreparedData) {
            prepareData();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        
        lvConnections = (ListView) getView().findViewById(R.id.lv_connections);
        adapter = new MessageConnectionAdapter();
        lvConnections.setAdapter(adapter);
        
        headerView = LayoutInflater.from(getActivity()).inflate(com.ixvito.mtho2o.R.layout.connection_header, null);
        lvConnections.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                Bundle bundle = new Bundle();

                Connection conn = (Connection) av.getItemAtPosition(position);
                // Only a non-null item opens a chat; the Connection travels serialized in the
                // bundle under "connection" with the GO_CHAT event.
                if (conn != null) {
                    bundle.putSerializable("connection", conn);
                    ThisApp.defaultDispatcher.dispatch(Event.make("GO_CHAT", MessageTabFragment.this.getActivity(), bundle));
                }
            }
        });
        
        // Paired with removeListener in onDestroy; login and logout tags arrive in onChange.
        UserLocal.getInstance().addListener(this);
    }

    @Override
    protected void prepareData() {
        super.prepareData();
        
        // All three are cleared together so the maps never point at connections missing from the
        // list.
        conns.clear();
        innerconnMap.clear();
        connMap.clear();
        
        String userId = "";
        if (UserLocal.getInstance().getCurrent() != null) {
            userId = UserLocal.getInstance().getCurrent().getUserId().toString();
        }
        ConnectionDbHelper dbHelper = new ConnectionDbHelper(getActivity());
        conns.addAll(dbHelper.findAll(userId));
        
        // Each connection lands in exactly one map: inner id 0 goes to connMap by friend id,
        // anything else to innerconnMap, e.g. inner id 1 becomes innerconnMap[1].
        for (Connection conn : conns) {
            if (conn.getInnerId() == 0) {
                connMap.put(conn.getFriendId(), conn);
            }
            else {
                innerconnMap.put(conn.getInnerId(), conn);
            }
        }
        
        // The first helper is closed before a second one may be opened for the insert below.
        dbHelper.close();
        
        // make sure the feedback connection (inner id 1) always exists
        if (innerconnMap.get(1) == null) {
            Connection rec = ConnectionManager.getInstance().createFeedbackConnection();
            innerconnMap.put(rec.getInnerId(), rec);
            conns.add(rec);
            
            dbHelper = new ConnectionDbHelper(getActivity());
            dbHelper.insert(rec);
            dbHelper.close();
        }

        // Sorting runs after the feedback connection may have been added, so it is ordered with
        // the rest using Connection's own comparison.
        Collections.sort(conns);
        // Unread counts are read once here; later changes come through onUnreadsUpdated.
        adapter.setUnreads(MessageManager.getInstance().getUnreads());
        
        updateViews();
    }
    
    @Override
    protected void updateViews() {
        super.updateViews();

        // This runs on every refresh, and removal happens in onDestroyView.
        MessageManager.getInstance().addChatListener(this);
        
        // The hint tells a missing login apart from a failed connection, the same choice
        // onConnectedFail makes.
        if (!MessageManager.getInstance().isConnected()) {
            TextView tvHint = (TextView) getView().findViewById(R.id.tv_hint);
            if (StringUtils.isEmpty(UserLocal.getInstance().getCurrentUserId())) {
                tvHint.setText(com.ixvito.mtho2o.R.string.msg_no_login_user_hint);
            }
            else {
                tvHint.setText(com.ixvito.mtho2o.R.string.msg_connected_fail_hint);
            }
            tvHint.setVisibility(View.VISIBLE);
        }
        else {
            getView().findViewById(R.id.tv_hint).setVisibility(View.GONE);
        }
        
        // The adapter gets this same list object, so the in-place reordering in updateConnection
        // shows after notifyDataSetChanged.
        adapter.setData(conns);
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        UserLocal.getInstance().removeListener(this);
    }
    
    @Override
    public void onConnected() {
        getView().findViewById(R.id.tv_hint).setVisibility(View.GONE);
    }
    
    @Override
    public void onConnectedFail() {
        TextView tvHint = (TextView) getView().findViewById(R.id.tv_hint);
        if (StringUtils.isEmpty(UserLocal.getInstance().getCurrentUserId())) {
            tvHint.setText(com.ixvito.mtho2o.R.string.msg_no_login_user_hint);
        }
        else {
            tvHint.setText(com.ixvito.mtho2o.R.string.msg_connected_fail_hint);
        }
        tvHint.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSentFail(MessageRec rec) {
    }

    @Override
    public void onSent(MessageRec rec) {
    }

    @Override
    public void onChat(Connection conn, MessageRec rec) {
        updateConnection(rec);
    }

    @Override
    public void onSending(MessageRec rec) {
        updateConnection(rec);
    }

    @Override
    public void onUnreadsUpdated(int totalUnreads, Map<Long, Integer> unreads) {
        // Skips the update when no adapter exists yet.
        if (adapter != null) {
            adapter.setUnreads(unreads);
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Picks the map by inner id first, then by friend id. A cached connection is moved from its
     * current position to index 0, and an uncached one is loaded from the database, cached and put
     * at index 0. For example, friend "42" at index 3 ends up at index 0. A record with inner id 0
     * and a null friend id changes nothing but still refreshes the adapter.
     */
    private void updateConnection(MessageRec rec) {
        if (rec.getInnerId() != 0) {
            Connection conn = innerconnMap.get(rec.getInnerId());
            if (conn == null) {
                ConnectionDbHelper dbHelper = new ConnectionDbHelper(getActivity());
                conn = dbHelper.findByInnerId(rec.getUserId(), rec.getInnerId());
                dbHelper.close();
                innerconnMap.put(rec.getInnerId(), conn);
            }
            else {
                conns.remove(conn);
            }
            conns.add(0, conn);
        }
        else if (rec.getFriendId() != null) {
            Connection conn = connMap.get(rec.getFriendId());
            if (conn == null) {
                ConnectionDbHelper dbHelper = new ConnectionDbHelper(getActivity());
                conn = dbHelper.findByFriend(rec.getUserId(), rec.getFriendId());
                dbHelper.close();
                connMap.put(rec.getFriendId(), conn);
            }
            else {
                conns.remove(conn);
            }
            conns.add(0, conn);
            
            // Only friend conversations get these updates. An io value of "i" refreshes the name
            // and picture when they are non-empty, and any message with a raw payload sets the
            // preview text. These changes stay in memory and are not written to the database here.
            IMessage message = rec.getRaw();
            if (message != null) {
                if (rec.getIo().equals("i")) {
                    if (!StringUtils.isEmpty(message.getFromName())) {
                        conn.setFriendName(message.getFromName());
                    }
                    if (!StringUtils.isEmpty(message.getUserPic())) {
                        conn.setFriendPic(message.getUserPic());
                    }
                }
                conn.setMessage(MessageManager.getInstance().getBrief(rec.getRaw()));
            }
        }
        
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onChange(String tag, Object source, Object data) {
        // Only marks the data stale; the reload waits for the next whenVisible or onResume.
        if ("user.login".equals(tag) || "user.logout".equals(tag)) {
            isPreparedData = false;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();

        if (!isPreparedData) {
            prepareData();
        }
    }

    @Override
    public void onDestroyView() {
        // Removed before super so that no chat callback reaches this fragment once its view is
        // gone.
        MessageManager.getInstance().removeChatListener(this);
        super.onDestroyView();
    }
}

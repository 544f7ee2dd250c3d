/*
 * A list row view that shows one DaikanAgent: name, score text and stars, profile picture, and
 * deal and showing counts. It inflates its layout and wires its click handlers once in initViews,
 * which every constructor calls. renderModel binds an agent and keeps it for those handlers. Call
 * and chat taps go to the OnPropertyChangeListener with the tags "call" and "chat"; a tap on the
 * picture opens UserProfileActivity directly. An agent must be rendered, and a listener set,
 * before the buttons are tapped.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;
import com.eagletsoft.mobi.common.image.ImageLoader;
import com.ixvito.mtho2o.fragment.score.ScoreView;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.daikan.DaikanAgent;
import com.ixvito.mtho2o.user.activity.UserProfileActivity;

public class AgentListItemView extends RelativeLayout {

	private ImageView ivProfile;
	private TextView tvName;
	private TextView tvScore;
	private TextView tvDeals;
	private TextView tvShows;
	private View buttonCall;
	private View buttonChat;
	private ScoreView svScore;
	private Context mContext;
	
	private DaikanAgent agent;
	private OnPropertyChangeListener changeListener;

	/**
	 * The four-argument RelativeLayout constructor exists only from API 21 onward, which is why
	 * the lint check is suppressed here.
	 */
	@SuppressLint("NewApi")
	public AgentListItemView(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initViews(context);
	}

	@SuppressLint("NewApi")
	public AgentListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public AgentListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public AgentListItemView(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * The layout is inflated into this view itself (attachToRoot true), so the findViewById calls
	 * below search this row's own children.
	 */
	private void initViews(Context context) {
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.agentselection_item, this, true);

		ivProfile = (ImageView) findViewById(R.id.iv_profile);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvScore = (TextView) findViewById(R.id.tv_score);
		tvDeals = (TextView) findViewById(R.id.tv_deals);
		tvShows = (TextView) findViewById(R.id.tv_shows);
		buttonCall = findViewById(R.id.button_call);
		buttonChat = findViewById(R.id.button_chat);
		svScore = (ScoreView) findViewById(R.id.sv_score);
		// Disabled through both of its setEnabled overloads; its value comes only from setScore in
		// renderModel.
		svScore.setEnabled(false, false);
		svScore.setEnabled(false);
		
		buttonCall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forwards the agent last passed to renderModel with the tag "call", leaving the
				// action itself to the listener.
				changeListener.onChange("call", buttonCall, agent);
			}
		});
		buttonChat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeListener.onChange("chat", buttonChat, agent);
			}
		});
		ivProfile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the profile screen with the agent's real name and user id as the "name"
				// and "id" extras.
				Intent intent = new Intent(mContext, UserProfileActivity.class);
				intent.putExtra("name", agent.getTrueName());
				intent.putExtra("id", agent.getUserId());
				mContext.startActivity(intent);
			}
		});
	}

	/**
	 * Stores the agent for the click handlers; a reused row bound to a new agent therefore acts on
	 * the new one.
	 */
	public void renderModel(DaikanAgent agent) {
		this.agent = agent;
		tvName.setText(agent.getTrueName());
		// The score string resource is passed through Html.fromHtml, so it may contain markup
		// around the inserted overall points.
		tvScore.setText(Html.fromHtml(getContext().getString(R.string.agentselection_score, agent.getOverallPt()+"")));
		// The int cast drops any fraction before setting the stars; for example 4.7 would become
		// 4, while the text above shows the full value.
		svScore.setScore("", (int) agent.getOverallPt());
		ImageLoader.load(getContext(), agent.getUserPic(), ivProfile, R.drawable.user_placeholder);
		tvDeals.setText(getContext().getString(com.ixvito.mtho2o.R.string.userprofile_deals, agent.getDealNum()+""));
		tvShows.setText(getContext().getString(com.ixvito.mtho2o.R.string.userprofile_shows, agent.getInspecNum()+""));
	}

	public OnPropertyChangeListener getChangeListener() {
		return changeListener;
	}

	public void setChangeListener(OnPropertyChangeListener changeListener) {
		this.changeListener = changeListener;
	}
	
}

/*
 * A list row that shows one agent from a VoteMember: avatar, name, an optional recommend badge,
 * deal and visit counts, a score text and a read-only score view. The constructors all call
 * initViews, which inflates the row layout and looks up the child views once. renderModel then
 * fills those views for each item and can play an entry animation. The select button carries the
 * item, so a single shared click listener can tell which agent was picked.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eagletsoft.mobi.common.image.ImageLoader;
import com.ixvito.mtho2o.fragment.score.ScoreView;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.didi.VoteMember;

/**
 * 选择客户经理列表项
 */
public class SelectAgentListItemView extends RelativeLayout {

    /**
     * Kept so renderModel can format the count and score strings from resources.
     */
    private Context context;

    private TextView tvSelect;
    private ImageView ivHeadportrait;
    private TextView tvName;
    /**
     * 推荐图标
     */
    private ImageView ivRecommend;
    /**
     * 推荐标识语
     */
    private TextView tvRecommend;
    /**
     * 成交量
     */
    private TextView tvTurnover;
    /**
     * 带看量
     */
    private TextView tvVisits;
    /**
     * 评分描述
     */
    private TextView tvScore;
    /**
     * 分数
     */
    private ScoreView scScore;

    private long lastClickTime = 0;

    public SelectAgentListItemView(Context context) {
        super(context);
        initViews(context);
    }

    public SelectAgentListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    @SuppressLint("NewApi")
    public SelectAgentListItemView(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    @SuppressLint("NewApi")
    public SelectAgentListItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * The layout is inflated with attachToRoot true, so its views become children of this view and
     * findViewById finds them here.
     */
    private void initViews(Context context) {
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.select_agent_list_item, this, true);
        ivHeadportrait = (ImageView) findViewById(R.id.iv_headportrait);
        tvName = (TextView) findViewById(R.id.tv_name);
        ivRecommend = (ImageView) findViewById(R.id.iv_recommend);
        tvRecommend = (TextView) findViewById(R.id.tv_recommend);
        tvTurnover = (TextView) findViewById(R.id.tv_turnover);
        tvVisits = (TextView) findViewById(R.id.tv_visits);
        tvScore = (TextView) findViewById(R.id.tv_score);
        scScore = (ScoreView) findViewById(R.id.sv_score);
        // Both disable calls leave the score view for display only, so the user cannot change the
        // rating from the row.
        scScore.setEnabled(false, false);
        scScore.setEnabled(false);
        tvSelect = (TextView) findViewById(R.id.tvSelect);

        // The badge starts hidden and appears only when renderModel gets an item marked as
        // recommended.
        showRecommend(false);
    }

    /**
     * 渲染数据模型
     *
     * @param data
     * @param isAnimation 是否启用动画
     * @param listener    选取
     */
    public void renderModel(VoteMember data, boolean isAnimation,
                            View.OnClickListener listener) {
        // The placeholder drawable is shown until the avatar loads, or if it never does.
        ImageLoader.load(getContext(),
                data.getUserPic(),
                ivHeadportrait,
                R.drawable.user_placeholder);

        tvName.setText(data.getTitle());
        showRecommend(data.isRecommend());
        // Each number is put into a resource string and the result is parsed as HTML, so markup in
        // the string resource can style the value.
        tvTurnover.setText(Html.fromHtml(context.getString(R.string.appointment_select_agent_turnover, data.getDealNum())));
        tvVisits.setText(Html.fromHtml(context.getString(R.string.entrust_counter_visits, data.getInspecNum())));
        tvScore.setText(Html.fromHtml(context.getString(R.string.agentselection_score, data.getOverallPt())));
        //设置评分
        scScore.setScore("", (int) data.getOverallPt());
        //启用动画
        startAnimation(isAnimation);

        // The tag holds the VoteMember, so the shared listener can read the chosen agent with
        // getTag() on the clicked view.
        tvSelect.setTag(data);
        tvSelect.setOnClickListener(listener);
    }

    /**
     * 是否推荐
     *
     * @param isRecommend true,显示
     */
    private void showRecommend(boolean isRecommend) {
        if (isRecommend) {
            ivRecommend.setVisibility(View.VISIBLE);
            tvRecommend.setVisibility(View.VISIBLE);
        } else {
            ivRecommend.setVisibility(View.GONE);
            tvRecommend.setVisibility(View.GONE);
        }
    }

    //启动动画
    private void startAnimation(boolean isAnimation) {
        // Clearing the animation stops a recycled row from replaying an animation that was set on
        // it for an earlier item.
        if (!isAnimation) {
            this.clearAnimation();
        } else {
            // The row slides up from 800 pixels below its place while fading from transparent to
            // opaque, both over 1000 ms. setAnimation starts the set when the view is next drawn.
            AnimationSet animationSet = new AnimationSet(false);
            Animation translateAnim = new TranslateAnimation(0, 0, 800, 0);
            translateAnim.setDuration(1000);
            animationSet.addAnimation(translateAnim);

            Animation alphaAnim = new AlphaAnimation(0, 1);
            alphaAnim.setDuration(1000);
            animationSet.addAnimation(alphaAnim);
            this.setAnimation(animationSet);
        }
    }
}

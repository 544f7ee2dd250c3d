/*
 * Inflates a label and a row of MAX star views into this bar, and keeps the score as its only
 * state. Star taps and setScore both write that score and then call showScore, which repaints
 * every star from it. setEnabled passes the enabled flag down to each star, and each tap handler
 * also checks the bar's own flag before changing anything.
 */
package com.ixvito.mtho2o.fragment.score;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvito.mtho2o.R;

/**
 * A label with five stars showing a score from 0 (not rated) to 5. While enabled, tapping the
 * n-th star sets the score to n.
 */
public class ScoreView extends LinearLayout {

	/**
	 * How many star views are inflated; showScore walks the children actually present.
	 */
	private static final int MAX = 5;

	private TextView tvLabel;
	private ViewGroup llStars;
	private int score = 0;

	public ScoreView(Context context) {
		super(context);
		initViews(context);
	}

	public ScoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public ScoreView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	private void initViews(Context context) {
		setOrientation(HORIZONTAL);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.widget_score, this, true);
		tvLabel = (TextView) findViewById(R.id.tv_score_label);
		llStars = (ViewGroup) findViewById(R.id.ll_stars);
		for (int i = 0; i < MAX; i++) {
			View star = inflater.inflate(R.layout.widget_score_star, llStars, false);
			// Each star keeps its own value: the first (i = 0) sets score 1, the fifth sets 5.
			final int value = i + 1;
			star.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checks this ScoreView's own enabled state, not the star's.
					if (!isEnabled()) {
						return;
					}
					score = value;
					showScore();
				}
			});
			llStars.addView(star);
		}
		// First paint with score 0, so every star starts off.
		showScore();
	}

	public void setScore(String label, int score) {
		tvLabel.setText(label);
		// The score is not clamped: above MAX lights every star, and zero or below lights none;
		// getScore returns it unchanged.
		this.score = score;
		showScore();
	}

	public int getScore() {
		return score;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// A ViewGroup does not pass its enabled state to its children, so each star is set here.
		for (int i = 0; i < llStars.getChildCount(); i++) {
			llStars.getChildAt(i).setEnabled(enabled);
		}
	}

	/**
	 * @param showLabel false hides the label, leaving just the stars
	 */
	public void setEnabled(boolean enabled, boolean showLabel) {
		setEnabled(enabled);
		tvLabel.setVisibility(showLabel ? View.VISIBLE : View.GONE);
	}

	private void showScore() {
		for (int i = 0; i < llStars.getChildCount(); i++) {
			// Example: score 3 turns on i = 0, 1 and 2 and leaves 3 and 4 off.
			boolean on = i < score;
			// The cast needs the star layout's root to be a TextView.
			TextView star = (TextView) llStars.getChildAt(i);
			star.setSelected(on);
			star.setTextColor(getResources().getColor(on ? R.color.widget_highlight : R.color.widget_line));
		}
	}
}

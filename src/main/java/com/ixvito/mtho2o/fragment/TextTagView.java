/*
 * Shows up to four tag labels in a row, one for each flag passed to refreshModel, each inflated
 * from the same tag layout. Every refresh removes the old tags first, so a reused view never piles
 * up tags. A tag is added only when its value equals "1"; null or any other value is skipped.
 */
package com.ixvito.mtho2o.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvito.mtho2o.R;

/**
 * The strip of a listing's tags: only home, held five years, school place, unmortgaged. A tag
 * shows when its value is "1".
 */
public class TextTagView extends LinearLayout {

	public TextTagView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public TextTagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public TextTagView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOrientation(HORIZONTAL);
	}

	public void refreshModel(String onlyHousing, String isFiveYear, String degreeHousing, String unsecured) {
		removeAllViews();
		addTag(onlyHousing, R.string.widget_tag_only_housing);
		addTag(isFiveYear, R.string.widget_tag_five_year);
		addTag(degreeHousing, R.string.widget_tag_degree_housing);
		addTag(unsecured, R.string.widget_tag_unsecured);
	}

	private void addTag(String value, int textId) {
		// The constant comes first in the comparison, so a null value is skipped instead of
		// throwing.
		if (!"1".equals(value)) {
			return;
		}
		TextView tag = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.widget_text_tag, this, false);
		tag.setText(textId);
		addView(tag);
	}
}

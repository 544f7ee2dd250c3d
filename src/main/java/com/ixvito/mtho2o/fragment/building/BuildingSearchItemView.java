/*
 * Shows one estate in a search list: its name, with every non-overlapping occurrence of the search
 * key in the highlight colour, and its area name below. A null name is shown as empty text. The
 * area line is hidden when the area name is null or empty.
 */
package com.ixvito.mtho2o.fragment.building;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvito.mtho2o.R;
import com.ixvito.mtho2o.model.estate.EstateItem;

import org.apache.commons.lang3.StringUtils;

/**
 * An estate row: its name, with every occurrence of the typed text marked, over its area.
 */
public class BuildingSearchItemView extends LinearLayout {

	private TextView tvName;
	private TextView tvArea;

	public BuildingSearchItemView(Context context) {
		super(context);
		initViews(context);
	}

	public BuildingSearchItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.widget_building_search_item, this, true);
		tvName = (TextView) findViewById(R.id.tv_estate_name);
		tvArea = (TextView) findViewById(R.id.tv_estate_area);
	}

	public void refreshModel(EstateItem item, String highlightKey) {
		String name = item.getESTATE_NAME() == null ? "" : item.getESTATE_NAME();
		SpannableString text = new SpannableString(name);
		// An empty key is skipped because indexOf("") matches at every position and the loop below
		// would never advance.
		if (!StringUtils.isEmpty(highlightKey)) {
			int color = getResources().getColor(R.color.widget_highlight);
			int start = name.indexOf(highlightKey);
			while (start >= 0) {
				text.setSpan(new ForegroundColorSpan(color), start, start + highlightKey.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The search resumes after the end of each match, so matches never overlap.
				// Example: the name "aaaa" with the key "aa" marks 0–2 and 2–4.
				start = name.indexOf(highlightKey, start + highlightKey.length());
			}
		}
		tvName.setText(text);
		tvArea.setText(item.getAREA_NAME());
		tvArea.setVisibility(StringUtils.isEmpty(item.getAREA_NAME()) ? View.GONE : View.VISIBLE);
	}
}

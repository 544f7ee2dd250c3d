package com.ixvito.mtho2o.fragment.building;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvito.mtho2o.R;
import com.ixvito.mtho2o.model.estate.EstateItem;

/**
 * A label row of the estate search list: a section title ("search history", with its clear
 * button, or "nearby"), or the row offering to search for the typed text itself.
 */
public class BuildingSearchLabelView extends LinearLayout {

	private TextView tvLabel;
	private View tvClear;

	public BuildingSearchLabelView(Context context) {
		super(context);
		initViews(context);
	}

	public BuildingSearchLabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.widget_building_search_label, this, true);
		tvLabel = (TextView) findViewById(R.id.tv_label);
		tvClear = findViewById(R.id.tv_clear_history);
	}

	public void setOnClearHistory(View.OnClickListener onClearHistory) {
		tvClear.setOnClickListener(onClearHistory);
	}

	/**
	 * @param isSearchLabel the row searches for the typed text; otherwise it titles a section
	 */
	public void refreshView(EstateItem item, boolean isSearchLabel) {
		tvLabel.setText(item.getESTATE_NAME());
		tvClear.setVisibility("CLEAR_HISTORY_LABEL".equals(item.getItemType()) ? View.VISIBLE : View.GONE);
		tvLabel.setTextColor(getResources().getColor(isSearchLabel ? R.color.widget_highlight : R.color.widget_text_light));
		setBackgroundColor(getResources().getColor(isSearchLabel ? R.color.widget_background : R.color.widget_line));
	}
}

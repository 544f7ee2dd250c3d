/*
 * A list row for one city: it inflates its layout into itself, caches the selected and unselected
 * text colours and icons once, and switches between them on request.
 */
package com.ixvito.mtho2o.user.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.city.CityItem;

public class LocationItemView extends RelativeLayout {
    TextView title;
    ImageView click;
    int selectedColor;
    int unSelectedColor;
    Drawable unSelectedDarwable;
    Drawable selectedDarwable;

    @SuppressLint("NewApi")
    public LocationItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initViews(context);
    }

    @SuppressLint("NewApi")
    public LocationItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    public LocationItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public LocationItemView(Context context) {
        super(context);

        initViews(context);
    }

    /**
     * Every constructor calls this, so the child views and resources are ready however the view is
     * created; attachToRoot true makes this view the parent of the inflated layout.
     */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dialog_location_view_item, this, true);
        title = (TextView) findViewById(R.id.location_item_title);
        click = (ImageView) findViewById(R.id.iv_click);

		selectedColor = context.getResources().getColor(R.color.primary);
		unSelectedColor = context.getResources().getColor(R.color.grey_text);
		selectedDarwable = context.getResources().getDrawable(R.drawable.tick);
		unSelectedDarwable = context.getResources().getDrawable(android.R.color.transparent);
    }

    /**
     * Only the title is set here; selection styling needs a separate call to setToSelected.
     */
    public void refreshModel(CityItem item) {
        title.setText(item.getTitle());
    }

    /**
     * Selected rows get the primary colour and the tick icon; other rows get grey text and a
     * transparent drawable in place of the tick.
     */
    public void setToSelected(boolean isSelected) {
        if (isSelected) {
            title.setTextColor(selectedColor);
            click.setImageDrawable(selectedDarwable);
        } else {
            title.setTextColor(unSelectedColor);
            click.setImageDrawable(unSelectedDarwable);
        }
    }
}

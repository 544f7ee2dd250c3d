/*
 * Extends the shared photo row so a cell can show an "add photo" control in place of a picture.
 * initViews puts a hidden add view into both cells, and renderItem shows it only for the adapter's
 * AddIcon marker; otherwise it hides it and falls back to the parent's rendering.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ixvito.mtho2o.fragment.PhotoRowView;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.entrust.Pic;
import com.ixvito.mtho2o.user.activity.adapter.EntrustTwoColsAdapter;

public class EntrustAddPhotoRowView extends PhotoRowView{

    public EntrustAddPhotoRowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public EntrustAddPhotoRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EntrustAddPhotoRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EntrustAddPhotoRowView(Context context) {
        super(context);
    }

    @Override
    protected void initViews(Context context) {
        super.initViews(context);

        // Inflated without a parent and then added to the cell at full size, so it covers the
        // cell's image when shown.
        View addingView = LayoutInflater.from(context).inflate(R.layout.view_entrust_photo_add, null);
        // The tag lets renderItem find this view again through findViewWithTag.
        addingView.setTag("add");
        ((ViewGroup)item1).addView(addingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addingView.setVisibility(View.GONE);
        addingView.setClickable(true);

        addingView = LayoutInflater.from(context).inflate(R.layout.view_entrust_photo_add, null);
        addingView.setTag("add");
        ((ViewGroup)item2).addView(addingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addingView.setVisibility(View.GONE);
        addingView.setClickable(true);
    }

    @Override
    protected void renderItem(Pic pic, View item, ImageView iv, ImageButton ib) {
        // Both cells were given a tagged add view in initViews, so this lookup finds one for
        // either cell.
        View v = item.findViewWithTag("add");
        if (pic instanceof EntrustTwoColsAdapter.AddIcon) {
            item.setVisibility(View.VISIBLE);
            iv.setImageResource(R.drawable.placeholder);
            // INVISIBLE rather than GONE keeps the image's space, so the add control fills a cell
            // of the same size.
            iv.setVisibility(View.INVISIBLE);
            v.setVisibility(View.VISIBLE);
            // listener is the parent's field, so a tap on the add control goes to the same handler
            // the row already uses.
            v.setOnClickListener(listener);
        } else {
            iv.setVisibility(View.VISIBLE);
            v.setVisibility(View.GONE);
            // The add view is hidden before delegating, so a cell reused for a real photo does not
            // keep showing the add control.
            super.renderItem(pic, item, iv, ib);
        }
    }
}

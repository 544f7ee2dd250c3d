/*
 * Lists VoteMember entries with a click listener fixed at construction. Only the first six rows to
 * appear are rendered with the true flag.
 */
package com.ixvito.mtho2o.user.activity.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.eagletsoft.mobi.common.adapter.AbstractListAdapter;
import com.ixvito.mtho2o.model.didi.VoteMember;
import com.ixvito.mtho2o.user.activity.fragment.SelectAgentListItemView;

public class SelectAgentListAdapter extends AbstractListAdapter<VoteMember> {
    private int index;
    /**
     * Begins at -1. Position 0 passes 0 > -1 and count becomes 0, then positions 1 to 5 raise it
     * to 5. After that count < 5 fails, so position 6 and later rows render with false.
     */
    private int count=-1;
    private View.OnClickListener clickListener;
    public SelectAgentListAdapter(View.OnClickListener clickListener) {
        super();
        this.clickListener=clickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Remembers the position so that createOrUpdateView can compare it with count.
        index=position;
        return super.getView(position, convertView, parent);
    }
    @Override
    protected View createOrUpdateView(int position, View convertView, VoteMember obj,
            ViewGroup parent) {
        if (convertView == null) {
            convertView = new SelectAgentListItemView(parent.getContext());
        }
        // count is the last row that slid in, so each of the first six rows slides in once
        if(index>count && count<5){
            count++;
            ((SelectAgentListItemView)convertView).renderModel(obj,true,clickListener);
        }else{
            ((SelectAgentListItemView)convertView).renderModel(obj,false,clickListener);
        }
        return convertView;
    }

}

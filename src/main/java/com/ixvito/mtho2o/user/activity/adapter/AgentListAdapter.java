/*
 * Binds a list of DaikanAgent models to AgentListItemView rows. A change listener set on the
 * adapter is handed to each row the adapter creates.
 */
package com.ixvito.mtho2o.user.activity.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.eagletsoft.mobi.common.adapter.AbstractListAdapter;
import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;
import com.ixvito.mtho2o.model.daikan.DaikanAgent;
import com.ixvito.mtho2o.user.activity.fragment.AgentListItemView;

public class AgentListAdapter extends AbstractListAdapter<DaikanAgent> {
    private OnPropertyChangeListener changeListener;

    @Override
    protected View createOrUpdateView(int position, View convertView, DaikanAgent obj, ViewGroup parent) {
        if(convertView==null){
            // The listener is attached only when a row is first built. setChangeListener must
            // therefore be called before the list first draws, and a later call does not reach
            // rows that already exist.
            convertView = new AgentListItemView(parent.getContext());
            ((AgentListItemView)convertView).setChangeListener(changeListener);
        }
        ((AgentListItemView)convertView).renderModel(obj);
        // Recycled rows keep their listener, and only the model is rendered again.
        return convertView;
    }

    public OnPropertyChangeListener getChangeListener() {
        return changeListener;
    }

    public void setChangeListener(OnPropertyChangeListener changeListener) {
        this.changeListener = changeListener;
    }
}

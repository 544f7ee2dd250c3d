/*
 * Binds CallHistory entries to swipe-deletable rows. The adapter registers itself as each row's
 * delete-reset listener and remembers the view last reported through setScrollDeleteItem, so
 * resetDeleteItem can reset that view.
 */
package com.ixvito.mtho2o.user.activity.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.eagletsoft.mobi.common.adapter.AbstractListAdapter;
import com.eagletsoft.mobi.common.fragment.scrollview.ListItemDelete;
import com.eagletsoft.mobi.common.fragment.scrollview.OnDeleteItemResetListener;
import com.ixvito.mtho2o.call.CallHistory;
import com.ixvito.mtho2o.user.activity.my.MyDailHistoryListItemView;

public class MyDailHistoryListAdapter extends AbstractListAdapter<CallHistory> implements OnDeleteItemResetListener{
    private View.OnClickListener onClickListener;
    private View scrollView;
    @Override
    protected View createOrUpdateView(int position, View convertView, CallHistory obj,
            ViewGroup parent) {
        if (convertView==null) {
            convertView = new MyDailHistoryListItemView(parent.getContext());
            ((MyDailHistoryListItemView)convertView).setOnDeleteItemResetListener(this);
        }
        ((MyDailHistoryListItemView)convertView).setOnClickListener(onClickListener);
        ((MyDailHistoryListItemView)convertView).refreshView(position, obj); 
        ((MyDailHistoryListItemView)convertView).reSet();
        return convertView;
    }
    
    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
    @Override
    public void resetDeleteItem() {
        // The instanceof test also rejects null. Only a reported view that is a ListItemDelete
        // gets reset, and any other view is ignored.
        if(scrollView != null  && scrollView instanceof ListItemDelete){
            ((ListItemDelete)scrollView).reSet();
        }
    }
    @Override
    public void setScrollDeleteItem(View v) {
        this.scrollView=v;
    }
    
}

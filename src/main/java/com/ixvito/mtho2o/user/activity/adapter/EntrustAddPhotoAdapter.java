/*
 * Shows picked photos followed by one trailing cell that adds a photo. getView replaces the base
 * createOrUpdateView path and treats the last position as the add cell and every earlier position
 * as a photo with a delete button. addItem inserts before that last entry, so the data list must
 * always end with it.
 */
package com.ixvito.mtho2o.user.activity.adapter;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eagletsoft.mobi.common.adapter.AbstractListAdapter;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.entrust.Pic;
import com.ixvito.mtho2o.user.activity.fragment.EntrustAddPhotoReviewView;

public class EntrustAddPhotoAdapter extends AbstractListAdapter<Pic> {
    /**
     * Attached only when the add cell is inflated, so it must be set before the list first draws.
     */
    public View.OnClickListener onImageAddListener;
    private OnImageDeleteListner onImageDeleteListner;
    private int maxPicSize;

    public void setMaxPicSize(int maxPicSize) {
        this.maxPicSize = maxPicSize;
    }

    @Override
    protected View createOrUpdateView(int position, View convertView, Pic obj, ViewGroup parent) {
        if( obj != null){
            Log.e("createOrUpdateView", "no override ");
        }
        return  null;
    }
    
    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        if(position==getCount()-1){
            // A recycled photo view is not reused as the add cell, nor the add cell as a photo.
            if(convertView==null || convertView instanceof EntrustAddPhotoReviewView){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_entrust_photo_add, null);
                convertView.setOnClickListener(onImageAddListener);
            }
            // The add cell accepts taps only while the photo count is under the limit. With
            // maxPicSize 9 and nine photos, the add cell sits at position 9, and 9 < 9 fails, so
            // it is not clickable.
            if (position<maxPicSize) {
                convertView.setClickable(true);
            } else {
                convertView.setClickable(false);
            }
            
        }else{
            if(!(convertView instanceof EntrustAddPhotoReviewView)){
                // The delete listener is added once per new view and reads the row position from
                // the tag at tap time, so a recycled view reports the row it now shows.
                convertView = new EntrustAddPhotoReviewView(parent.getContext());
                ((EntrustAddPhotoReviewView) convertView).getvDelete().setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // With no delete listener set, taps on delete do nothing. The position
                        // is the one the view was last drawn for, kept in its tag.
                        if(onImageDeleteListner != null){
                            int at = (Integer) v.getTag();
                            onImageDeleteListner.OnIamgeDelete(data.get(at), at);
                        }
                        
                    }
                });
            }
            ((EntrustAddPhotoReviewView)convertView).getvDelete().setTag(position);
            ((EntrustAddPhotoReviewView)convertView).refreshView(data.get(position));
            
        }
        return convertView;
        
    }

    public void setOnImageAddListener(View.OnClickListener onImageAddListener) {
        this.onImageAddListener = onImageAddListener;
    }
    public void setOnImageDeleteListner(OnImageDeleteListner onImageDeleteListner){
        this.onImageDeleteListner = onImageDeleteListner;
    }
    
    public interface OnImageDeleteListner {
        public void OnIamgeDelete(Pic pic, int posiction);
    }

    public void addItem(Pic obj) {
        // Inserts at size - 1, just before the trailing add entry. On an empty list the index is
        // -1, which List.add rejects.
        this.getData().add(this.getData().size() - 1, obj);
    }

}

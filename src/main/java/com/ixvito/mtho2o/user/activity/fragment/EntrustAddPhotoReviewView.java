/*
 * Shows one photo preview tile with a delete control for the entrust form. Every constructor
 * inflates the same layout, and refreshView picks a local file or a remote load for the picture.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.eagletsoft.mobi.common.image.ImageLoader;
import com.eagletsoft.mobi.common.image.RatioImageView;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.entrust.Pic;

import java.io.File;

/**
 * 这里是委托发布界面图片预览项
 */
public class EntrustAddPhotoReviewView extends FrameLayout {

    private Context mContext;
    private View vDelete;
    private RatioImageView ivContent;

    @SuppressLint("NewApi")
    public EntrustAddPhotoReviewView(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    public EntrustAddPhotoReviewView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public EntrustAddPhotoReviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public EntrustAddPhotoReviewView(Context context) {
        super(context);
        initView(context);
    }

    /** 加载布局 */
    public void initView(Context context) {
        mContext = context;
        // Inflated with attachToRoot true, so the layout becomes this frame's child and
        // findViewById below can reach its views.
        LayoutInflater.from(context).inflate(R.layout.view_entrust_photo_review, this, true);

        vDelete = findViewById(R.id.iv_delete);
        ivContent = (RatioImageView)findViewById(R.id.iv_content);
    }

    /** 更新布局 */
    public void refreshView(Pic item) {
        /** 判断是否有网络图片地址 */
        if (item.getCreateTime() == null) {
            // A record with no creation time is treated as a local photo, and its path is read as
            // a file on the device.
            ivContent.setImageURI(Uri.fromFile(new File(item.getPicPath())));
        } else {
            // A record with a creation time has its path loaded remotely, with a placeholder until
            // the image arrives.
            ImageLoader.load(mContext, item.getPicPath(), ivContent, R.drawable.placeholder);
        }
    }

    /**
     * Exposes the delete control so the owner can attach its own click handling.
     */
    public View getvDelete() {
        return vDelete;
    }

}

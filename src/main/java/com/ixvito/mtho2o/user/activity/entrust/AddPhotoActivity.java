/*
 * Manages up to six photos for the entrust named by the "entrustId" extra. prepareActivityData
 * loads the first page of pictures. updateActivityViews puts an AddIcon placeholder at the end of
 * picList while below the cap, then pairs the entries into two-column rows for the adapter.
 * Tapping the add tile offers the gallery (request 11) or the camera (request 12).
 * onActivityResult turns the result into a JPEG under entrustImg and uploads it, and a success
 * puts the returned Pic first. Tapping an image opens the viewer, and its delete button asks
 * before deleting on the server. A successful add or delete notifies "ENTRUST_DETAIL_CHANGE".
 */
package com.ixvito.mtho2o.user.activity.entrust;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eagletsoft.mobi.common.activity.ActivityManager;
import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.file.FileStore;
import com.eagletsoft.mobi.common.image.ImageUtil;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.ServiceTask;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultPageLoadingProgressIndicator;
import com.eagletsoft.mobi.common.service.progress.DefaultProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.fragment.ConfirmDialog;
import com.ixvito.mtho2o.fragment.adapter.TwoColObj;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.entrust.Input4DeletePic;
import com.ixvito.mtho2o.model.entrust.Input4GetPicList;
import com.ixvito.mtho2o.model.entrust.M4GetPicList;
import com.ixvito.mtho2o.model.entrust.Pic;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.ThirdActionBarActivity;
import com.ixvito.mtho2o.user.activity.adapter.EntrustTwoColsAdapter;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.io.File;
import java.util.ArrayList;

public class AddPhotoActivity extends ThirdActionBarActivity implements View.OnClickListener {
    /**
     * Used as the cap on shown pictures, the page size when listing, and the base of the remaining
     * count.
     */
    private static final int MAX_PIC = 6;

    private EntrustTwoColsAdapter adapter;
    private Bitmap bmp;
    private ListView lvContent;
    /**
     * Server pictures in display order, plus at most one trailing AddIcon placeholder. clearAdding
     * strips the placeholder before any change to the list.
     */
    private ArrayList<Pic> picList = new ArrayList<Pic>();
    private TextView tvCounter;
    private String counterFormat;
    private File imgDir;
    private String entrustId;

    private DefaultPageLoadingProgressIndicator pageIndicator;
    private DefaultProgressIndicator indicator;
    /**
     * When true, the home button opens the entrust detail screen instead of doing the normal back.
     */
    private boolean goEntrustDetail = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrust_addphoto);

        if (getIntent().getExtras() != null) {
            goEntrustDetail = getIntent().getExtras().getBoolean("goEntrustDetail", false);
            entrustId = getIntent().getExtras().getString("entrustId");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("entrustId", entrustId);
        // The list may be saved with its placeholder; the next updateActivityViews removes it
        // before adding one again.
        outState.putSerializable("picList", picList);
        outState.putBoolean("goEntrustDetail", goEntrustDetail);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        entrustId = savedInstanceState.getString("entrustId");
        picList = (ArrayList<Pic>) savedInstanceState.getSerializable("picList");
        goEntrustDetail = savedInstanceState.getBoolean("goEntrustDetail");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sends entrustId under the "saleId" key, notifies change listeners, opens the detail
        // screen and finishes. Returning true stops the superclass from also handling home.
        if(item.getItemId()==android.R.id.home && goEntrustDetail) {
            Bundle bundle = new Bundle();
            bundle.putString("saleId", entrustId);

            ActivityManager.getInstance().notifyDataChange("ENTRUST_DETAIL_CHANGE", null);

            ThisApp.defaultDispatcher.dispatch(
                    Event.make("GO_ENTRUST_DETAIL", this, bundle));

            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void initActivityViews() {
        super.initActivityViews();

        updateTitle(R.string.entrust_addphoto);

        // Captured and picked images are written here, so the folder is created if it is absent.
        imgDir = new File(FileStore.getDiskDir(getApplicationContext()), "entrustImg/");
        if(!imgDir.exists()) {
            imgDir.mkdirs();
        }

        pageIndicator = new DefaultPageLoadingProgressIndicator(this, getString(R.string.loading_title));
        indicator = new DefaultProgressIndicator(this, getString(R.string.loading_title));

        lvContent = (ListView) findViewById(com.ixvito.mtho2o.R.id.lv_content);

        TextView tvHeader = new TextView(this);
        tvHeader.setText(R.string.entrust_addphoto_title);
        tvHeader.setTextColor(getResources().getColor(R.color.grey_text));
        tvHeader.setHeight(50);
        tvHeader.setGravity(Gravity.CENTER);

        tvHeader.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout ll = new LinearLayout(this);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, (int) getResources().getDimension(com.ixvito.mtho2o.R.dimen.form_vmargin));
        lp.gravity = Gravity.CENTER_HORIZONTAL;

        ll.addView(tvHeader, lp);

        // The header and footer are added before setAdapter, which older ListView versions
        // require.
        lvContent.addHeaderView(ll);

        tvCounter = new TextView(this);
        tvCounter.setGravity(Gravity.CENTER_HORIZONTAL);

        ll = new LinearLayout(this);

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, (int) getResources().getDimension(com.ixvito.mtho2o.R.dimen.form_vmargin), 0, 0);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        ll.addView(tvCounter, lp);

        lvContent.addFooterView(ll);

        // updateCounter fills this format with the remaining count as a string.
        counterFormat = getString(R.string.entrust_addphoto_counter);
        tvCounter.setTextColor(getResources().getColor(R.color.grey_text));
        tvCounter.setHeight(80);
        tvCounter.setGravity(Gravity.CENTER);

        adapter = new EntrustTwoColsAdapter();
        adapter.setListener(this);

        lvContent.setAdapter(adapter);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Gallery picks (11) and camera shots (12) share one path.
        switch (requestCode) {
            case 11:
            case 12:
                try {
                    // Recycles the bitmap from the previous result before replacing it.
                    if (bmp != null) {
                        bmp.recycle();
                    }

                    if (resultCode == Activity.RESULT_OK) {
                        // The bitmap comes from one of three places, tried in order: a "data"
                        // bitmap extra, scaled by ImageUtil.ratio; a content Uri; or
                        // FileStore.currentPath.
                        if (data != null && data.hasExtra("data")) {
                            bmp = (Bitmap) data.getExtras().get("data");
                            bmp = ImageUtil.ratio(bmp);
                        }
                        // 用户相册里面取出来的影像档案路徑
                        else if (data != null && data.getData() != null) {
                            bmp = ImageUtil.fixRotationAndCompress(this, data.getData());
                        } else {
                            // 用Uri取不到时改用path
                            Uri u = FileStore.currentUri;
                            bmp = ImageUtil.fixRotationAndCompress(this, FileStore.currentPath);
                        }

                        // The name comes from the current time in milliseconds, so each result
                        // gets its own file unless two arrive in the same millisecond.
                        File file = new File(this.imgDir, System.currentTimeMillis() + ".jpg");

                        // 存到自订目录
                        ImageUtil.storeImage(bmp, file.getAbsolutePath());

                        // Once the image is stored, the bitmap is freed and the upload reads the
                        // file from disk.
                        bmp.recycle();

                        // picList changes only after the upload succeeds.
                        addImageFile(file.getAbsolutePath());
                    }

                } catch (Exception e) {
                    // Any failure while loading or storing is logged and told to the user, and no
                    // upload is started.
                    e.printStackTrace();
                    Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    public void addImageFile(final String filepath) {

        ServiceTask bt = new ServiceTask(indicator) {
            @Override
            protected RequestHandle doInBackground() {
                // Uploads the stored file for this entrust under the "pic_user_sale" type.
                return ServiceUsages.uploadImage("uploadImage", entrustId, filepath, "pic_user_sale", cityId, this);
            }

            @Override
            public void onFinished(ServiceResult result) {
                if (result.isError()) {
                    StandardErrorHandler.handle(AddPhotoActivity.this, result);
                } else {
                    Pic data = (Pic) result.getData();
                    // The local path is set on the returned Pic so the image viewer can show the
                    // stored file.
                    data.setPicPath(filepath);

                    // With 5 pictures plus the placeholder: removing it leaves 5, adding gives 6,
                    // and updateActivityViews then shows the full text without a placeholder.
                    clearAdding();
                    picList.add(0, data);
                    ActivityManager.getInstance().notifyDataChange("ENTRUST_DETAIL_CHANGE", null);
                    updateActivityViews();
                }
            }
        };
        bt.start();
    }

    private void updateCounter() {
        // With 4 pictures the counter shows the format filled with "2"; at 6 or more it shows the
        // full message.
        if (picList.size() >= MAX_PIC) {
            tvCounter.setText(R.string.entrust_addphoto_counter_full);
        } else {
            tvCounter.setText(String.format(counterFormat, (MAX_PIC - picList.size()) + ""));
        }
    }

    private Dialog dialog;
    View.OnClickListener yesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Asks the system picker for an image; the result comes back with request code 11.
            Intent galleryIntent = new Intent(
                    Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            galleryIntent.setType("image/*");
            startActivityForResult(galleryIntent, 11);
            dialog.dismiss();
        }
    };

    View.OnClickListener noClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Asks the camera app for a photo under request code 12, giving it an output Uri only
            // when FileStore could provide one.
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 指定存放照片的位置
            Uri u = FileStore.getOutputMediaFileUri(AddPhotoActivity.this, "aa");
            if (u != null) {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, u);
            }
            startActivityForResult(cameraIntent, 12);
            dialog.dismiss();
        }
    };

    private void showPhotoAlert() {
        // Yes opens the gallery and no opens the camera.
        dialog = ConfirmDialog.createConfirmDialog(this,
                "请选择", "选择图片或拍照",
                "选择图片", "拍照", yesClickListener, noClickListener);
        dialog.show();
    }

    protected void prepareActivityData() {
        super.prepareActivityData();

        ServiceTask bt = new ServiceTask(pageIndicator) {
            @Override
            protected RequestHandle doInBackground() {
                // Asks for page 1 with a page size of MAX_PIC.
                Input4GetPicList pa = new Input4GetPicList();
                pa.setEntrustId(entrustId);
                pa.setPage("1");
                pa.setPagesize(MAX_PIC + "");

                return ServiceUsages.getPicList("getPicList", this, pa, cityId);
            }

            @Override
            public void onFinished(ServiceResult result) {
                if (result.isError()) {
                    StandardErrorHandler.handle(AddPhotoActivity.this, result);
                } else {
                    M4GetPicList data = (M4GetPicList) result.getData();
                    // Replaces the whole list, so any earlier placeholder or local entry is
                    // dropped.
                    picList = data.getPicList();

                    updateActivityViews();
                }
            }
        };
        bt.start();
    }

    private void clearAdding() {
        // Only a trailing AddIcon is removed; AddIcon is a Pic subtype, which is how it fits in
        // this list.
        if (picList.size() > 0 && picList.get(picList.size() - 1) instanceof EntrustTwoColsAdapter.AddIcon) {
            picList.remove(picList.size() - 1);
        }
    }

    protected void updateActivityViews() {
        super.updateActivityViews();

        clearAdding();

        updateCounter();

        if (picList.size() < MAX_PIC) {
            // The add tile appears only while there is room for another picture.
            picList.add(new EntrustTwoColsAdapter.AddIcon());
        }

        ArrayList<TwoColObj> list = new ArrayList<TwoColObj>();

        // Pairs entries into rows. 3 pictures plus the placeholder give (p0,p1),(p2,add). 2
        // pictures plus the placeholder give (p0,p1),(add,null).
        int j = picList.size();
        for (int i = 0; i < j; i += 2) {
            Pic pic1 = picList.get(i);
            Pic pic2 = null;

            if (picList.size() > i + 1) {
                pic2 = picList.get(i + 1);
            }

            list.add(new TwoColObj(pic1, pic2));
        }

        adapter.setData(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The add tile's view is tagged with the string "add"; picture views carry their Pic as
        // the tag.
        if ("add".equals(v.getTag())) {
            showPhotoAlert();
        } else {
            // Kept in a field so deleteClickListener knows which picture to delete.
            pic = (Pic) v.getTag();
            if (pic != null) {
                // ib1 and ib2 are the delete buttons of the two columns.
                if (v.getId() == R.id.ib1 || v.getId() == R.id.ib2) {
                    dialog = ConfirmDialog.createConfirmDialog(this, getString(com.ixvito.mtho2o.R.string.hint_info), getString(com.ixvito.mtho2o.R.string.sure_you_want_to_delete_this_image),
                            getString(com.ixvito.mtho2o.R.string.sure), getString(com.ixvito.mtho2o.R.string.cancel), deleteClickListener);
                    dialog.show();
                }

                // iv1 and iv2 are the image views; tapping one opens the viewer on every real
                // picture.
                if (v.getId() == R.id.iv1 || v.getId() == R.id.iv2) {
                    int size = picList.size();

                    // Leaves out the trailing placeholder so the viewer gets only real pictures.
                    if (picList.size() > 0 && picList.get(picList.size() - 1) instanceof EntrustTwoColsAdapter.AddIcon) {
                        size = picList.size() - 1;
                    }

                    Bundle bundle = new Bundle();

                    String[] urls = new String[size];
                    for (int i = 0; i < size; i++) {
                        Pic p = picList.get(i);
                        urls[i] = p.getPicPath();

                        // Matched by reference. If the tapped Pic is not found, no "current" key
                        // is put.
                        if (pic == p) {
                            bundle.putInt("current", i);
                        }
                    }

                    bundle.putStringArray("urls", urls);

                    ThisApp.defaultDispatcher.dispatch(Event.make("GO_IMAGEVIEWER", this, bundle));
                }
            }
        }
    }

    private Pic pic;
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picture to delete is read from the pic field set by the last onClick.
            dialog.dismiss();

            ServiceTask bt = new ServiceTask(new DefaultProgressIndicator(AddPhotoActivity.this)) {
                @Override
                protected RequestHandle doInBackground() {
                    Input4DeletePic paramter = new Input4DeletePic();
                    // The entrustId is sent as the estate id, with the picture's own id.
                    paramter.setEstateId(entrustId);
                    paramter.setId(pic.getPicId());

                    return ServiceUsages.deleteEntrustPic("deleteEntrustPic", this, paramter, cityId);
                }

                @Override
                public void onFinished(ServiceResult result) {
                    if (result.isError()) {
                        StandardErrorHandler.handle(AddPhotoActivity.this, result);
                    } else {
                        // After the removal, updateActivityViews adds the placeholder back because
                        // the list is now below the cap.
                        picList.remove(pic);
                        updateActivityViews();
                    }
                }
            };
            bt.start();
        }
    };
}

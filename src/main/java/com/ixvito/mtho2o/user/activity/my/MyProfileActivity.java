/*
 * Shows and edits a user's profile (avatar, display name, sex and mobile), with logout and a jump
 * to the password screen. The UserInfo read from the intent extra "data", or restored from saved
 * state, drives every view through updateActivityViews, which finishes the activity when it is
 * null. One onClick handles every tap, including the buttons inside the two edit dialogs. Each
 * edit runs an "updateUser" service task, copies the sent value into data, saves it through
 * UserLocal and redraws. A new avatar goes from gallery (request 0) or camera (1) through a crop
 * (999), then an upload task chained to an update task.
 */
package com.ixvito.mtho2o.user.activity.my;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.file.FileStore;
import com.eagletsoft.mobi.common.image.ImageLoader;
import com.eagletsoft.mobi.common.image.ImageUtil;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.fragment.ConfirmDialog;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.entrust.Pic;
import com.ixvito.mtho2o.model.user.Input4UpdateUserInfo;
import com.ixvito.mtho2o.model.user.UserInfo;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.ThirdActionBarActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/*
	更新个人信息
 */
public class MyProfileActivity extends ThirdActionBarActivity implements OnClickListener {

	private View btnExit;
	private View btnChangepwd;

	/**
	 * Holds the latest decoded or cropped image between onActivityResult calls; the upload task
	 * later reads it and hands it to ivImage.
	 */
	private Bitmap bmp;

	/**
	 * Shared by the logout confirmation and the photo-source prompt; whichever was created last is
	 * the one the listeners dismiss.
	 */
	private Dialog dialog;

	private Dialog confirmSexDialog;

	private Dialog confirmNameDialog;

	private View buttonImage;

	private View buttonName;

	private View buttonSex;

	private TextView tvName;

	private TextView tvSex;

	private ImageView ivImage;

	private EditText nameInput;

	private TextView tvMobile;

	/**
	 * The profile being edited; every successful update mutates this object in place and saves it
	 * through UserLocal.
	 */
	private UserInfo data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myprofile);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		updateTitle(getString(R.string.my_profile));

		// May be null if the caller sent no extra; updateActivityViews then closes the screen.
		data = (UserInfo) getIntent().getSerializableExtra("data");
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Replaces the intent value after recreation, so edits made before a rotation survive.
		data = (UserInfo) restoreState(savedInstanceState, "data");

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState, "data", data);
	}

	@Override
	protected void initActivityViews() {
		super.initActivityViews();

		ivImage = (ImageView) findViewById(R.id.iv_image);
		buttonImage = findViewById(R.id.button_image);
		buttonName = findViewById(R.id.button_name);
		buttonSex = findViewById(R.id.button_sex);

		tvName = (TextView) findViewById(R.id.tv_name);
		tvSex = (TextView) findViewById(R.id.tv_sex);
		tvMobile = (TextView) findViewById(R.id.tv_mobile);

		btnExit = findViewById(R.id.btn_exit);

		btnChangepwd = findViewById(R.id.btn_changepwd);

		// Must run before any name tap: it assigns nameInput, which onClick and setName use.
		confirmNameDialog = createConfirmNameDialog();

		confirmSexDialog = createConfirmSexDialog();

		// All listeners point at this activity; onClick tells the sources apart by view id.
		btnExit.setOnClickListener(this);
		buttonImage.setOnClickListener(this);
		buttonName.setOnClickListener(this);
		buttonSex.setOnClickListener(this);
		btnChangepwd.setOnClickListener(this);
	}

	@Override
	protected void prepareActivityData() {
		super.prepareActivityData();

		updateActivityViews();
	}

	@Override
	protected void updateActivityViews() {
		super.updateActivityViews();
		// Without a profile there is nothing to show or update, so the screen closes instead of
		// failing on data later.
		if (data == null) {
			finish();
			return;
		}

		ImageLoader.load(this, data.getUserPic(), ivImage,
				R.drawable.user_placeholder);

		tvName.setText(data.getDisplayName());
		// Sex is a code: "0" shows female, "1" male, and any other value, including null, leaves
		// the label blank.
		tvSex.setText("");
		if("0".equals(data.getSex())){
			tvSex.setText(com.ixvito.mtho2o.R.string.female);
		}else if("1".equals(data.getSex())){
			tvSex.setText(com.ixvito.mtho2o.R.string.male);
		}
		tvMobile.setText(data.getMobile());
	}

	/**
	 * Runs after the user confirms logout: the server logout must succeed before local user data
	 * is cleared and the screen closes; on error the user stays signed in.
	 */
	OnClickListener yesClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			dialog.dismiss();

			XServiceTaskManager taskManager = new XServiceTaskManager(
					new DefaultProgressIndicator(MyProfileActivity.this));
			taskManager.addTask(new XServiceTask("logout") {
				@Override
				protected RequestHandle doInBackground() {
					return ServiceUsages.logout("logout", this);
				}

				@Override
				public void onFinished(String tag, ServiceResult result) {
					if (result.isError()) {
						StandardErrorHandler.handle(MyProfileActivity.this,
								result);
					} else {
						UserLocal.getInstance().exit();
						
						finish();
					}
				}
			});
			taskManager.start();
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == btnExit.getId()) {
			logout();
		} else if (v.getId() == btnChangepwd.getId()) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("change", true);
			ThisApp.defaultDispatcher.dispatch(Event.make("GO_CHANGE_PASSWORD", this, bundle));
		} else if (v.getId() == buttonName.getId()) {
			// Clears text left from an earlier attempt, since the same dialog instance is reused.
			nameInput.setText("");
			confirmNameDialog.show();
		} else if (v.getId() == buttonSex.getId()) {
			// Preselects the row for the current code so the dialog reflects the stored value; for
			// an unknown code the previous selection is left as is.
			if("0".equals(this.data.getSex())){
				confirmSexDialog.findViewById(R.id.llFamale).setSelected(true);
				confirmSexDialog.findViewById(R.id.tvFamale).setSelected(true);
				confirmSexDialog.findViewById(R.id.llMale).setSelected(false);
				confirmSexDialog.findViewById(R.id.tvMale).setSelected(false);
			}else if("1".equals(this.data.getSex())){
				confirmSexDialog.findViewById(R.id.llMale).setSelected(true);
				confirmSexDialog.findViewById(R.id.tvMale).setSelected(true);
				confirmSexDialog.findViewById(R.id.llFamale).setSelected(false);
				confirmSexDialog.findViewById(R.id.tvFamale).setSelected(false);
			}
			confirmSexDialog.show();
		} else if (v.getId() == buttonImage.getId()) {
			showPhotoAlert();
		} else if(v.getId() == R.id.btn_confirm){
			setName();
		} else if(v.getId() == R.id.btn_cancle){
			confirmNameDialog.dismiss();
		} else if(v.getId() == R.id.llMale){
			// The sex code comes from the tag on the tapped row, so the layout tags must hold "0"
			// or "1" to match updateActivityViews.
			setSex(v.getTag().toString());
		} else if(v.getId() == R.id.llFamale){
			setSex(v.getTag().toString());
		}
	}

	private Dialog createConfirmNameDialog() {
		Dialog dialog = new Dialog(this, R.style.self_dialog);
		dialog.setContentView(R.layout.dialog_update_name);
		// 获得dialog的window窗口
		Window dialogWindow = dialog.getWindow();

		// 获得window窗口的属性
		android.view.WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// 获取屏幕宽度
		int screanWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Makes the dialog span the full display width in pixels instead of its default width.
		lp.width = screanWidth;// 设置宽度

		dialogWindow.setAttributes(lp);
		View btnCancel = dialog.findViewById(R.id.btn_cancle);
		View btnYes = dialog.findViewById(R.id.btn_confirm);
		btnCancel.setOnClickListener(this);
		btnYes.setOnClickListener(this);
		
		// Kept as a field because setName reads the typed text after the dialog was built.
		nameInput = (EditText) dialog.findViewById(R.id.et_name);
		return dialog;
	}

	private Dialog createConfirmSexDialog() {
		Dialog dialog = new Dialog(this, R.style.self_dialog);
		dialog.setContentView(R.layout.dialog_update_sex);
		// 获得dialog的window窗口
		Window dialogWindow = dialog.getWindow();

		// 获得window窗口的属性
		android.view.WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// 获取屏幕宽度
		int screanWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Same full-width sizing as the name dialog.
		lp.width = screanWidth;// 设置宽度

		dialogWindow.setAttributes(lp);
		View llMale = dialog.findViewById(R.id.llMale);
		View llFemale = dialog.findViewById(R.id.llFamale);
		llMale.setOnClickListener(this);
		llFemale.setOnClickListener(this);
		return dialog;
	}
	private void logout() {

		dialog = ConfirmDialog.createConfirmDialog(this,
				getString(com.ixvito.mtho2o.R.string.hint_info),  getString(R.string.my_profile_logout),
				yesClickListener);

		dialog.show();
	}

	OnClickListener galleryClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Request code 0 marks a gallery pick in onActivityResult.
			Intent iGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
			iGallery.setType("image/*");
			startActivityForResult(iGallery, 0);
			dialog.dismiss();
		}
	};
	OnClickListener cameraClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent iCamera = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			iCamera.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

			// When a file URI is available the camera writes the full image there; otherwise no
			// output is set and the result is read from the returned intent.
			Uri file = FileStore.getOutputMediaFileUri(MyProfileActivity.this, "aa");
			if (file != null) {
				iCamera.putExtra(MediaStore.EXTRA_OUTPUT, file);
				iCamera.putExtra("return-data", true);
			}
			// Request code 1 marks a camera capture; it is handled the same way as code 0.
			startActivityForResult(iCamera, 1);
			dialog.dismiss();
		}
	};

	private void showPhotoAlert() {
		dialog = ConfirmDialog.createConfirmDialog(this, "请选择",
				"选择图片或拍照", "选择图片", "拍照", galleryClickListener,
				cameraClickListener);
		dialog.show();
	}
	/**
	 * Sends only the user id and new sex code; the value is stored in the task context so
	 * onFinished applies exactly what was sent.
	 */
	private void setSex(final String sex) {
		XServiceTaskManager taskManager = new XServiceTaskManager(
				new DefaultProgressIndicator(this));
		taskManager.addTask(new XServiceTask("updateUser") {

			@Override
			protected RequestHandle doInBackground() {
				Input4UpdateUserInfo change = new Input4UpdateUserInfo();
				change.setUserId(data.getUserId());
				change.setSex(sex);

				getContext().put("change", change);

				return ServiceUsages.updateUserInfo("updateUser", this, change);
			}

			@Override
			public void onFinished(String tag, ServiceResult result) {
				if (result.isError()) {
					StandardErrorHandler.handle(
							MyProfileActivity.this, result);
				} else {
					confirmSexDialog.dismiss();
					// Reads back the stored request instead of the sex argument, keeping local
					// data equal to the server request.
					Input4UpdateUserInfo change = (Input4UpdateUserInfo) getContext().get(
							"change");
					
					data.setSex(change.getSex());
					UserLocal.getInstance().updateUserIno(data);
					updateActivityViews();
				}
			}
		});
		taskManager.start();
	}
	private void setName() {
		// Null, empty and whitespace-only text are rejected with a hint; any other text is sent
		// unchanged, so " Ann " keeps its spaces.
		if(StringUtils.isBlank(nameInput.getText().toString())){
			Toast.makeText(this, "请输入您的称呼", Toast.LENGTH_SHORT).show();
			return;
		}
		XServiceTaskManager taskManager = new XServiceTaskManager(
				new DefaultProgressIndicator(this));
		taskManager.addTask(new XServiceTask("updateUser") {

			@Override
			protected RequestHandle doInBackground() {
				Input4UpdateUserInfo change = new Input4UpdateUserInfo();
				change.setUserId(data.getUserId());
				// The name is read when the task runs, not when the button was tapped.
				change.setDisplayName(nameInput.getText().toString());

				getContext().put("change", change);

				return ServiceUsages.updateUserInfo("updateUser", this, change);
			}

				@Override
				public void onFinished(String tag, ServiceResult result) {
					if (result.isError()) {
						StandardErrorHandler.handle(
								MyProfileActivity.this, result);
					} else {
						confirmNameDialog.dismiss();
						Input4UpdateUserInfo change = (Input4UpdateUserInfo) getContext().get(
								"change");
						
						// Only after server success is the name written locally and the dialog
						// closed; on error the dialog stays open for another try.
						data.setDisplayName(change.getDisplayName());
						UserLocal.getInstance().updateUserIno(data);
						updateActivityViews();
					}
				}
		});
		taskManager.start();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 0 gallery, 1 camera, 999 the crop started by startPhotoZoom.
		switch (requestCode) {
		case 0:
		case 1: {
			try {
				// The previous bitmap, unless shown, is recycled before the field is replaced, so
				// only one decoded image is held at a time.
				if (bmp != null)
					bmp.recycle();
				if (resultCode == RESULT_OK) {
					Uri uri = null;
					// Source order: a bitmap in the "data" extra first, then a content URI, and
					// finally the path FileStore keeps for the camera output.
					if (data != null && data.hasExtra("data")) {
						bmp = (Bitmap) data.getExtras().get("data");
						bmp = ImageUtil.ratio(bmp);
					} else if (data != null && data.getData() != null) {
						uri = data.getData();
						bmp = ImageUtil
								.fixRotationAndCompress(this, uri);
					} else {
						uri = FileStore.currentUri;
						bmp = ImageUtil.fixRotationAndCompress(
								this, FileStore.currentPath);
					}

					// The decoded image is also written to a millisecond-named jpg under temp/, so
					// a URI exists for the crop even when only a bitmap came back.
					File tempDir = new File(
							FileStore.getDiskDir(getApplicationContext()),
							"temp/");
					if (!tempDir.exists()) {
						tempDir.mkdirs();
					}
					File file = new File(tempDir,
							System.currentTimeMillis() + ".jpg");
					ImageUtil.storeImage(bmp, file.getAbsolutePath());

					// A gallery or camera URI is preferred; the temp file is the fallback crop
					// input.
					if (uri == null) {
						uri = Uri.fromFile(file);
					}
					startPhotoZoom(uri);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
			}
		}
			break;
		case 999: {
			// Here data is the returned intent, which shadows the field; the profile is taken
			// through this.data below.
			if (data == null) {
				return;
			}

			final UserInfo userData = this.data;

			Bundle extras = data.getExtras();
			if (extras != null) {
				if (bmp != null) {
					bmp.recycle();
				}
				// The crop was asked to return its result in the "data" extra, so the cropped
				// bitmap is read from there.
				bmp = extras.getParcelable("data");
				if (bmp != null) {
					XServiceTaskManager taskManager = new XServiceTaskManager(
							new DefaultProgressIndicator(this));
					// Two tasks share one context: "upload" stores the server's Pic under "pic"
					// and "updateUser" reads it, so they must stay in this order.
					taskManager.addTask(new XServiceTask("upload") {
						@Override
						protected RequestHandle doInBackground() {

							try {
								File tempDir = new File(
										FileStore.getDiskDir(MyProfileActivity.this.getApplicationContext()),
										"chat/"
												+ userData.getUserId());
								// The image is saved under chat/<userId>/ with a millisecond name
								// before upload, since the upload call takes a file path.
								tempDir.mkdirs();

								File file = new File(tempDir,
										System.currentTimeMillis() + ".jpg");
								ImageUtil.storeImage(bmp,
										file.getAbsolutePath());

								return ServiceUsages
										.uploadImage(
												"upload",
												userData.getUserId(),
												file.getAbsolutePath(),
												"pic_user_head",
												MyProfileActivity.this.cityId,
												this);
							} catch (Exception e) {
								e.printStackTrace();

								// A failed local save is reported as an error result through
								// process, so onFinished shows the error instead of waiting on a
								// request.
								ServiceResult r = new ServiceResult();
								r.setError(true);
								process("upload", r);

								return null;
							}
						}

						@Override
						public void onFinished(String tag,
								ServiceResult result) {
							if (result.isError()) {
								StandardErrorHandler.handle(
										MyProfileActivity.this,
										result);
							} else {
								// The preview is updated only after the upload succeeds.
								Pic pic = (Pic) result.getData();
								
								ivImage.setImageBitmap(bmp);
								// The image view holds it now, so the next pick must not recycle it.
								bmp = null;

								getContext().put("pic", pic);
							}
						}
					}).addTask(new XServiceTask("updateUser") {

						@Override
						protected RequestHandle doInBackground() {
							Pic pic = (Pic) getContext().get("pic");

							Input4UpdateUserInfo change = new Input4UpdateUserInfo();
							change.setUserId(userData.getUserId());
							// The profile stores the picture's relative path produced by Pic, not
							// the local file path.
							change.setUserPic(pic.makeRelativePath());

							getContext().put("change", change);

							return ServiceUsages.updateUserInfo("updateUser",
									this, change);
						}

						@Override
						public void onFinished(String tag,
								ServiceResult result) {
							if (result.isError()) {
								StandardErrorHandler.handle(
										MyProfileActivity.this,
										result);
							} else {
								Input4UpdateUserInfo change = (Input4UpdateUserInfo) getContext()
										.get("change");

								// userData is the same object as the field data, so
								// updateActivityViews below sees the new picture path.
								userData.setUserPic(change.getUserPic());
								UserLocal.getInstance().updateUserIno(userData);
								updateActivityViews();
							}
						}
					});
					taskManager.start();
				}
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Asks the system crop action for a 1:1 region scaled to 500 by 500 pixels and returned as a
	 * bitmap; the result arrives with request code 999.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 999);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

/*
 * Runs one load pass per opening: prepareActivityData queues the detail load, any loads a subclass
 * adds, a favourite check for a logged-in user and the visit count, then starts them together.
 * When the detail arrives it is stored in data and updateActivityViews calls showDetail, which
 * rebuilds rec and fills the views through show; rec then goes into the browse history. The fields
 * data, rec and fav are shared by the loads, the redraw and the button handlers. Subclasses change
 * what is loaded and drawn by overriding loadDetail, visit, addTasks and showDetail.
 */
package com.ixvito.mtho2o.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eagletsoft.mobi.common.activity.ActivityManager;
import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.image.ImageLoader;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultPageLoadingProgressIndicator;
import com.eagletsoft.mobi.common.service.progress.DefaultProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.favorite.FavoriteDbHelper;
import com.ixvito.mtho2o.favorite.HistoryDbHelper;
import com.ixvito.mtho2o.favorite.PropertyRec;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.favobj.Input4FavObj;
import com.ixvito.mtho2o.model.favobj.M4IsFavObj;
import com.ixvito.mtho2o.model.linkage.LinkageDetail;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.my.LoginDialogActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * A new-home project, opened by GO_PROPERTY ("id" the linkage id, "title", "cityId"; from an
 * agent's chat card also "agentId" and "agentName"): its pictures, price and address (the map),
 * favourite on and off, booking a viewing. Each opening counts a visit and goes into the browse
 * history. SecondPropertyActivity shows a listing the same way.
 */
public class PropertyActivity extends ThirdActionBarActivity {

	/**
	 * The object's id from the "id" extra: a linkage id here, a listing id in
	 * SecondPropertyActivity.
	 */
	protected String id;
	/** "1" a project, "2" a listing: the kind of object for favourites, agents and viewings. */
	protected String type = "1";
	/** null for a project, "S" or "R" for a listing. */
	protected String saleType;
	/** The detail from the server. */
	protected Serializable data;
	/** The shown property as browse history and favourites keep it (made by showDetail). */
	protected PropertyRec rec;
	/**
	 * Filled by show from the detail's text values; an empty or unparsable value becomes 0.0.
	 */
	private double latitude, longitude;
	private String address;
	/**
	 * Whether the current user has this object as a favourite. It stays false until isFavObj
	 * answers, and it is flipped only after a favourite change succeeds.
	 */
	private boolean fav;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the book button is looked up below.
		setContentView(R.layout.activity_property);
		id = getIntent().getExtras().getString("id");
		// StringUtils.isEmpty is true for null and "", so either case falls back to the city
		// currently chosen in CityLocal.
		if (StringUtils.isEmpty(cityId)) {
			cityId = CityLocal.getInstance().getCurrent();
		}
		updateTitle(getIntent().getStringExtra("title"));
		// From an agent's card, the book button names that agent.
		if (getIntent().hasExtra("agentId")) {
			((TextView) findViewById(R.id.btn_book)).setText(getString(R.string.detail_book_invite, getIntent().getStringExtra("agentName")));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState, "data", data);
		// fav is saved next to data so a recreated screen shows the same favourite state.
		outState.putBoolean("fav", fav);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		data = restoreState(savedInstanceState, "data");
		fav = savedInstanceState.getBoolean("fav");
	}

	@Override
	protected void prepareActivityData() {
		super.prepareActivityData();
		// One manager runs every load with a page-loading indicator. It is started only once,
		// after the visit task is added, so every task has to be added before that point.
		XServiceTaskManager manager = new XServiceTaskManager(new DefaultPageLoadingProgressIndicator(this));
		manager.addTask(new XServiceTask("loadDetail") {
			@Override
			protected RequestHandle doInBackground() {
				return loadDetail(this);
			}

			@Override
			public void onFinished(String tag, ServiceResult result) {
				if (result.isError()) {
					StandardErrorHandler.handle(PropertyActivity.this, result);
				} else {
					// Kept as Serializable so onSaveInstanceState can store it.
					data = (Serializable) result.getData();
					// This must come before the history insert: showDetail, called from
					// updateActivityViews, builds the rec that is inserted.
					updateActivityViews();
					HistoryDbHelper helper = new HistoryDbHelper(PropertyActivity.this);
					helper.insert(rec);
					helper.close();
					// Screens listening for this key can refresh their history list with the new
					// rec.
					ActivityManager.getInstance().notifyDataChange("PROPERTY_HISTORY_CHANGE", rec);
				}
			}
		});
		// A subclass's loads are queued right after the detail load and before the favourite
		// check.
		addTasks(manager);
		// Without a logged-in user the favourite check is skipped, and fav keeps its default or
		// restored value.
		if (UserLocal.getInstance().getCurrent() != null) {
			manager.addTask(new XServiceTask("isFavObj") {
				@Override
				protected RequestHandle doInBackground() {
					Input4FavObj input = new Input4FavObj();
					input.setObjId(id);
					input.setType(type);
					input.setSaleType(saleType);
					return ServiceUsages.isFavObj(getTag(), this, input, cityId);
				}

				@Override
				public void onFinished(String tag, ServiceResult result) {
					if (result.isError()) {
						StandardErrorHandler.handle(PropertyActivity.this, result);
					} else {
						// Only an isFav of 1 counts as a favourite; any other value means it is
						// not one.
						fav = ((M4IsFavObj) result.getData()).getIsFav() == 1;
						// The redraw does nothing until data is set, so a favourite answer that
						// arrives before the detail shows once the detail comes in.
						updateActivityViews();
					}
				}
			});
		}
		manager.addTask(new XServiceTask("visit") {
			@Override
			protected RequestHandle doInBackground() {
				return visit(this);
			}

			// The visit count's result is ignored; an error is not shown.
			@Override
			public void onFinished(String tag, ServiceResult result) {
			}
		}).start();
	}

	/**
	 * Overridden by SecondPropertyActivity to load a listing instead of a project.
	 */
	protected RequestHandle loadDetail(XServiceTask task) {
		return ServiceUsages.getLinkageDetail(task.getTag(), task, id, cityId);
	}

	protected RequestHandle visit(XServiceTask task) {
		return ServiceUsages.updatePropertyVisit(task.getTag(), task, id, cityId);
	}

	/** Adds the loads that follow the detail's. */
	protected void addTasks(XServiceTaskManager manager) {
	}

	/**
	 * Every finished load calls this method, and each call rebuilds rec and redraws the whole
	 * detail from data.
	 */
	@Override
	protected void updateActivityViews() {
		super.updateActivityViews();
		if (data != null) {
			showDetail();
			TextView tvFavorite = (TextView) findViewById(R.id.tv_favorite);
			tvFavorite.setText(fav ? R.string.detail_favorited : R.string.detail_favorite);
			tvFavorite.setSelected(fav);
		}
	}

	/**
	 * Projects are kept in rec with sale type "N". For example, a linkage price of "0" shows the
	 * zero-price text; any other value is formatted by CityLocal as a sale ("S") price with no
	 * area.
	 */
	protected void showDetail() {
		LinkageDetail detail = (LinkageDetail) data;
		rec = new PropertyRec();
		rec.setSaleType("N");
		rec.setPrice(detail.getLinkagePrice());
		String price = "0".equals(detail.getLinkagePrice()) ? getString(R.string.property_new_zero_price)
				: getString(R.string.detail_price_new, CityLocal.getInstance().getPrice(detail.getPropertyType(), "S", detail.getLinkagePrice(), null));
		// The info line is the property type's name, a space, then the linkage title.
		show(detail.getLinkageName(), price, CityLocal.getInstance().getPropertyType(detail.getPropertyType()) + " " + detail.getLinkageTitle(),
				detail.getPicList(), detail.getLatitude(), detail.getLongitude(), detail.getLinkageAddress());
	}

	/**
	 * Shows what projects and listings both have, and completes rec with it.
	 */
	protected void show(String name, String price, String info, List<String> pics, String latitude, String longitude, String address) {
		// Fills the fields that projects and listings share; a subclass's showDetail creates rec
		// before calling this method.
		rec.setUserId(UserLocal.getInstance().getCurrentUserId());
		rec.setPropId(id);
		rec.setCityId(cityId);
		rec.setDicName(name);
		this.latitude = NumberUtils.toDouble(latitude);
		this.longitude = NumberUtils.toDouble(longitude);
		this.address = address;
		((TextView) findViewById(R.id.tv_name)).setText(name);
		((TextView) findViewById(R.id.tv_price)).setText(price);
		((TextView) findViewById(R.id.tv_info)).setText(info);
		((TextView) findViewById(R.id.tv_address)).setText(address);
		// A null picture list is treated as empty. The array is final because each click listener
		// captures it.
		final String[] urls = pics == null ? new String[0] : pics.toArray(new String[0]);
		// The first picture is used as rec's thumbnail; it is null when there are no pictures.
		rec.setPic(urls.length > 0 ? urls[0] : null);
		LinearLayout llPics = (LinearLayout) findViewById(R.id.ll_pics);
		// show runs on every redraw, so the old pictures are removed first to avoid adding them
		// twice.
		llPics.removeAllViews();
		for (int i = 0; i < urls.length; i++) {
			// A final copy of the index for the click listener below.
			final int current = i;
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Each picture is 160 dp wide, converted to pixels and truncated: at density 1.5 it is
			// 240 px, at 2.0 it is 320 px.
			llPics.addView(iv, new LinearLayout.LayoutParams((int) (160 * getResources().getDisplayMetrics().density),
					LinearLayout.LayoutParams.MATCH_PARENT));
			ImageLoader.load(this, urls[i], iv, R.drawable.placeholder);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putStringArray("urls", urls);
					// The image viewer gets all the URLs and the index of the picture tapped.
					bundle.putInt("current", current);
					ThisApp.defaultDispatcher.dispatch(Event.make("GO_IMAGEVIEWER", PropertyActivity.this, bundle));
				}
			});
		}
		// The detail area stays hidden until the first successful show.
		findViewById(R.id.ll_detail).setVisibility(View.VISIBLE);
	}

	public void onMap(View v) {
		Bundle bundle = new Bundle();
		bundle.putDouble("latitude", latitude);
		bundle.putDouble("longitude", longitude);
		// The address key is capitalised as "Address", unlike the coordinate keys.
		bundle.putString("Address", address);
		ThisApp.defaultDispatcher.dispatch(Event.make("GO_THIRDPATH_MAP", this, bundle));
	}

	/**
	 * Saves or drops the favourite on the server, then on the device; logs in first.
	 */
	public void onFavorite(View v) {
		// After login, onActivityResult calls this method again.
		if (UserLocal.getInstance().getCurrent() == null) {
			ThisApp.defaultDispatcher.dispatch(Event.make("GO_LOGIN", this, null));
			return;
		}
		new XServiceTaskManager(new DefaultProgressIndicator(this, getString(R.string.loading_title))).addTask(new XServiceTask("favorite") {
			@Override
			protected RequestHandle doInBackground() {
				// The current fav value decides which call is made: unfavorite when it is set,
				// favorite when it is not.
				return fav ? ServiceUsages.unfavorite(getTag(), this, id, type, saleType, cityId)
						: ServiceUsages.favorite(getTag(), this, id, type, saleType, cityId);
			}

			@Override
			public void onFinished(String tag, ServiceResult result) {
				if (result.isError()) {
					StandardErrorHandler.handle(PropertyActivity.this, result);
				} else {
					FavoriteDbHelper helper = new FavoriteDbHelper(PropertyActivity.this);
					// The user id is refreshed because the user may have logged in after show put
					// it into rec.
					rec.setUserId(UserLocal.getInstance().getCurrentUserId());
					if (fav) {
						// Removal is keyed by user, id and rec's sale type, which is "N" for
						// projects.
						helper.remove(rec.getUserId(), id, rec.getSaleType());
					} else {
						helper.insert(rec);
					}
					helper.close();
					// fav flips only after both the server and the local store have changed; on an
					// error it stays as it was.
					fav = !fav;
					updateActivityViews();
				}
			}
		}).start();
	}

	/**
	 * Books a viewing (from an agent's card: invites that agent); logs in first through the
	 * login dialog, which then books.
	 */
	public void onBook(View v) {
		// The same bundle is used whether the booking starts now or after the login dialog.
		Bundle bundle = new Bundle();
		bundle.putString("objId", id);
		bundle.putString("saleType", saleType);
		bundle.putString("propertyType", rec.getPropertyType());
		bundle.putString("dicId", id);
		bundle.putString("dicName", rec.getDicName());
		// type "1" or "2" becomes witType 1 or 2.
		bundle.putInt("witType", Integer.parseInt(type));
		bundle.putString("cityId", cityId);
		// Coming from an agent's card, the booking follows the invite flow with that agent.
		if (getIntent().hasExtra("agentId")) {
			bundle.putString("flowId", "invite");
			bundle.putString("inviteAgentId", getIntent().getStringExtra("agentId"));
		}
		if (UserLocal.getInstance().getCurrent() == null) {
			Intent it = new Intent(this, LoginDialogActivity.class);
			it.putExtras(bundle);
			it.putExtra("eventKey", "GO_APPOINTMENT");
			startActivity(it);
		} else {
			ThisApp.defaultDispatcher.dispatch(Event.make("GO_APPOINTMENT", this, bundle));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// 9: GO_LOGIN from onFavorite
		if (requestCode == 9 && resultCode == 1) {
			// The view argument is not used, so null is passed.
			onFavorite(null);
		}
	}
}

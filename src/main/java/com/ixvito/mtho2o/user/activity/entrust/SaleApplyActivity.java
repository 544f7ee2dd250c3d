/*
 * A signed-in user files a sale or rental entrust for a property on this screen. The action-bar
 * selector sets saleType. The header selector sets propertyType, and together the two fix the
 * price title and unit. The building comes back from QueryBuildingActivity through
 * onActivityResult and is held in estateItem, and a wheel in a popup fills the room and
 * sitting-room counts. onConfirm checks the inputs and fills an In4AddOtoSaleEntrust, then a
 * ServiceTask sends it to the sale or rent service and dispatches a success event carrying the
 * returned entrust id.
 */
package com.ixvito.mtho2o.user.activity.entrust;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.fragment.checkable.CheckableImageView;
import com.eagletsoft.mobi.common.fragment.checkable.OnCheckedChangeListener;
import com.eagletsoft.mobi.common.fragment.selectable.OnSelectedChangeListener;
import com.eagletsoft.mobi.common.fragment.selectable.SelectableGroupLayout;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.ServiceTask;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.fragment.wheel.HouseLayoutWheelView;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.Area;
import com.ixvito.mtho2o.model.City;
import com.ixvito.mtho2o.model.SubArea;
import com.ixvito.mtho2o.model.estate.EstateItem;
import com.ixvito.mtho2o.model.estate.In4AddOtoSaleEntrust;
import com.ixvito.mtho2o.model.estate.M4AddOtoSaleEntrust;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.CustomActionBar;
import com.ixvito.mtho2o.user.activity.house.QueryBuildingActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * 发售申请
 */
public class SaleApplyActivity extends CustomActionBar implements OnCheckedChangeListener {

    // 当前选中的物业类型
    private int selectedHeader = View.NO_ID;
    // 房屋类型选择器
    private SelectableGroupLayout header;
    // action bar 选择器
    private SelectableGroupLayout actionBarTitle;
    // 房屋户型选择器
    private HouseLayoutWheelView wheel;
    // 户型选择弹窗
    private PopupWindow popupWindow;
    // 房屋户型选择器布局
    private View rlHouseLayout;
    // 小区名称
    private TextView tvCommunity;
    // 租售类型，售/租
    private String saleType;
    // 物业类型
    private String propertyType;
    // 期望价格标题
    private TextView tvPriceTitle;
    // 户型
    private EditText etRoom;
    // 厅
    private EditText etSittingRoom;
    // 面积
    private EditText etBuildarea;
    // 小区名称选择布局
    private View flBuilding;
    // 评论
    private EditText etComment;
    // 详细地址
    private EditText etDetailAddress;
    // 预期出售/租
    private EditText etExpectedPrice;
    // 租售价标单位
    private TextView tvPriceUnit;
    // 区域显示控件
    TextView tvArea;
    // 区域标题
    String areaTitle;
    // 子区域标题
    String subAreaTitle;
    // 存放租售参数
    private In4AddOtoSaleEntrust inParamters;
    private EstateItem estateItem;//楼盘资料
    //评论布局
    private View flComment;
    /**
     * Checkbox that flComment toggles; when checked, the comment input area is hidden.
     */
    private CheckableImageView cvComment;
    //评论消息
    private TextView tvCommentsMessage;
    /**
     * Comment length limit read from resources; the counter shows this limit minus the typed
     * length.
     */
    private int commentMaxLenght;
    private View commentLayout;
    /**
     * Format string that takes one integer, the number of characters left.
     */
    private String commentLabelFromat;
    // 主滚动布局
    private ScrollView slMain;
    // 物业类型按钮
    private View btnHousing;
    private View btnOffice;
    private View btnShop;

    /**
     * Only saleType is kept across recreation; the property type, the chosen building and the
     * typed inputs are not saved here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("saleType", saleType);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so the saved value replaces the one read from the launch
        // intent.
        saleType = savedInstanceState.getString("saleType");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    @SuppressLint("InflateParams")
    public View getCustomActionBarView() {
        // Inflated without a parent. This is the only place actionBarTitle is assigned, so
        // initActivityViews depends on this having run first.
        actionBarTitle = (SelectableGroupLayout) getLayoutInflater().inflate(R.layout.action_bar_sale_apply, null);
        return actionBarTitle;
    }

    @Override
    public boolean showHomeUp() {
        return true;
    }

    /**
     * 跳转找小区名称
     */
    public void onSearchBuilding(View view) {
        // 构造传递参数
        Bundle bundle = new Bundle();
        // propertyType is sent under two keys that hold the same value.
        bundle.putString("PROPERTY_TYPE", propertyType); // 物业类型
        bundle.putString("PROPERTY_SALE_TYPE", saleType); // 物业租售
        bundle.putBoolean("forInput", true);  // 输入参数
        bundle.putBoolean("search_existing_building_only", true);    // 仅查询已有楼盘
        bundle.putString("propertyType", propertyType); //物业类型

        Intent intent = new Intent(this, QueryBuildingActivity.class);
        intent.putExtras(bundle);
        // onActivityResult checks request code 14 to take back the chosen building.
        startActivityForResult(intent, 14);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_apply);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // With no extras or no such key, saleType stays null and the form opens on rent.
            saleType = bundle.getString("PROPERTY_SALE_TYPE");
        }

    }

    @Override
    protected void initActivityViews() {
        super.initActivityViews();

        // 未登录时跳转到登录
        if (UserLocal.getInstance().getCurrent() == null) {
            // The event is only dispatched; the setup below still runs on this screen.
            ThisApp.defaultDispatcher.dispatch(Event.make("GO_LOGIN", this, new Bundle()));
        }

        // 房间数量选择器
        wheel = (HouseLayoutWheelView) getLayoutInflater().inflate(R.layout.view_room_wheel, null);
        // The wheel is inflated once here and later becomes the popup's content.
        wheel.setOnValueChanageListner(wheelValueChange);
        wheel.setOnConfirmListner(onWheelConfirm);

        // 区域显示
        tvArea = (TextView) findViewById(R.id.tv_area);
        flBuilding = findViewById(R.id.fl_building);
        areaTitle = getString(R.string.area_title);
        subAreaTitle = getString(R.string.subarea_title);

        // 单位
        tvPriceTitle = (TextView) findViewById(R.id.tv_price_title);
        tvPriceUnit = (TextView) findViewById(R.id.tv_price_unit);
        // 房屋类型选择器
        header = (SelectableGroupLayout) findViewById(R.id.selectedLayout);
        // 小区名称
        tvCommunity = (TextView) findViewById(R.id.tv_community);
        etDetailAddress = (EditText) findViewById(R.id.et_detail_address);
        // 户型
        etRoom = (EditText) findViewById(R.id.et_room);
        etRoom.setOnClickListener(onRoomClick);
        // 厅
        etSittingRoom = (EditText) findViewById(R.id.et_sitting_room);
        etSittingRoom.setOnClickListener(onRoomClick);
        // 面积
        etBuildarea = (EditText) findViewById(R.id.et_buildarea);
        // 预期出售/租金
        etExpectedPrice = (EditText) findViewById(R.id.et_expected_price);
        // 评论
        etComment = (EditText) findViewById(R.id.et_comment);
        cvComment = (CheckableImageView) findViewById(R.id.cv_comment);
        tvCommentsMessage = (TextView) findViewById(R.id.tv_comments_message);
        commentLayout = findViewById(R.id.ll_comment);
        flComment = findViewById(R.id.fl_comment);
        rlHouseLayout = findViewById(R.id.rl_house_layout);
        slMain = (ScrollView) findViewById(R.id.sl_main);

        // 事件
        cvComment.setOnCheckedChangeListener(this);
        // actionBarTitle must already exist at this point; see getCustomActionBarView.
        actionBarTitle.setOnSelectedChangeListener(onTitleChange);
        header.setOnSelectedChangeListener(onHeaderChange);

        btnHousing = findViewById(R.id.btn_housing);
        btnOffice = findViewById(R.id.btn_office);
        btnShop = findViewById(R.id.btn_shop);

        // 默认选项
        cvComment.setChecked(false);

        // 评论剩余字数提示
        commentLabelFromat = getString(R.string.selling_comments_message);
        commentMaxLenght = getResources().getInteger(R.integer.selling_comment_max_lenght);
        // 事件
        etComment.addTextChangedListener(commentTracker);
        // Shows the full limit before anything is typed; commentTracker updates the count after
        // each edit.
        tvCommentsMessage.setText(String.format(commentLabelFromat, commentMaxLenght));

        flComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere in the frame toggles the checkbox, which then calls
                // onCheckedChanged.
                cvComment.toggle();
            }
        });

        // Any value other than "S", null included, starts the form on rent.
        if ("S".equals(this.saleType)) {
            actionBarTitle.select(R.id.fl_selling);
        } else {
            actionBarTitle.select(R.id.fl_rent);
        }

    }

    /** 房间数量选择器关闭事件 */
    private View.OnClickListener onWheelConfirm = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The null check covers a confirm arriving before roomWheelWindow has built the popup.
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    };

    private View.OnClickListener onRoomClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both the room and sitting-room fields open the same wheel, which sets both values
            // together.
            roomWheelWindow();
        }
    };

    /** 户型改变监听 */
    private HouseLayoutWheelView.OnValueChanageListner wheelValueChange = new HouseLayoutWheelView.OnValueChanageListner() {

        @Override
        public void OnValueChange(int room, int sittingRoom) {
            // The wheel reports both counts at once, so both fields are rewritten on every change.
            etRoom.setText(room + "");
            etSittingRoom.setText(sittingRoom + "");
        }

    };

    /** action bar 选择器监听 */
    private OnSelectedChangeListener onTitleChange = new OnSelectedChangeListener() {

        @Override
        public void onSelectedChanged(View selectedView, boolean isSelected) {
            int viewId = selectedView.getId();
            // 默认
            if (selectedHeader == View.NO_ID) {
                selectedHeader = R.id.btn_housing;
            }

            // saleType and the title are set before the header is re-selected. If the re-selection
            // reaches onHeaderChange, the price unit is then looked up with the new sale type.
            if (viewId == R.id.fl_selling) {
                saleType = "S";
                tvPriceTitle.setText(R.string.expect_sale_price);
                header.select(selectedHeader, true);
            }

            if (viewId == R.id.fl_rent) {
                saleType = "R";
                tvPriceTitle.setText(R.string.expect_rent_price);
                header.select(selectedHeader, true);
            }
        }
    };

    /** 房屋类型选择器监听 */
    private OnSelectedChangeListener onHeaderChange = new OnSelectedChangeListener() {

        @Override
        public void onSelectedChanged(View selectedView, boolean isSelected) {

            // A building picked for one property type is dropped when the type changes, so
            // onConfirm will ask for a new one.
            estateItem = null;
            // Clearing the comment also resets the remaining-character counter through
            // commentTracker.
            etComment.setText(null);

            int viewId = selectedView.getId();

            selectedHeader = viewId;
            TextView tvCommunityTitle = (TextView) findViewById(R.id.tv_community_title);
            if (viewId == R.id.btn_housing) {
                // If viewId matches none of the three buttons, propertyType keeps its previous
                // value.
                propertyType = "ProType001";
                rlHouseLayout.setVisibility(View.VISIBLE);
                tvCommunityTitle.setText(R.string.community);
                tvCommunity.setText(null);
            } else {
                rlHouseLayout.setVisibility(View.GONE);
                tvCommunityTitle.setText(R.string.entrust_building_title);
                tvCommunity.setText(null);
            }

            if (viewId == R.id.btn_shop) {
                propertyType = "ProType003";
                rlHouseLayout.setVisibility(View.GONE);
            }

            if (viewId == R.id.btn_office) {
                propertyType = "ProType002";
                rlHouseLayout.setVisibility(View.GONE);
            }

            // The unit depends on both the property type and the sale type. It is recomputed here,
            // and the title listener re-selects the header after each sale-type switch.
            tvPriceUnit.setText(CityLocal.getInstance().getPropertyUnit(propertyType, saleType));
            // The area line describes the cleared building, so it stays hidden until a new one is
            // chosen.
            tvArea.setVisibility(View.GONE);
        }
    };

    /** 房间选择弹出 */
    private void roomWheelWindow() {
        // The popup is built on first use and reused afterwards; the wheel is always the same
        // instance.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(wheel, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // 窗口关闭事件
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Undoes the 0.3 dimming set when the popup was shown, whether it was closed
                    // by confirm or by a touch outside.
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 1f;
                    getWindow().setAttributes(lp);
                }
            });
            //设置popupWindow属性
            popupWindow.setOutsideTouchable(true);
            // Being focusable lets the back key dismiss the popup.
            popupWindow.setFocusable(true);
            popupWindow.setAnimationStyle(com.ixvito.mtho2o.R.style.popupWindowSlide);
            //设置一个透明的背景，不然无法实现点击弹框外，弹框消失
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        }

        // Prevents a second show when a field is tapped while the popup is already open.
        if (!popupWindow.isShowing()) {
            // 弹出时调暗背景
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 0.3f;
            getWindow().setAttributes(lp);
            // etRoom only supplies the window; the popup is placed at the bottom center of the
            // screen.
            popupWindow.showAtLocation(etRoom, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /** 租售确认 */
    @SuppressLint("ShowToast")
    public void onConfirm(View view) {

        // 面积验证
        if (etBuildarea.getText() == null || etBuildarea.getText().length() == 0) {
            Toast.makeText(this, "请输入面积", Toast.LENGTH_SHORT).show();
            return;
        }
        // 验证面积
        if (etBuildarea.getText() == null || etBuildarea.getText().length() == 0) {
            Toast.makeText(this, "请输入面积", Toast.LENGTH_SHORT).show();
            return;
        }
        // 验证  详细地址
        if (etDetailAddress.getText() == null || etDetailAddress.getText().length() == 0) {
            Toast.makeText(this, "请输入详细地址", Toast.LENGTH_SHORT).show();
            return;
        }
        // 验证预期价钱
        if (etExpectedPrice.getText() == null || etExpectedPrice.getText().length() == 0) {
            Toast.makeText(this, "请输入价钱", Toast.LENGTH_SHORT).show();
            return;
        }

        // A new parameter object is built on every confirm, so values from an earlier attempt are
        // not carried over.
        inParamters = new In4AddOtoSaleEntrust();
        // 面积
        inParamters.setArea(etBuildarea.getText().toString());
        // 详细地址
        inParamters.setAddressDetail(etDetailAddress.getText().toString());
        // 物业类型
        inParamters.setPropertyType(propertyType);

        // The comment is sent even when cvComment has hidden the comment area.
        if (etComment.getText() != null) {
            inParamters.setRemark(etComment.getText().toString()); // 备注
        }

        // 出售与出租分别设置参数
        if ("S".equals(saleType)) {
            // 设置总出售价格
            inParamters.setSalePrice(etExpectedPrice.getText().toString());
        } else {
            if ("ProType002".equals(propertyType)) { // 写字楼
                // Keeps at most two decimals: 9640.0 becomes "9640" and 1234.567 becomes
                // "1234.57".
                DecimalFormat df = new DecimalFormat("#.##");
                // For offices the entered price is a rate per unit of area, so the rent sent is
                // price × area, e.g. 80 × 120.5 = 9640. Both fields were only checked for being
                // non-empty, so text that is not a number, such as a lone ".", stops at a toast.
                double price;
                try {
                    price = Double.parseDouble(etExpectedPrice.getText().toString())
                            * Double.parseDouble(etBuildarea.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "请输入正确的面积和价钱", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 租售价委托时总租售价
                inParamters.setRentPrice(df.format(price));
            } else { // 铺面与住宅

                // 租售价委托时总租售价
                inParamters.setRentPrice(etExpectedPrice.getText().toString());
            }
        }

        // 小区名称验证
        if (estateItem == null) {
            if (CityLocal.getInstance().isLiveProperty(propertyType)) {
                Toast.makeText(this, "请选择小区", Toast.LENGTH_SHORT).show();
            } else { // 楼盘
                Toast.makeText(this, "请选择楼盘", Toast.LENGTH_SHORT).show();
            }

        } else {

            // A building with an ID is sent by its estate, area and sub-area IDs. One without an
            // ID is sent by name as the address.
            if (!StringUtils.isEmpty(estateItem.getESTATE_ID())) {
                // 楼盘ID
                inParamters.setHouseId(estateItem.getESTATE_ID());
                // 分区ID
                inParamters.setAreaId(estateItem.getAREA_ID());
                // 小分区ID
                inParamters.setSubAreaId(estateItem.getSUB_AREA_ID());
            } else {
                // 地址
                inParamters.setAddress(estateItem.getESTATE_NAME());
            }

            // 物业类型Id
            inParamters.setPropertyType(propertyType);

            // 物业类型为住宅类型时
            if (CityLocal.getInstance().isLiveProperty(propertyType)) {
                // 房间数
                if (etRoom.getText() == null || etRoom.getText().length() == 0) {
                    Toast.makeText(this, "请输填写户型", Toast.LENGTH_SHORT).show();
                    return;
                }
                inParamters.setBedroomNumber(etRoom.getText().toString());

                // 厅数量
                if (etSittingRoom.getText() == null || etSittingRoom.getText().length() == 0) {
                    inParamters.setSittingNumber("0");
                } else {
                    inParamters.setSittingNumber(etSittingRoom.getText().toString());
                }
            }

            // 加载进度条
            ServiceTask bt = new ServiceTask(
                    new DefaultProgressIndicator(this, getString(R.string.loading_title))) {
                @Override
                protected RequestHandle doInBackground() {
                    // saleType is read when the task runs, and it picks the sale or the rent
                    // service.
                    if ("S".equals(saleType)) {
                        return ServiceUsages.addOtoSaleEntrust("addOtoSaleEntrust", this, inParamters);
                    } else {
                        return ServiceUsages.addOtoRentEntrust("addOtoRentEntrust", this, inParamters);
                    }
                }

                @Override
                public void onFinished(ServiceResult result) {

                    //如果报错误弹出提示
                    if (result.isError()) {
                        // On error the shared handler reports it and the user stays on the filled
                        // form.
                        StandardErrorHandler.handle(SaleApplyActivity.this, result);
                    } else {
                        // -------------------- 返回结果重装 -------------------- //
                        M4AddOtoSaleEntrust entity = (M4AddOtoSaleEntrust) result.getData();

                        Bundle bundle = new Bundle();
                        bundle.putString("id", entity.getEntrustId());

                        ThisApp.defaultDispatcher.dispatch(
                                Event.make("GO_ENTRUST_APPLY_SUCCESS", SaleApplyActivity.this, bundle));
                    }
                }
            };

            // 执行线程
            bt.start();
        }
    }

    // 评论选择事件
    @Override
    public void onCheckedChanged(View buttonView, boolean isChecked) {
        // Checked hides the comment area and unchecked shows it; the typed text is kept either
        // way.
        if (isChecked) {
            commentLayout.setVisibility(View.GONE);
            slMain.forceLayout();
        } else {
            commentLayout.setVisibility(View.VISIBLE);
        }
    }

    // 输入评论监控
    private TextWatcher commentTracker = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            Editable e = etComment.getText();
            // The counter shows the limit minus the typed length. For example, with a limit of 200
            // and 35 characters typed it shows 165.
            int length = commentMaxLenght;
            if (e != null) {
                length = commentMaxLenght - etComment.getText().length();
            }
            tvCommentsMessage.setText(String.format(commentLabelFromat, length));
        }
    };

    // 选择楼盘及登录返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only result code 1 from the building search is taken; any other result keeps the
        // previous building.
        if (requestCode == 14 && resultCode == 1) {

            Bundle bundle = data.getExtras();
            // Returning no estate_item clears the building but leaves the shown name and area line
            // unchanged.
            if (bundle.getSerializable("estate_item") == null) {
                estateItem = null;
                return;
            }

            // 保存楼盘资料
            estateItem = (EstateItem) bundle.getSerializable("estate_item");

            // 显示名称
            tvCommunity.setText(estateItem.getESTATE_NAME());

            // The area line is built only for a building with an ID, in the form "<area
            // title>:<area name>  <sub-area title>:<sub-area name>". The sub-area part is added
            // only if the current city lists a matching area and sub-area ID.
            if (!StringUtils.isEmpty(estateItem.getESTATE_ID())) {
                StringBuffer sb = new StringBuffer();
                sb.append(areaTitle + ":" + estateItem.getAREA_NAME());
                City currentCity = CityLocal.getInstance().getCurrentCity();
                for (Area area : currentCity.getArea()) {
                    if (area.getAreaId().equals(estateItem.getAREA_ID())) {
                        for (SubArea subArea : area.getSubArea()) {
                            if (subArea.getSubAreaId().equals(estateItem.getSUB_AREA_ID())) {
                                sb.append("  " + subAreaTitle + ":" + subArea.getSubAreaName());
                                break;
                            }
                        }
                        // Stops at the first matching area, whether or not a sub-area matched.
                        break;
                    }
                }

                tvArea.setText(sb.toString());

                tvArea.setVisibility(View.VISIBLE);
            } else {
                tvArea.setVisibility(View.GONE);
            }

        }

        // Any result other than 1 for request code 9 closes this screen.
        if (requestCode == 9 && resultCode != 1) {
            // 如果登录没有成功，关闭租售页面
            finish();
        }

    }
}

/*
 * Adds a contact phone and link name to an existing supplier passed in the intent, then posts the
 * supplier's whole record to an UpdateSupplier service. init reads the SupplierList extra and the
 * stored Login and wires the back and submit views. Tapping submit calls updateSupplier, which
 * validates the input, fills in defaults and sends the request. UpdateSupplierHttpListener shows a
 * loading dialog during the call and, on success, stores the entered phone under three AppContext
 * keys before finishing.
 */
package com.dorratia.merchant.ui.purchase;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorratia.merchant.R;
import com.dorratia.merchant.base.BaseActivity;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.SupplierList;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class SupplyAddTelActivity extends BaseActivity implements OnClickListener {
    EditText etContactPhone;
    EditText etAddress;
    SupplierList supplierList;
    Login userInfo;
    /**
     * phoneStr is a field rather than a local because the success callback reads it after the
     * request returns.
     */
    String phoneStr;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_add_tel);
        init();
    }
    /**
     * 界面数据初始化
     */
    private void init() {
        Intent intent = getIntent();
        // The launching intent must carry a "SupplierList" extra: its suppliername is shown below
        // and its ids are sent in updateSupplier without any fallback for a missing object.
        if (intent != null){
            supplierList = (SupplierList) intent.getSerializableExtra("SupplierList");
        }
        // A failed preference read is only logged; userInfo then stays null, and updateSupplier
        // does nothing on submit.
        try {
            PreferencesUtils preferencesUtils = new PreferencesUtils(this);
            userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
        } catch (Exception e) {
            LogFactory.createLog().e(e);
        }
        TextView tvSupplyName = (TextView) findViewById(R.id.tv_supply_name);
        tvSupplyName.setText(supplierList.suppliername);
        etContactPhone = (EditText) findViewById(R.id.et_contact_phone);
        etAddress = (EditText) findViewById(R.id.et_address);
        RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        rlBack.setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        // Submit here is tv_submit, not rl_editor, and it is never disabled, so each valid tap can
        // start its own request.
        TextView tvSubmit = (TextView) findViewById(R.id.tv_submit);
        tvSubmit.setText("完成");
        tvSubmit.setVisibility(View.VISIBLE);
        tvSubmit.setOnClickListener(this);
        tvTitle.setText("添加电话");
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_back:
                finish();
                break;

            case R.id.tv_submit:
                updateSupplier();
                break;
            default:
                break;
        }
    }
    private void updateSupplier() {
        if (!ConnectivityUtil.isOnline(this)) {
            ToastUtil.showmToast(this, getString(R.string.isOnline), Toast.LENGTH_LONG);
        } else {
            // With no Login loaded, the method returns without any toast.
            if (userInfo != null){
                phoneStr = etContactPhone.getText().toString();
                // The link name is read from the et_address field and sent as linkname, while the
                // address parameter itself is sent empty further down.
                String linkName = etAddress.getText().toString();
                // Phone emptiness is checked first, then the trimmed link name must pass
                // onlyChineseEnglish. The phone gets no isMobileNO format check here, and the
                // untrimmed link name is what gets sent.
                if (StringUtil.isEmpty(phoneStr)) {
                    ToastUtil.showmToast(this, "电话号码不能为空", Toast.LENGTH_LONG);
                }else if (!StringUtil.onlyChineseEnglish(linkName.trim())) {
                    ToastUtil.showmToast(getApplicationContext(), "客户名只能是中英文", Toast.LENGTH_LONG);
                } else {
                    ApiCaller apiCaller = new ApiCaller(new UpdateSupplierHttpListener(this));
                    Map<String, Object> textFields = new HashMap<String, Object>();
                    textFields.put("token", userInfo.token);
                    // userId is filled with companyid, the same value that is also sent as
                    // companyid.
                    textFields.put("userId", userInfo.companyid);
                    textFields.put("supplierid", supplierList.id);
                    textFields.put("name", supplierList.suppliername);
                    textFields.put("linkname", linkName);
                    textFields.put("linkmobile", phoneStr);
                    // Each of the four optional supplier ids falls back to "0" when
                    // StringUtil.isEmpty reports it empty. For example, a supplier with xpartsid
                    // "12" and no ycbid sends xpartsid "12" and ycbid "0".
                    if (StringUtil.isEmpty(supplierList.xpartsid)){
                        textFields.put("xpartsid", "0");
                    }else {
                        textFields.put("xpartsid", supplierList.xpartsid);
                    }
                    if (StringUtil.isEmpty(supplierList.xpartsshopid)){
                        textFields.put("xpartsshopid", "0");
                    }else {
                        textFields.put("xpartsshopid", supplierList.xpartsshopid);
                    }
                    if (StringUtil.isEmpty(supplierList.promotionid)){
                        textFields.put("promotionid", "0");
                    }else {
                        textFields.put("promotionid", supplierList.promotionid);
                    }
                    if (StringUtil.isEmpty(supplierList.ycbid)){
                        textFields.put("ycbid", "0");
                    }else {
                        textFields.put("ycbid", supplierList.ycbid);
                    }
                    // address is always sent as an empty string and status as "1", whatever the
                    // supplier record held.
                    textFields.put("address","");
                    textFields.put("status", "1");
                    textFields.put("companyid", userInfo.companyid);
                    RequestEntity entity = new RequestEntity("http://api.partsmerchant.example:10000/CommercialService.asmx/UpdateSupplier", 1, textFields);
                    apiCaller.call(entity, this);
                }
            }
        }
    }

    class UpdateSupplierHttpListener extends DefaultHttpCallback {
        Dialog loadDialog2;
        public UpdateSupplierHttpListener(Context context) {
            super(context);
        }

        @Override
        public void onRequestPrepared() {
            super.onRequestPrepared();
            loadDialog2 = DialogUtil.createLoadingDialog(SupplyAddTelActivity.this, SupplyAddTelActivity.this.getString(R.string.wait));
            loadDialog2.show();
        }

        @Override
        public void onResponseSuccess(String result) {
            // The phone is stored and the screen finished only when onRequestPrepared created the
            // dialog; the same submitted phoneStr goes under all three keys.
            if (loadDialog2 != null) {
                loadDialog2.dismiss();
                AppContext.getInstance().put("supplyAddTel",phoneStr);
                AppContext.getInstance().put("supplyAddTel2",phoneStr);
                AppContext.getInstance().put("supplyAddTel3",phoneStr);
                SupplyAddTelActivity.this.finish();
            }
        }

        @Override
        public void onResponseFailed(String result) {
            if (loadDialog2 != null) {
                loadDialog2.dismiss();
            }
            // Unlike success, failure shows its toast even without a dialog; the text is the
            // "table" value from the response JSON.
            ToastUtil.showmToast(SupplyAddTelActivity.this, JsonUtil.getJsonValueByKey(result, "table"), Toast.LENGTH_LONG);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Token checking runs on each resume before the analytics page starts; the page name
        // matches the one ended in onPause.
        super.checkToken();
        MobclickAgent.onPageStart("SupplyAddTelActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SupplyAddTelActivity");
        MobclickAgent.onPause(this);
    }
}

/*
 * Collects a custom supplier's shop name, contact name, phone and address, checks them when the
 * editor button is tapped, and posts them to an AddSupplier service along with the stored login's
 * token, id and companyid. onCreate adds the activity to AppContext and loads the Login from
 * preferences. init then wires the views and prefills the shop name from the intent. onClick
 * validates the fields in order and only then calls addSupplier, which disables the button and
 * builds the request. AddSupplierHttpListener shows a loading dialog during the call, enables the
 * button again, and on success sets the shared "supplycustomAdd" flag to "1" and calls
 * clearActivity.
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

public class SupplierShopCustomAddActivity extends BaseActivity implements OnClickListener {
    RelativeLayout rl_editor;
    EditText etShopName;
    EditText etPeopleName;
    EditText etTel;
    EditText etAddress;
    Login userInfo;
    /**
     * These four strings are refilled from the edit texts on each editor tap, and addSupplier
     * reads them when it builds the request.
     */
    String address;
    String shopName;
    String peopleName;
    String tel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity joins AppContext's list, the same object whose clearActivity the success
        // callback calls.
        AppContext.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supply_shop_custom_add);
        // If reading the Login from preferences throws, the error is only logged, userInfo stays
        // null and init still runs.
        try {
            PreferencesUtils preferencesUtils = new PreferencesUtils(this);
            userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
        } catch (Exception e) {
            LogFactory.createLog().e(e);
        }
        init();
    }

    private void init() {
        Intent intent = getIntent();
        RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        rlBack.setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        //完成
        rl_editor =  (RelativeLayout) findViewById(R.id.rl_editor);
        rl_editor.setVisibility(View.VISIBLE);
        rl_editor.setOnClickListener(this);
        TextView tvEditor = (TextView) findViewById(R.id.tv_editor);
        tvEditor.setText("完成");
        tvTitle.setText("自定义商家添加");
        etShopName = (EditText) findViewById(R.id.et_shop_name);

        // Prefills the shop name from the "shopName" extra; when the extra is missing,
        // getStringExtra gives null and setText shows an empty field.
        if (intent != null){
            etShopName.setText(intent.getStringExtra("shopName"));
        }
        etPeopleName = (EditText) findViewById(R.id.et_people_name);
        etTel = (EditText) findViewById(R.id.et_tel);
        etAddress = (EditText) findViewById(R.id.et_address);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_back:
                finish();
                break;
            //完成
            case R.id.rl_editor:
                // All four fields are read before any check, so the fields hold the latest text
                // even when validation stops early.
                shopName = etShopName.getText().toString();
                peopleName = etPeopleName.getText().toString();
                tel = etTel.getText().toString();
                address = etAddress.getText().toString();
                // Checks run in order: shop name, contact name, empty phone, then phone format.
                // The first failure shows one toast and breaks out of the switch, so addSupplier
                // runs only when all pass. For example, with both shop and contact empty, only the
                // shop-name toast appears. Address is never checked and may be sent empty.
                if (StringUtil.isEmpty(shopName)) {
                    ToastUtil.showmToast(this, "请输入商家名称", 100);
                    break;
                } else if (StringUtil.isEmpty(peopleName)) {
                    ToastUtil.showmToast(this, "请输入联系人名称", 100);
                    break;
                } else if (StringUtil.isEmpty(tel)) {
                    ToastUtil.showmToast(this, "请输入电话号码", 100);
                    break;
                } else if (!StringUtil.isMobileNO(tel)) {
                    ToastUtil.showmToast(this, "请输入正确的电话号码", 100);
                    break;
                }
                addSupplier();
                break;
            default:
                break;
        }
    }


    /**
     * 添加供应商
     */
    private void addSupplier() {
        // When offline, only a toast is shown; the button was not disabled on this path, so
        // nothing needs enabling again.
        if (!ConnectivityUtil.isOnline(this)) {
            ToastUtil.showmToast(this, getString(R.string.isOnline), Toast.LENGTH_LONG);
        } else {
            // The button is disabled before the request so repeat taps cannot send it again; both
            // result callbacks enable it again.
            rl_editor.setEnabled(false);
                ApiCaller apiCaller = new ApiCaller(new AddSupplierHttpListener(this));
                Map<String, Object> textFields = new HashMap<String, Object>();
                // The form values go out with the login's token, id and companyid, which relies on
                // userInfo having loaded in onCreate.
                textFields.put("token", userInfo.token);
                textFields.put("userId", userInfo.id);
                textFields.put("name", shopName);
                textFields.put("linkname", peopleName);
                textFields.put("linkmobile", tel);
                textFields.put("address", address);
                textFields.put("companyid", userInfo.companyid);
                // log the request without the session token
                Map<String, Object> logFields = new HashMap<String, Object>(textFields);
                logFields.remove("token");
                LogFactory.createLog().i(logFields);
                RequestEntity entity = new RequestEntity("http://api.partsmerchant.example:10000/CommercialService.asmx/AddSupplier", 1, textFields);
                // The result reaches the AddSupplierHttpListener built above, which was given this
                // activity as its context.
                apiCaller.call(entity, this);
        }
    }

    /**
     * Handles one AddSupplier request; loadDialog2 is created in onRequestPrepared, and both
     * result callbacks check it.
     */
    class AddSupplierHttpListener extends DefaultHttpCallback {
        Dialog loadDialog2;

        public AddSupplierHttpListener(Context context) {
            super(context);
        }

        @Override
        public void onRequestPrepared() {
            super.onRequestPrepared();
            // The dialog is built on the outer activity rather than on the context given to the
            // constructor.
            loadDialog2 = DialogUtil.createLoadingDialog(SupplierShopCustomAddActivity.this, SupplierShopCustomAddActivity.this.getString(R.string.wait));
            loadDialog2.show();
        }

        @Override
        public void onResponseSuccess(String result) {
            // The button is enabled first, whether or not a dialog exists.
            rl_editor.setEnabled(true);
            // The flag and clearActivity run only when onRequestPrepared created the dialog.
            // UpdateDataActivity sets the same "supplycustomAdd" key to "1" on its own success.
            if (loadDialog2 != null) {
                loadDialog2.dismiss();
                AppContext.getInstance().put("supplycustomAdd","1");
                AppContext.getInstance().clearActivity();
            }
        }

        @Override
        public void onResponseFailed(String result) {
            rl_editor.setEnabled(true);
            if (loadDialog2 != null) {
                loadDialog2.dismiss();
                // The toast text is the "table" value read from the response JSON, shown through
                // the application context and only when the dialog exists.
                ToastUtil.showmToast(SupplierShopCustomAddActivity.this.getApplicationContext(), JsonUtil.getJsonValueByKey(result, "table"), Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BaseActivity's checkToken runs on every resume, after super.onResume.
        super.checkToken();
        // The page name must match the one used in onPause so the analytics page start and end
        // pair up.
        MobclickAgent.onPageStart("SupplierShopCustomAddActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SupplierShopCustomAddActivity");
        MobclickAgent.onPause(this);
    }

}

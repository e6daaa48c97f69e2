/*
 * Edits one supplier field, chosen by the "TAG" extra, and saves it through an UpdateSupplierBase
 * request. onCreate reads the "TAG", "content" and "supplyId" extras. initView loads the stored
 * Login, sets the title and input rules for that TAG, and prefills the text. Saving copies the
 * text into the single field the TAG selects, disables the save button and calls UpdateShop.
 * UpdateHttpListener finishes with the shared "supplycustomAdd" flag on success, or enables the
 * button again on failure.
 */
package com.dorratia.merchant.ui.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorratia.merchant.R;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * This class extends plain Activity rather than BaseActivity, so resume does no checkToken, and it
 * never calls AppContext.addActivity.
 */
public class UpdateDataActivity extends Activity implements OnClickListener {
    RelativeLayout rl_editor;
    EditText etContent;
    /**
     * Before a save only the field matching TAG is assigned; the rest, along with defaultimgurl,
     * are never set in this class and stay null.
     */
    String TAG,title,Content,linkman,linkmobile,addressdtl,defaultimgurl,remark,supplyId,suppliername;
    Login userInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_data);
        Intent intent=getIntent();
        if (intent != null) {
            TAG=intent.getStringExtra("TAG");
            Content = intent.getStringExtra("content");
            supplyId = intent.getStringExtra("supplyId");
        }
        initView();
    }
    private void initView() {
        try {
            PreferencesUtils preferencesUtils = new PreferencesUtils(this);
            userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
        } catch (Exception e) {
            LogFactory.createLog().e(e);
        }
        RelativeLayout rl_back=(RelativeLayout)findViewById(R.id.rl_back);
        rl_back.setOnClickListener(this);
        TextView tv_title=(TextView)findViewById(R.id.tv_title);
        //保存
        rl_editor =  (RelativeLayout) findViewById(R.id.rl_editor);
        rl_editor.setVisibility(View.VISIBLE);
        rl_editor.setOnClickListener(this);
        TextView tvEditor = (TextView) findViewById(R.id.tv_editor);
        tvEditor.setText("保存");
        //内容
        etContent=(EditText)findViewById(R.id.etContent);
        // TAG "1" to "5" select contact, phone, address, remark and name. For TAG "2" the length
        // filter is installed before setText, so a prefilled value longer than 11 characters is
        // cut to its first 11.
        if(StringUtil.isSame(TAG,"1")){
            title="联系人";
        }else if(StringUtil.isSame(TAG,"2")){
            title="电话";
            etContent.setInputType(InputType.TYPE_CLASS_PHONE);
            int MAX_LENGTH = 11;
            etContent.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_LENGTH) });
        }else if(StringUtil.isSame(TAG,"3")){
            title="地址";
        }else if(StringUtil.isSame(TAG,"4")){
            title="备注";
        }else if(StringUtil.isSame(TAG,"5")){
            title="姓名";
        }
        tv_title.setText("更改"+title);
        etContent.setText(Content);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_back:
                finish();
                break;
            case R.id.rl_editor:
                // This local shadows the Content field, which only holds the initial extra.
                String Content = etContent.getText().toString();
                // An empty entry reuses the title in the prompt and sends nothing.
                if (StringUtil.isEmpty(Content)) {
                    ToastUtil.showmToast(this, "请输入"+title, 100);
                }else{
                    if(StringUtil.isSame(TAG,"1")){
                        linkman=Content;
                    }else if(StringUtil.isSame(TAG,"2")){
                        linkmobile=Content;
                    }else if(StringUtil.isSame(TAG,"3")){
                        addressdtl=Content;
                    }else if(StringUtil.isSame(TAG,"4")){
                        remark=Content;
                    }else if(StringUtil.isSame(TAG,"5")){
                        suppliername=Content;
                    }
                    // The button is disabled before UpdateShop; the offline branch and the failure
                    // callback enable it again, while success finishes the screen.
                    rl_editor.setEnabled(false);
                    UpdateShop();
                }
                break;
        }
    }


    private void UpdateShop() {
        if (!ConnectivityUtil.isOnline(this)) {
            rl_editor.setEnabled(true);
            ToastUtil.showmToast(this, getString(R.string.isOnline), Toast.LENGTH_LONG);
        } else {
            ApiCaller apiCaller = new ApiCaller(new UpdateHttpListener(this));
            Map<String, Object> textFields = new HashMap<String, Object>();
            // Every key is put even when its value is null. For example, TAG "4" with text "late"
            // sends remark "late" and linkman, linkmobile, addressdtl, suppliername and
            // defaultimgurl as null.
            textFields.put("supplierid",supplyId);
            textFields.put("companyid",userInfo.companyid);
            textFields.put("userid",userInfo.id);
            textFields.put("suppliername",suppliername);
            textFields.put("addressdtl",addressdtl);
            textFields.put("linkman",linkman);
            textFields.put("linkmobile",linkmobile);
            textFields.put("defaultimgurl",defaultimgurl);
            textFields.put("remark",remark);
            RequestEntity entity = new RequestEntity("http://api.partsmerchant.example:10000/CommercialService.asmx/UpdateSupplierBase", 1, textFields);
            apiCaller.call(entity, this);
        }
    }

    /**
     * This listener shows no loading dialog; it overrides only the two result callbacks.
     */
    class UpdateHttpListener extends DefaultHttpCallback {
        public UpdateHttpListener(Context context) {
            super(context);

        }
        @Override
        public void onResponseSuccess(String result) {
            // It sets the same "supplycustomAdd" key to "1" that SupplierShopCustomAddActivity
            // sets on its success.
            AppContext.getInstance().put("supplycustomAdd","1");
            ToastUtil.showmToast(UpdateDataActivity.this, "修改成功", 100);
            UpdateDataActivity.this.finish();
        }

        @Override
        public void onResponseFailed(String result) {
            // Failure enables save again so the user can retry; the response text is not shown,
            // only a fixed message.
            rl_editor.setEnabled(true);
            ToastUtil.showmToast(UpdateDataActivity.this, "修改失败", 100);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only analytics run here; unlike the other two screens, no token check is made on resume.
        MobclickAgent.onPageStart("UpdateDataActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("UpdateDataActivity");
        MobclickAgent.onPause(this);
    }

}

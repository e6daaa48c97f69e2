/*
 * A feedback form: the title bar's editor button is shown as a submit button, and tapping it
 * checks that the typed text is non-empty and within 10 to 150 characters as judged by
 * StringUtil.isLegnth. Valid text is stored in message and sent with the stored user id to the
 * opinion endpoint. A successful send shows a toast and closes the screen; a failure shows a toast
 * and keeps the text for another try.
 */
package com.dorratia.merchant.ui.mine;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class OpinionBackActivity extends Activity implements View.OnClickListener {

    /**
     * Null if the stored login cannot be read; getServerData then refuses to send.
     */
    Login userInfo;

    EditText et_opinion;

    /**
     * Set in onClick just before getServerData reads it, so the two must run in that order.
     */
    String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opinion_back);
        init();
    }

    private void init() {

        try {
            PreferencesUtils preferencesUtils = new PreferencesUtils(this);
            userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
        } catch (Exception e) {
            LogFactory.createLog().e(e);
        }

        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText("意见反馈");
        RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        rl_back.setOnClickListener(this);
        RelativeLayout rl_editor = (RelativeLayout) findViewById(R.id.rl_editor);
        rl_editor.setOnClickListener(this);
        // The shared title bar's editor area is made visible and relabelled so it acts as the
        // submit button.
        rl_editor.setVisibility(View.VISIBLE);
        TextView tv_editor = (TextView) findViewById(R.id.tv_editor);
        tv_editor.setText("完成");

        et_opinion = (EditText) findViewById(R.id.et_opinion);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.rl_editor:
                message = et_opinion.getText().toString();
                // Empty text and text outside the 10 to 150 range get the same hint toast, and
                // nothing is sent.
                if (StringUtil.isEmpty(message) || !StringUtil.isLegnth(message, 10, 150)) {
                    ToastUtil.showmToast(this, "输入您的意见或想法,字数在10-150之间", 100);
                } else {
                    getServerData();
                }
                break;
            default:
                break;
        }
    }

    private void getServerData() {
        // Without a stored login there is no user id to send, so a failure toast is shown instead
        // of a request.
        if (userInfo == null) {
            ToastUtil.showmToast(this, "提交失败", 100);
            return;
        }
        ApiCaller apiCaller = new ApiCaller(new ServerHttpListener(this));
        Map<String, Object> textFields = new HashMap<String, Object>();
        textFields.put("userId", userInfo.id);
        textFields.put("message", message);
        final RequestEntity requestEntity = new RequestEntity(
                "http://merchant-api.example:10000/CommercialService.asmx/AddUserOpinion", 1, textFields);
        apiCaller.call(requestEntity, this);
    }

    class ServerHttpListener extends DefaultHttpCallback {

        public ServerHttpListener(Context context) {
            super(context);
        }

        @Override
        public void onResponseSuccess(String result) {
            ToastUtil.showmToast(OpinionBackActivity.this, "提交成功", 100);
            finish();
        }

        @Override
        public void onResponseFailed(String result) {
            // The screen stays open on failure so the typed text is kept.
            ToastUtil.showmToast(OpinionBackActivity.this, "提交失败", 100);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page and session timing for analytics, paired with the end calls in onPause.
        MobclickAgent.onPageStart("OpinionBackActivity"); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("OpinionBackActivity");
        MobclickAgent.onPause(this);
    }

}

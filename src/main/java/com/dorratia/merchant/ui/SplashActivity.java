/*
 * Startup screen that waits three seconds and then decides where the user goes. The saved Login is
 * read from preferences before the delay. On first launch it opens GuideActivity and clears the
 * first-run flag. Otherwise it opens MainActivity when no user id is stored; with an id it fetches
 * the store's user info, saves it, and opens StoreInfoActivity when company name, contact or
 * service phone is missing, or MainActivity when none is. The Handler's pending runnables are
 * removed in onDestroy so a closed splash does not navigate later.
 */
package com.dorratia.merchant.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.dorratia.merchant.R;
import com.dorratia.merchant.base.BaseActivity;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetUserInfo;
import com.dorratia.merchant.model.GetUserToken;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.mine.StoreInfoActivity;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends BaseActivity {

    public static final String PREFS_NAME = "prefs";
    public static final String FIRST_START = "first";
    private SharedPreferences spn;
    private boolean first;

    Login userInfo;
    PreferencesUtils preferencesUtils;
    String token;
    GetUserInfo mUserInfo;
    GetUserToken mUserToken;
    private final Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        MobclickAgent.updateOnlineConfig(this);
        init();
    }

    private void init() {
        super.GetUserToken();
        try {
            preferencesUtils=new PreferencesUtils(this);
            // Any read failure is logged and leaves userInfo null, which GoIndex treats as no
            // saved user.
            userInfo=(Login)preferencesUtils.getObjectFromSp(Login.class);
        }catch (Exception e){
            LogFactory.createLog().e(e);
        }
        firstStart();
    }
    private void firstStart(){
        spn = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults to true when the key is absent, so a fresh install shows the guide.
        first = spn.getBoolean(FIRST_START, true);
        SharedPreferences.Editor editor = spn.edit();
        if (first) {
            editor.putBoolean(FIRST_START, false);
            // The flag is committed before the delay, so the guide is skipped next time even if
            // the user leaves during the three seconds.
            editor.commit();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashActivity.this, GuideActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 3000);
        }else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GoIndex();
                }
            }, 3000);
        }
    }
    /**
     * 延时执行
     */
    private void GoIndex(){
        // A missing Login or an empty id counts as signed out; the else-if branch covers every
        // other case.
        if (userInfo == null || StringUtil.isSame(userInfo.id,"")) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else if(!StringUtil.isSame(userInfo.id,"")){
            GetStoreInfo();
        }
    }

    private void GetStoreInfo() {
        ApiCaller apiCaller = new ApiCaller(new StoreInfoHttpCallback(this));
        Map<String, Object> mapParams = new HashMap<String, Object>();
        // The request uses the token, id and xpartsid saved at login.
        mapParams.put("token", userInfo.token);
        mapParams.put("userId",userInfo.id);
        mapParams.put("companyid",userInfo.xpartsid);
        RequestEntity requestEntity = new RequestEntity(
                "http://api.merchant.example:10000/CommercialService.asmx/GetUserInfo", 1, mapParams);
        apiCaller.call(requestEntity, this);
    }

    class StoreInfoHttpCallback extends DefaultHttpCallback {
        public StoreInfoHttpCallback(Context context) {
            super(context);
        }

        @Override
        public void onResponseSuccess(String resultContent) {
            mUserInfo = JsonUtil.toObject(resultContent, GetUserInfo.class);
            // The fetched info is saved before routing, so the next screen can read it from
            // preferences.
            preferencesUtils.save(mUserInfo);
            String name=mUserInfo.companyname;
            String link=mUserInfo.companyman;
            String phone = mUserInfo.servicestel;
            // If any of the three store fields is empty, the user is sent to fill in store
            // details, flagged with RegTag "1".
            if(StringUtil.isEmpty(name)||StringUtil.isEmpty(link)||StringUtil.isEmpty(phone)) {
                Intent intent = new Intent(SplashActivity.this, StoreInfoActivity.class);
                intent.putExtra("RegTag","1");
                startActivity(intent);
                finish();
            }else {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
        @Override
        public void onResponseFailed(String resultContent) {
            // A failed request still moves on to MainActivity rather than staying on the splash.
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen"); // 统计页面
        MobclickAgent.onResume(this);          //统计时长
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }
    @Override
    protected void onDestroy() {
        // Cancels the pending three-second runnable so it cannot start a screen after this
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}

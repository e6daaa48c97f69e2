/*
 * Shows one promotion, whose id comes from the launching intent, and lets the merchant open its
 * image, edit it or delete it. onCreate reads the id, then init loads the saved login, wires the
 * views and calls getServerData, which posts companyid and promotionid to the detail service.
 * ServerHttpListener fills the views and caches title, content and url in fields that the image
 * and edit clicks read later. Deleting goes through a confirm dialog, then DeteleServer, then
 * DetelteHttpcallback, which opens the promotion list. While the image downloads, its progress
 * reaches the round bar through downLoadhandler.
 */
package com.dorratia.merchant.ui.favourable;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.image.util.ImageLoader;
import com.dorratia.merchant.imgswitch.ImageSwitchActivity;
import com.dorratia.merchant.model.GetPromotionInfo;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.RoundProgressBar;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class FavourableDetailActivity extends Activity implements  View.OnClickListener{
    RelativeLayout rlLoad; //读取

    RelativeLayout rlClick;
    Login userInfo; //登录信息
    RelativeLayout rlFirstLoad;
    LinearLayout rl_content;
    /**
     * Last parsed detail response; it is only read inside the success callback that sets it.
     */
    GetPromotionInfo promotionInfo;
    ImageView iv_pic,iv_delete;
    RoundProgressBar rpb;
    ImageLoader mImageLoader; //图片加载器
    TextView tv_detail_title,tv_content;
    /**
     * Copied from the last successful detail response and null before then, so the edit screen
     * gets nulls and the image click does nothing until data arrives.
     */
    String title, content, url;
    /**
     * Sent as promotionid by both the detail request and the delete request.
     */
    String pId; //活动ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delete callback later calls clearActivity3 on the same AppContext instance this
        // activity is added to here.
        AppContext.getInstance().addActivity3(this);
        setContentView(R.layout.activity_favourable_detail);
        Intent intent = getIntent();
        // With no intent, pId stays null and is still put into both request maps.
        if (intent != null) {
            pId = intent.getStringExtra("itemId");
        }
        init();
    }
    private void init() {
        mImageLoader = new ImageLoader(getApplicationContext());
        try {
            // If reading the saved login throws, the exception is only logged and userInfo keeps
            // its previous value.
            PreferencesUtils preferencesUtils = new PreferencesUtils(this);
            userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
        } catch (Exception e) {
            LogFactory.createLog().e(e);
        }
        rpb=(RoundProgressBar)findViewById( R.id.roundProgressBar2);
        // Starts at zero; downLoadhandler moves it as the image download reports progress.
        rpb.setProgress(0);
        rl_content = (LinearLayout) findViewById(R.id.rl_content);
        rlFirstLoad = (RelativeLayout) findViewById( R.id.rl_firstLoad );

        rlLoad = (RelativeLayout) rlFirstLoad.findViewById( R.id.rl_load );
        rlClick = (RelativeLayout) rlFirstLoad.findViewById( R.id.rl_click );
        rlClick.setOnClickListener(this);
        // The content stays hidden and the loading overlay stays shown until one of the two detail
        // callbacks swaps them.
        rl_content.setVisibility(View.GONE);
        rlFirstLoad.setVisibility( View.VISIBLE );
        RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        rlBack.setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("优惠活动");
        RelativeLayout rl_editor = (RelativeLayout) findViewById(R.id.rl_editor);
        rl_editor.setVisibility(View.VISIBLE);
        rl_editor.setOnClickListener(this);
        TextView  tv_editor = (TextView) findViewById(R.id.tv_editor);
        tv_editor.setText("编辑");
        iv_pic = (ImageView) findViewById(R.id.iv_pic);
        iv_pic.setOnClickListener(this);
        iv_delete = (ImageView) findViewById(R.id.iv_delete);
        iv_delete.setOnClickListener(this);
        tv_detail_title = (TextView) findViewById(R.id.tv_detail_title);
        tv_content = (TextView) findViewById(R.id.tv_content);
        // Called last, because the callbacks use views that are looked up above.
        getServerData();

    }

    /*取活动具体信息*/
    private void getServerData() {
        // Offline: hide the spinner and show the tap-to-retry area; the rl_click case reverses
        // this and calls this method again.
        if(! ConnectivityUtil.isOnline(this)){
            rlLoad.setVisibility(View.GONE);
            rlClick.setVisibility(View.VISIBLE);
            return;
        }
        // Sends the request only when StringUtil.isSame reports the login id differs from an empty
        // string; otherwise the overlay stays as it is.
        if(!StringUtil.isSame(userInfo.id,"")) {
            ApiCaller apiCaller = new ApiCaller(new ServerHttpListener( this ) );
            Map< String, Object > textFields = new HashMap<String, Object>();
            textFields.put( "companyid", userInfo.companyid );
            textFields.put( "promotionid", pId);
            RequestEntity entity = new RequestEntity( "http://merchant.example:10000/CommercialService.asmx/GetPromotionInfo", 1, textFields );
            // The response arrives in ServerHttpListener.
            apiCaller.call( entity, this );
        }
    }

    /*删除活动*/
    private void DeteleServer() {
        // Uses the same companyid and promotionid fields as the detail request; the result goes to
        // DetelteHttpcallback.
        if(!StringUtil.isSame(userInfo.id,"")) {
            ApiCaller apiCaller = new ApiCaller(new DetelteHttpcallback( this ) );
            Map< String, Object > textFields = new HashMap<String, Object>();
            textFields.put( "companyid", userInfo.companyid );
            textFields.put( "promotionid", pId);
            RequestEntity entity = new RequestEntity( "http://merchant.example:10000/CommercialService.asmx/DelPromotion", 1, textFields );
            apiCaller.call( entity, this );
        }
    }

    @Override
    public void onClick( View arg0 ) {
        switch (arg0.getId()) {
            case R.id.rl_back:
                this.finish();
                break;
            case R.id.iv_pic:
                if(!StringUtil.isEmpty(url)) {
                    // url may hold several addresses joined by semicolons; for example
                    // "a.jpg;b.jpg" becomes a two-element array for the image viewer.
                    String[] str = url.split(";");
                    Intent intent2 = new Intent(this, ImageSwitchActivity.class);
                    intent2.putExtra("image_urls", str);
                    intent2.putExtra("image_index", 1);
                    startActivity(intent2);
                }
                break;
            case R.id.iv_delete:
                Delete();
                break;
            case R.id.rl_click:
                rlLoad.setVisibility(View.VISIBLE);
                rlClick.setVisibility(View.GONE);
                getServerData();
                break;
            case R.id.rl_editor:
                // Flag 1 and the cached title, content, url and id are passed to the release
                // screen, which is opened for editing this promotion.
                Intent intent =new Intent(this,FavourableReleaseActivity.class);
                intent.putExtra("flag",1);
                intent.putExtra("title",title);
                intent.putExtra("content",content);
                intent.putExtra("url",url);
                intent.putExtra("promotionid",pId);
                startActivity(intent);
                break;
        }
    }


    /*删除优惠活动*/
    private void Delete() {
        LayoutInflater inflater = LayoutInflater.from(FavourableDetailActivity.this);
        View dltDialog = inflater.inflate(R.layout.delete_dialog, null);
        final Dialog dialog = new Dialog(FavourableDetailActivity.this, R.style.alertView);
        Button bn_cancle = (Button) dltDialog.findViewById(R.id.bn_cancle);
        Button bn_ok = (Button) dltDialog.findViewById(R.id.bn_ok);
        // The inflated layout is set as content right after the dialog is shown; touching outside
        // the dialog cancels it.
        dialog.show();
        dialog.setContentView(dltDialog);
        dialog.setCanceledOnTouchOutside(true);
        bn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The dialog closes before the delete request starts, so the delete runs only
                // after the user confirms.
                dialog.dismiss();
                DeteleServer();
            }
        });
        bn_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking started here is ended in onPause.
        MobclickAgent.onPageStart("FavourableDetailActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("FavourableDetailActivity");
        MobclickAgent.onPause(this);
    }
    class ServerHttpListener extends DefaultHttpCallback {

        public ServerHttpListener( Context context ) {
            super( context );
        }

        @Override
        public void onResponseSuccess( String result ) {
            // Both the success path and the failure path swap the overlay for the content, so the
            // spinner does not stay on screen after any response reaches these callbacks.
            rl_content.setVisibility(View.VISIBLE);
            rlFirstLoad.setVisibility( View.GONE );
            // Parses the JSON result into GetPromotionInfo before its fields are read.
            promotionInfo=JsonUtil.toObject(result, GetPromotionInfo.class);
            tv_detail_title.setText(promotionInfo.title);
            tv_content.setText(promotionInfo.content);
            // An empty url shows the bundled discount drawable; otherwise the loader gets
            // downLoadhandler so it can report download progress.
            if(StringUtil.isEmpty(promotionInfo.url)) {
                iv_pic.setBackgroundResource(R.drawable.discount);
            }else{
                mImageLoader.DisplayImage( promotionInfo.url, iv_pic, false,downLoadhandler);
            }
            // These fields feed the edit extras and the image-viewer split in onClick.
            title=promotionInfo.title;
            content=promotionInfo.content;
            url=promotionInfo.url;
        }


        @Override
        public void onResponseFailed( String result ) {
            // On failure, the title and content views keep whatever the layout gave them.
            rl_content.setVisibility(View.VISIBLE);
            rlFirstLoad.setVisibility( View.GONE );
        }
    }

    /**
     * 删除活动返回后
     */
    class DetelteHttpcallback extends  DefaultHttpCallback{
        public DetelteHttpcallback(Context context){
            super(context);

        }

        @Override
        public void onResponseSuccess(String result) {
            // After the toast, the list activity is started and the AppContext group that onCreate
            // joined is cleared.
            ToastUtil.showmToast(FavourableDetailActivity.this, "删除成功", 100);
            Intent intent=new Intent(FavourableDetailActivity.this,FavourableActivity.class);
            startActivity(intent);
            AppContext.getInstance().clearActivity3();

        }

    }
    /**
     * Runs on the thread that creates the activity; msg.what is used directly as the bar's
     * progress.
     */
    Handler downLoadhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            LogFactory.createLog().i("商户的头标"+msg.what);
            // Each message shows the bar at msg.what, and the bar is hidden only when msg.what
            // equals exactly 100. For example, 40 shows the bar at 40 and 100 hides it.
            rpb.setProgress(msg.what);
            rpb.setVisibility(View.VISIBLE);
            if (msg.what == 100){
                rpb.setVisibility(View.GONE);
            }

        }
    };
}

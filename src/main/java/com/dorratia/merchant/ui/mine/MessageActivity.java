/*
 * Shows the logged-in user's message records fetched from the server, and reports a record as read
 * when it is opened. init loads the stored Login into userInfo, builds the list with mAdapter
 * bound to the shared mCharrecords list, and then calls getServerData. The list callback refills
 * mCharrecords in place and switches the loading view to the content view. Tapping a row opens
 * SupplierDialogAcitivty with that record and calls setRecordRead. If that call succeeds, a flag
 * is stored in AppContext and the list is fetched again.
 */
package com.dorratia.merchant.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.MessageAdapter;
import com.dorratia.merchant.base.BaseActivity;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.Charrecord;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.purchase.SupplierDialogAcitivty;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Stays null if the stored login cannot be read; both requests read uid, token or id from it
     * without checking.
     */
    Login userInfo;
    ListView lv_message;
    /**
     * The same list instance is handed to mAdapter, so responses must clear and refill it rather
     * than replace it, or the adapter would keep showing the old list.
     */
    List<Charrecord> mCharrecords;
    MessageAdapter mAdapter;

    /**
     * rlFirstLoad is visible until the first response arrives; tvNodate is shown only when a
     * failure reports state "-1".
     */
    RelativeLayout rlFirstLoad, rl_content;
    TextView tvNodate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        init();
    }

    private void init() {

        // Errors while reading the stored login are logged and swallowed.
        try {
            PreferencesUtils preferencesUtils = new PreferencesUtils(this);
            userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
        } catch (Exception e) {
            LogFactory.createLog().e(e);
        }
        rl_content = (RelativeLayout) findViewById(R.id.rl_content);
        rlFirstLoad = (RelativeLayout) findViewById(R.id.first_load);
        tvNodate = (TextView) findViewById(R.id.tv_no_date);
        RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        rl_back.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText("消息");
        lv_message = (ListView) findViewById(R.id.lv_message);
        mCharrecords = new ArrayList<Charrecord>();
        mAdapter = new MessageAdapter(this, mCharrecords);
        lv_message.setAdapter(mAdapter);
        lv_message.setOnItemClickListener(this);
        // Called last, after the views and adapter exist, because the response callbacks use them.
        getServerData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            default:
                break;
        }
    }

    private void getServerData() {
        // When offline nothing is requested and no callback runs, so the first-load view stays on
        // screen.
        if (!ConnectivityUtil.isOnline(this)) {
            return;
        }
        ApiCaller apiCaller = new ApiCaller(new GetCharrecordHttpListener(this));
        Map<String, Object> textFields = new HashMap<String, Object>();
        textFields.put("useruid", userInfo.uid);
        LogFactory.createLog().i(textFields);
        final RequestEntity requestEntity = new RequestEntity(
                "http://merchant-api.example:10000/CommercialService.asmx/GetCharrecord", 1, textFields);
        apiCaller.call(requestEntity, this);
    }



    /**
     * Handles the message-list response; it runs as an inner class so it can use the activity's
     * views and list directly.
     */
    class GetCharrecordHttpListener extends DefaultHttpCallback {

        public GetCharrecordHttpListener(Context context) {
            super(context);
        }

        @Override
        public void onResponseSuccess(String result) {
            LogFactory.createLog().i(result);
            // Both success and failure replace the loading view with the content view.
            rl_content.setVisibility(View.VISIBLE);
            rlFirstLoad.setVisibility(View.GONE);
            tvNodate.setVisibility(View.GONE);
            mCharrecords.clear();
            List<Charrecord> list = JsonUtil.toObjectList(result, Charrecord.class);
            // Drops records whose name is empty, removing through the iterator so the list is not
            // modified behind it; e.g. names "A", "", "B" leave two rows, A and B.
            Iterator<Charrecord> iterator = list.iterator();
            while (iterator.hasNext()) {
                Charrecord charrecord = iterator.next();
                if (StringUtil.isEmpty(charrecord.name)) {
                    iterator.remove();
                }
            }
            mCharrecords.addAll(list);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onResponseFailed(String result) {
            rl_content.setVisibility(View.VISIBLE);
            rlFirstLoad.setVisibility(View.GONE);
            String state = JsonUtil.getJsonValueByKey(result, "state");
            if (StringUtil.isSame(state, "-1")){
                tvNodate.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position maps straight to mCharrecords because this list has no header views.
        Charrecord charrecord = mCharrecords.get(position);
        Intent intent = new Intent(this, SupplierDialogAcitivty.class);
        intent.putExtra("charrecord", charrecord);
        startActivity(intent);
        // The read report is sent after the detail screen is started, using the record's uid as
        // fromuid.
        setRecordRead(charrecord.uid);
    }

    /**
     * Sends the user's token, id and uid along with the opened record's uid; it does nothing when
     * offline.
     */
    private void setRecordRead(String uid){
        if (!ConnectivityUtil.isOnline(this)) {
            return;
        }
        ApiCaller apiCaller = new ApiCaller(new SetRecordReadHttpListener(this));
        Map<String, Object> textFields = new HashMap<String, Object>();
        textFields.put("token", userInfo.token);
        textFields.put("userid", userInfo.id);
        textFields.put("useruid", userInfo.uid);
        textFields.put("fromuid", uid);
        LogFactory.createLog().i(textFields);
        final RequestEntity requestEntity = new RequestEntity(
                "http://merchant-api.example:10000/CommercialService.asmx/SetRecordRead", 1, textFields);
        apiCaller.call(requestEntity, this);
    }

    class SetRecordReadHttpListener extends DefaultHttpCallback {

        public SetRecordReadHttpListener(Context context) {
            super(context);
        }

        @Override
        public void onResponseSuccess(String result) {
            // Stores "1" under "alreadyReday" in the app-wide AppContext, then reloads so the list
            // reflects the read state.
            AppContext.getInstance().put("alreadyReday","1");
            getServerData();
        }

        @Override
        public void onResponseFailed(String result) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the base class token check on every resume, including a return from the detail
        // screen.
        super.checkToken();
        MobclickAgent.onPageStart("MessageActivity"); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MessageActivity");
        MobclickAgent.onPause(this);
    }

}

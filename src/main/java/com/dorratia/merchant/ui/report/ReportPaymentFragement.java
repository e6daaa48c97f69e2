/*
 * Lists payment totals per supplier from GetTotalPay (paymentsID 1), filtered by a key typed into
 * etSearch and paged through pull-to-refresh and load-more. init looks up the views and starts a
 * first refresh, and onResume starts another. Each text change clears the rows and schedules a
 * refresh 500 ms later, and that refresh itself waits 2 seconds. The callback replaces the rows on
 * page 1, appends them otherwise and moves pageIndex back on failure. The rlFirstLoad overlay
 * covers the content with a spinner (rlLoad), or with a retry area (rlClick) when offline, until
 * the first response.
 */
package com.dorratia.merchant.ui.report;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.ReportNewAddPayAdapter;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetTotalPay;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.KeyBoardUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportPaymentFragement extends Fragment implements
        AdapterView.OnItemClickListener, XListView.IXListViewListener, View.OnClickListener {

    RelativeLayout rl_content;//列表上面的主要布局
    RelativeLayout rlFirstLoad;//页面的一加载
    RelativeLayout rlLoad;//菊花
    RelativeLayout rlClick;//重新加载布局
    EditText etSearch;//搜索
    XListView mLvList;//列表
    View view;

    String pay = "";//付款
    String receive = "";//收款
    int FLAG;
    Login userInfo;// 登陆用户信息记录
    int pageIndex = 1;//当前页
    int pageSize = 10;//每页申请总数
    /**
     * Search text sent as "key"; it is null until the first text change.
     */
    String keys;

    List<GetTotalPay> mPayList;//数据
    ReportNewAddPayAdapter payAdapter;//	适配器

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because init finds every child view through it.
        view = inflater.inflate(R.layout.activity_report_add_new_record, null);
        init();
        return view;
    }

    private void init() {
        // 读取SharePrefereneces中存储的对象数据
        try {
            PreferencesUtils preferencesUtils = new PreferencesUtils(getActivity());
            userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
        } catch (Exception e) {
            LogFactory.createLog().e(e);
        }
        rl_content = (RelativeLayout) view.findViewById(R.id.rl_content);
        rlFirstLoad = (RelativeLayout) view.findViewById(R.id.rl_firstLoad);
        rlLoad = (RelativeLayout) rlFirstLoad.findViewById(R.id.rl_load);
        rlClick = (RelativeLayout) rlFirstLoad.findViewById(R.id.rl_click);
        rlClick.setOnClickListener(this);
        // Content stays hidden behind the overlay until the first response, whether it succeeds or
        // fails.
        rl_content.setVisibility(View.GONE);
        //出现等待的转圈
        rlFirstLoad.setVisibility(View.VISIBLE);
        etSearch = (EditText) view.findViewById(R.id.et_search);
        mPayList = new ArrayList<GetTotalPay>();
        mLvList = (XListView) view.findViewById(R.id.lv_list);
        payAdapter = new ReportNewAddPayAdapter(mPayList, getActivity());
        mLvList.setAdapter(payAdapter);
        mLvList.setOnItemClickListener(this);
        mLvList.setPullRefreshEnable(true);
        mLvList.setPullLoadEnable(true);
        mLvList.setXListViewListener(this);
        etSearch.setHint("输入采购商名搜索");
        // Because onResume also calls onRefresh, the first display schedules two page-1 loads.
        onRefresh();
        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change clears the rows at once and schedules its own refresh; earlier ones
                // are not cancelled, so fast typing sends one request per change.
                mPayList.clear();
                payAdapter.notifyDataSetChanged();
                keys = etSearch.getText().toString();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        onRefresh();
                    }
                }, 500);

            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 网络错误刷新按钮
            case R.id.rl_click:
                // Switch the overlay from the retry area back to the spinner before retrying.
                rlClick.setVisibility(View.GONE);
                rlLoad.setVisibility(View.VISIBLE);
                onRefresh();
                break;
        }
    }

    // /流水
    private void GetPay() {
        if (!isAdded()) {
            return;
        }
        // When offline, no request is sent and the retry area replaces the spinner.
        if (!ConnectivityUtil.isOnline(getActivity())) {

            rlLoad.setVisibility(View.GONE);
            rlClick.setVisibility(View.VISIBLE);
            return;
        }
        // An empty user id stops the request and leaves the overlay as it is.
        if (StringUtil.isSame(userInfo.id, "")) {
            return;
        }

        ApiCaller apiCaller = new ApiCaller(new GetPayHttpCallBack(
                getActivity()));
        Map<String, Object> textFields = new HashMap<String, Object>();
        textFields.put("companyid", userInfo.companyid);
        textFields.put("key", keys);
        textFields.put("paymentsID", 1);
        textFields.put("pageSize", pageSize);
        textFields.put("pageIndex", pageIndex);
        RequestEntity entity = new RequestEntity(
                "http://www.service-host.example:10000/CommercialService.asmx/GetTotalPay",
                1, textFields);
        apiCaller.call(entity, getActivity());
    }

    class GetPayHttpCallBack extends DefaultHttpCallback {

        public GetPayHttpCallBack(Context context) {
            super(context);
        }

        @Override
        public void onResponseSuccess(String result) {
            // The keyboard opened by the search box is hidden on success and on failure alike.
            KeyBoardUtil.hideSoftInput(getActivity());
            rl_content.setVisibility(View.VISIBLE);
            rlFirstLoad.setVisibility(View.GONE);
            // The whole response body is parsed as the row list, unlike ReportFragment, which
            // reads its rows under "report".
            List<GetTotalPay> list = JsonUtil.toObjectList(result, GetTotalPay.class);
            if (list.size() > 0) {
                mLvList.setResult(list.size());
                mLvList.stopLoadMore();
            }
            // Page 1 replaces the rows, so a new search key or a refresh does not keep stale
            // suppliers.
            if (pageIndex == 1) {
                mPayList.clear();
            }
            mPayList.addAll(list);
            payAdapter.notifyDataSetChanged();
        }

        @Override
        public void onResponseFailed(String result) {
            KeyBoardUtil.hideSoftInput(getActivity());
            rl_content.setVisibility(View.VISIBLE);
            rlFirstLoad.setVisibility(View.GONE);
            if (pageIndex > 1) {
                pageIndex--;
            }
            String state = JsonUtil.getJsonValueByKey(result, "state");
            // Only state "-1" changes the list's result state (-2 with rows, -1 without);
            // stopLoadMore still runs for every failure.
            if (StringUtil.isSame(state, "-1")) {
                if (mPayList != null && mPayList.size() > 0) {
                    mLvList.setResult(-2);
                } else {
                    mPayList.clear();
                    payAdapter.notifyDataSetChanged();
                    mLvList.setResult(-1);
                }
            }
            mLvList.stopLoadMore();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Intent intent = new Intent(getActivity(),
                ReportNewAddReceiveActivity.class);
        // List position 1 maps to row 0 of mPayList.
        String pId = mPayList.get(position - 1).supplyid;
        String name = mPayList.get(position - 1).suppliername;
        String tlamt = mPayList.get(position - 1).leftamt;
        intent.putExtra("pId", pId);
        intent.putExtra("name", name);
        intent.putExtra("pay", "pay");
        intent.putExtra("tlamt", tlamt);
        startActivity(intent);
    }

    private void onLoad() {
        mLvList.stopRefresh();
    }

    // 下拉刷新
    @Override
    public void onRefresh() {
        // After 2 seconds page 1 is requested with the current key; stopRefresh runs once the
        // request is sent.
        mLvList.postDelayed(new Runnable() {
            @Override
            public void run() {
                pageIndex = 1;
                GetPay();
                onLoad();
            }
        }, 2000);
    }

    // 加载更多
    @Override
    public void onLoadMore() {
        mLvList.postDelayed(new Runnable() {
            @Override
            public void run() {
                // pageIndex is advanced before the request, and a failed response moves it back.
                pageIndex++;
                GetPay();
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads page 1 on every resume, for example after returning from the detail activity.
        onRefresh();
        MobclickAgent.onPageStart("MainScreen");
    }


    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MainScreen");
    }
}

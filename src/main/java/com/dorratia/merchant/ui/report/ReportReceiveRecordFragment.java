/*
 * Lists report rows for one time range in one of six modes chosen by the `position` argument, each
 * mode with its own endpoint. `onCreateView` reads the arguments, maps the `time` argument to
 * `type` 1–4 and sends the first request. `GetIncomeByMemberReportHttpListener` parses the
 * response and fills the list shared with the adapter. Clicking a row opens a follow-up screen
 * picked by the mode, passing the row's date and amount. Pull-refresh and load-more only change
 * `pageIndex` and request again.
 */
package com.dorratia.merchant.ui.report;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.ReportReceiveFragmentAdapt;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.AccntMenu;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.MemberReport;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应收应付记录Fragment
 */
@SuppressLint("NewApi")
public class ReportReceiveRecordFragment extends Fragment implements
        AdapterView.OnItemClickListener, XListView.IXListViewListener {
    RelativeLayout rlFirstLoad;
    LinearLayout lyContent;
    XListView mLvList;
    /**
     * Report mode from the arguments; 1–6 each select an endpoint and a click target, and any
     * other value sends no request.
     */
    int position = -1;
    Login userInfo;
    /**
     * Shared with the adapter; the callback clears or appends to this instance and then notifies.
     */
    List<MemberReport> memberReports;
    ReportReceiveFragmentAdapt mReceiveFragmentAdapt;
    int pageSize = 10;
    /**
     * 1-based page; reset on refresh, advanced on load-more, stepped back on a failed response
     * above page 1.
     */
    int pageIndex = 1;
    /**
     * Stays 1 when the `time` argument matches none of the four names.
     */
    int type = 1; // 按天，周，月，年type
    /**
     * Set only when the host is a ReportReceivableActivity; otherwise it stays null.
     */
    ReportReceivableActivity reportReceivableActivity;
    String memberid;
    String carlicence;
    String name;
    AccntMenu accntMenu;
    /**
     * The three filters below are sent as -1 unless `accntMenu` sets one; being fields, a value
     * once set is kept for later requests.
     */
    int billtype = -1;
    int paymentsid = -1;
    int handlerid = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checked before the cast so another host activity does not throw ClassCastException.
        if (activity instanceof ReportReceivableActivity) {
            reportReceivableActivity = (ReportReceivableActivity) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A failed read leaves userInfo null, so no request is sent and the first-load layout
        // stays visible.
        try {
            PreferencesUtils preferencesUtils = new PreferencesUtils(
                    getActivity());
            userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
        } catch (Exception e) {
            LogFactory.createLog().e(e);
        }
        // The fragment must be created with an arguments bundle; getString on a null bundle throws
        // NullPointerException.
        Bundle budle = getArguments();
        String time = budle.getString("time");
        memberid = budle.getString("memberid");
        carlicence = budle.getString("carlicence");
        name = budle.getString("name");
        position = budle.getInt("position");
        accntMenu = (AccntMenu) budle.getSerializable("accntMenu");
        // Inflated with a null parent, so the root's layout params come from the container the
        // fragment is added to.
        View view = inflater.inflate(R.layout.fragment_report_receivet, null);
        rlFirstLoad = (RelativeLayout) view.findViewById(R.id.first_load);
        lyContent = (LinearLayout) view.findViewById(R.id.ly_content);
        mLvList = (XListView) view.findViewById(R.id.lv_list);
        memberReports = new ArrayList<MemberReport>();
        mReceiveFragmentAdapt = new ReportReceiveFragmentAdapt(getActivity(),
                memberReports, position);
        // Maps "day", "week", "month" and "year" to types 1, 2, 3 and 4 and requests page 1; an
        // unmatched or null time sends no initial request.
        if (StringUtil.isSame("day", time)) {
            type = 1;
            getIncomeByMemberReport();
        } else if (StringUtil.isSame("week", time)) {
            type = 2;
            getIncomeByMemberReport();
        } else if (StringUtil.isSame("month", time)) {
            type = 3;
            getIncomeByMemberReport();
        } else if (StringUtil.isSame("year", time)) {
            type = 4;
            getIncomeByMemberReport();
        }
        mLvList.setAdapter(mReceiveFragmentAdapt);
        mLvList.setPullRefreshEnable(true);
        mLvList.setPullLoadEnable(true);
        mLvList.setXListViewListener(this);
        mLvList.setOnItemClickListener(this);
        return view;
    }

    /**
     * Builds the shared fields (member key, company id, type, page size and index), adds the
     * account filters in modes 5 and 6, and posts to the endpoint for the current mode.
     */
    private void getIncomeByMemberReport() {
        if (userInfo != null) {
            ApiCaller apiCaller = new ApiCaller(
                    new GetIncomeByMemberReportHttpListener(getActivity()));
            Map<String, Object> textFields = new HashMap<String, Object>();
            // Modes 1 and 2 send the id under different keys; modes 3–6 send neither.
            if (position == 1) {
                textFields.put("memberid", memberid);
            } else if (position == 2) {
                textFields.put("supplyid", memberid);
            }
            textFields.put("companyid", userInfo.companyid);
            textFields.put("type", type);
            textFields.put("pageSize", pageSize);
            textFields.put("pageIndex", pageIndex);
            if (position == 1) {
                LogFactory.createLog().i(textFields);
                RequestEntity entity = new RequestEntity(
                        "http://www.merchant-service.example:10000/CommercialService.asmx/GetIncomeByMemberReport",
                        1, textFields);
                apiCaller.call(entity, getActivity());
            } else if (position == 2) {
                LogFactory.createLog().i(textFields);
                RequestEntity entity = new RequestEntity(
                        "http://www.merchant-service.example:10000/CommercialService.asmx/GetAccPayByMemberReport",
                        1, textFields);
                apiCaller.call(entity, getActivity());
            } else if (position == 3) {
                RequestEntity entity = new RequestEntity(
                        "http://www.merchant-service.example:10000/CommercialService.asmx/GetTotalGatheringReport",
                        1, textFields);
                apiCaller.call(entity, getActivity());
            } else if (position == 4) {
                RequestEntity entity = new RequestEntity(
                        "http://www.merchant-service.example:10000/CommercialService.asmx/GetTotalPaymentReport",
                        1, textFields);
                apiCaller.call(entity, getActivity());
            } else if (position == 5 || position == 6) {
                if (accntMenu != null) {
                    // `accntMenu.type` chooses which filter gets the parsed `typeid`. For example,
                    // type "handler" with typeid "7" sets handlerid to 7 while billtype and
                    // paymentsid remain -1. A non-numeric typeid throws NumberFormatException.
                    if (StringUtil.isSame("accnttype", accntMenu.type)) {
                        billtype = Integer.parseInt(accntMenu.typeid);
                    } else if (StringUtil.isSame("handler", accntMenu.type)) {
                        handlerid = Integer.parseInt(accntMenu.typeid);
                    } else if (StringUtil.isSame("payments", accntMenu.type)) {
                        paymentsid = Integer.parseInt(accntMenu.typeid);
                    }
                }
                textFields.put("paymentsid", paymentsid);
                textFields.put("billtype", billtype);
                textFields.put("handlerid", handlerid);
                LogFactory.createLog().i(textFields);
                // Modes 5 and 6 share the filter fields and differ only in endpoint.
                if (position == 5) {
                    RequestEntity entity = new RequestEntity(
                            "http://www.merchant-service.example:10000/CommercialService.asmx/GetAccntIncomeReport",
                            1, textFields);
                    apiCaller.call(entity, getActivity());
                } else if (position == 6) {
                    RequestEntity entity = new RequestEntity(
                            "http://www.merchant-service.example:10000/CommercialService.asmx/GetAccntPayReport",
                            1, textFields);
                    apiCaller.call(entity, getActivity());
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The clicked position is shifted down by one before indexing, so list position 1 opens
        // the first report row.
        if (memberReports.size() != 0) {
            MemberReport memberReport = memberReports.get(position - 1);
            // The parameter shadows the mode field, hence `this.position`; these extras match the
            // keys ReportReceiveRecordDetail reads, with the row's `leftamt` as the header amount.
            if (this.position == 1 || this.position == 2) {
                Intent intent = new Intent(getActivity(),
                        ReportReceiveRecordDetail.class);
                intent.putExtra("position", this.position);
                intent.putExtra("memberid", memberid);
                intent.putExtra("type", type);
                intent.putExtra("now", memberReport.datett);
                intent.putExtra("datename", memberReport.datename);
                intent.putExtra("name", name);
                intent.putExtra("countMoney", memberReport.leftamt);
                intent.putExtra("carlicence", carlicence);
                startActivity(intent);
            } else if (this.position == 3 || this.position == 4) {
                Intent intent = new Intent(getActivity(),
                        ReportReceiveRecord.class);
                intent.putExtra("position", this.position);
                intent.putExtra("type", type);
                intent.putExtra("datename", memberReport.datename);
                if (this.position == 3) {
                    intent.putExtra("countMoney", memberReport.tlamt);
                } else if (this.position == 4) {
                    intent.putExtra("countMoney", memberReport.tlamt);
                }
                intent.putExtra("now", memberReport.datett);
                startActivity(intent);
            } else if (this.position == 5 || this.position == 6) {
                Intent intent = new Intent(getActivity(),
                        ReportDetailActivity.class);
                intent.putExtra("accntMenu", accntMenu);
                intent.putExtra("type", type);
                intent.putExtra("now", memberReport.datett);
                intent.putExtra("nowname", memberReport.datename);
                intent.putExtra("position", this.position);
                if (this.position == 5) {
                    intent.putExtra("countMoney", memberReport.gatamt);
                } else if (this.position == 6) {
                    intent.putExtra("countMoney", memberReport.payamt);
                }
                startActivity(intent);
            }
        }
    }

    /**
     * Stops only the pull-refresh indicator; the callback stops the load-more footer.
     */
    private void onLoad() {
        mLvList.stopRefresh();
    }

    @Override
    public void onRefresh() {
        // Posted with a 2000 ms delay on the UI thread; page 1 makes the next success replace the
        // list.
        mLvList.postDelayed(new Runnable() {
            @Override
            public void run() {
                pageIndex = 1;
                getIncomeByMemberReport();
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        mLvList.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Requests the next page; a failed response undoes this increment, so the same
                // page is retried.
                pageIndex++;
                getIncomeByMemberReport();
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and end are tracked under the fixed name "MainScreen".
        MobclickAgent.onPageStart("MainScreen");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MainScreen");
    }

    /**
     * Inner class so responses update this fragment's list, adapter, views and pageIndex.
     */
    class GetIncomeByMemberReportHttpListener extends DefaultHttpCallback {

        public GetIncomeByMemberReportHttpListener(Context context) {
            super(context);
        }

        @Override
        public void onResponseSuccess(String result) {
            LogFactory.createLog().i(result);
            lyContent.setVisibility(View.VISIBLE);
            rlFirstLoad.setVisibility(View.GONE);
            List<MemberReport> list = null;
            // In modes 1 and 2 the rows are nested under the "report" key; other modes parse the
            // whole result as the row array.
            if (position == 1 || position == 2) {
                String report = JsonUtil.getJsonValueByKey(result, "report");
                list = JsonUtil.toObjectList(report, MemberReport.class);
            } else {
                list = JsonUtil.toObjectList(result, MemberReport.class);
            }
            // Page 1 replaces the rows, later pages are appended.
            if (pageIndex == 1) {
                memberReports.clear();
            }
            // The footer receives the row count only when the page is non-empty; an empty page
            // changes neither the footer nor the list contents.
            if (list.size() > 0) {
                mLvList.setResult(list.size());
                mLvList.stopLoadMore();
            }
            memberReports.addAll(list);
            mReceiveFragmentAdapt.notifyDataSetChanged();
        }

        @Override
        public void onResponseFailed(String result) {
            // Undoes the load-more increment so the failed page is requested again.
            if (pageIndex > 1) {
                pageIndex--;
            }
            lyContent.setVisibility(View.VISIBLE);
            rlFirstLoad.setVisibility(View.GONE);
            String string = JsonUtil.getJsonValueByKey(result, "state");
            // State "-1" gives -2 when rows are already shown and -1 when the list is empty; any
            // other state gives -3. The footer is stopped in every case.
            if (StringUtil.isSame(string, "-1")) {
                if (memberReports != null && memberReports.size() > 0) {
                    mReceiveFragmentAdapt.notifyDataSetChanged();
                    mLvList.setResult(-2);
                } else {
                    mReceiveFragmentAdapt.notifyDataSetChanged();
                    mLvList.setResult(-1);
                }
            } else {
                mLvList.setResult(-3);
            }
            mLvList.stopLoadMore();
        }
    }
}

/*
 * Shows a paged list of receivables or payables for the stored user's company, plus a total taken
 * from each response; the "position" extra picks the mode (1 receivables, 2 payables, -1 a mode
 * with no adapter and no request). init reads the stored Login, wires the XListView and requests
 * page 1. The two report listeners merge each page into mTotalIncomes or mTotalPayReports, which
 * back a single adapter, while refresh and load-more move pageIndex before requesting again. The
 * header button opens a three-tab popup whose entries come from a string array or from per-type
 * account menus cached in AppContext. onResume reloads page 1 when either shared flag in
 * AppContext is non-empty.
 */
package com.dorratia.merchant.ui.report;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.FragmentReportHeadAdapt;
import com.dorratia.merchant.adapter.ReportReceiveDeatilAdapt;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.AccntMenu;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.TotalIncome;
import com.dorratia.merchant.model.TotalPayReport;
import com.dorratia.merchant.ui.SettlementActivity;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.util.XListView;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应收 应付
 */
public class ReportReceivableDetailActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {

    /**
     * Screen mode read from the intent in init: 1 for receivables, 2 for payables, and -1 when the
     * extra is absent, which leaves the list without an adapter and skips every fetch.
     */
    int position = -1;
    ReportReceiveDeatilAdapt reportReceiveDeatilAdapt;
    XListView lvList;
    TextView tvCountReceive;
    /**
     * Rows requested per page; sent unchanged with every report request.
     */
    int pageSize = 10;
    /**
     * One-based page number sent to the server. Refresh and onResume reset it to 1, load-more
     * increments it, and a failed load steps it back so the same page is asked for again.
     */
    int pageIndex = 1;
    /**
     * Selected popup tab: 0 for the account tab, 1 for the receive tab, 2 for the pay tab. It
     * decides both the typeid of a menu request and where a picked popup entry leads.
     */
    int currentBn = 0;
    /**
     * Backing list for the receivables adapter; success responses append each page to it and clear
     * it first when page 1 arrives.
     */
    List<TotalIncome> mTotalIncomes;
    /**
     * Backing list for the payables adapter, filled the same way as mTotalIncomes.
     */
    List<TotalPayReport> mTotalPayReports;
    RelativeLayout rlLoad;
    LinearLayout layoutDataFirst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_receive_detail);
        init();
    }

    private void init() {
        try {
            // A failure while reading the stored Login is only logged, leaving userInfo null; both
            // report requests and getAccntMenu then send nothing.
            PreferencesUtils preferencesUtils = new PreferencesUtils(
                    ReportReceivableDetailActivity.this);
            userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
        } catch (Exception e) {
            LogFactory.createLog().e(e);
        }
        rlLoad = (RelativeLayout) findViewById(R.id.rl_load);

        layoutDataFirst = (LinearLayout) findViewById(R.id.layout_data_first);
        RelativeLayout rlAdd = (RelativeLayout) findViewById(R.id.rl_add);
        rlAdd.setOnClickListener(this);
        ImageView ivPullDown = (ImageView) findViewById(R.id.iv_pull_down);
        TextView tv_title2 = (TextView) findViewById(R.id.tv_title2);
        TextView tvCollection = (TextView) findViewById(R.id.tv_collection);
        TextView tvCountReceiveIndicate = (TextView) findViewById(R.id.tv_count_receive_indicate);
        Intent intent = getIntent();
        // Without an intent, position keeps its default of -1.
        if (intent != null) {
            position = intent.getIntExtra("position", -1);
        }
        RelativeLayout rlback = (RelativeLayout) findViewById(R.id.rl_back);
        tvCountReceive = (TextView) findViewById(R.id.tv_count_receive);
        lvList = (XListView) findViewById(R.id.lv_list);
        mTotalIncomes = new ArrayList<TotalIncome>();
        mTotalPayReports = new ArrayList<TotalPayReport>();
        rlback.setOnClickListener(this);
        tvCollection.setOnClickListener(this);
        lvList.setOnItemClickListener(this);
        lvList.setPullRefreshEnable(true);
        lvList.setPullLoadEnable(true);
        lvList.setXListViewListener(this);
        // In mode -1 the popup button is disabled and the pull-down arrow hidden, so
        // showPopuWindow cannot be reached from this screen.
        if (position == -1) {
            tv_title2.setText("应收详细");
            tvCollection.setText("收款");
            ivPullDown.setVisibility(View.GONE);
            rlAdd.setEnabled(false);
        } else if (position == 1) {
            // The adapter is given the same list object that the listener later fills, so
            // notifyDataSetChanged alone is enough to show new rows.
            reportReceiveDeatilAdapt = new ReportReceiveDeatilAdapt(mTotalIncomes,
                    ReportReceivableDetailActivity.this, position);
            lvList.setAdapter(reportReceiveDeatilAdapt);
            ivPullDown.setVisibility(View.VISIBLE);
            tv_title2.setText("应收");
            tvCollection.setText("收款");
            tvCountReceiveIndicate.setText("全部历史应收 :");
            // Starts the first page at once; the listener then reveals layoutDataFirst and hides
            // rlLoad.
            getTotalIncomeReport();
        } else if (position == 2) {
            reportReceiveDeatilAdapt = new ReportReceiveDeatilAdapt(mTotalPayReports,
                    ReportReceivableDetailActivity.this, position);
            lvList.setAdapter(reportReceiveDeatilAdapt);
            tv_title2.setText("应付");
            ivPullDown.setVisibility(View.VISIBLE);
            tvCollection.setText("付款");
            tvCountReceiveIndicate.setText("全部历史应付 :");
            GetTotalPayReport();
        }
    }

    /**
     * Loading dialog created only in onResume; every listener and the null-userInfo branches
     * dismiss it if it exists.
     */
    Dialog loadDialog2 = null;

    /**
     * Requests one page of payables with the company id and the current pageSize and pageIndex;
     * GetTotalPayReportHttpListener handles the reply.
     */
    private void GetTotalPayReport() {
        if (userInfo != null) {
            ApiCaller apiCaller = new ApiCaller(new GetTotalPayReportHttpListener(this));
            Map<String, Object> textFields = new HashMap<String, Object>();
            textFields.put("companyid", userInfo.companyid);
            textFields.put("pageSize", pageSize);
            textFields.put("pageIndex", pageIndex);
            LogFactory.createLog().i(textFields);
            RequestEntity entity = new RequestEntity(
                    "http://service.merchant.example:10000/CommercialService.asmx/GetTotalPayReport", 1,
                    textFields);
            apiCaller.call(entity, this);
        } else {
            if (loadDialog2 != null)
                loadDialog2.dismiss();
        }
    }

    /**
     * Same flow as GetTotalPayReport but for receivables, replying to
     * GetTotalIncomeReportHttpListener.
     */
    private void getTotalIncomeReport() {
        if (userInfo != null) {
            ApiCaller apiCaller = new ApiCaller(new GetTotalIncomeReportHttpListener(this));
            Map<String, Object> textFields = new HashMap<String, Object>();
            textFields.put("companyid", userInfo.companyid);
            textFields.put("pageSize", pageSize);
            textFields.put("pageIndex", pageIndex);
            RequestEntity entity = new RequestEntity(
                    "http://service.merchant.example:10000/CommercialService.asmx/GetTotalIncomeReport", 1,
                    textFields);
            apiCaller.call(entity, this);
        } else {
            if (loadDialog2 != null)
                loadDialog2.dismiss();
        }

    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.rl_add:
                showPopuWindow(v);
                break;
            // Opens the settlement screen; the "receive" or "pay" extra follows the mode, and mode
            // -1 sends neither extra.
            case R.id.tv_collection:
                intent = new Intent(ReportReceivableDetailActivity.this,
                        SettlementActivity.class);
                if (position == 1)
                    intent.putExtra("receive", "receive");
                else if (position == 2)
                    intent.putExtra("pay", "pay");
                startActivity(intent);
                break;

            default:
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Rows do nothing in mode -1, where no adapter is set.
        if (this.position != -1) {
            Intent intent = new Intent(ReportReceivableDetailActivity.this,
                    ReportReceivableActivity.class);
            if (this.position == 1) {
                // The list's positions run one ahead of the data list, so row position p reads
                // element p - 1; for example the row at position 1 opens mTotalIncomes.get(0).
                TotalIncome totalIncome = mTotalIncomes.get(position - 1);
                intent.putExtra("position", this.position);
                intent.putExtra("memberid", totalIncome.memberid);
                intent.putExtra("name", totalIncome.membername);
                intent.putExtra("leftamt", totalIncome.leftamt);
                intent.putExtra("carlicence", totalIncome.carlicence);
            } else if (this.position == 2) {
                TotalPayReport totalPayReport = mTotalPayReports.get(position - 1);
                intent.putExtra("position", this.position);
                // For payables the supplier id and name travel under the same "memberid" and
                // "name" keys that the receivables branch uses, so the target screen reads one set
                // of keys in both modes.
                intent.putExtra("memberid", totalPayReport.supplyid);
                intent.putExtra("name", totalPayReport.suppliername);
                intent.putExtra("leftamt", totalPayReport.leftamt);
            }

            startActivity(intent);
        }
    }

    /**
     * Popup built anew on each showPopuWindow; the popup's item listener dismisses it.
     */
    PopupWindow mPw;

    /**
     * Builds the three-tab popup under v. Every tab shows its entries through mlist: the account
     * tab copies mAccntMenus, and the receive and pay tabs use a cached menu or fetch one.
     */
    private void showPopuWindow(View v) {
        View view = LayoutInflater.from(this).inflate(
                R.layout.fragment_report_head, null);
        // mAccntMenus is cleared before the labels are added again, so opening the popup
        // repeatedly does not duplicate entries.
        mAccntMenus.clear();
        String[] array = getResources().getStringArray(R.array.indexReport);
        for (String str : array) {
            AccntMenu accntMenu = new AccntMenu();
            accntMenu.name = str;
            mAccntMenus.add(accntMenu);
        }
        // The adapter is bound to mlist, which each tab refills in place before calling
        // notifyDataSetChanged.
        fragmentReportHeadAdapt = new FragmentReportHeadAdapt(
                ReportReceivableDetailActivity.this, mlist);
        ListView lvList = (ListView) view.findViewById(R.id.lv_list);
        lvList.setAdapter(fragmentReportHeadAdapt);
        final ImageView bnReceive = (ImageView) view.findViewById(R.id.bn_receive);
        final ImageView bnPay = (ImageView) view.findViewById(R.id.bn_pay);
        final ImageView bnAccount = (ImageView) view.findViewById(R.id.bn_account);
        final RelativeLayout rl_account = (RelativeLayout) view.findViewById(R.id.rl_account);
        final RelativeLayout rl_receive = (RelativeLayout) view.findViewById(R.id.rl_receive);
        final RelativeLayout rl_pay = (RelativeLayout) view.findViewById(R.id.rl_pay);

        // The last selected tab is read before the next steps overwrite it with "0", so the check
        // below can reopen the popup on that tab.
        String reportSelect = (String) AppContext.getInstance().get("reportSelect");

        // Starts in the account tab state; the performClick below may switch to another tab.
        bnAccount.setBackgroundResource(R.drawable.tabd);
        bnPay.setBackgroundResource(R.drawable.tabf);
        bnReceive.setBackgroundResource(R.drawable.tabe);

        rl_account.setBackgroundResource(R.color.bg_focus);
        rl_pay.setBackgroundResource(R.color.bg_unfocus);
        rl_receive.setBackgroundResource(R.color.bg_unfocus);
        AppContext.getInstance().put("reportSelect", "0");
        mlist.clear();
        mlist.addAll(mAccntMenus);
        fragmentReportHeadAdapt.notifyDataSetChanged();

        rl_receive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The stored "2" means the receive tab even though currentBn becomes 1; the pay
                // tab pairs "1" with currentBn 2.
                AppContext.getInstance().put("reportSelect", "2");
                bnAccount.setBackgroundResource(R.drawable.taba);
                bnPay.setBackgroundResource(R.drawable.tabf);
                bnReceive.setBackgroundResource(R.drawable.tabb);
                rl_account.setBackgroundResource(R.color.bg_unfocus);
                rl_pay.setBackgroundResource(R.color.bg_unfocus);
                rl_receive.setBackgroundResource(R.color.bg_focus);
                try {
                    // A value of another type in AppContext throws ClassCastException here, which
                    // is caught and replaced by an empty list.
                    mReceiveAccntMenu = (List<AccntMenu>) AppContext.getInstance().get(
                            "mReceiveAccntMenu");
                } catch (Exception e) {
                    mReceiveAccntMenu = new ArrayList<AccntMenu>();
                }
                if (StringUtil.isEmpty(mReceiveAccntMenu))
                    mReceiveAccntMenu = new ArrayList<AccntMenu>();
                currentBn = 1;
                // A non-empty cache is shown without a request; an empty one triggers getAccntMenu
                // with currentBn already set to 1, so the request asks for typeid 1.
                if (mReceiveAccntMenu.size() > 0) {
                    mlist.clear();
                    mlist.addAll(mReceiveAccntMenu);
                    fragmentReportHeadAdapt.notifyDataSetChanged();
                } else {
                    getAccntMenu();
                }
            }
        });
        rl_pay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppContext.getInstance().put("reportSelect", "1");
                bnAccount.setBackgroundResource(R.drawable.taba);
                bnPay.setBackgroundResource(R.drawable.tabc);
                bnReceive.setBackgroundResource(R.drawable.tabe);
                rl_account.setBackgroundResource(R.color.bg_unfocus);
                rl_pay.setBackgroundResource(R.color.bg_focus);
                rl_receive.setBackgroundResource(R.color.bg_unfocus);
                try {
                    mPayAccntMenu = (List<AccntMenu>) AppContext.getInstance().get(
                            "mPayAccntMenu");
                } catch (Exception e) {
                    mPayAccntMenu = new ArrayList<AccntMenu>();
                }
                if (StringUtil.isEmpty(mPayAccntMenu))
                    mPayAccntMenu = new ArrayList<AccntMenu>();
                // Set before getAccntMenu, which reads it to pick typeid 0 and the "mPayAccntMenu"
                // cache key.
                currentBn = 2;
                if (mPayAccntMenu.size() > 0) {
                    mlist.clear();
                    mlist.addAll(mPayAccntMenu);
                    fragmentReportHeadAdapt.notifyDataSetChanged();
                } else {
                    getAccntMenu();
                }
            }
        });
        rl_account.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bnAccount.setBackgroundResource(R.drawable.tabd);
                bnPay.setBackgroundResource(R.drawable.tabf);
                bnReceive.setBackgroundResource(R.drawable.tabe);
                rl_account.setBackgroundResource(R.color.bg_focus);
                rl_pay.setBackgroundResource(R.color.bg_unfocus);
                rl_receive.setBackgroundResource(R.color.bg_unfocus);
                currentBn = 0;
                // The account tab needs no request: its entries are the labels built from the
                // string array.
                AppContext.getInstance().put("reportSelect", "0");
                mlist.clear();
                mlist.addAll(mAccntMenus);
                fragmentReportHeadAdapt.notifyDataSetChanged();
            }
        });
        // Restores the remembered tab by clicking it, which also stores the selection again.
        // Example: a stored "1" clicks rl_pay, which sets currentBn to 2 and stores "1".
        if (StringUtil.isEmpty(reportSelect) || StringUtil.isSame("0", reportSelect))
            rl_account.performClick();
        else if (StringUtil.isSame("1", reportSelect))
            rl_pay.performClick();
        else if (StringUtil.isSame("2", reportSelect))
            rl_receive.performClick();
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The entry is read before the popup is dismissed, since the anonymous listener
                // needs it for the extras below.
                final AccntMenu accntMenu = mlist.get(position);
                // mPw is assigned further down in this method, before the popup is shown, so it is
                // set by the time any row can be tapped.
                mPw.dismiss();
                // On the account tab the row index itself is sent as the new screen's position:
                // rows 1 and 2 reopen this activity in receivables or payables mode, rows 3 and 4
                // open ReportReceivableActivity, and any other row starts nothing.
                if (currentBn == 0) {
                    if (position == 1 || position == 2) {
                        Intent intent = new Intent(ReportReceivableDetailActivity.this,
                                ReportReceivableDetailActivity.class);
                        intent.putExtra("position", position);
                        startActivity(intent);
                    } else if (position == 3 || position == 4) {
                        Intent intent = new Intent(ReportReceivableDetailActivity.this,
                                ReportReceivableActivity.class);
                        intent.putExtra("position", position);
                        startActivity(intent);
                    }
                } else if (currentBn == 1) {
                    // Receive-tab entries open ReportReceivableActivity with position 5 and the
                    // chosen entry; pay-tab entries below use position 6.
                    Intent intent = new Intent(ReportReceivableDetailActivity.this,
                            ReportReceivableActivity.class);
                    intent.putExtra("position", 5);
                    intent.putExtra("accntMenu", accntMenu);
                    startActivity(intent);
                } else if (currentBn == 2) {
                    Intent intent = new Intent(ReportReceivableDetailActivity.this,
                            ReportReceivableActivity.class);
                    intent.putExtra("position", 6);
                    intent.putExtra("accntMenu", accntMenu);
                    startActivity(intent);
                }
                // This screen closes after every pick, including account-tab rows that start no
                // new screen.
                finish();
            }
        });
        // 创建弹出式窗口
        mPw = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 设置这个参数，点击外面的时候关闭PopuWindow
        mPw.setOutsideTouchable(true);
        mPw.setFocusable(true);
        // A background drawable is set so that the outside-touch setting above closes the popup on
        // platform versions that require one.
        ColorDrawable dw = new ColorDrawable(-0x50000000);
        mPw.setBackgroundDrawable(dw);
        mPw.showAsDropDown(v, 0, 0);
    }

    /**
     * Entries shown in the popup list; each tab clears it and copies one of the three source lists
     * into it.
     */
    List<AccntMenu> mlist = new ArrayList<AccntMenu>();
    /**
     * Labels from the string array, rebuilt on every popup open.
     */
    List<AccntMenu> mAccntMenus = new ArrayList<AccntMenu>();
    /**
     * Pay-tab cache, refreshed from AppContext on each pay tab click and appended to by
     * GetAccntMenuHttpListener when requestBn is 2.
     */
    List<AccntMenu> mPayAccntMenu = new ArrayList<AccntMenu>();
    List<AccntMenu> mReceiveAccntMenu = new ArrayList<AccntMenu>();
    FragmentReportHeadAdapt fragmentReportHeadAdapt;
    Login userInfo;

    /**
     * 查看公司所有账户
     */
    protected void getAccntMenu() {
        // Offline: the popup list is emptied and a long toast shown, and no request is made.
        if (!ConnectivityUtil.isOnline(this)) {
            mlist.clear();
            fragmentReportHeadAdapt.notifyDataSetChanged();
            ToastUtil.showmToast(ReportReceivableDetailActivity.this,
                    getString(R.string.isOnline), Toast.LENGTH_LONG);
            return;
        }
        // Needs a stored user with a non-empty company id; otherwise the list is just emptied.
        // Only the receive and pay tabs call this, so currentBn is 1 or 2 here.
        if (userInfo != null && !StringUtil.isEmpty(userInfo.companyid)) {
            ApiCaller apiCaller = new ApiCaller(new GetAccntMenuHttpListener(this));
            Map<String, Object> textFields = new HashMap<String, Object>();
            textFields.put("companyid", userInfo.companyid);
            if (currentBn == 1) {
                textFields.put("typeid", 1);
                // The current cache list is stored under its key before the request is sent.
                AppContext.getInstance().put("mReceiveAccntMenu", mReceiveAccntMenu);
            } else if (currentBn == 2) {
                AppContext.getInstance().put("mPayAccntMenu", mPayAccntMenu);
                textFields.put("typeid", 0);
            }

            RequestEntity entity = new RequestEntity(
                    "http://service.merchant.example:10000/CommercialService.asmx/GetAccntMenu", 1, textFields);
            apiCaller.call(entity, ReportReceivableDetailActivity.this);
        } else {
            mlist.clear();
            fragmentReportHeadAdapt.notifyDataSetChanged();
        }
    }

    /**
     * Ends only the refresh animation; load-more ends through stopLoadMore in the listeners.
     */
    private void onLoad() {
        lvList.stopRefresh();
    }

    /**
     * After a 2000 ms delay the list goes back to page 1 and the mode's report is requested.
     * onLoad runs right after the request is sent, not when the reply arrives; mode -1 requests
     * nothing but still stops the refresh.
     */
    @Override
    public void onRefresh() {
        lvList.postDelayed(new Runnable() {

            @Override
            public void run() {
                pageIndex = 1;
                if (position == 2) {
                    GetTotalPayReport();
                } else if (position == 1) {
                    getTotalIncomeReport();
                }
                onLoad();
            }
        }, 2000);
    }

    /**
     * After a 2000 ms delay the next page is requested. Example: pageIndex 1 becomes 2 and asks
     * for rows 11 to 20 with pageSize 10; a failure drops it back to 1.
     */
    @Override
    public void onLoadMore() {
        lvList.postDelayed(new Runnable() {

            @Override
            public void run() {
                pageIndex++;
                if (position == 2) {
                    GetTotalPayReport();
                } else if (position == 1) {
                    getTotalIncomeReport();
                }
                onLoad();
            }
        }, 2000);
    }

    /**
     * Applies one payables page: fills the total, merges the rows and reports the outcome to the
     * list view.
     */
    class GetTotalPayReportHttpListener extends DefaultHttpCallback {

        public GetTotalPayReportHttpListener(Context context) {
            super(context);
        }

        @Override
        public void onResponseSuccess(String result) {
            if (loadDialog2 != null)
                loadDialog2.dismiss();
            layoutDataFirst.setVisibility(View.VISIBLE);
            rlLoad.setVisibility(View.GONE);
            LogFactory.createLog().i(result);
            // The total comes from the response's "leftamt" key and is prefixed with the yuan
            // sign.
            String countMoney = JsonUtil.getJsonValueByKey(result, "leftamt");
            tvCountReceive.setText("¥" + countMoney);
            List<TotalPayReport> newTotalPayReports = JsonUtil.toObjectList(
                    JsonUtil.getJsonValueByKey(result, "report"),
                    TotalPayReport.class);
            // Clearing only for page 1 makes a refresh replace the rows while later pages append.
            // Example: page 1 with 10 rows gives 10 rows; page 2 with 4 rows gives 14.
            if (pageIndex == 1)
                mTotalPayReports.clear();
            // setResult gets the count of new rows, or -1 when the page is empty; either way the
            // load-more footer is stopped.
            if (newTotalPayReports.size() > 0) {
                lvList.setResult(newTotalPayReports.size());
                lvList.stopLoadMore();
            } else {
                lvList.setResult(-1);
                lvList.stopLoadMore();

            }
            mTotalPayReports.addAll(newTotalPayReports);
            reportReceiveDeatilAdapt.notifyDataSetChanged();
        }

        /**
         * Failure on page 3 sets pageIndex back to 2, so the next load-more asks for page 3 again;
         * page 1 stays at 1.
         */
        @Override
        public void onResponseFailed(String result) {
            if (pageIndex > 1)
                pageIndex--;
            layoutDataFirst.setVisibility(View.VISIBLE);
            rlLoad.setVisibility(View.GONE);
            if (loadDialog2 != null)
                loadDialog2.dismiss();
            // A "state" of "-1" gives -2 when rows are already listed and -1 when the list is
            // empty; any other failure gives -3. The rows already loaded are kept.
            if (StringUtil.isSame(JsonUtil.getJsonValueByKey(result, "state"),
                    "-1")) {
                if (mTotalPayReports != null && mTotalPayReports.size() > 0) {
                    reportReceiveDeatilAdapt.notifyDataSetChanged();
                    lvList.setResult(-2);
                } else {
                    reportReceiveDeatilAdapt.notifyDataSetChanged();
                    lvList.setResult(-1);
                }
            } else {
                lvList.setResult(-3);
            }
            lvList.stopLoadMore();
        }
    }

    /**
     * Applies one receivables page, following the same rules as the payables listener with
     * mTotalIncomes.
     */
    class GetTotalIncomeReportHttpListener extends DefaultHttpCallback {

        public GetTotalIncomeReportHttpListener(Context context) {
            super(context);
        }

        @Override
        public void onResponseSuccess(String result) {
            layoutDataFirst.setVisibility(View.VISIBLE);
            rlLoad.setVisibility(View.GONE);
            if (loadDialog2 != null)
                loadDialog2.dismiss();
            LogFactory.createLog().i(result);
            String countMoney = JsonUtil.getJsonValueByKey(result, "leftamt");
            tvCountReceive.setText("¥" + countMoney);
            List<TotalIncome> newTotalIncomes = JsonUtil.toObjectList(
                    JsonUtil.getJsonValueByKey(result, "report"),
                    TotalIncome.class);
            // Example: a refresh sets pageIndex to 1, so old rows are dropped before the new page
            // is added.
            if (pageIndex == 1)
                mTotalIncomes.clear();
            if (newTotalIncomes.size() > 0) {
                lvList.setResult(newTotalIncomes.size());
                lvList.stopLoadMore();
            } else {
                lvList.setResult(-1);
                lvList.stopLoadMore();
            }
            mTotalIncomes.addAll(newTotalIncomes);
            reportReceiveDeatilAdapt.notifyDataSetChanged();
        }

        @Override
        public void onResponseFailed(String result) {
            // Keeps pageIndex on the last page that loaded, so the next load-more asks for the
            // failed page again.
            if (pageIndex > 1)
                pageIndex--;
            if (loadDialog2 != null)
                loadDialog2.dismiss();
            layoutDataFirst.setVisibility(View.VISIBLE);
            rlLoad.setVisibility(View.GONE);
            // Same result codes as the payables listener: -2 or -1 when "state" is "-1", depending
            // on whether rows exist, and -3 otherwise.
            if (StringUtil.isSame(JsonUtil.getJsonValueByKey(result, "state"),
                    "-1")) {
                if (mTotalIncomes != null && mTotalIncomes.size() > 0) {
                    reportReceiveDeatilAdapt.notifyDataSetChanged();
                    lvList.setResult(-2);
                } else {
                    reportReceiveDeatilAdapt.notifyDataSetChanged();
                    lvList.setResult(-1);
                }
            } else {
                lvList.setResult(-3);
            }
            lvList.stopLoadMore();
        }
    }

    /**
     * Takes one account menu reply for the tab that asked for it.
     */
    class GetAccntMenuHttpListener extends DefaultHttpCallback {

        /**
         * Fixed when getAccntMenu creates the listener, so the reply is filed under the tab that
         * was current at request time even if the user switches tabs before it arrives.
         */
        final int requestBn = currentBn;

        public GetAccntMenuHttpListener(Context context) {
            super(context);
        }

        @Override
        public void onResponseSuccess(String result) {
            // The whole response body is parsed as the list; these rows are appended to the cache
            // for requestBn.
            List<AccntMenu> mTemp = JsonUtil.toObjectList(result, AccntMenu.class);
            if (requestBn == 1) {
                mReceiveAccntMenu.addAll(mTemp);
            } else if (requestBn == 2) {
                mPayAccntMenu.addAll(mTemp);
            }
            // Example: the receive tab sends a request, then the user picks the pay tab; the rows
            // still go into mReceiveAccntMenu but mlist, now showing pay entries, is left alone.
            if (requestBn != currentBn)
                return;
            mlist.clear();
            mlist.addAll(mTemp);
            fragmentReportHeadAdapt.notifyDataSetChanged();
        }

        @Override
        public void onResponseFailed(String result) {
            // Only a "state" of "-1" refreshes the popup list; other failures change nothing.
            if (StringUtil.isSame(JsonUtil.getJsonValueByKey(result, "state"),
                    "-1")) {
                fragmentReportHeadAdapt.notifyDataSetChanged();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // 友盟集成统计
        MobclickAgent.onPageStart("ReportReceivableDetailActivity");
        MobclickAgent.onResume(this);
        // Non-empty flags in AppContext trigger a reload of page 1 with a loading dialog, which
        // the reply or a missing user closes.
        String alreadyPay = (String) AppContext.getInstance().get("alreadyPay");
        String alreadyReceive = (String) AppContext.getInstance().get("alreadyReceive");
        if (!StringUtil.isEmpty(alreadyPay) || !StringUtil.isEmpty(alreadyReceive)) {
            loadDialog2 = DialogUtil.createLoadingDialog(this, getString(R.string.wait));
            loadDialog2.show();
            pageIndex = 1;
            if (position == 1)
                getTotalIncomeReport();
            else if (position == 2)
                GetTotalPayReport();
            // Both flags are reset to empty strings, so the next resume does not reload again
            // unless a flag is set anew.
            AppContext.getInstance().put("alreadyPay", "");
            AppContext.getInstance().put("alreadyReceive", "");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 友盟集成统计
        MobclickAgent.onPageEnd("ReportReceivableDetailActivity");
        MobclickAgent.onPause(this);
    }
}

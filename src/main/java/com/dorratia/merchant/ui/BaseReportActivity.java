/*
 * Base for report screens: a header button opens a popup with three tabs (account, receive, pay).
 * The account tab's list comes from a string-array resource, and the receive and pay lists come
 * from a server call. Tapping an entry starts a report activity and closes this one. onCreate runs
 * the subclass's initalWidgets before initHead, which loads the saved Login and wires the header
 * button. All tabs share mlist and its adapter, and currentBn records the active tab, which sets
 * both the request's typeid and the target of a tap. Server results and the last chosen tab
 * (reportSelect) are kept in AppContext, so the popup reopens on the same tab with cached lists.
 */
package com.dorratia.merchant.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.FragmentReportHeadAdapt;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.AccntMenu;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.report.ReportReceivableActivity;
import com.dorratia.merchant.ui.report.ReportReceivableDetailActivity;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract  class BaseReportActivity extends FragmentActivity{
    /**
     * Active popup tab: 0 account, 1 receive, 2 pay. The receive tab stores reportSelect "2" while
     * using 1 here, and pay does the reverse, so the two codes are not interchangeable.
     */
    int currentBn = 0;
    /***清单数据**/
    List<AccntMenu> mlist = new ArrayList<>();
    /**
     * Created anew on each popup open and always bound to mlist, so every tab refreshes by
     * replacing mlist's contents and calling notifyDataSetChanged.
     */
    FragmentReportHeadAdapt fragmentReportHeadAdapt;
    /***账户报表**/
    List<AccntMenu> mAccntMenus = new ArrayList<>();
    /***付款报表**/
    List<AccntMenu> mPayAccntMenu = new ArrayList<>();
    /****收款报表**/
    List<AccntMenu> mReceiveAccntMenu = new ArrayList<>();
    /**
     * Read from preferences in initHead; getAccntMenu checks its companyid to decide whether a
     * request can be sent.
     */
    Login userInfo;
    /**
     * Assigned at the end of showPopuWindow; an item tap dismisses it before launching a report.
     */
    PopupWindow mPw;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so the subclass's views exist before initHead looks up rl_add; without a view
        // of that id, the listener call would hit a null reference.
        initalWidgets();
        initHead();
    }
    /**
     * 初始化
     */
    protected void initHead() {
        // A failed preference read is only logged and leaves userInfo unchanged, so the header is
        // still wired.
        try {
            PreferencesUtils preferencesUtils = new PreferencesUtils(this);
            userInfo = (Login)preferencesUtils.getObjectFromSp(Login.class);
        }catch (Exception e){
            LogFactory.createLog().e(e);
        }
        RelativeLayout rlaAdd = (RelativeLayout) findViewById(R.id.rl_add);
        rlaAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopuWindow(view);
            }
        });

    }

    private void showPopuWindow(View vpopu) {
        View view = LayoutInflater.from(this).inflate(R.layout.fragment_report_head, null);
        // Cleared because the new adapter is bound to this list; the tab restored below fills it
        // again.
        mlist.clear();
        mAccntMenus.clear();
        // Account entries come only from this string array, one AccntMenu per string with just its
        // name set; their positions map to reports in the item listener below.
        String[] strings = getResources().getStringArray(R.array.indexReport);
        for (String item :strings) {
            AccntMenu accntMenu = new AccntMenu();
            accntMenu.name = item;
            mAccntMenus.add(accntMenu);
        }
        fragmentReportHeadAdapt = new FragmentReportHeadAdapt(BaseReportActivity.this, mlist);
        ListView lvList = (ListView) view.findViewById(R.id.lv_list);
        lvList.setAdapter(fragmentReportHeadAdapt);
        // Last tab chosen, kept in AppContext across popup openings; null, empty or "0" means the
        // account tab.
        final String reportSelect=(String) AppContext.getInstance().get("reportSelect");
        final ImageView bnReceive = (ImageView) view.findViewById(R.id.bn_receive);
        final ImageView bnPay = (ImageView) view.findViewById(R.id.bn_pay);
        final ImageView bnAccount = (ImageView) view.findViewById(R.id.bn_account);
        final RelativeLayout rl_account = (RelativeLayout) view.findViewById(R.id.rl_account);
        final RelativeLayout rl_receive = (RelativeLayout) view.findViewById(R.id.rl_receive);
        final RelativeLayout rl_pay = (RelativeLayout) view.findViewById(R.id.rl_pay);
        rl_receive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 AppContext.getInstance().put("reportSelect","2");
                bnAccount.setBackgroundResource(R.drawable.taba);
                bnPay.setBackgroundResource(R.drawable.tabf);
                bnReceive.setBackgroundResource(R.drawable.tabb);
                rl_account.setBackgroundResource(R.color.bg_unfocus);
                rl_pay.setBackgroundResource(R.color.bg_unfocus);
                rl_receive.setBackgroundResource(R.color.bg_focus);
                // Cached list from an earlier response; if the stored value cannot be cast, the
                // catch falls back to an empty list.
                try{
                    mReceiveAccntMenu = (List<AccntMenu>) AppContext.getInstance().get("mReceiveAccntMenu");
                }catch (Exception e){
                    mReceiveAccntMenu = new ArrayList<AccntMenu>();
                }
                // A missing or empty cache becomes an empty list, so the size check below chooses
                // between showing the cache and fetching.
                if (StringUtil.isEmpty(mReceiveAccntMenu)){
                    mReceiveAccntMenu = new ArrayList<AccntMenu>();
                }
                // Set before getAccntMenu so the request sends typeid 1 and its listener records
                // requestBn 1.
                currentBn = 1;
                if (mReceiveAccntMenu.size()>0){
                    mlist.clear();
                    mlist.addAll(mReceiveAccntMenu);
                    fragmentReportHeadAdapt.notifyDataSetChanged();
                }else{
                    getAccntMenu();
                }
            }
        });
        rl_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppContext.getInstance().put("reportSelect","1");
                bnAccount.setBackgroundResource(R.drawable.taba);
                bnPay.setBackgroundResource(R.drawable.tabc);
                bnReceive.setBackgroundResource(R.drawable.tabe);
                rl_account.setBackgroundResource(R.color.bg_unfocus);
                rl_pay.setBackgroundResource(R.color.bg_focus);
                rl_receive.setBackgroundResource(R.color.bg_unfocus);
                try{
                    mPayAccntMenu= (List<AccntMenu>) AppContext.getInstance().get("mPayAccntMenu");
                }catch (Exception e){
                    mPayAccntMenu = new ArrayList<AccntMenu>();
                }
                if (StringUtil.isEmpty(mPayAccntMenu)){
                    mPayAccntMenu = new ArrayList<AccntMenu>();
                }
                // Pay uses currentBn 2, which getAccntMenu maps to typeid 0.
                currentBn = 2;
                if (mPayAccntMenu.size()>0){
                    mlist.clear();
                    mlist.addAll(mPayAccntMenu);
                    fragmentReportHeadAdapt.notifyDataSetChanged();
                }else{
                    getAccntMenu();
                }
            }
        });
        // The account tab never calls the server; it shows the resource-built mAccntMenus.
        rl_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentBn = 0;
                bnAccount.setBackgroundResource(R.drawable.tabd);
                bnPay.setBackgroundResource(R.drawable.tabf);
                bnReceive.setBackgroundResource(R.drawable.tabe);
                rl_account.setBackgroundResource(R.color.bg_focus);
                rl_pay.setBackgroundResource(R.color.bg_unfocus);
                rl_receive.setBackgroundResource(R.color.bg_unfocus);
                AppContext.getInstance().put("reportSelect","0");
                mlist.clear();
                mlist.addAll(mAccntMenus);
                fragmentReportHeadAdapt.notifyDataSetChanged();
            }
        });

        // Replays the remembered tab through its click listener, so highlight, currentBn and list
        // contents are restored exactly as on a user tap; an unrecognised value selects no tab and
        // leaves the list empty.
        if (StringUtil.isEmpty(reportSelect)||StringUtil.isSame("0",reportSelect)){
            rl_account.performClick();
        }else if (StringUtil.isSame("1",reportSelect)){
            rl_pay.performClick();
        }else if (StringUtil.isSame("2",reportSelect)){
            rl_receive.performClick();
        }
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Guards against an empty list, as happens while a fetch is pending or after the
                // list was cleared.
                if (mlist.size() == 0) {
                    return;
                }
                final AccntMenu accntMenu = mlist.get(position);
                mPw.dismiss();
                // On the account tab the row position picks the report: 1 or 2 open the detail
                // screen and 3 or 4 the receivable screen, each passed the position. Row 0 opens
                // nothing, but the activity still finishes below.
                if (currentBn == 0) {
                    mPw.dismiss();
                    if (position == 1 || position==2) {
                        Intent intent = new Intent(BaseReportActivity.this, ReportReceivableDetailActivity.class);
                        intent.putExtra("position", position);
                        startActivity(intent);
                    } else if (position == 3||position==4){
                        Intent intent = new Intent(BaseReportActivity.this, ReportReceivableActivity.class);
                        intent.putExtra("position", position);
                        startActivity(intent);
                    }
                } else if (currentBn == 1) {
                    Intent intent = new Intent(BaseReportActivity.this, ReportReceivableActivity.class);
                    intent.putExtra("position", 5);
                    intent.putExtra("accntMenu", accntMenu);
                    startActivity(intent);
                }else if (currentBn==2){
                    Intent intent = new Intent(BaseReportActivity.this, ReportReceivableActivity.class);
                    intent.putExtra("position", 6);
                    intent.putExtra("accntMenu", accntMenu);
                    startActivity(intent);
                }
                // This activity closes after any tap on a non-empty list, whichever branch ran.
                finish();
            }
        });
        // Built after the tab replay above, so the list is already filled, or a fetch is in
        // flight, when it first shows.
        mPw = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // 设置点击添加按钮之外的地方，能够取消退出选择框
        mPw.setOutsideTouchable(true);
        mPw.setFocusable(true);
        // Translucent black background drawn behind the popup's list.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        mPw.setBackgroundDrawable(dw);
        // Drops the popup directly below the tapped rl_add view with no offset.
        mPw.showAsDropDown(vpopu, 0, 0);
    }
    /**
     * Loads the receive or pay menu for the active tab. Offline, it empties the list and shows a
     * toast; with an empty company id it just empties the list. Otherwise it posts companyid plus
     * typeid (1 for currentBn 1, 0 for currentBn 2, none for 0), and the listener fills the list
     * when the reply arrives.
     */
    protected void getAccntMenu(){
        if (!ConnectivityUtil.isOnline(this)){
            mlist.clear();
            fragmentReportHeadAdapt.notifyDataSetChanged();
            ToastUtil.showmToast(this, this.getString(R.string.isOnline), 1);
        }else if (!StringUtil.isEmpty(userInfo.companyid)){
            ApiCaller apiCaller = new ApiCaller(new GetAccntMenuHttpListener(this));
            Map<String,Object> textFields = new HashMap<String,Object>();
            textFields.put("companyid",userInfo.companyid);
            if (currentBn==1){
                textFields.put("typeid",1);
            }else if (currentBn==2){
                textFields.put("typeid",0);
            }
            RequestEntity entity = new RequestEntity("http://api.example:10000/CommercialService.asmx/GetAccntMenu", 1,textFields);
            apiCaller.call(entity, this);
        }else{
            mlist.clear();
            fragmentReportHeadAdapt.notifyDataSetChanged();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this); // 友盟统计
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this); // 友盟统计
    }
    /**
     * Implemented by subclasses and called from onCreate before initHead, so a view with id rl_add
     * must exist once it returns.
     */
    protected abstract void initalWidgets();
    class GetAccntMenuHttpListener extends DefaultHttpCallback {
        /**
         * Captured when the listener is built, so it holds the tab that issued the request; a late
         * reply is then filed under the right cache even if the user has since switched tabs.
         */
        private final int requestBn = currentBn;

        public GetAccntMenuHttpListener(Context context) {
            super(context);
        }

        @Override
        public void onResponseSuccess(String result) {
            // The parsed list is stored in its tab's cache and in AppContext before the tab check,
            // so a later switch to that tab can show it without a new request.
            List<AccntMenu> list = JsonUtil.toObjectList(result, AccntMenu.class);
            if (requestBn==1){
                mReceiveAccntMenu.clear();
                mReceiveAccntMenu.addAll(list);
                AppContext.getInstance().put("mReceiveAccntMenu", mReceiveAccntMenu);
            }else if (requestBn==2){
                mPayAccntMenu.clear();
                mPayAccntMenu.addAll(list);
                AppContext.getInstance().put("mPayAccntMenu", mPayAccntMenu);
            }
            // Example: a request is sent from receive (1) and the user moves to pay (2) before the
            // reply. The receive cache is updated, but mlist, now showing pay, is left alone.
            if (requestBn!=currentBn){
                return;
            }
            mlist.clear();
            mlist.addAll(list);
            fragmentReportHeadAdapt.notifyDataSetChanged();

        }

        @Override
        public void onResponseFailed(String result) {
            // Only a reply whose state is "-1" refreshes the list view, and the data itself is
            // unchanged; any other failure does nothing here.
            if (StringUtil.isSame(JsonUtil.getJsonValueByKey(result, "state"), "-1")) {
                fragmentReportHeadAdapt.notifyDataSetChanged();
            }
        }
    }
}

/*
 * Builds the purchasing screen, which shows the merchant's supplier list, a footer list of nearby
 * suppliers and a search box. init reads the saved login, wires the views and two adapters, then
 * requests the supplier list and resolves the current position. The position comes either from
 * coordinates already cached in AppContext or from a fresh location start checked once after two
 * seconds; it then triggers the nearby-supplier request. Each change to the search text re-sends
 * both requests with the typed key. The two HTTP callbacks refill mList and mNearList, which the
 * adapters share, and switch the placeholder views. onResume reloads the supplier list when an add
 * screen has left a flag in AppContext.
 */
package com.dorratia.merchant.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.FragmentProduceAdapt;
import com.dorratia.merchant.adapter.NearSupplyAdapt;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetCompanyForMap;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.SupplierList;
import com.dorratia.merchant.ui.purchase.ShenheSupplieActivity;
import com.dorratia.merchant.ui.purchase.SupplierCard;
import com.dorratia.merchant.ui.purchase.SupplierShopAddActivity3;
import com.dorratia.merchant.ui.purchase.SupplierShopCustomAddActivity;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.CommonUtil;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.KeyBoardUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.NumberComparator;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.dorratia.merchant.view.ScrollViewWithListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcurementIndexFragment extends Fragment implements View.OnClickListener,
        android.widget.AdapterView.OnItemClickListener {
    ScrollViewWithListView lv_near;
    RelativeLayout rl_noShop, rl_noNearShop;
    /**
     * Stays 1 in this code, so every success response clears mList before adding, which makes each
     * response replace the list rather than extend it.
     */
    int pageIndex = 1;
    int pageSize = 10;
    /**
     * Null when the saved login cannot be read; both request methods then return without calling
     * the server.
     */
    Login userInfo;
    FragmentProduceAdapt mProduceAdapt;
    /**
     * Backs mProduceAdapt, and that one adapter is set on both lvProduce and lvProduceFirst, so
     * both lists always show the same data.
     */
    List<SupplierList> mList;
    /**
     * Backs shopAddAdapt in the footer's nearby list and is indexed directly by onItemClick.
     */
    List<GetCompanyForMap> mNearList;
    /**
     * lvProduceFirst is visible while the search text is empty and lvProduce while it is not; only
     * lvProduce carries the header and footer.
     */
    ListView lvProduce, lvProduceFirst;
    TextView tvNoDate = null;
    EditText etSearch;
    RelativeLayout rlCancle, rlAllSearch, rlNormal, rlFirstLoad, rl_lview,
                   rlLoad;
    NumberComparator numberComparator;
    // 离当前位置近的商家列表
    NearSupplyAdapt shopAddAdapt;
    /**
     * Created only in onResume; every request path dismisses it when non-null so it does not stay
     * on screen after a result, a failure or an early return.
     */
    Dialog loadDialog2;
    AppContext appContext;
    /**
     * Filled from AppContext once a location is known; until then they stay 0.0, and text changes
     * still send them to the nearby request.
     */
    double latitude, longitude;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_procurement_index,
                                     null);
        // The application object doubles as a key-value store for the location fields read in
        // getCurrentPosition.
        appContext = (AppContext) getActivity().getApplicationContext();
        init(view);
        return view;
    }
    private void init(View view) {
        // A failed read is only logged and leaves userInfo null, which later makes both requests
        // skip silently.
        try {
            PreferencesUtils preferencesUtils = new PreferencesUtils(
                getActivity());
            userInfo = (Login) preferencesUtils
                       .getObjectFromSp(Login.class);
        } catch (Exception e) {
            LogFactory.createLog().e(e);
        }
        numberComparator = new NumberComparator();
        rlFirstLoad = (RelativeLayout) view.findViewById(R.id.first_load);
        rl_lview = (RelativeLayout) view.findViewById(R.id.rl_lview);
        // rlLoad and tvNoDate live inside the first-load container; the state -1 failure hides the
        // first and shows the second there.
        rlLoad = (RelativeLayout) rlFirstLoad.findViewById(R.id.rl_load);
        tvNoDate = (TextView) rlFirstLoad.findViewById(R.id.tv_no_date);
        etSearch = (EditText) view.findViewById(R.id.et_search);
        // The watcher fires on every edit, including the setText("") done by the cancel button,
        // and each firing re-requests both lists.
        etSearch.addTextChangedListener(new TextchangeListener());
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText("采购");
        rlCancle = (RelativeLayout) view.findViewById(R.id.rl_cancle);
        rlCancle.setOnClickListener(this);
        RelativeLayout rlBack = (RelativeLayout) view.findViewById(R.id.rl_add);
        rlBack.setOnClickListener(this);
        RelativeLayout rlSearch = (RelativeLayout) view
                                  .findViewById(R.id.rl_search);
        rlSearch.setOnClickListener(this);
        rlAllSearch = (RelativeLayout) view.findViewById(R.id.rl_all_search);
        rlNormal = (RelativeLayout) view.findViewById(R.id.rl_normal);
        mList = new ArrayList<SupplierList>();
        // The lists, adapters and footer views are set up only while the fragment is attached to
        // an activity.
        if (getActivity() != null) {
            mProduceAdapt = new FragmentProduceAdapt(getActivity(), mList, userInfo);
            lvProduce = (ListView) view.findViewById(R.id.lv_produce);
            lvProduceFirst = (ListView) view.findViewById(R.id.lv_produce_first);
            View headvView = LayoutInflater.from(getActivity()).inflate(
                                 R.layout.view_procurement_head, null);
            // Header and footer are added with isSelectable false, so they take no clicks; the
            // footer holds the nearby list and both "no shop" placeholders, which therefore appear
            // only under lvProduce.
            lvProduce.addHeaderView(headvView, null, false);
            View footvView = LayoutInflater.from(getActivity()).inflate(
                                 R.layout.view_procurement_foot, null);
            lvProduce.addFooterView(footvView, null, false);
            rl_noShop = (RelativeLayout)footvView.findViewById(R.id.rl_noShop);
            rl_noNearShop = (RelativeLayout)footvView.findViewById(R.id.rl_noNearShop);
            lv_near = (ScrollViewWithListView) footvView
                      .findViewById(R.id.lv_near);
            mNearList = new ArrayList<GetCompanyForMap>();

            shopAddAdapt = new NearSupplyAdapt(mNearList, getActivity());
            lv_near.setAdapter(shopAddAdapt);
            // lv_near has no header, so the click position maps one-to-one onto mNearList.
            lv_near.setOnItemClickListener(this);
            lvProduce.setAdapter(mProduceAdapt);
            lvProduceFirst.setAdapter(mProduceAdapt);
        }
        // The supplier list is requested first; the nearby request follows either at once or two
        // seconds later, depending on whether a location is cached.
        getSupplierList();
        getCurrentPosition();
    }

    @Override
    public void onClick(View view) {
        // The tv_* ids come from the popup built in showAddPopw, which registers this fragment as
        // their click listener.
        switch (view.getId()) {
            case R.id.rl_search:
                // 显示所有界面
                rlAllSearch.setVisibility(View.VISIBLE);
                rlNormal.setVisibility(View.GONE);
                etSearch.hasFocus();
                KeyBoardUtil.showSoftInput(etSearch);
                break;

            // Restores the normal layout; only when text was typed does it clear the box, switch
            // back to the unfiltered list and reload it.
            case R.id.rl_cancle:
                // 隐藏所有界面
                rlAllSearch.setVisibility(View.GONE);
                rlNormal.setVisibility(View.VISIBLE);
                KeyBoardUtil.hideSoftInput(getActivity());
                String etSearchStr = etSearch.getText().toString();
                if (!StringUtil.isEmpty(etSearchStr)) {
                    etSearch.setText("");
                    lvProduce.setVisibility(View.GONE);
                    lvProduceFirst.setVisibility(View.VISIBLE);
                    getSupplierList();
                }
                break;

            // rl_add, tv_shop_add and tv_near_shop all open the same add screen.
            case R.id.rl_add:
                Intent addSuplyIntent = new Intent(getActivity(),
                                                   SupplierShopAddActivity3.class);
                startActivity(addSuplyIntent);
                break;

            case R.id.tv_shop_add:
                Intent intent = new Intent(getActivity(),
                                           SupplierShopAddActivity3.class);
                startActivity(intent);
                break;

            case R.id.tv_custom_shop_add:
                Intent customShopAdd = new Intent(getActivity(),
                        SupplierShopCustomAddActivity.class);
                startActivity(customShopAdd);
                break;

            case R.id.tv_near_shop:
                Intent nearShop = new Intent(getActivity(),
                                             SupplierShopAddActivity3.class);
                startActivity(nearShop);
                break;

            case R.id.tv_shenghe:
                Intent shenHeShop = new Intent(getActivity(),
                                               ShenheSupplieActivity.class);
                startActivity(shenHeShop);
                break;
        }

    }

    /**
     * 获取当前位置
     */
    void getCurrentPosition() {
        // A non-empty "address" is taken to mean a fix exists, and the coordinates are then read
        // as Double values under "latitude" and "lontitude".
        String address = (String)appContext.get("address");
        if (!StringUtil.isEmpty(address)) {
            latitude = (Double)appContext.get("latitude");
            longitude = (Double)appContext.get("lontitude");
            getCompanyForMap(latitude, longitude);
        } else {
            // 重新启动一次定位
            initCurrentLocation();
        }
    }

    /**
     * Starts the location client and checks exactly once, 2000 ms later; if the address is still
     * empty it only logs, and nearby suppliers are not requested.
     */
    private void initCurrentLocation() {
        // 启动定位
        appContext.initLocationClient();
        // 定位需要时间，所有需要开启定时器
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                String address = (String)appContext.get("address");
                if (!StringUtil.isEmpty(address)) {
                    latitude = (Double)appContext.get("latitude");
                    longitude = (Double)appContext.get("lontitude");
                    getCompanyForMap(latitude, longitude);
                } else {
                    LogFactory.createLog().e("获取当前位置失败");
                }
            }
        }, 2000);

    }
    /**
     * Shows the add menu as a dropdown under v, shifted left by 95 dp converted to pixels;
     * outside-touch and focus settings together with a background drawable let a tap outside close
     * it.
     */
    private void showAddPopw(View v) {
        View view = LayoutInflater.from(getActivity()).inflate(
                        R.layout.view_popuwindow_add, null);
        TextView tvShopAdd = (TextView) view.findViewById(R.id.tv_shop_add);
        tvShopAdd.setOnClickListener(this);
        TextView tvCustomShopAdd = (TextView) view
                                   .findViewById(R.id.tv_custom_shop_add);
        tvCustomShopAdd.setOnClickListener(this);
        TextView tvNearShop = (TextView) view.findViewById(R.id.tv_near_shop);
        tvNearShop.setOnClickListener(this);
        TextView tvShenghe = (TextView) view.findViewById(R.id.tv_shenghe);
        tvShenghe.setOnClickListener(this);
        PopupWindow mPw = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                                          ViewGroup.LayoutParams.WRAP_CONTENT);
        mPw.setOutsideTouchable(true);
        mPw.setFocusable(true);
        mPw.setBackgroundDrawable(new ColorDrawable(00000000));
        int offerWidth = CommonUtil.dip2px(getActivity(), 95);
        mPw.showAsDropDown(v, -offerWidth, 0);
    }

    /**
     * 获取列表
     */
    private void getSupplierList() {
        // getString and getActivity both need an attached fragment, so a detached fragment sends
        // nothing.
        if (!isAdded())
            return;
        // When offline the user gets a toast and any loading dialog from onResume is closed.
        if (!ConnectivityUtil.isOnline(getActivity())) {
            ToastUtil.showmToast(getActivity(),
                                 getString(R.string.isOnline), Toast.LENGTH_LONG);
            if (loadDialog2 != null) {
                loadDialog2.dismiss();
            }
            return;
        }
        if (userInfo == null) {
            if (loadDialog2 != null) {
                loadDialog2.dismiss();
            }
            return;
        }
        ApiCaller apiCaller = new ApiCaller(new GetSupplierListHttpListener(
                getActivity()));
        Map<String, Object> textFields = new HashMap<String, Object>();
        // The search text goes out unchanged as "key"; type 0 and a page size of 500 are fixed,
        // and the page index is always 1 here.
        textFields.put("key", etSearch.getText().toString());
        textFields.put("companyid", userInfo.companyid);
        textFields.put("type", 0);
        textFields.put("pageSize", 500);
        textFields.put("pageIndex", pageIndex);
        RequestEntity entity = new RequestEntity(
            "http://api.merchant.example:10000/CommercialService.asmx/GetSupplierList",
            1, textFields);
        LogFactory.createLog().i(textFields);
        apiCaller.call(entity, getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MainScreen");
        String alterTel = (String)AppContext.getInstance().get("supplyAddTel");
        String custom = (String)AppContext.getInstance().get("supplycustomAdd");
        if (!StringUtil.isEmpty(alterTel) || !StringUtil.isEmpty(custom)) {
            loadDialog2 = DialogUtil
                          .createLoadingDialog(getActivity(), getString(R.string.wait));
            loadDialog2.show();
            getSupplierList();
            AppContext.getInstance().put("supplyAddTel", "");
            AppContext.getInstance().put("supplycustomAdd", "");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MainScreen");
    }

    /**
     * Handles the supplier-list response on behalf of getSupplierList and updates the shared mList
     * and the layout state.
     */
    class GetSupplierListHttpListener extends DefaultHttpCallback {

        public GetSupplierListHttpListener(Context context) {
            super(context);
        }

        @Override
        public void onResponseSuccess(String result) {
            LogFactory.createLog().i(result);
            // With pageIndex at 1 the old rows are dropped first, so a repeated search shows only
            // the latest response.
            if (pageIndex == 1) {
                mList.clear();
            }
            if (loadDialog2 != null) {
                loadDialog2.dismiss();
            }
            List<SupplierList> list = JsonUtil.toObjectList(result,
                                      SupplierList.class);
            // 对供应商列表进行排序
            Collections.sort(list, numberComparator);
            rlFirstLoad.setVisibility(View.GONE);
            rl_lview.setVisibility(View.VISIBLE);
            mList.addAll(list);
            // The footer's "no shop" placeholder tracks whether the list is empty after the merge.
            if (mList.size() > 0) {
                rl_noShop.setVisibility(View.GONE);
            } else {
                rl_noShop.setVisibility(View.VISIBLE);
            }
            mProduceAdapt.notifyDataSetChanged();
        }

        /**
         * The reply's "state" field picks the layout: -1 shows the no-data text in the first-load
         * area, -2 shows the list area after toasting the "table" value when it is non-empty, and
         * any other value just shows the list area. For example, a reply with state "-2" and a
         * non-empty table value gives one toast plus the list area.
         */
        @Override
        public void onResponseFailed(String result) {
            rl_noShop.setVisibility(View.VISIBLE);
            LogFactory.createLog().i(result);
            if (loadDialog2 != null) {
                loadDialog2.dismiss();
            }
            String state = JsonUtil.getJsonValueByKey(result, "state");
            String date = JsonUtil.getJsonValueByKey(result, "table");
            if (StringUtil.isSame(state, "-1")) {
                rlFirstLoad.setVisibility(View.VISIBLE);
                rl_lview.setVisibility(View.GONE);
                rlLoad.setVisibility(View.GONE);
                tvNoDate.setVisibility(View.VISIBLE);
            } else if (StringUtil.isSame(state, "-2")) {
                if (!StringUtil.isEmpty(date) && getActivity() != null) {
                    ToastUtil.showToast(getActivity(), date);
                }

                rlFirstLoad.setVisibility(View.GONE);
                rl_lview.setVisibility(View.VISIBLE);
            } else {
                rlFirstLoad.setVisibility(View.GONE);
                rl_lview.setVisibility(View.VISIBLE);
            }
        }
    }
    // 对供应商列表进行排序
    private List<SupplierList> paiXu(List<SupplierList> list) {
        List<SupplierList> sortList = new ArrayList<SupplierList>();
        List<SupplierList> sortList1 = new ArrayList<SupplierList>();
        List<SupplierList> sortList2 = new ArrayList<SupplierList>();
        for (SupplierList supplierList : list) {
            if (!StringUtil.isEmpty(supplierList.shopurl)) {
                // shopurl不为空，排在最前
                sortList.add(supplierList);
            } else if (!StringUtil.isEmpty(supplierList.xpartsid) &&
                       !StringUtil.isSame(supplierList.xpartsid, "0")) {
                // xpartsid不为空
                sortList1.add(supplierList);
            } else {
                sortList2.add(supplierList);
            }
        }
        sortList.addAll(sortList1);
        sortList.addAll(sortList2);
        return sortList;
    }
    /**
     * 获取附近供应商
     */
    private void getCompanyForMap(Double latitude, double longitude) {
        if (userInfo == null) {
            return;
        }
        ApiCaller apiCaller = new ApiCaller(
            new GetCompanyForMapHttpCallback(getActivity()));
        Map<String, Object> textFields = new HashMap<String, Object>();
        textFields.put("longitude", longitude);
        textFields.put("latitude", latitude);
        textFields.put("distance", 10);
        textFields.put("limtcount", 100);
        textFields.put("companyid", userInfo.companyid);
        textFields.put("key", etSearch.getText().toString());
        LogFactory.createLog().i(textFields);
        RequestEntity entity = new RequestEntity(
            "http://api.merchant.example:10000/CommercialService.asmx/GetSupplierForMapAndKey",
            1, textFields);
        apiCaller.call(entity, getActivity());

    }
    // 附近商家
    class GetCompanyForMapHttpCallback extends DefaultHttpCallback {

        public GetCompanyForMapHttpCallback(Context context) {
            super(context);
        }

        @Override
        public void onResponseSuccess(String result) {
            // Clearing before adding makes each response replace the nearby list and hide the "no
            // nearby shop" placeholder.
            mNearList.clear();
            rl_noNearShop.setVisibility(View.GONE);
            lv_near.setVisibility(View.VISIBLE);
            List<GetCompanyForMap> list = JsonUtil.toObjectList(result,
                                          GetCompanyForMap.class);
            mNearList.addAll(list);
            shopAddAdapt.notifyDataSetChanged();

        }

        @Override
        public void onResponseFailed(String result) {
            // On failure the list is emptied and hidden and the placeholder is shown, so stale
            // results from an earlier search do not stay visible.
            rl_noNearShop.setVisibility(View.VISIBLE);
            lv_near.setVisibility(View.GONE);
            mNearList.clear();
            shopAddAdapt.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Builds a SupplierList from the tapped nearby item, copying five fields and using
        // supplierid as id, and passes it together with a "near" extra to the supplier card
        // screen.
        if (mNearList != null && mNearList.size() > 0) {
            GetCompanyForMap getCompanyForMap = mNearList.get(position);
            Intent intent = new Intent(getActivity(), SupplierCard.class);
            SupplierList supplierList = new SupplierList();
            supplierList.linkmobile = getCompanyForMap.linkmobile;
            supplierList.id = getCompanyForMap.supplierid;
            supplierList.suppliername = getCompanyForMap.suppliername;
            supplierList.linkname = getCompanyForMap.linkname;
            supplierList.address = getCompanyForMap.address;
            intent.putExtra("supplierList", supplierList);
            intent.putExtra("near", "near");
            startActivity(intent);
        }
    }

    class TextchangeListener implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            // The two checks below both send an empty box to the unfiltered list; since both lists
            // share one adapter, only which ListView is visible changes.
            String keywords = etSearch.getText().toString();
            if (keywords.length() == 0 || StringUtil.isEmpty(keywords)) {
                lvProduceFirst.setVisibility(View.VISIBLE);
                lvProduce.setVisibility(View.GONE);
            } else {
                lvProduceFirst.setVisibility(View.GONE);
                lvProduce.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            // Every keystroke sends both requests; an exception from either is logged so that
            // typing does not crash the screen.
            try {
                getSupplierList();
                getCompanyForMap(latitude, longitude);
            } catch (Exception e) {
                LogFactory.createLog().e(e);
            }

        }
    }

}

/*
 * Lists car series under the parent id passed in the intent and records the user's pick in
 * AppContext. onCreate first reads rangType. It then looks for a cached JSON reply in the "car"
 * preferences: if one is there, fillData parses it at once; if not, GetCarModels is requested
 * through ApiCaller, and CarHttpCallback caches the raw reply under the same key before parsing
 * it. fillData flattens each entry and its children into allCars, which CarAdapter draws,
 * disabling rows whose parnetid equals parentId. A tap stores the name and id, then, by the
 * MycardetailAdd flag and rangType, clears the tracked activities or opens CarKindActivity or
 * VehicleTruckDataActivity.
 */
package com.dorratia.merchant.ui.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.RegesitCar;
import com.dorratia.merchant.ui.sharepreferences.util.SharePreferenceUtil;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择车系
 *
 */
public class CarActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Created in onCreate before the cache lookup, because fillData calls notifyDataSetChanged on
     * it.
     */
    CarAdapter carAdapter;
    /**
     * Flat row list shared by the adapter, fillData and onItemClick; fillData only appends to it
     * and nothing in this class clears it.
     */
    List<RegesitCar> allCars = new ArrayList<RegesitCar>();
    int parentId; //起始项目Id
    /**
     * Stays 1 when AppContext holds no rangType; onItemClick routes 1 to CarKindActivity, while 2
     * and other values take different branches.
     */
    int rangType = 1;
    SharePreferenceUtil mSharePreferenceUtil;
    /**
     * Middle part of the cache key, so the series list for one rangType and parentId pair has its
     * own entry.
     */
    private final String SecondLevle = "second";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.getInstance().addActivity(this);
        setContentView(R.layout.activity_car_big_list);
        mSharePreferenceUtil = new SharePreferenceUtil(this, "car")
        ;

        // A missing key makes the Integer unboxing throw; the exception is caught and rangType
        // keeps its default of 1.
        try {
            rangType = (Integer) ((AppContext) getApplication()).get("rangType");
        } catch (Exception e) {
            Log.e("CommonLog", e.getMessage());
        }
        parentId = getIntent().getIntExtra("parentId", 0);

        ListView carlistview = ((ListView) findViewById(R.id.car_list_view));
        RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        View headView = (View) getLayoutInflater().inflate(
                R.layout.view_add_car_head, null);
        ((TextView) headView.findViewById(R.id.tv_addcar_kind))
                .setText("选择车系");
        // The header is not selectable, so list positions run one ahead of allCars indices;
        // onItemClick subtracts 1 (position 1 is allCars.get(0)).
        carlistview.addHeaderView(headView, null, false);
        carAdapter = new CarAdapter();
        // Cache key example: rangType 1 and parentId 5 give "1second5"; onResponseSuccess writes
        // under the same string.
        String json = mSharePreferenceUtil.getKeySave("" + rangType + SecondLevle + parentId);
        //判断是否有缓存数据
        if (StringUtil.isEmpty(json)) {
            initData();
        } else {
            // With a cached reply no request is made; onCreate only fetches when the cached string
            // is empty.
            fillData(json);
        }

        carlistview.setAdapter(carAdapter);
        rlBack.setOnClickListener(this);
        carlistview.setOnItemClickListener(this);

    }

    private void initData() {
        ApiCaller apiCaller = new ApiCaller(new CarHttpCallback(this));
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("parentid", parentId);
        map.put("rangType", rangType);
        RequestEntity re = new RequestEntity(
                "http://api.carservice.example:10000/CommercialService.asmx/GetCarModels", 1, map);
        apiCaller.call(re, this);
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

    /**
     * Copies the tapped entry's name and id into AppContext as "chexi" and "modelId", then routes
     * by the MycardetailAdd flag and rangType.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        ((AppContext) getApplication()).put("chexi",
                allCars.get(position - 1).name);
        ((AppContext) getApplication()).put("modelId",
                allCars.get(position - 1).id);
        // When MycardetailAdd holds a non-empty string, rangType 2 blanks "chexing" and clears the
        // tracked activities, rangType 1 opens CarKindActivity, and any other rangType does
        // nothing more.
        Object object = AppContext.getInstance().get("MycardetailAdd");
        String dd = (String) object;
        if (!StringUtil.isEmpty(dd)) {
            if (rangType == 2) {
                ((AppContext) getApplication()).put("chexing",
                        "");
                AppContext.getInstance().clearActivity();
            } else if (rangType == 1) {
                Intent i = new Intent(this,
                        CarKindActivity.class);
                i.putExtra("parentId", allCars.get(position - 1).id);
                startActivity(i);
            }
        } else {
            // Without that flag, rangType 1 goes on to the model list; every other value opens
            // VehicleTruckDataActivity with the entry's image url and tempaleid, and modelId is
            // written again with the same id.
            Intent i = null;
            if (rangType == 1) {
                i = new Intent(this,
                        CarKindActivity.class);
                i.putExtra("parentId", allCars.get(position - 1).id);
            } else {
                i = new Intent(this, VehicleTruckDataActivity.class);
                ((AppContext) getApplication()).put("modelId",
                        allCars.get(position - 1).id);
                int tempaleid = allCars.get(position - 1).tempaleid;

                String carUrl = allCars.get(position - 1).imgurl;
                i.putExtra("carUrl", carUrl);
                i.putExtra("tempaleid", tempaleid);

            }
            startActivity(i);
        }
    }

    class CarAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return allCars.size();
        }

        @Override
        public Object getItem(int pos) {
            return allCars.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public boolean isEnabled(int position) {
            // Entries whose parnetid equals the requested parentId cannot be tapped; the rest can.
            if (allCars.get(position).parnetid == parentId) {
                return false;
            } else {
                return super.isEnabled(position);
            }

        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call and leaves convertView unused; the layout is
            // picked by the same parnetid test as isEnabled, so disabled and tappable rows look
            // different.
            View retView = null;
            RegesitCar regesitCar = allCars.get(pos);
            if (regesitCar.parnetid == parentId) {
                retView = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.activity_car_big_item, null);
            } else {
                retView = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.activity_car_big_item_tag, null);
            }

            TextView textView = (TextView) retView
                    .findViewById(R.id.addexam_list_item_text);

            textView.setText(regesitCar.name);
            return retView;
        }

    }


    /**
     * Flattens the reply: each entry is appended, followed by the entries parsed from its children
     * string, so [A (children a1, a2), B] becomes A, a1, a2, B. A null or empty list leaves
     * allCars and the view unchanged.
     */
    private void fillData(String json) {
        List<RegesitCar> list = JsonUtil.toObjectList(
                json, RegesitCar.class);
        if (list != null && list.size() > 0) {
            for (RegesitCar car : list) {
                allCars.add(car);
                List<RegesitCar> childrenList = JsonUtil.toObjectList(
                        car.children, RegesitCar.class);
                if (childrenList != null && childrenList.size() > 0) {
                    allCars.addAll(childrenList);
                }
            }
            carAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Shows a loading dialog in onRequestPrepared and dismisses it when either response callback
     * runs.
     */
    class CarHttpCallback extends DefaultHttpCallback {
        Dialog dialog = null;

        public CarHttpCallback(Context context) {
            super(context);
        }

        @Override
        public void onRequestPrepared() {
            dialog = DialogUtil.createLoadingDialog(CarActivity.this,
                    getResources().getString(R.string.wait));
            dialog.show();
        }

        @Override
        public void onResponseSuccess(String data) {
            super.onResponseSuccess(data);
            dialog.dismiss();
            // The raw reply is cached before parsing, so the next visit with the same rangType and
            // parentId loads from preferences.
            mSharePreferenceUtil.setKeySave(rangType + SecondLevle + parentId, data);
            fillData(data);
        }

        @Override
        public void onResponseFailed(String data) {
            try {
                dialog.dismiss();
                // A state of "-1" shows the no-series toast; any other state, or a reply that
                // throws while being read, shows the generic failure toast.
                String state = JsonUtil.getJsonValueByKey(data, "state");

                if (StringUtil.isSame(state, "-1"))
                    ToastUtil.showToast(getApplicationContext(), "暂无车系数据");
                else
                    ToastUtil.showToast(getApplicationContext(), "获取车系失败");

            } catch (Exception e) {
                ToastUtil.showToast(getApplicationContext(), "获取车系失败");
            }
        }
    }

    @Override
    protected void onResume() {
        // Umeng page tracking, paired with onPageEnd under the same page name in onPause.
        super.onResume();
        /**友盟统计*/
        MobclickAgent.onPageStart("CarActivity");//"CarActivity"为页面名称，可自定义
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        /**友盟统计*/
        MobclickAgent.onPageEnd("CarActivity");
        MobclickAgent.onPause(this);
    }

}

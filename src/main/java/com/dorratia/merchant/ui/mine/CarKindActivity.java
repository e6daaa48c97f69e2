/*
 * Lists car models under the parent id from the intent and stores the chosen model in AppContext.
 * onCreate reads rangType, then loads the reply cached under "three" plus parentId or requests
 * GetCarModels. CarHttpCallback caches the reply and passes it to fillData, which fills
 * allCarsKind for CarKindAdapter. When rangType is 2, a row holding the series name from "chexi"
 * is placed first and kept disabled. A tap records the model's name, image url and id, then either
 * clears the tracked activities when MycardetailAdd is set or opens VehicleCarDataActivity.
 */
package com.dorratia.merchant.ui.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
 * 选择车型
 *
 */
public class CarKindActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    CarKindAdapter carKindAdapter;
    /**
     * Flat row list shared by the adapter, fillData and onItemClick; with rangType 2, index 0
     * holds the series-name row added in onCreate.
     */
    List<RegesitCar> allCarsKind = new ArrayList<RegesitCar>();
    int parentId; // 起始项目Id
    /**
     * Cache key prefix; the key has no rangType part, so both range types read and write the same
     * entry for a given parentId.
     */
    private final String ThreeLevel = "three";
    SharePreferenceUtil mSharePreferenceUtil;
    int rangType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.getInstance().addActivity(this);
        setContentView(R.layout.activity_car_big_list);
        mSharePreferenceUtil = new SharePreferenceUtil(this, "car") ;
        // rangType has to be read before the check below, since it decides whether the series-name
        // row is inserted.
        if (getApplication() != null)
            rangType = (Integer) ((AppContext) getApplication()).get("rangType");
        // The series-name row is added before fillData runs, so it stays at index 0, where the
        // adapter's position-0 checks expect it.
        if (rangType == 2) {
            String chexi = (String) ((AppContext) getApplication()).get("chexi");
            RegesitCar regesitCar = new RegesitCar();
            regesitCar.name = chexi;
            allCarsKind.add(regesitCar);
        }
        parentId = getIntent().getIntExtra("parentId", 0);
        ListView carlistview = ((ListView) findViewById(R.id.car_list_view));
        RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        View headView = (View) getLayoutInflater().inflate(
                R.layout.view_add_car_head, null);
        ((TextView) headView.findViewById(R.id.tv_addcar_kind))
                .setText("选择车型");
        // The header is not selectable, so list positions run one ahead of allCarsKind indices;
        // onItemClick therefore uses position - 1.
        carlistview.addHeaderView(headView, null, false);
        carKindAdapter = new CarKindAdapter();
        // Example key: parentId 12 gives "three12"; onResponseSuccess writes the reply under the
        // same string.
        String json = mSharePreferenceUtil.getKeySave(ThreeLevel + parentId);
        if (StringUtil.isEmpty(json)) {
            initData();
        } else {
            fillData(json);
        }
        carlistview.setAdapter(carKindAdapter);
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
     * Saves the name as "chexing", the image url as "carimagerl" and the id as "modelId"; with
     * rangType 2, position 1 is the disabled series-name row, so real taps start at position 2.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        ((AppContext) getApplication()).put("chexing", allCarsKind.get(position - 1).name);
        ((AppContext) getApplication()).put("carimagerl", allCarsKind.get(position - 1).imgurl);
        ((AppContext) getApplication()).put("modelId", allCarsKind.get(position - 1).id);
        String carUrl = allCarsKind.get(position - 1).imgurl;
        Object object = AppContext.getInstance().get("MycardetailAdd");
        String dd = (String) object;
        // A non-empty MycardetailAdd clears the tracked activities instead of moving on to
        // VehicleCarDataActivity.
        if (!StringUtil.isEmpty(dd)) {
            AppContext.getInstance().clearActivity();
        } else {
            Intent i = new Intent(this,
                    VehicleCarDataActivity.class);
            i.putExtra("carUrl", carUrl);
            startActivity(i);
        }

    }

    class CarKindAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return allCarsKind.size();
        }

        @Override
        public Object getItem(int pos) {
            return allCarsKind.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }


        @Override
        public boolean isEnabled(int position) {
            // For rangType other than 2, entries whose parnetid equals parentId are disabled; for
            // rangType 2 that test is skipped and only index 0, the series-name row, is disabled.
            if (allCarsKind.get(position).parnetid == parentId
                    && rangType != 2) {
                return false;
            } else if (position == 0 && rangType == 2) {
                return false;
            }

            return super.isEnabled(position);

        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View retView = null;
            RegesitCar regesitCar = allCarsKind.get(pos);
            // The layout choice follows isEnabled: the plain item layout for disabled rows, the
            // tag layout for tappable ones; a fresh view is inflated on each call.
            if ((regesitCar.parnetid == parentId && rangType != 2)
                    || (pos == 0 && rangType == 2)) {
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
     * Appends each parsed entry followed by the entries in its children string, after any
     * series-name row already present; a null or empty reply changes nothing and skips
     * notifyDataSetChanged.
     */
    private void fillData(String json) {
        List<RegesitCar> list = JsonUtil.toObjectList(
                json, RegesitCar.class);
        if (list != null && list.size() > 0) {
            for (RegesitCar car : list) {
                allCarsKind.add(car);
                List<RegesitCar> childrenList = JsonUtil.toObjectList(car.children, RegesitCar.class);
                if (childrenList != null && childrenList.size() > 0) {
                    allCarsKind.addAll(childrenList);
                }
            }
            carKindAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The loading dialog lives from onRequestPrepared until one of the response callbacks
     * dismisses it.
     */
    class CarHttpCallback extends DefaultHttpCallback {
        Dialog dialog = null;

        public CarHttpCallback(Context context) {
            super(context);
        }

        @Override
        public void onRequestPrepared() {
            dialog = DialogUtil.createLoadingDialog(CarKindActivity.this,
                    getResources().getString(R.string.wait));
            dialog.show();
        }

        @Override
        public void onResponseSuccess(String data) {
            super.onResponseSuccess(data);
            dialog.dismiss();
            // The raw reply is cached before parsing, so later visits with this parentId skip the
            // request.
            mSharePreferenceUtil.setKeySave(ThreeLevel + parentId, data);
            fillData(data);
        }

        @Override
        public void onResponseFailed(String data) {
            try {
                dialog.dismiss();
                // A state of "-1" shows the no-models toast; any other state, or an exception
                // while reading the reply, shows the generic failure toast.
                String state = JsonUtil.getJsonValueByKey(data, "state");

                if (StringUtil.isSame(state, "-1"))
                    ToastUtil.showToast(getApplicationContext(), "暂无车型数据");
                else
                    ToastUtil.showToast(getApplicationContext(), "获取车型失败");

            } catch (Exception e) {
                ToastUtil.showToast(getApplicationContext(), "获取车型失败");
            }
        }
    }

    @Override
    protected void onResume() {
        // Umeng page tracking, paired with onPageEnd under the same page name in onPause.
        super.onResume();
        /**友盟统计*/
        MobclickAgent.onPageStart("CarKindActivity");//"CarKindActivity"为页面名称，可自定义
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        /**友盟统计*/
        MobclickAgent.onPageEnd("CarKindActivity");
        MobclickAgent.onPause(this);
    }

}

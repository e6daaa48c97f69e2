/*
 * Lets the user pick a car brand from a list that has two categories, set by rangType 1 (private
 * radio button) or 2 (trunk radio button). Each category's list is cached in the "car" preferences
 * under "privateCar" or "trunk". On a cache miss it is fetched with getPrivateCar, whose callback
 * caches the raw response. fillData flattens each top-level entry followed by its children into
 * allCars. CarAdapter shows top-level rows (parnetid 0) as disabled and child rows as clickable.
 * Clicking a child stores rangType and the brand name in AppContext and opens CarActivity. The
 * back and skip actions use the "MycardetailAdd" value in AppContext to decide whether to finish
 * or open a vehicle data screen.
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
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.RegesitCar;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.ui.sharepreferences.util.SharePreferenceUtil;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.SlideBar;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCarAdd extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        SlideBar.OnTouchLetterChangeListenner {

    /**
     * Read when a request is built, when a response is cached, and on skip, so it must be set
     * before getPrivateCar is called.
     */
    int rangType = 1;
    TextView mfloatLetter;
    CarAdapter carAdapter;
    /**
     * Flattened list in which each top-level entry is followed by its children; CarAdapter, the
     * click handler and the letter lookup all index into it.
     */
    List<RegesitCar> allCars = new ArrayList<RegesitCar>();

    PreferencesUtils preferencesUtils;
    SharePreferenceUtil mSharePreferenceUtil;

    ListView lvBarndListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local only; if reading fails it stays null and the private category is chosen below.
        Login userInfo = null;
        try {
            preferencesUtils = new PreferencesUtils(this);
            mSharePreferenceUtil = new SharePreferenceUtil(this, "car");
            userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
        } catch (Exception e) {
            LogFactory.createLog().e(e);
        }
        AppContext.getInstance().addActivity(this);
        setContentView(R.layout.activity_my_car_brand_list);

        RelativeLayout rlSkip = (RelativeLayout) findViewById(R.id.rl_skip);
        rlSkip.setOnClickListener(this);



        RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        RadioButton rb_private = (RadioButton) findViewById(R.id.rb_private);
        RadioButton rb_trunk = (RadioButton) findViewById(R.id.rb_trunk);
        carAdapter = new CarAdapter();
        lvBarndListView = (ListView) findViewById(R.id.car_brand_list_view);

        // rangtype "2" selects the trunk category; any other value, or no stored login, selects
        // private. A cached response fills the list with no network call.
        if (userInfo != null && StringUtil.isSame("2", userInfo.rangtype)) {
            rb_trunk.setChecked(true);
            rangType = 2;
            String trunk = mSharePreferenceUtil.getKeySave("trunk");
            if (StringUtil.isEmpty(trunk)) {
                // Despite its name, getPrivateCar requests whatever rangType holds, which is
                // already 2 here.
                getPrivateCar();
            } else {
                fillData(trunk);
            }
        } else {
            rb_private.setChecked(true);
            String privateCar = mSharePreferenceUtil.getKeySave("privateCar");
            if (StringUtil.isEmpty(privateCar)) {
                getPrivateCar();
            } else {
                fillData(privateCar);
            }
        }

        // The header is added before setAdapter, as older ListView versions require. It takes list
        // position 0, which is why clicks subtract one and the letter jump adds the header count.
        View view = getLayoutInflater().inflate(R.layout.view_add_car_head, null);
        TextView textKind = (TextView) view.findViewById(R.id.tv_addcar_kind);
        SlideBar slideBar = (SlideBar) findViewById(R.id.slideBar);
        slideBar.setOnTouchLetterChangeListenner(this);
        mfloatLetter = (TextView) findViewById(R.id.float_letter);
        textKind.setText("选择品牌");
        lvBarndListView.addHeaderView(view, null, false);
        rb_private.setOnClickListener(this);
        rb_trunk.setOnClickListener(this);
        lvBarndListView.setAdapter(carAdapter);
        rlBack.setOnClickListener(this);
        lvBarndListView.setOnItemClickListener(this);

    }

    /**
     * Requests the brand list with parentid 0, the same value the adapter uses to mark top-level
     * rows, for the current rangType.
     */
    void getPrivateCar() {
        ApiCaller apiCaller = new ApiCaller(new CarHttpCallback(this));
        Map<String, Object> textFields = new HashMap<String, Object>();
        textFields.put("parentid", 0);
        textFields.put("rangType", rangType);
        final RequestEntity requestEntity = new RequestEntity(
                "http://merchant-api.example:10000/CommercialService.asmx/GetCarModels", 1, textFields);
        apiCaller.call(requestEntity, this);
    }

    class CarHttpCallback extends DefaultHttpCallback {

        Dialog dialog = null;

        public CarHttpCallback(Context context) {
            super(context);
        }

        /**
         * The loading dialog is created here and dismissed by both response handlers.
         */
        @Override
        public void onRequestPrepared() {
            dialog = DialogUtil.createLoadingDialog(MyCarAdd.this, getResources().getString(R.string.wait));
            dialog.show();
        }

        @Override
        public void onResponseSuccess(String result) {
            super.onResponseSuccess(result);
            // The cache key is chosen from rangType at the moment the response arrives.
            if (rangType == 1) {
                mSharePreferenceUtil.setKeySave("privateCar", result);
            } else if (rangType == 2) {
                mSharePreferenceUtil.setKeySave("trunk", result);
            }
            fillData(result);
            dialog.dismiss();
        }

        @Override
        public void onResponseFailed(String result) {
            // Clears the list so entries from the previously shown category do not remain after a
            // failed load.
            dialog.dismiss();
            allCars.clear();
            carAdapter.notifyDataSetChanged();
            try {
                // If parsing the state throws, the generic failure toast is shown; state "-1" gets
                // the no-data toast instead.
                String state = JsonUtil.getJsonValueByKey(result, "state");
                dialog.dismiss();
                if (StringUtil.isSame(state, "-1")) {
                    ToastUtil.showToast(getApplicationContext(), "暂无车型数据");
                } else {
                    ToastUtil.showToast(getApplicationContext(), "获取车型品牌失败");
                }
            } catch (Exception e) {
                ToastUtil.showToast(getApplicationContext(), "获取车型品牌失败");
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                AppContext.getInstance().put("MycardetailAdd", "");
                finish();
                break;
            case R.id.rl_skip:
                // An empty "MycardetailAdd" value opens the car or truck data screen for the
                // current rangType with the "skip" extra. A non-empty value is cleared and the
                // screen closes.
                String myCardetail = (String) AppContext.getInstance().get("MycardetailAdd");
                if (StringUtil.isEmpty(myCardetail)) {
                    if (rangType == 1) {
                        Intent intent = new Intent(this, VehicleCarDataActivity.class);
                        intent.putExtra("skip", "skip");
                        startActivity(intent);
                    } else if (rangType == 2) {
                        Intent intent = new Intent(this, VehicleTruckDataActivity.class);
                        intent.putExtra("skip", "skip");
                        startActivity(intent);
                    }
                } else {
                    AppContext.getInstance().put("MycardetailAdd", "");
                    finish();
                }
                break;
            case R.id.rb_private:
                // rangType is set first because both the cache key and the request read it.
                rangType = 1;
                String privateCar = mSharePreferenceUtil.getKeySave("privateCar");
                if (StringUtil.isEmpty(privateCar)) {
                    getPrivateCar();
                } else {
                    fillData(privateCar);
                }
                break;
            case R.id.rb_trunk:
                rangType = 2;
                String trunk = mSharePreferenceUtil.getKeySave("trunk");
                if (StringUtil.isEmpty(trunk)) {
                    getPrivateCar();
                } else {
                    fillData(trunk);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // The hardware back key clears the same value as the on-screen back button.
        AppContext.getInstance().put("MycardetailAdd", "");
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
        Intent intent = new Intent(this, CarActivity.class);
        // Subtracting one skips the header; e.g. position 3 reads allCars[2]. Top-level rows never
        // reach here because the adapter disables them.
        intent.putExtra("parentId", allCars.get(position - 1).id);

        ((AppContext) this.getApplication()).put("rangType", rangType);
        ((AppContext) this.getApplication()).put("brand", allCars.get(position - 1).name);

        startActivity(intent);
    }

    /**
     * Shows the touched letter while the finger is down and hides it 100 ms after release. It then
     * jumps to the first entry whose name equals the letter exactly. For example, a match at index
     * 5 with one header selects row 6; with no match the list does not move.
     */
    @Override
    public void onTouchLetterChange(boolean isTouched, String s) {
        mfloatLetter.setText(s);
        if (isTouched) {
            mfloatLetter.setVisibility(View.VISIBLE);
        } else {
            mfloatLetter.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mfloatLetter.setVisibility(View.GONE);
                }
            }, 100);
        }
        int index = -1;
        for (int i = 0; i < allCars.size(); i++) {
            if (StringUtil.isSame(s, allCars.get(i).name)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            lvBarndListView.setSelection(index + lvBarndListView.getHeaderViewsCount());
        }
    }

    /**
     * Each top-level entry's children field is parsed as its own JSON list and appended after it;
     * e.g. A with children A1, A2, then B gives A, A1, A2, B. A null or empty parse leaves allCars
     * empty.
     */
    private void fillData(String result) {
        allCars.clear();
        List<RegesitCar> carlist = JsonUtil.toObjectList(result, RegesitCar.class);
        if (carlist != null && carlist.size() > 0) {
            for (RegesitCar car : carlist) {
                allCars.add(car);
                List<RegesitCar> childList = JsonUtil.toObjectList(car.children, RegesitCar.class);
                if (childList != null && childList.size() > 0) {
                    allCars.addAll(childList);
                }
            }
        }
        carAdapter.notifyDataSetChanged();
    }

    class CarAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return allCars.size();
        }

        @Override
        public Object getItem(int position) {
            return allCars.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Top-level rows report disabled, so the ListView ignores clicks on them.
         */
        @Override
        public boolean isEnabled(int position) {
            if (allCars.get(position).parnetid == 0) {
                return false;
            }
            return super.isEnabled(position);
        }

        /**
         * Inflates a new row on every call, ignoring convertView, using the top-level layout or
         * the child layout according to parnetid.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RegesitCar car = allCars.get(position);
            View view;
            if (car.parnetid == 0) {
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_car_big_item, null);
            } else {
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_car_big_item_tag, null);
            }
            TextView text = (TextView) view.findViewById(R.id.addexam_list_item_text);
            text.setText(car.name);
            return view;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page and session timing for analytics; each start here is paired with the end in
        // onPause.
        MobclickAgent.onPageStart("MyCarAdd"); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MyCarAdd");
        MobclickAgent.onPause(this);
    }

}

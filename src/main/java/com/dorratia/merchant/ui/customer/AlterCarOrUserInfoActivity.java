/*
 * Edits a single field of either a member's car (plate, frame number or mileage) or a member
 * (name, phone, address, ID number or remark), with the mode chosen in onCreate from which Intent
 * extras are present. The mode and the field are kept in member, membercar and changeValue, and
 * validate, saveChanGe and the HTTP callback all branch on them. Car edits go to a remote service
 * through ApiCaller, and ChangeCarInfoHttpCallback writes the new value into AppContext, sets
 * customRefresh and finishes. Member edits make no request: the trimmed text goes straight into
 * AppContext before the activity closes. The save button is disabled on submit and re-enabled by
 * whichever path completes the save.
 */
package com.dorratia.merchant.ui.customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.PlaceAdapt;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.Member;
import com.dorratia.merchant.model.Membercar;
import com.dorratia.merchant.util.CommonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class AlterCarOrUserInfoActivity extends Activity implements View.OnClickListener {

    TextView tvSave, tvChePai;
    EditText etCarLince, etStartTime, etChangeContent, etPath, etChangePath;
    /**
     * Car mode needs membercar non-empty and member empty, and member mode the reverse; if both or
     * neither are present, no branch in onCreate, validate or saveChanGe runs.
     */
    Membercar membercar;
    Member member;
    /**
     * Kept as a field so the list's item listener, created before the window exists, can dismiss
     * it.
     */
    PopupWindow mPw;
    /**
     * Only used as the memberid field of the car update request.
     */
    String memberIdStr;



    /**
     * Stays -1 until onCreate picks a field. In car mode 1 is plate, 2 frame and 3 mileage; in
     * member mode 1 is name, 2 phone, 3 address, 4 ID number and 5 remark, so the same number
     * means different fields depending on the mode.
     */
    int changeValue = -1;

    /**
     * Attached to etCarLince so plate letters show in uppercase as they are typed.
     */
    TextWatcher textWatch = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            final String temp = s.toString();
            if (temp.length() == 0) {
                return;
            }
            // Only the last character is looked at, so a paste ending in an uppercase letter or
            // digit leaves earlier lowercase letters as they are.
            String tem = temp.substring(temp.length() - 1, temp.length());
            char[] temp2 = tem.toCharArray();
            // Only the last character typed is checked. Codes 97 to 122 cover 'a' to 'z'.
            int mid = temp2[0];
            // lowercase input is switched to uppercase
            if (mid >= 97 && mid <= 122) {
                // The rewrite is posted about 10 ms later instead of being done here. When the
                // watcher fires again on the uppercased text, its last character is no longer a-z
                // and nothing more is posted; for "abc", "ABC" is set once and 'C' stops the loop.
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        etCarLince.setText(temp.toUpperCase());
                        // Puts the cursor back at the end, since setText would otherwise move it.
                        etCarLince.setSelection(temp.length());
                    }
                };
                handler.postDelayed(r, 10);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_modify);
        Intent intent = getIntent();
        // These defaults are overwritten by getStringExtra whenever an Intent is present, so the
        // emptiness checks below rely on StringUtil.isEmpty for missing extras.
        String pathStr = "", shelfStr = "", carlinceStr = "";
        String memberNameStr = "", memberTel = "", memberAddress = "", memberCarid = "", memberRemark = "";
        if (intent != null) {
            membercar = (Membercar) intent.getSerializableExtra("membercar");
            member = (Member) intent.getSerializableExtra("member");
            pathStr = intent.getStringExtra("path");
            shelfStr = intent.getStringExtra("shelf");
            carlinceStr = intent.getStringExtra("carlince");
            memberIdStr = intent.getStringExtra("memberId");
            memberNameStr = intent.getStringExtra("memberName");
            memberTel = intent.getStringExtra("memberTel");
            memberAddress = intent.getStringExtra("memberAddress");
            memberCarid = intent.getStringExtra("memberCarid");
            memberRemark = intent.getStringExtra("memberRemark");
        }
        LinearLayout lyChangeCarlince = (LinearLayout) findViewById(R.id.ly_change_carlince);
        RelativeLayout rlChangeContent = (RelativeLayout) findViewById(R.id.rl_change_content);
        RelativeLayout rlChangePath = (RelativeLayout) findViewById(R.id.rl_change_path);
        etChangeContent = (EditText) findViewById(R.id.et_change_content);
        etChangePath = (EditText) findViewById(R.id.et_change_path);
        etCarLince = (EditText) findViewById(R.id.et_car_lince);
        etCarLince.addTextChangedListener(textWatch);
        tvSave = (TextView) findViewById(R.id.tv_submit);
        tvSave.setText("保存");
        tvChePai = (TextView) findViewById(R.id.tv_chepai);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        RelativeLayout rlSpinner = (RelativeLayout) findViewById(R.id.rl_spinner);
        // The first non-empty selector extra, in the order checked, decides the title, the visible
        // input and changeValue; later extras are ignored.
        if (StringUtil.isEmpty(member) && !StringUtil.isEmpty(membercar)) {
            if (!StringUtil.isEmpty(pathStr)) {
                tvTitle.setText("更改行驶里程");
                changeValue = 3;
                etChangePath.setText(membercar.mileage);
                lyChangeCarlince.setVisibility(View.GONE);
                rlChangeContent.setVisibility(View.GONE);
                rlChangePath.setVisibility(View.VISIBLE);

            } else if (!StringUtil.isEmpty(shelfStr)) {
                tvTitle.setText("更改车架号");
                changeValue = 2;
                etChangeContent.setText(membercar.carframe);
                lyChangeCarlince.setVisibility(View.GONE);
                rlChangeContent.setVisibility(View.VISIBLE);
                rlChangePath.setVisibility(View.GONE);

            } else if (!StringUtil.isEmpty(carlinceStr)) {
                tvTitle.setText("更改车牌");
                changeValue = 1;
                if (!StringUtil.isEmpty(membercar.carlicence)) {
                    // The first character of the plate goes to tvChePai, where the popup list can
                    // replace it, and the rest goes to the edit field; saving joins them back in
                    // that order.
                    tvChePai.setText(membercar.carlicence.subSequence(0, 1));
                    etCarLince.setText(membercar.carlicence.substring(1));
                }
                lyChangeCarlince.setVisibility(View.VISIBLE);
                rlChangeContent.setVisibility(View.GONE);
                rlChangePath.setVisibility(View.GONE);
            }
        } else if (!StringUtil.isEmpty(member) && StringUtil.isEmpty(membercar)) {
            if (!StringUtil.isEmpty(memberNameStr)) {
                tvTitle.setText("更改用户名");
                changeValue = 1;
                etChangeContent.setText(member.name);
                rlChangeContent.setVisibility(View.VISIBLE);
                // Limits names to 8 characters; the same filter later allows 11 for phone numbers
                // and 18 for ID numbers.
                etChangeContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            } else if (!StringUtil.isEmpty(memberTel)) {
                changeValue = 2;
                tvTitle.setText("更改用户电话号码");
                etChangeContent.setText(member.mobile);
                etChangeContent.setInputType(3);
                etChangeContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            } else if(!StringUtil.isEmpty(memberAddress)){
                changeValue = 3;
                tvTitle.setText("更改用户地址");
                etChangeContent.setText(member.address);
            } else if(!StringUtil.isEmpty(memberCarid)){
                changeValue = 4;
                tvTitle.setText("更改用户身份证号");
                etChangeContent.setText(member.idnumber);
                etChangeContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
            } else if(!StringUtil.isEmpty(memberRemark)){
                changeValue = 5;
                tvTitle.setText("更改备注");
                etChangeContent.setText(member.remark);
            }
        }

        rlSpinner.setOnClickListener(this);
        rlBack.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        tvSave.setVisibility(View.VISIBLE);
        // Keeps the mileage text a plain decimal. Each setText below fires this watcher again, and
        // the corrected text then passes every check.
        etChangePath.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // at most two decimal places
                if (s.toString().contains(".")) {
                    // Trims to two decimals: for "12.345" the dot is at 2 and 6-1-2=3 is more than
                    // 2, so the text becomes "12.34".
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 3);
                        etChangePath.setText(s);
                        etChangePath.setSelection(s.length());
                    }
                }

                // A lone "." is turned into "0." with the cursor after the dot.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    etChangePath.setText(s);
                    etChangePath.setSelection(2);
                }

                // no leading zero unless followed by the decimal point
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        etChangePath.setText(s.subSequence(0, 1));
                        etChangePath.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                this.finish();
                break;
            case R.id.rl_spinner:
                showPlaceWindow(v);
                break;
            case R.id.tv_submit:
                if (validate()) {
                    // Disabled before saving so a second tap cannot send another request. The
                    // callback re-enables it for car edits and saveChanGe does so for member
                    // edits.
                    tvSave.setEnabled(false);
                    saveChanGe();
                }
                break;
        }
    }

    private void saveChanGe() {
        if (StringUtil.isEmpty(member) && !StringUtil.isEmpty(membercar)) {
            ApiCaller apiCaller = new ApiCaller(new ChangeCarInfoHttpCallback(
                    this));
            // The service receives every car field. The ones not being edited go as 0 or empty
            // strings, with one of carLicence, carFrame or mileage filled from the current mode.
            Map<String, Object> textFields = new HashMap<String, Object>();
            textFields.put("membercarid", membercar.id);
            textFields.put("memberid", memberIdStr);
            textFields.put("modelId", 0);
            textFields.put("engineNo", "");
            textFields.put("aboardTime", "");
            textFields.put("modelName", "");
            textFields.put("defaultimgurl", "");
            if (changeValue == 1) {
                // The plate is sent as region prefix plus typed text, both trimmed.
                String carLinceStr = tvChePai.getText().toString().trim()
                        + etCarLince.getText().toString().trim();
                textFields.put("carLicence", carLinceStr);
                textFields.put("mileage", 0);
                textFields.put("carFrame", "");
            } else if (changeValue == 2) {
                String carFragme = etChangeContent.getText().toString();
                textFields.put("carFrame", carFragme);
                textFields.put("carLicence", "");
                textFields.put("mileage", 0);
            } else if (changeValue == 3) {
                String carPath = etChangePath.getText().toString();
                textFields.put("mileage", carPath);
                textFields.put("carFrame", "");
                textFields.put("carLicence", "");
            }
            LogFactory.createLog().i(textFields);
            RequestEntity entity = new RequestEntity(
                    "http://service.example:10000/CommercialService.asmx/UpdateMemberCarInfo", 1, textFields);
            // Runs asynchronously, and the result reaches ChangeCarInfoHttpCallback; the activity
            // stays open until then.
            apiCaller.call(entity, this);
        } else if (!StringUtil.isEmpty(member) && StringUtil.isEmpty(membercar)) {
            // Member edits are not sent anywhere here: the trimmed text is stored in AppContext
            // under a key chosen by changeValue, with the ID number going to memberCarnumber.
            String changeContent = etChangeContent.getText().toString();
            if(changeValue == 1){
                AppContext.getInstance().put("memberName", changeContent.trim());
            } else if(changeValue == 2){
                AppContext.getInstance().put("memberMobile", changeContent.trim());
            } else if(changeValue == 3){
                AppContext.getInstance().put("memberAddress", changeContent.trim());
            } else if(changeValue == 4){
                AppContext.getInstance().put("memberCarnumber", changeContent.trim());
            } else if(changeValue == 5){
                AppContext.getInstance().put("memberRemark", changeContent.trim());
            }
            this.finish();
            tvSave.setEnabled(true);
        }
    }

    /**
     * Mostly checks that the active input is non-empty, showing a toast and returning false on the
     * first failure. It returns true when no branch matches, such as changeValue -1.
     */
    private boolean validate() {
        if (StringUtil.isEmpty(member) && !StringUtil.isEmpty(membercar)) {
            if (changeValue == 1) {
                String carLinceStr = etCarLince.getText().toString();
                if (StringUtil.isEmpty(carLinceStr)) {
                    ToastUtil.showToast(getApplicationContext(), "车牌号不能为空");
                    return false;
                }
                // Only the plate gets a format check, done by StringUtil.isCarlince on the prefix
                // plus the typed text.
                if (!StringUtil.isCarlince(tvChePai.getText().toString().trim()
                        + carLinceStr)) {
                    ToastUtil.showToast(getApplicationContext(), "请输入正确的车牌");
                    return false;
                }
            } else if (changeValue == 2) {
                String carShelf = etChangeContent.getText().toString();
                if (StringUtil.isEmpty(carShelf)) {
                    ToastUtil.showToast(getApplicationContext(), "车架号不能为空");
                    return false;
                }
            } else if (changeValue == 3) {
                String carPath = etChangePath.getText().toString();
                if (StringUtil.isEmpty(carPath)) {
                    ToastUtil.showToast(getApplicationContext(), "行驶里程不能为空");
                    return false;
                }
            }
        } else if (!StringUtil.isEmpty(member) && StringUtil.isEmpty(membercar)){
            if(changeValue == 1){
                String carLinceStr = etChangeContent.getText().toString();
                if (StringUtil.isEmpty(carLinceStr)) {
                    ToastUtil.showToast(getApplicationContext(), "用户名不能为空");
                    return false;
                }
            } else if(changeValue == 2){
                String carShelf = etChangeContent.getText().toString();
                if (StringUtil.isEmpty(carShelf)) {
                    ToastUtil.showToast(getApplicationContext(), "用户电话号码不能为空");
                    return false;
                }
            } else if(changeValue == 3){
                String carAddress = etChangeContent.getText().toString();
                if(StringUtil.isEmpty(carAddress)) {
                    ToastUtil.showToast(getApplicationContext(), "用户地址不能为空");
                    return false;
                }
            } else if(changeValue == 4){
                String carAddress = etChangeContent.getText().toString();
                if(StringUtil.isEmpty(carAddress)) {
                    ToastUtil.showToast(getApplicationContext(), "用户身份证号码不能为空");
                    return false;
                }
            } else if(changeValue == 5){
                String carAddress = etChangeContent.getText().toString();
                if(StringUtil.isEmpty(carAddress)) {
                    ToastUtil.showToast(getApplicationContext(), "备注不能为空");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Shows a drop-down list of plate prefixes from R.array.place, and picking one replaces
     * tvChePai's text and closes the window.
     */
    private void showPlaceWindow(View v) {
        final View view = LayoutInflater.from(this).inflate(
                R.layout.popuwindow_add_place, null);
        ListView lvList = (ListView) view.findViewById(R.id.lv_list);
        final String[] places = getResources().getStringArray(R.array.place);
        PlaceAdapt placeAdapt = new PlaceAdapt(this, places);
        lvList.setAdapter(placeAdapt);
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                tvChePai.setText(places[position]);
                mPw.dismiss();
            }
        });
        int height = CommonUtil.getScreenHeight(this);
        int width = CommonUtil.dip2px(this, 200);
        // The window is 200 dp wide and a third of the screen tall; a 1920-pixel-high screen gives
        // 640 pixels.
        mPw = new PopupWindow(view, width, height / 3, true);
        mPw.setOutsideTouchable(true);
        mPw.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        mPw.setBackgroundDrawable(dw);
        int screenWidth = CommonUtil.getScreenWidth(this);
        // Shifted right from the anchor by an eighth of the screen width, 135 pixels on a
        // 1080-pixel-wide screen.
        mPw.showAsDropDown(v, screenWidth / 8, 0);
    }

    /**
     * Inner class so it can read the activity's fields and inputs when the car update request
     * returns.
     */
    class ChangeCarInfoHttpCallback extends DefaultHttpCallback {

        public ChangeCarInfoHttpCallback(Context context) {
            super(context);
        }

        @Override
        public void onResponseSuccess(String result) {
            tvSave.setEnabled(true);
            ToastUtil.showToast(getApplicationContext(), "保存成功");
            if (StringUtil.isEmpty(member)
                    && !StringUtil.isEmpty(membercar)) {
                if (changeValue == 3) {
                    String miledge = etChangePath.getText().toString();
                    AppContext.getInstance().put("mileage", miledge);
                } else if (changeValue == 2) {
                    String carframe = etChangeContent.getText().toString();
                    AppContext.getInstance().put("carframe", carframe);
                } else if (changeValue == 1) {
                    String carlicence = tvChePai.getText().toString().trim()
                            + etCarLince.getText().toString().trim();
                    AppContext.getInstance().put("carlicence", carlicence);
                }
                AppContext.getInstance().put("customRefresh", "1");
                finish();
            }
        }

        @Override
        public void onResponseFailed(String result) {
            LogFactory.createLog().i(result);
            tvSave.setEnabled(true);
            ToastUtil.showToast(getApplicationContext(), "保存失败，请重试");
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("AlterCarOrUserInfoActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("AlterCarOrUserInfoActivity");
        MobclickAgent.onPause(this);
    }
}

/*
 * Shows one customer's card: a header with name, grade, phone and picture, a list of the
 * customer's cars, and a footer with question answers and icons to add a car, delete the customer,
 * message them or leave. init reads the logged-in Login from preferences and the Member from the
 * "member" intent extra, builds the list and footer, then calls getMemberInfo; ServerHttpListener
 * fills the member, the views and both lists from the response. Other screens hand results back
 * through AppContext keys ("memberCar", "allmembercar", "customRefresh", "customCustomAdd3"),
 * which onResume reads and clears. Deleting goes dialog, then deleteMember, then
 * DelMemberHttpListener; a default-car change goes setDefaultCarlicence, then
 * updateMemberDefaultCar, then UpdateMemberDefaultCarHttpListener.
 */
package com.dorratia.merchant.ui.customer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.CustomerCardAdapter;
import com.dorratia.merchant.adapter.MemberQuestionAdapter;
import com.dorratia.merchant.base.BaseActivity;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.image.util.ImageLoader;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.Member;
import com.dorratia.merchant.model.MemberQuestion;
import com.dorratia.merchant.model.Membercar;
import com.dorratia.merchant.ui.mine.MyCarAdd;
import com.dorratia.merchant.ui.purchase.SupplierDialogAcitivty;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.dorratia.merchant.view.ScrollViewWithListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户卡片信息
 */
public class CustomerCardActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Backs lv_view over membercars; that same list object is cleared and refilled in place, so
     * notifyDataSetChanged is enough to show new cars.
     */
    CustomerCardAdapter mAdapter;
    List<Membercar> membercars;
    List<MemberQuestion> memberQuestions;
    TextView tvName;
    TextView tvTitle;
    TextView tvLevl;
    TextView tvPone;
    Member member;
    ImageView ivPic;
    ListView lv_view;
    ImageView ivDelete;
    /**
     * 1 when the member has more than one car, else 0; passed to MyCarDetailActivity as the
     * "deleteChange" extra.
     */
    int deleteChange = 0;//判断是否有删除车辆的权限
    /**
     * Id of the car currently taken as default, -1 until set; setDefaultCarlicence compares
     * against it to skip needless requests.
     */
    int defaultId = -1;
    MemberQuestionAdapter memberQuestionAdapter;
    ImageLoader mImageLoader;
    ImageView ivPhone;
    /**
     * Shared by the refresh in onResume and by updateMemberDefaultCar; every listener dismisses it
     * only when it is non-null, since the first load never creates one.
     */
    Dialog loadDialog = null;
    /**
     * Car id last passed to setDefaultCarlicence; it becomes defaultId only after the server
     * accepts the update.
     */
    int checkId = -1;
    Login userInfo;
    RelativeLayout rlContent;
    RelativeLayout firstLoad;
    AppContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with AppContext through addActivity3; DelMemberHttpListener calls
        // clearActivity3 after a successful deletion.
        AppContext.getInstance().addActivity3(this);
        setContentView(R.layout.activity_customer_card);
        init();
    }


    /**
     * Wires views and listeners, then starts the first network load; must run after setContentView
     * because it looks up views by id.
     */
    private void init() {
        appContext = (AppContext) getApplicationContext();
        rlContent = (RelativeLayout) findViewById(R.id.rl_content);
        firstLoad = (RelativeLayout) findViewById(R.id.first_load);
        // If reading the stored Login throws, the error is only logged and userInfo stays null, so
        // updateMemberDefaultCar then sends nothing.
        try {
            PreferencesUtils pu = new PreferencesUtils(this);
            userInfo = (Login) pu.getObjectFromSp(Login.class);
        } catch (Exception e) {
            LogFactory.createLog().e(e);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // member stays null when the extra is absent; the phone icon below is chosen only when
            // a member exists.
            member = (Member) intent.getSerializableExtra("member");
        }
        mImageLoader = new ImageLoader(getApplicationContext());
        RelativeLayout rlHead = (RelativeLayout) findViewById(R.id.rl_head);
        RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        RelativeLayout rlPhone = (RelativeLayout) findViewById(R.id.rl_phone);
        ivPhone = (ImageView) findViewById(R.id.iv_phone);
        // A stored mobile gives the phone_023 icon, none gives head_phone; onResume switches to
        // phone_03 once a number is added.
        if (member != null) {
            if (!StringUtil.isEmpty(member.mobile)) {
                ivPhone.setBackgroundResource(R.drawable.phone_023);
            } else {
                ivPhone.setBackgroundResource(R.drawable.head_phone);
            }
        }
        rlBack.setOnClickListener(this);
        rlPhone.setOnClickListener(this);
        rlHead.setOnClickListener(this);//进入客户详情
        rlPhone.setVisibility(View.VISIBLE);
        ivPic = (ImageView) findViewById(R.id.iv_pic);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvLevl = (TextView) findViewById(R.id.tv_levl);
        tvPone = (TextView) findViewById(R.id.tv_pone);
        tvPone.setOnClickListener(this);
        lv_view = (ListView) findViewById(R.id.lv_view);
        // custom_card_foot is used as the list footer despite the variable name; there is no
        // header, so list positions equal membercars indices.
        View headView = getLayoutInflater().inflate(R.layout.custom_card_foot, null);
        ImageView ivAdd = (ImageView) headView.findViewById(R.id.bn_add);
        ivAdd.setOnClickListener(this);

        ivDelete = (ImageView) headView.findViewById(R.id.iv_delete);
        ivDelete.setOnClickListener(this);
        ImageView ivCustomSelectAccount = (ImageView) headView.findViewById(R.id.iv_custom_select_account);
        ivCustomSelectAccount.setOnClickListener(this);
        ImageView ivMessage = (ImageView) headView.findViewById(R.id.iv_message);
        ivMessage.setOnClickListener(this);
        ScrollViewWithListView lv_answer = (ScrollViewWithListView) headView.findViewById(R.id.lv_answer);
        memberQuestions = new ArrayList<MemberQuestion>();
        memberQuestionAdapter = new MemberQuestionAdapter(CustomerCardActivity.this, memberQuestions);
        lv_answer.setAdapter(memberQuestionAdapter);
        // The footer is added with isSelectable false so its taps never reach onItemClick, and it
        // is added before setAdapter, which older ListView versions require.
        lv_view.addFooterView(headView, null, false);
        membercars = new ArrayList<Membercar>();
        mAdapter = new CustomerCardAdapter(CustomerCardActivity.this,
                membercars);
        lv_view.setAdapter(mAdapter);
        // Content becomes visible only once this request finishes or the device is found offline.
        getMemberInfo();
        lv_view.setOnItemClickListener(this);
    }

    /**
     * 删除客户
     */
    private void deleteMember() {
        // Disabled so repeated taps cannot send several deletions; the failure callback re-enables
        // it, and success finishes the screen.
        ivDelete.setEnabled(false);
        ApiCaller apiCaller = new ApiCaller(new DelMemberHttpListener(this));
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("token", userInfo.token);
        map.put("userid", userInfo.id);
        map.put("memberid", member.id);
        map.put("companyid", userInfo.companyid);
        final RequestEntity entity = new RequestEntity("http://www.carservice.example:10000/CommercialService.asmx/DelMember", 1, map);
        apiCaller.call(entity, this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches every click registered in init, header and footer views alike.
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.rl_head:
                Intent iCardDetail = new Intent(CustomerCardActivity.this, CustomerUserInfoActivity.class);
                iCardDetail.putExtra("member", member);
                startActivity(iCardDetail);
                break;
            case R.id.tv_pone:
                // The visible text only gates the call; the number dialled is member.mobile, and
                // both are set from the same response field.
                String tel = tvPone.getText().toString();
                if (!StringUtil.isEmpty(tel)) {
                    Intent iPhone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + member.mobile));
                    iPhone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(iPhone);
                }
                break;
            case R.id.iv_delete:
                // Confirmation dialog; touching outside does not close it, so the user picks OK,
                // which deletes, or cancel.
                final View dialogView = getLayoutInflater().inflate(R.layout.delete_dialog, null);
                final Dialog dialog = new Dialog(CustomerCardActivity.this, R.style.Dialog);
                dialog.setContentView(dialogView);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                Button bnDelete = (Button) dialogView.findViewById(R.id.bn_ok);
                Button bnCancle = (Button) dialogView.findViewById(R.id.bn_cancle);
                bnDelete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                        deleteMember();
                    }
                });
                bnCancle.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        ivDelete.setEnabled(true);
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.rl_phone:
                dialogOrAdd();
                break;
            case R.id.bn_add:
                Intent intent2 = new Intent(CustomerCardActivity.this,
                        MyCarAdd.class);
                // MyCarAdd receives its inputs through AppContext: an empty licence, the "addCar"
                // marker and the member id.
                AppContext.getInstance().put("carlicence", "");
                AppContext.getInstance().put("addCar", "addCar");
                AppContext.getInstance().put("memberid", member.id);
                startActivity(intent2);
                break;
            case R.id.iv_message://私聊
                Intent iChat = new Intent(CustomerCardActivity.this, SupplierDialogAcitivty.class);
                iChat.putExtra("member", member);
                startActivity(iChat);
                break;
            case R.id.iv_custom_select_account://结算
                // The settle icon only closes this screen.
                finish();
                break;
        }

    }

    /**
     * With no stored mobile this opens PhoneNumberAddActivity, whose number comes back through
     * "customCustomAdd3" in onResume; otherwise it opens the dialer on member.mobile.
     */
    private void dialogOrAdd() {
        if (StringUtil.isEmpty(member.mobile)) {
            Intent iAdd = new Intent(CustomerCardActivity.this, PhoneNumberAddActivity.class);
            iAdd.putExtra("member", member);
            startActivity(iAdd);
        } else {
            Intent iPhone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + member.mobile));
            iPhone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(iPhone);
        }
    }

    /**
     * 获取客户信息
     */
    private void getMemberInfo() {
        // Offline, no request is sent: any loading dialog is closed, the content is shown with
        // whatever data it has, and a toast asks the user to retry.
        if (!ConnectivityUtil.isOnline(this)) {
            if (loadDialog != null)
                loadDialog.dismiss();
            rlContent.setVisibility(View.VISIBLE);
            firstLoad.setVisibility(View.GONE);
            ToastUtil.showToast(getApplicationContext(), "网络不可用，请检查网络后重试");
            return;
        }
        ApiCaller apiCaller = new ApiCaller(new ServerHttpListener(this));
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("memberid", member.id);
        LogFactory.createLog().i(map);
        RequestEntity entity = new RequestEntity("http://www.carservice.example:10000/CommercialService.asmx/GetMemberInfo", 1, map);
        apiCaller.call(entity, this);
    }

    /**
     * Public entry for choosing a default car. With allCar 0 the id is only recorded; otherwise a
     * request goes out when it differs. Example: defaultId 5, call (7, 1) sends an update and
     * success makes defaultId 7; call (7, 0) sets defaultId 7 with no request; call (5, 1) does
     * nothing beyond setting checkId.
     */
    public void setDefaultCarlicence(int id, int allCar) {
        checkId = id;
        if (allCar == 0)
            defaultId = id;
        else if (defaultId != id) {
            updateMemberDefaultCar(id);
        }
    }

    /**
     * Sends the new default car for this member; skipped entirely when no logged-in user was
     * loaded, leaving the loading dialog unshown.
     */
    private void updateMemberDefaultCar(int id) {
        if (userInfo != null) {
            loadDialog = DialogUtil.createLoadingDialog(CustomerCardActivity.this, getString(R.string.wait));
            loadDialog.show();
            ApiCaller apiCaller = new ApiCaller(new UpdateMemberDefaultCarHttpListener(this));
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("token", userInfo.token);
            map.put("userId", userInfo.id);
            map.put("carid", id);
            map.put("memberid", member.id);
            LogFactory.createLog().i(map);
            RequestEntity entity = new RequestEntity("http://www.carservice.example:10000/CommercialService.asmx/UpdateMemberDefaultCar", 1, map);
            apiCaller.call(entity, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.checkToken();
        MobclickAgent.onPageStart("CustomerCardActivity");
        MobclickAgent.onResume(this);
        // Consumes results left in AppContext by screens opened from here; each key is cleared
        // after use so it is applied once.
        Membercar memberCar = (Membercar) appContext.get("memberCar");
        String key_customRefresh = (String) AppContext.getInstance().get("customRefresh");
        String key_customCustomAdd3 = (String) AppContext.getInstance().get("customCustomAdd3");
        // A number added in PhoneNumberAddActivity is applied only while the member still has
        // none; tvPone keeps its old text until the next load.
        if (member != null && !StringUtil.isEmpty(key_customCustomAdd3) && StringUtil.isEmpty(member.mobile)) {//添加手机号返回做填充
            member.mobile = key_customCustomAdd3;
            ivPhone.setBackgroundResource(R.drawable.phone_03);
            AppContext.getInstance().put("customCustomAdd3", "");
        }
        // A car was added elsewhere: the list is replaced from "allmembercar" and
        // "customCustomAdd" is set to "1". deleteChange is only raised to 1 here, never lowered.
        if (memberCar != null) {//添加车
            AppContext.getInstance().put("customCustomAdd", "1");
            List<Membercar> membercarss = (List<Membercar>) AppContext.getInstance().get("allmembercar");
            if (membercarss != null && membercarss.size() > 0) {
                membercars.clear();
                membercars.addAll(membercarss);
                if (membercarss.size() > 1)
                    deleteChange = 1;
                // Setting the adapter again before notifying rebuilds the list rows against the
                // refilled membercars.
                lv_view.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }
        }
        appContext.put("memberCar", null);
        // After a car is edited, "customRefresh" triggers a full reload behind a loading dialog,
        // and "customCustomAdd" is set to "refesh" as the value for that case.
        if (!StringUtil.isEmpty(key_customRefresh)) {//需要刷新//修改车后
            loadDialog = DialogUtil.createLoadingDialog(CustomerCardActivity.this, getString(R.string.wait));
            loadDialog.show();
            AppContext.getInstance().put("customCustomAdd", "refesh");
            getMemberInfo();
            AppContext.getInstance().put("customRefresh", "");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("CustomerCardActivity");
        MobclickAgent.onPause(this);
    }

    /**
     * 跳到车详情
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                            long arg3) {
        // position indexes membercars directly because the only extra row is the unselectable
        // footer.
        Membercar carlicence = membercars.get(position);
        // A car whose model name equals the car_select string has no model yet, so it reopens
        // MyCarAdd with its licence; any other car opens its detail screen with the member, car
        // and deleteChange.
        if (StringUtil.isSame(
                getString(R.string.car_select), carlicence.carmodelname)) {
            Intent intent = new Intent(CustomerCardActivity.this,
                    MyCarAdd.class);
            // The AppContext values set after startActivity are still in place when MyCarAdd is
            // created, because the new activity starts only after this handler returns.
            startActivity(intent);
            AppContext.getInstance().put("memberid", member.id);
            AppContext.getInstance().put("addCar", "addCar");
            AppContext.getInstance().put("carlicence", carlicence.carlicence);
        } else {
            Intent intent = new Intent(CustomerCardActivity.this,
                    MyCarDetailActivity.class);
            AppContext.getInstance().put("carlicence", "");
            intent.putExtra("membercar", carlicence);
            intent.putExtra("memberID", member.id);
            intent.putExtra("deleteChange", deleteChange);
            intent.putExtra("member", member);
            startActivity(intent);
        }
    }


    /**
     * 删除客户
     */
    class DelMemberHttpListener extends DefaultHttpCallback {


        public DelMemberHttpListener(Context context) {
            super(context);
        }

        /**
         * On success, "customCustomAdd" is set to "1", this screen finishes and clearActivity3 is
         * called.
         */
        @Override
        public void onResponseSuccess(String result) {
            AppContext.getInstance().put("customCustomAdd", "1");
            CustomerCardActivity.this.finish();
            AppContext.getInstance().clearActivity3();
        }

        @Override
        public void onResponseFailed(String result) {
            // Re-enables the delete icon so the user can try again.
            ivDelete.setEnabled(true);
            ToastUtil.showToast(getApplicationContext(), "删除失败，请重试");
        }
    }


    /**
     * 获取客户信息
     */
    class ServerHttpListener extends DefaultHttpCallback {

        public ServerHttpListener(Context context) {
            super(context);

        }

        /**
         * Copies each field into member as well as the views, so the header, phone and chat
         * screens receive up-to-date data through the "member" extra.
         */
        @Override
        public void onResponseSuccess(String result) {
            LogFactory.createLog().i(result);
            if (loadDialog != null)
                loadDialog.dismiss();
            rlContent.setVisibility(View.VISIBLE);
            firstLoad.setVisibility(View.GONE);
            String name = JsonUtil.getJsonValueByKey(result, "name");
            member.name = name;
            String mobile = JsonUtil.getJsonValueByKey(result, "mobile");
            member.mobile = mobile;
            String defaultimgurl = JsonUtil.getJsonValueByKey(result, "defaultimgurl");
            String gradename = JsonUtil.getJsonValueByKey(result, "gradename");
            String idnumber = JsonUtil.getJsonValueByKey(result, "idnumber");
            member.idnumber = idnumber;
            String address = JsonUtil.getJsonValueByKey(result, "address");
            member.address = address;
            String remark = JsonUtil.getJsonValueByKey(result, "remark");
            member.remark = remark;
            member.faceimgurl = defaultimgurl;
            if (!StringUtil.isEmpty(defaultimgurl) && mImageLoader != null)
                mImageLoader.DisplayImage(defaultimgurl, ivPic, false);
            tvLevl.setText(gradename);
            tvName.setText(name);
            tvTitle.setText(name);
            tvPone.setText(mobile);
            String question = JsonUtil.getJsonValueByKey(result, "question");
            // Answers and cars replace the lists' contents instead of the list objects, keeping
            // both adapters bound to the same lists.
            List<MemberQuestion> listAnswer = JsonUtil.toObjectList(question, MemberQuestion.class);
            memberQuestions.clear();
            memberQuestions.addAll(listAnswer);
            memberQuestionAdapter.notifyDataSetChanged();
            String car = JsonUtil.getJsonValueByKey(result, "membercar");
            List<Membercar> listCar = JsonUtil.toObjectList(car, Membercar.class);
            membercars.clear();
            membercars.addAll(listCar);
            // Example: two cars give 1 and one car gives 0, recomputed on every load.
            deleteChange = listCar.size() > 1 ? 1 : 0;
            mAdapter.notifyDataSetChanged();
            // Stores the fresh car list under the key onResume reads after a car is added.
            AppContext.getInstance().put("allmembercar", listCar);
        }

        @Override
        public void onResponseFailed(String result) {
            if (loadDialog != null)
                loadDialog.dismiss();
            rlContent.setVisibility(View.VISIBLE);
            firstLoad.setVisibility(View.GONE);
            ToastUtil.showmToast(getApplicationContext(), result, Toast.LENGTH_LONG);
        }
    }

    /**
     * 换车
     */
    class UpdateMemberDefaultCarHttpListener extends DefaultHttpCallback {

        public UpdateMemberDefaultCarHttpListener(Context context) {
            super(context);

        }

        /**
         * Only now does the chosen car become the recorded default, so a failed request leaves
         * defaultId on the previous car.
         */
        @Override
        public void onResponseSuccess(String result) {
            if (loadDialog != null)
                loadDialog.dismiss();
            defaultId = checkId;
            // Sets "customCustomAdd" to "refesh", the same value onResume writes before a reload.
            AppContext.getInstance().put("customCustomAdd", "refesh");
            LogFactory.createLog().i(result);
        }

        @Override
        public void onResponseFailed(String result) {
            if (loadDialog != null)
                loadDialog.dismiss();
            // After closing the dialog, failure handling is left to DefaultHttpCallback.
            super.onResponseFailed(result);
        }
    }
}

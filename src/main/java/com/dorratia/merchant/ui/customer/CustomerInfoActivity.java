/*
 * Shows one member's account records as a paged list with pull-to-refresh, in three tabs: all
 * records, payments and income, chosen by gettype 1, 2 or 3. The member comes from the launching
 * Intent. Every fetch goes through onRefresh or onLoadMore, which wait 2 seconds, set pageIndex
 * and call getMemberAccIncome; GetMemberAccIncomeHttpListener then fills the visible list and the
 * current tab's cache. Switching tabs reuses that tab's cache unless it is empty or a search typed
 * on another tab has flagged it. The search box reloads page 1 of the current tab 500 ms after the
 * last keystroke.
 */
package com.dorratia.merchant.ui.customer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.CustomerInfoAdapter;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.Member;
import com.dorratia.merchant.model.MemberAccIncome;
import com.dorratia.merchant.model.MemberAccIncomeItem;
import com.dorratia.merchant.util.CommonUtil;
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
 * Handles clicks on the title bar and header tabs, and takes the XListView's pull-to-refresh and
 * load-more callbacks.
 */
public class CustomerInfoActivity extends Activity implements 
    View.OnClickListener, XListView.IXListViewListener{
    RelativeLayout rlContent;
    RelativeLayout firstLoad;
    EditText etText;
    
    //消费笔数/挂账笔数
    TextView tvSupplyContent;
    TextView tvSupplyYear;
    //已付金额
    TextView tvPay;
    //未付金额
    TextView tvNoPay;
    XListView lv_view;//listview的控件
    /**
     * A new dialog is created on each tab click that needs a fetch. The offline path and both
     * response callbacks dismiss it.
     */
    Dialog loadDialog2;
    CustomerInfoAdapter mAdapter;
    ImageView ivPhone;
    
    //动画图片
    ImageView ivIndicate;
    //当前选中的标签下标
    private int currIndex = 0;
    //动画图片宽度
    int bmpW;
    /**
     * The adapter shows this list. The code only clears and refills it in place and then calls
     * notifyDataSetChanged.
     */
    List<MemberAccIncomeItem> memberAccIncomeItems;
    /**
     * Per-tab caches. Page 1 of a tab's response clears its cache and later pages append to it, so
     * a cache holds every page loaded for that tab since its last refresh.
     */
    List<MemberAccIncomeItem> mallIncomes= new ArrayList<MemberAccIncomeItem>();//全部
    List<MemberAccIncomeItem> mreceiveList= new ArrayList<MemberAccIncomeItem>();//充值记录
    List<MemberAccIncomeItem> mpaList= new ArrayList<MemberAccIncomeItem>();// 消费记录
    Member member=null;
    /**
     * Shared by refresh, load-more, cache restore and both response handlers, and read when the
     * response arrives rather than when the request is sent.
     */
    int pageIndex = 1;
    int pageSize=10;
    int gettype=1;// 获取记录的类型1-所有2-付款3-收入
    /**
     * A value of 1 marks a tab's cache as built under an older search key. The search listener
     * sets it, and clicking that tab resets it to 0 and refetches.
     */
    int change1;
    int change2;
    int change3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        // Registers this activity with the app-wide AppContext before any view is set up.
        AppContext.getInstance().addActivity3(this);//保存当前的activity
        setContentView(R.layout.activity_customer_info);
        init();
    }
    /**
     * 
    *功能描述 ： 初始化控件
     */
    private void init() {
        Intent intent = getIntent();
        if(intent!=null){//接受传过来的值
            // May stay null. Every member access below is guarded, except in dialogOrAdd, whose
            // try block catches the failure.
            member=(Member)intent.getSerializableExtra("member");
        }
        rlContent=(RelativeLayout) findViewById(R.id.rl_content);
        firstLoad=(RelativeLayout) findViewById(R.id.first_load);
        RelativeLayout rlBack = (RelativeLayout)findViewById(R.id.rl_back);
        rlBack.setOnClickListener(this);
        //标题头的标题
        TextView tvTitle=(TextView) findViewById(R.id.tv_title);
        RelativeLayout rlPhone = (RelativeLayout)findViewById(R.id.rl_phone);
        ivPhone=(ImageView) findViewById(R.id.iv_phone);
        // The phone icon reflects whether a number is on file. onResume switches it once a number
        // has been added.
        if(member==null||StringUtil.isEmpty(member.mobile)){//没有手机信息
            ivPhone.setBackgroundResource(R.drawable.head_phone);
        }else{//有手机信息
            ivPhone.setBackgroundResource(R.drawable.phone_023);
        }
        rlPhone.setOnClickListener(this);
        if(member!=null){
            tvTitle.setText(member.name);//给标题头，赋值
        }
        RelativeLayout rl_card=(RelativeLayout) findViewById(R.id.rl_card);
        rl_card.setVisibility(View.VISIBLE);
        rl_card.setOnClickListener(this); 
        // The header holds the search box, the three tabs, the indicator and the summary texts. It
        // is added to the list so it scrolls with the records.
        View headView = getLayoutInflater().inflate(R.layout.head_customer_infos, null);
        etText=(EditText) headView.findViewById(R.id.et_search);
        etText.addTextChangedListener(new TextchangeListener());
        RadioButton rbPayRecoed=(RadioButton) headView.findViewById(R.id.rb_pay_recoed);
        RadioButton rbPay=(RadioButton) headView.findViewById(R.id.rb_pay);
        RadioButton rbAll=(RadioButton) headView.findViewById(R.id.rb_all);
        rbPayRecoed.setOnClickListener(this);
        rbPay.setOnClickListener(this);
        rbAll.setOnClickListener(this);
        //上面的动画背景
        ivIndicate = (ImageView) headView.findViewById(R.id.iv_indicate);
        initIndicate();
        
        // Starts empty; the first onRefresh fills it.
        memberAccIncomeItems=new ArrayList<MemberAccIncomeItem>();
        mAdapter=new CustomerInfoAdapter(this, memberAccIncomeItems);
        lv_view=(XListView) findViewById(R.id.lv_view);
        lv_view.setAdapter(mAdapter);
        //设置可以下拉
        lv_view.setPullRefreshEnable(true);
        lv_view.setPullLoadEnable(true);
        lv_view.setXListViewListener(this);
        lv_view.addHeaderView(headView);
        // These summary views are only written when a page-1 response arrives.
        tvSupplyContent=(TextView) headView.findViewById(R.id.tv_content);
        tvSupplyYear=(TextView) headView.findViewById(R.id.tv_time);
        tvPay=(TextView) headView.findViewById(R.id.tv_pay_price);
        tvNoPay=(TextView) headView.findViewById(R.id.tv_unpay_price);
        ///加载数据(请求网络)
        onRefresh();//刷新
    }
    /**
     * 
    *功能描述 ： 访问网络获取记录
     */
    private void getMemberAccIncome() {
        // Without a connection a toast is shown and a pageIndex above 1 is stepped back, so
        // load-more asks for that page again. Without a member nothing is sent.
        if (!ConnectivityUtil.isOnline(this)) {// 判断网络有没有连接
            // Stepping pageIndex back undoes the increment made by onLoadMore, so the next
            // load-more asks for the same page. A refresh already holds 1.
            ToastUtil.showmToast(CustomerInfoActivity.this, getString(R.string.isOnline), Toast.LENGTH_LONG);
            if(loadDialog2!=null){
                loadDialog2.dismiss();
            }
            if (pageIndex > 1) {
                pageIndex--;
            }
            lv_view.stopLoadMore();
            return;
        } else {
            if(member!=null){ 
                ApiCaller apiCaller = new ApiCaller(
                        new GetMemberAccIncomeHttpListener(
                                this));
                Map<String, Object> textFields = new HashMap<String, Object>();
                // The search key is the box's current text, so refreshes and further pages keep
                // the active filter.
                textFields.put("memberid", member.id);
                textFields.put("year", "");
                textFields.put("key", etText.getText().toString());
                textFields.put("gettype", gettype);
                textFields.put("pageSize", pageSize);
                textFields.put("pageIndex", pageIndex);
                LogFactory.createLog().i(textFields);
                RequestEntity entity = new RequestEntity(
                        "http://api.carservice.example:10000/CommercialService.asmx/GetMemberAccIncome",
                        1, textFields);
                apiCaller.call(entity, this);
            }
        }
    }
    /**
     * 
    *功能描述 ：获取动画图片的宽度
     */
    private void initIndicate() {
        Context ctx = getApplicationContext();
        // The indicator spans a third of the screen width, one tab, and is 2 dp tall. With a 1080
        // px screen bmpW is 360, so the tabs start at 0, 360 and 720.
        int screentH =CommonUtil.getScreenWidth(ctx);
        int height=CommonUtil.dip2px(ctx, 2);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screentH/3, height);
        bmpW = screentH/3;
        ivIndicate.setLayoutParams(layoutParams);
    }    
    /**
     *  处理ivIndicate移动方向
     *
     */
    public void onPageSelected(int arg0) {
        Animation animation = null;
        // Slides the indicator from the current tab's offset (currIndex × bmpW) to the chosen
        // tab's offset. For example, going from tab 0 to tab 2 moves it from 0 to 720 px on a 1080
        // px screen.
        switch (arg0) {
        case 0:
            
            if (currIndex == 1) {
                animation = new TranslateAnimation(bmpW, 0, 0, 0);
            } else if (currIndex == 2) {
                animation = new TranslateAnimation(bmpW * 2, 0, 0, 0);
            }
            break;
        case 1:
            if (currIndex == 0) {
                animation = new TranslateAnimation(0, bmpW, 0, 0);
            } else if (currIndex == 2) {
                animation = new TranslateAnimation(bmpW * 2, bmpW, 0, 0);
            }
            break;
        case 2:
            if (currIndex == 0) {
                animation = new TranslateAnimation(0, 2 * bmpW, 0, 0);
            } else if (currIndex == 1) {
                animation = new TranslateAnimation(bmpW, 2 * bmpW, 0, 0);
            }
            break;
        }

        // Choosing the tab already selected creates no animation, so currIndex is left unchanged.
        if (animation != null) {
            currIndex = arg0;
            // Without fill-after the view would snap back to x = 0 when the animation ends,
            // because the layout position itself never moves.
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(300);
            ivIndicate.startAnimation(animation);

        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rl_back://返回
            finish();
            break;
            
        case R.id.rl_card://跳转充值记录界面
            if(member!=null){
                Intent intent=new Intent(CustomerInfoActivity.this,CustomerCardActivity.class);
                intent.putExtra("member", member);
                startActivity(intent);
            }
            break;
            
        case R.id.rl_phone:// 打电话
            dialogOrAdd();
            break;
        case R.id.rb_all:// 全部的点击方法
            // gettype has to be set before the refresh so that the request and the listener's
            // captured type both use the new tab.
            gettype=1;
            onPageSelected(0);
            // A cache is reused only if it is non-empty and unflagged. Otherwise the flag is
            // cleared and page 1 is fetched with a loading dialog.
            if(mallIncomes.size()>0&&change1==0){//没有改变过查询消息
                isNeedReload(mallIncomes);
            }else{
                change1=0;
                loadDialog2 = DialogUtil.createLoadingDialog(this, getString(R.string.wait));
                loadDialog2.show();
                onRefresh();
            }
            break;
        case R.id.rb_pay:
            gettype=2;
            onPageSelected(1);
            if(mpaList.size()>0&&change2==0){//有记录而且没改变查询条件
                isNeedReload(mpaList);
            }else{
                change2=0;
                loadDialog2 = DialogUtil.createLoadingDialog(this, getString(R.string.wait));
                loadDialog2.show();
                onRefresh();
            }
            break;
        case R.id.rb_pay_recoed://充值记录的点击方法，这个是显示详细记录，主要记录下charge等于2，就是收入的个数，也就是充值个数
            gettype=3;
            onPageSelected(2);
            if(mreceiveList.size()>0&&change3==0){//有记录而且没改变查询条件
                isNeedReload(mreceiveList);
            }
            else{
                change3=0;
                loadDialog2 = DialogUtil.createLoadingDialog(this, getString(R.string.wait));
                loadDialog2.show();
                onRefresh();
            }
            break;

        default:
            break;
        }
    }
    
    
    /**
     * Puts a cached tab back into the visible list without a request. It also sets pageIndex and
     * the list's load state from the cache size so that load-more can continue.
     */
    private void isNeedReload(List<MemberAccIncomeItem> dates){//是否重新加载数据
        memberAccIncomeItems.clear();
        memberAccIncomeItems.addAll(dates);
        // 每次加载10条，记录当前条数是pageIndex1[0-10]，pageIndex2[10-20]
        if (dates.size() < pageSize) {
            pageIndex = 1;
        } else {
            pageIndex = dates.size() / pageSize;
        }
        int load=dates.size()%pageSize;
        // With 25 items the remainder is 5, so the list gets -2. With 20 it is 0, so it gets
        // pageSize (10).
        if (load>0&&load<pageSize) { // 小于一页时，不加载
            lv_view.setResult(-2);
        } else if(load==0){// 刚好一页，加载
            lv_view.setResult(pageSize);
        }
        lv_view.stopLoadMore();
        mAdapter.notifyDataSetChanged();
    }
    /**
     * 
    *功能描述 ： 判断是打电话还是更新电话
     */
    private void dialogOrAdd() {
        // Exceptions are swallowed, including those from a null member and from having no activity
        // to handle the dial intent.
        try {
            if (StringUtil.isEmpty(member.mobile)) {// (手机)号码是空
                Intent intent = new Intent(this, PhoneNumberAddActivity.class);
                intent.putExtra("member", member);
                startActivity(intent);
            } else {
                // The number is not called directly; the dialer opens with it filled in.
                Intent serverIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + member.mobile));
                serverIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(serverIntent);
            }
        } catch (Exception e) {
        }
    }    
    /**
     * 
    *功能描述 ： 停止刷新
     */
    private void onLoad() {
        // Called right after the request is sent, not when the response comes back, so the refresh
        // header closes before the data arrives.
        lv_view.stopRefresh();
    }
    /**
     * 
    *功能描述 ： 下拉刷新
     */
    @Override
    public void onRefresh() {
        // Every refresh is delayed 2 seconds and always restarts at page 1. Tab clicks and
        // searches also end up here.
        lv_view.postDelayed(new Runnable() {

            @Override
            public void run() {
                pageIndex=1;
                getMemberAccIncome();
                onLoad();
            }
        }, 2000);

    }

    @Override
    public void onLoadMore() {
        // Each load-more raises pageIndex by one before the request. The offline path and the
        // failure path step it back.
        lv_view.postDelayed(new Runnable() {

            @Override
            public void run() {
                pageIndex++;
                getMemberAccIncome();
                onLoad();
            }
        }, 2000);

    }
    
    @Override
    protected void onResume() {// 返回时检查是否新增了手机号
        super.onResume();
        MobclickAgent.onPageStart("CustomerInfoActivity"); // 统计页面
        MobclickAgent.onResume(this);
        // A non-empty value under "customCustomAdd2" is adopted only if the member still has no
        // number. The key is then blanked so the value is applied once.
        String alterTel= (String) AppContext.getInstance().get("customCustomAdd2");
        if(member!=null 
                &&!StringUtil.isEmpty(alterTel)&& StringUtil.isEmpty(member.mobile)){// 判断手机号是否有
            member.mobile=alterTel;
            ivPhone.setBackgroundResource(R.drawable.phone_03);
            AppContext.getInstance().put("customCustomAdd2", "");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("CustomerInfoActivity"); // 保证 onPageEnd 在onPause
                                                 // 之前调用,因为 onPause
                                                 // 中会保存信息
        MobclickAgent.onPause(this);
    }
    /**
     * 
    *<p>Description  ：获取客户的记录</p>
     */
    class GetMemberAccIncomeHttpListener extends DefaultHttpCallback {
        /**
         * Captured when the request is built. If the user has switched tabs since,
         * onResponseSuccess drops the response before it touches the list, the caches or the
         * dialog.
         */
        final int type = gettype;

        public GetMemberAccIncomeHttpListener(Context context) {
            super(context);
        }

        @Override
        public void onResponseSuccess(String json) {
            LogFactory.createLog().i(json);
            if (type != gettype) {
                return;
            }
            rlContent.setVisibility(View.VISIBLE);
            firstLoad.setVisibility(View.GONE);
            if(loadDialog2!=null){
                loadDialog2.dismiss();
            }
            // Only a page-1 response resets the caches and the visible list and rewrites the
            // summary. Later pages just append.
            if (pageIndex == 1) {
                if(gettype==1){// 全部
                    mallIncomes.clear();
                }else if(gettype==2){// 付款
                    mpaList.clear();;// 消费记录
                }else if(gettype==3){// 收入
                    mreceiveList.clear();
                }
                memberAccIncomeItems.clear();
                MemberAccIncome memberAccIncome=JsonUtil.toObject(json, MemberAccIncome.class);
                tvSupplyContent.setText("消费"+memberAccIncome.incomequantity+"笔/挂账"+memberAccIncome.consumequantity+"笔");
                tvPay.setText("¥"+memberAccIncome.paidamt);
                //未付金额 = 总金额 - 已付金额
                double income=StringUtil.parseDouble(memberAccIncome.tlamt);
                double paidamt=StringUtil.parseDouble(memberAccIncome.paidamt);
                // Unpaid is total minus paid, e.g. tlamt "150.5" and paidamt "100" show ¥50.50;
                // both strings go through StringUtil.parseDouble.
                tvNoPay.setText("¥"+StringUtil.formatFloatNumber(income-paidamt));
            }
            // The record array is read from the "accntlist" key separately from the summary
            // object, and is parsed on every page.
            String acclistStr=JsonUtil.getJsonValueByKey(json, "accntlist");
            List<MemberAccIncomeItem> memberAccIncomeList=JsonUtil.toObjectList(acclistStr, MemberAccIncomeItem.class);
            // 记录记录条数
            if (memberAccIncomeList.size() > 0) {
                lv_view.setResult(memberAccIncomeList.size());
                lv_view.stopLoadMore();
            } else if (memberAccIncomeList.size() == 0) { // 返回的条数为0
                lv_view.setResult(-1);
                lv_view.stopLoadMore();
            }
            // The new rows are appended both to the current tab's cache and to the visible list,
            // so the two stay in step.
            if(gettype==1){// 全部
                mallIncomes.addAll(memberAccIncomeList);
            }else if(gettype==2){// 付款
                mpaList.addAll(memberAccIncomeList);
            }else if(gettype==3){// 收入
                mreceiveList.addAll(memberAccIncomeList);
            }
            // 新数据
            memberAccIncomeItems.addAll(memberAccIncomeList);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onResponseFailed(String json) {
            if(loadDialog2!=null){
                loadDialog2.dismiss();
            }
            rlContent.setVisibility(View.VISIBLE);
            firstLoad.setVisibility(View.GONE);
            // The failure path does not check the captured type, so it acts on whatever tab is
            // current.
            String state = JsonUtil.getJsonValueByKey(json, "state");// 请求状态
            // 判断在搜索的时候没有符和要求的记录需要手动的清空，否则数据一直存在没有消失
            if (StringUtil.isSame(state, "-1")) {
                // A "-1" state on page 1 empties the visible list. The tab's cache is left
                // untouched.
                if (pageIndex == 1) {
                    memberAccIncomeItems.clear();
                }
                if (memberAccIncomeItems != null && memberAccIncomeItems.size() > 0) {// 有记录的时候不显示
                    lv_view.setResult(-2);
                } else {// 在搜索框里面查找的时候，点击有记录。当点击搜索，都没有符合的记录，需要清空，不然会出现以前的记录
                    mAdapter.notifyDataSetChanged();
                    lv_view.setResult(-1);
                }
            } else {
                // For any other state a failed load-more is undone by stepping pageIndex back, and
                // the list gets -3.
                if (pageIndex > 1) {
                    pageIndex--;
                }
                lv_view.setResult(-3);
            }
            lv_view.stopLoadMore();
        }
    }
    
    /**
     * 
    *<p>Description  ：文本改变监听</p>
     */
    class TextchangeListener implements TextWatcher {
        /**
         * One Runnable instance is kept so that removeCallbacks can cancel the pending search.
         * Together with onRefresh's own delay, the request goes out about 2.5 seconds after the
         * last keystroke.
         */
        private final Runnable searchTask = new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        };

        //在文本改变前调用
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        // 文本改变时调用
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Schedules a page-1 reload of the current tab with the new key 500 ms after the last
            // text change. The other two tabs are flagged as changed so their caches are refetched
            // instead of reused when selected.
            try {
                // Each keystroke cancels the pending search before posting a new one, so a burst
                // of typing sends a single refresh.
                lv_view.removeCallbacks(searchTask);
                lv_view.postDelayed(searchTask, 500);
                if(gettype==1){// 全部
                    change2=1;// 当对全部进行改变的时候，记录付款、收入已经发现改变
                    change3=1;
                }else if(gettype==2){// 付款
                    change1=1;
                    change3=1;
                }else if(gettype==3){// 收入
                    change1=1;
                    change2=1;
                }
            } catch (Exception e) {
            }
        }
        // 文本改变后调用
        @Override
        public void afterTextChanged(Editable s) {
        }

    }
}

/*
 * Shows one supplier's account detail screen: a header with purchase counts, paid and unpaid
 * totals, a search box and three tabs, above a paged pull-to-refresh list of account items. Each
 * tab sets gettype and keeps its own cached rows, and returning to a tab reuses that cache unless
 * a search has marked it stale. Refresh and load-more post a delayed task that sets pageIndex and
 * calls getSupplierAccPay, whose callback fills the tab cache and the shared mList the adapter
 * shows. The phone button dials the supplier or opens the add-number screen, and onResume applies
 * a number left in the AppContext store.
 */
package com.dorratia.merchant.ui.purchase;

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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.ProduceAdapt;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetSupplierAccPay;
import com.dorratia.merchant.model.MemberAccIncomeItem;
import com.dorratia.merchant.model.SupplierList;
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
 * 供应商明细
 *
 */
public class SupplierDetailActivity extends Activity implements View.OnClickListener,
        XListView.IXListViewListener {

    /**
     * Supplier read from the "supplierList" intent extra; init dereferences it without a null
     * check, so the activity must be started with that extra.
     */
    SupplierList supplierList;
    LinearLayout lyContent;
    //header控件
    EditText etText;
    TextView tvSupplyContent;
    TextView tvPay;
    TextView tvNoPay;
    /**
     * Placeholder shown until the first response, success or failure, when it is hidden and
     * lyContent is shown.
     */
    RelativeLayout firstLoad;
    ImageView ivPhone;
    XListView mlvProduce;

    /**
     * Rows the adapter displays; callers only clear and refill this same instance, because the
     * adapter holds this reference.
     */
    List<MemberAccIncomeItem> mList;
    ProduceAdapt produceAdapt;
    /**
     * Cached rows for gettype 1 (the all tab).
     */
    List<MemberAccIncomeItem> mallIncomes = new ArrayList<MemberAccIncomeItem>();
    /**
     * Cached rows for gettype 3 (the pay record tab).
     */
    List<MemberAccIncomeItem> mreceiveList = new ArrayList<MemberAccIncomeItem>();
    /**
     * Cached rows for gettype 2 (the pay tab).
     */
    List<MemberAccIncomeItem> mpaList = new ArrayList<MemberAccIncomeItem>();

    /**
     * One-based page for the next request: refresh resets it to 1, load-more raises it, and an
     * offline or failed request steps it back.
     */
    int pageIndex = 1;
    int pageSize = 10;
    /**
     * Current tab, 1, 2 or 3; sent to the server and used to choose which cache receives results.
     */
    int gettype = 1;

    /**
     * Stale flags for tabs 1 to 3, set by the search watcher; a flagged tab reloads instead of
     * using its cache, and the flag is cleared when that reload starts.
     */
    int change1;
    int change2;
    int change3;
    /**
     * Slot (0 to 2) the indicator currently sits under.
     */
    private int currIndex = 0;
    /**
     * Indicator width, one third of the screen, also the distance between tab slots in the
     * animation.
     */
    int bmpW;
    ImageView ivIndicate;
    /**
     * Loading dialog shown when a tab reloads; dismissed by either callback or by the offline
     * path.
     */
    Dialog loadDialog2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.getInstance().addActivity(this);
        setContentView(R.layout.activity_suuply_detail);
        init();
    }

    /**
     * Wires the title, phone, card and back buttons, builds the header with search and tabs,
     * attaches the paged list and starts the first load.
     */
    private void init() {
        Intent intent = getIntent();
        if (intent != null) {
            supplierList = (SupplierList) intent.getSerializableExtra("supplierList");
        }
        RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        rlBack.setOnClickListener(this);

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        // Title keeps at most 10 characters, so a 14-character name shows only its first 10.
        if (supplierList.suppliername.length() > 10) {
            tvTitle.setText(supplierList.suppliername.substring(0, 10));
        } else {
            tvTitle.setText(supplierList.suppliername);
        }
        //电话
        RelativeLayout rlPhone = (RelativeLayout) findViewById(R.id.rl_phone);
        ivPhone = (ImageView) findViewById(R.id.iv_phone);
        rlPhone.setOnClickListener(this);
        rlPhone.setVisibility(View.VISIBLE);
        // The icon mirrors the branch dialogOrAdd will take: no number means the add screen,
        // otherwise the dialer.
        if (StringUtil.isEmpty(supplierList.linkmobile)) {
            ivPhone.setBackgroundResource(R.drawable.head_phone);
        } else {
            ivPhone.setBackgroundResource(R.drawable.phone_03);
        }
        RelativeLayout rlHourse = (RelativeLayout) findViewById(R.id.rl_house);
        rlHourse.setOnClickListener(this);
        rlHourse.setVisibility(View.VISIBLE);
        firstLoad = (RelativeLayout) findViewById(R.id.first_load);
        lyContent = (LinearLayout) findViewById(R.id.ly_content);

        // header条目
        View headView = getLayoutInflater().inflate(R.layout.view_produce_head, null);
        etText = (EditText) headView.findViewById(R.id.et_search);
        etText.addTextChangedListener(new TextchangeListener());

        RadioButton rbPayRecord = (RadioButton) headView.findViewById(R.id.rb_pay_recoed);
        RadioButton rbPay = (RadioButton) headView.findViewById(R.id.rb_pay);
        RadioButton rbAll = (RadioButton) headView.findViewById(R.id.rb_all);

        rbPayRecord.setOnClickListener(this);
        rbPay.setOnClickListener(this);
        rbAll.setOnClickListener(this);
        ivIndicate = (ImageView) headView.findViewById(R.id.iv_indicate);
        initIndicate();

        // The adapter is built on mList, so all later updates go through mList followed by
        // notifyDataSetChanged.
        mList = new ArrayList<MemberAccIncomeItem>();
        produceAdapt = new ProduceAdapt(this, mList);
        mlvProduce = (XListView) findViewById(R.id.lv_produce);
        mlvProduce.setAdapter(produceAdapt);
        //设置header
        mlvProduce.addHeaderView(headView);
        //分页刷新
        mlvProduce.setPullRefreshEnable(true);
        mlvProduce.setPullLoadEnable(true);
        mlvProduce.setXListViewListener(this);

        tvSupplyContent = (TextView) headView.findViewById(R.id.tv_content);
        TextView view = (TextView) headView.findViewById(R.id.tv_time);
        tvPay = (TextView) headView.findViewById(R.id.tv_pay_price);
        tvNoPay = (TextView) headView.findViewById(R.id.tv_unpay_price);

        // The first load uses the pull-refresh path, so it begins after the same 2 s delay.
        onRefresh();
    }

    /**
     * Sizes the indicator to one third of the screen by 2 dp; on a 1080 px wide screen it is 360
     * px wide.
     */
    private void initIndicate() {
        int screenW = CommonUtil.getScreenWidth(getApplicationContext());
        int height = CommonUtil.dip2px(getApplicationContext(), 2.0F);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenW / 3,
                height);
        bmpW = screenW / 3;

        ivIndicate.setLayoutParams(layoutParams);
    }

    //    切页时
    public void onPageSelected(int position) {
        int one = bmpW;
        int two = one * 2;
        Animation animation = null;
        switch (position) {
            case 0:
                if (currIndex == 1) {
                    animation = new TranslateAnimation(one, 0, 0, 0);
                } else if (currIndex == 2) {
                    animation = new TranslateAnimation(two, 0, 0, 0);
                }
                break;
            case 1:
                if (currIndex == 0) {
                    animation = new TranslateAnimation(0, one, 0, 0);
                } else if (currIndex == 2) {
                    animation = new TranslateAnimation(two, one, 0, 0);
                }
                break;
            case 2:
                if (currIndex == 0) {
                    animation = new TranslateAnimation(0, two, 0, 0);
                } else if (currIndex == 1) {
                    animation = new TranslateAnimation(one, two, 0, 0);
                }
                break;
        }
        if (animation != null) {
            currIndex = position;
            animation.setFillAfter(true);// True:设置使动画防护在最后的位置
            animation.setDuration(300);
            ivIndicate.startAnimation(animation);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.rl_phone:
                dialogOrAdd();
                break;
            case R.id.rb_all:
                // Each tab reuses its cache when it has rows and is not stale; otherwise it clears
                // its flag, shows the dialog and reloads from page 1.
                gettype = 1;
                onPageSelected(0);
                if (mallIncomes.size() > 0 && change1 == 0) {
                    isNeedReload(mallIncomes);
                } else {
                    change1 = 0;
                    loadDialog2 = DialogUtil.createLoadingDialog(this, getString(R.string.wait));
                    loadDialog2.show();
                    onRefresh();
                }
                break;
            case R.id.rb_pay:
                onPageSelected(1);
                gettype = 2;
                if (mpaList.size() > 0 && change2 == 0) {
                    isNeedReload(mpaList);
                } else {
                    change2 = 0;
                    loadDialog2 = DialogUtil.createLoadingDialog(this, getString(R.string.wait));
                    loadDialog2.show();
                    onRefresh();
                }
                break;
            case R.id.rb_pay_recoed:
                onPageSelected(2);
                gettype = 3;
                onPageSelected(2);
                if (mreceiveList.size() > 0 && change3 == 0) {
                    isNeedReload(mreceiveList);
                } else {
                    change3 = 0;
                    loadDialog2 = DialogUtil.createLoadingDialog(this, getString(R.string.wait));
                    loadDialog2.show();
                    onRefresh();
                }
                break;

            case R.id.rl_house:
                // Opens the supplier card screen with the same supplier object.
                if (supplierList != null) {
                    Intent intent = new Intent(this, SupplierCard.class);
                    intent.putExtra("supplierList", supplierList);
                    startActivity(intent);
                }

                break;
        }

    }

    /**
     * Restores a tab's cached rows and sets pageIndex so load-more continues after them: 25 rows
     * with pageSize 10 give pageIndex 2 and remainder 5, so setResult(-2); 20 rows give pageIndex
     * 2 and remainder 0, so setResult(10); 7 rows give pageIndex 1 and setResult(-2).
     */
    private void isNeedReload(List<MemberAccIncomeItem> dates) {
        mList.clear();
        mList.addAll(dates);

        if (dates.size() < pageSize) {
            pageIndex = 1;
        } else {
            pageIndex = dates.size() / pageSize;
        }

        int load = dates.size() % pageSize;
        if (load > 0 && load < pageSize) {
            mlvProduce.setResult(-2);
        } else if (load == 0) {
            mlvProduce.setResult(pageSize);
        }

        mlvProduce.stopLoadMore();
        produceAdapt.notifyDataSetChanged();
    }
    //拨打或添加电话

    private void dialogOrAdd() {
        if (StringUtil.isEmpty(supplierList.linkmobile)) {
            Intent intent = new Intent(this, SupplyAddTelActivity.class);
            intent.putExtra("SupplierList", supplierList);
            startActivity(intent);
        } else {
            Intent dialogIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + supplierList
                    .linkmobile));
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dialogIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SupplierDetailActivity");
        MobclickAgent.onResume(this);
        String alterTel = (String) AppContext.getInstance().get("supplyAddTel2");
        if (supplierList != null && !StringUtil.isEmpty(alterTel) && StringUtil.isEmpty
                (supplierList.linkmobile)) {
            supplierList.linkmobile = alterTel;
            ivPhone.setBackgroundResource(R.drawable.phone_03);
            AppContext.getInstance().put("supplyAddTel2", "");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SupplierDetailActivity");
        MobclickAgent.onPause(this);
    }

    /**
     * Stops the pull-refresh spinner; it runs right after getSupplierAccPay returns, not from the
     * response callbacks.
     */
    private void onLoad() {
        mlvProduce.stopRefresh();
    }

    @Override
    public void onRefresh() {
        mlvProduce.postDelayed(new Runnable() {
            @Override
            public void run() {
                pageIndex = 1;
                getSupplierAccPay();
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        mlvProduce.postDelayed(new Runnable() {
            @Override
            public void run() {
                pageIndex++;
                getSupplierAccPay();
                onLoad();
            }
        }, 2000);
    }

    /**
     * Sends the current supplier, search text, tab and page to the service; when offline it only
     * shows a toast, closes the dialog and undoes a load-more increment.
     */
    private void getSupplierAccPay() {
        if (!ConnectivityUtil.isOnline(this)) {
            ToastUtil.showmToast(this, this.getString(R.string.isOnline), 1);
            if (loadDialog2 != null) {
                loadDialog2.dismiss();
            }
            if (pageIndex > 1) {
                pageIndex--;
            }
            return;
        }
        if (supplierList != null) {
            ApiCaller apiCaller = new ApiCaller(new GetSupplierAccPayHttpListener(this));
            Map<String, Object> textFields = new HashMap<>();
            textFields.put("supplierid", supplierList.id);
            textFields.put("year", 0);
            textFields.put("key", etText.getText().toString());
            textFields.put("gettype", gettype);
            textFields.put("pageSize", pageSize);
            textFields.put("pageIndex", pageIndex);
            RequestEntity entity = new RequestEntity(
                    "http://merchant.example:10000/CommercialService.asmx/GetSupplierAccPay",
                    1, textFields);
            apiCaller.call(entity, this);
        }
    }

    /**
     * Captures gettype when the request is made, so a reply for a tab the user has since left can
     * be told apart.
     */
    class GetSupplierAccPayHttpListener extends DefaultHttpCallback {

        final int type = gettype;

        public GetSupplierAccPayHttpListener(Context context) {
            super(context);
        }

        @Override
        public void onResponseSuccess(String result) {
            LogFactory.createLog().i(result);
            // For example a request sent on tab 1 that replies after the user picked tab 2 has
            // type 1 and gettype 2, so it is dropped.
            if (type != gettype) {
                return;
            }
            lyContent.setVisibility(View.VISIBLE);
            firstLoad.setVisibility(View.GONE);

            if (loadDialog2 != null) {
                loadDialog2.dismiss();
            }

            // The first page empties the tab cache and mList and rewrites the header; unpaid is
            // tlamt minus paidamt, so tlamt "500" and paidamt "320" show ¥180 after formatting.
            if (pageIndex == 1) {
                if (gettype == 1) {
                    mallIncomes.clear();
                } else if (gettype == 2) {
                    mpaList.clear();
                } else if (gettype == 3) {
                    mreceiveList.clear();
                }
                mList.clear();
                GetSupplierAccPay getSupplierAccPay = JsonUtil.toObject(result,
                        GetSupplierAccPay.class);
                tvSupplyContent.setText("采购" + getSupplierAccPay.paynum + "笔/挂账" +
                        getSupplierAccPay.paycredit + "笔");
                tvPay.setText("¥" + getSupplierAccPay.paidamt);
                double income = StringUtil.parseDouble(getSupplierAccPay.tlamt);
                double paidamt = StringUtil.parseDouble(getSupplierAccPay.paidamt);

                tvNoPay.setText("¥" + StringUtil.formatFloatNumber(income - paidamt));

            }
            // Rows under "accntlist" go into both the tab cache and mList so the cache mirrors
            // what is shown; setResult gets the row count, or -1 for an empty page.
            String acclistStr = JsonUtil.getJsonValueByKey(result, "accntlist");
            List<MemberAccIncomeItem> list = JsonUtil.toObjectList(acclistStr,
                    MemberAccIncomeItem.class);
            if (list.size() > 0) {
                mlvProduce.setResult(list.size());
                mlvProduce.stopLoadMore();
            } else if (list.size() == 0) {
                mlvProduce.setResult(-1);
                mlvProduce.stopLoadMore();
            }

            if (gettype == 1) {
                mallIncomes.addAll(list);
            } else if (gettype == 2) {
                mpaList.addAll(list);
            } else if (gettype == 3) {
                mreceiveList.addAll(list);
            }

            mList.addAll(list);
            produceAdapt.notifyDataSetChanged();
        }

        @Override
        public void onResponseFailed(String result) {
            if (loadDialog2 != null) {
                loadDialog2.dismiss();
            }

            lyContent.setVisibility(View.VISIBLE);
            firstLoad.setVisibility(View.GONE);
            if (StringUtil.isSame(JsonUtil.getJsonValueByKey(result, "state"), "-1")) {
                if (pageIndex == 1) {
                    mList.clear();
                }

                if (mList != null && mList.size() > 0) {
                    mlvProduce.setResult(-2);
                } else {
                    produceAdapt.notifyDataSetChanged();
                    mlvProduce.setResult(-1);
                }
            } else {
                try {
                    String msg = JsonUtil.getJsonValueByKey(result, "table");
                    ToastUtil.showmToast(getApplicationContext(), msg, 1);
                } catch (Exception e) {
                    ToastUtil.showmToast(getApplicationContext(), e.getMessage(), 1);
                }
            }

            // Lowers the page raised by onLoadMore so the next attempt asks for the same page.
            if (pageIndex > 1) {
                pageIndex--;
            }
            mlvProduce.stopLoadMore();
        }

    }

    /**
     * Debounces search input and marks the other two tabs stale, since their caches were built
     * from the old search text while the current tab is reloaded by the refresh.
     */
    class TextchangeListener implements TextWatcher {

        /**
         * One shared instance so removeCallbacks can cancel the pending search.
         */
        private final Runnable searchTask = new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        };

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each keystroke cancels the pending search and reschedules it 500 ms later, so fast
            // typing triggers a single refresh that starts about 2.5 s after the last key,
            // counting onRefresh's own delay.
            try {
                mlvProduce.removeCallbacks(searchTask);
                mlvProduce.postDelayed(searchTask, 500);
                if (gettype == 1) {
                    change2 = 1;
                    change3 = 1;
                } else if (gettype == 2) {
                    change1 = 1;
                    change3 = 1;
                } else if (gettype == 3) {
                    change1 = 1;
                    change2 = 1;
                }
            } catch (Exception e) {

            }

        }
    }
}

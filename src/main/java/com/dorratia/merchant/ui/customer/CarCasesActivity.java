/*
 * Shows a searchable member list for choosing a car, and refreshes it from the service only when
 * the server's update stamp is newer than the one saved on the device. On start the activity asks
 * the service for that stamp. Its callback then calls getMemberByKey, which either fetches members
 * matching the search text or rebuilds the list from JSON cached in the "comMon" preferences.
 * Every change to the search text runs the same check again. Fetched members get a sort letter,
 * are sorted, are cached along with the stamp, and are copied into members2, the list the adapter
 * is bound to.
 */
package com.dorratia.merchant.ui.customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.CustomerCarIndexAdapter;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.Member;
import com.dorratia.merchant.ui.mine.MyCarAdd;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.CharacterParser;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.NumberPinyinComparator;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.dorratia.merchant.view.LineEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarCasesActivity extends Activity implements OnClickListener {
	LineEditText linEdittext;
	ImageView iv_case;
	private CharacterParser characterParser;
	NumberPinyinComparator numberPinyinComparator;
	SharedPreferences sP;

	String updatetime;
	CustomerCarIndexAdapter mCarIndexAdapter;
	ImageView iv_type;

	ListView mLvCar;
	Login userInfo;
	/**
	 * Backing list handed to the adapter. It is only cleared and refilled, never replaced, so the
	 * adapter keeps reading the same object.
	 */
	List<Member> members2 = new ArrayList<Member>();
	/**
	 * Last full list loaded from the cache or the service. When the search text is empty,
	 * filterData returns this same list, so its sort reorders it in place.
	 */
	List<Member> mAllList = new ArrayList<Member>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_car_cases);
		initView();
	}

	private void initView(){

		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			// If reading fails, userInfo stays null and getMemberByKey returns early.
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}


		characterParser = CharacterParser.getInstance();
		numberPinyinComparator = new NumberPinyinComparator();
		linEdittext = (LineEditText) findViewById(R.id.et_search);
		linEdittext.addTextChangedListener(new TextchangeListener());

		// Holds both the saved update stamp under "updatetime" and the cached member JSON under
		// companyid plus "_custom".
		sP = getSharedPreferences("comMon", MODE_PRIVATE);


		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);

		tvTitle.setText("车辆选择");

		rlBack.setOnClickListener(this);



		iv_case = (ImageView) findViewById(R.id.iv_case);
		iv_type = (ImageView) findViewById(R.id.iv_type);
		iv_case.setOnClickListener(this);
		iv_type.setOnClickListener(this);

		mLvCar = (ListView) findViewById(R.id.lv_view);
        mCarIndexAdapter = new CustomerCarIndexAdapter(this, members2);
        mLvCar.setAdapter(mCarIndexAdapter);
        // Starts the load chain: only the stamp request's callback triggers the member lookup, so
        // the list stays empty until that answer arrives.
        getActionLogTime();
        mLvCar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

	}

	private void getActionLogTime() {
		ApiCaller caller = new ApiCaller(new GetActionLogTimeHttpListener(this));
		Map<String, Object> textFields = new HashMap<>();
		textFields.put("type", "5");
		textFields.put("companyID", userInfo.companyid);
		RequestEntity request = new RequestEntity("http://service.example:10000/CommercialService.asmx/GetActionLogTime", 1, textFields);
		caller.call(request, this);
	}

	private void getMemberByKey() {
		if (!ConnectivityUtil.isOnline(this)) {
			ToastUtil.showmToast(this,getString(R.string.isOnline),Toast.LENGTH_LONG);
			return;
		}
		if (userInfo == null) return;
		// An empty saved stamp means nothing has been cached yet.
		String localTime = sP.getString("updatetime", "");
		LogFactory.createLog().i("本地时间--》" + localTime + " --服务时间-->" + updatetime);
		// A fetch happens when both stamps are empty, or when compareToDate reports the server
		// stamp as later than the saved one. Otherwise the cached list is used.
		if ((StringUtil.isEmpty(localTime) && StringUtil.isEmpty(updatetime)) ||
				StringUtil.compareToDate(updatetime, localTime) > 0) { //本地时间在前
			ApiCaller caller = new ApiCaller(new GetMemberByKeyHttpListener(this));
			Map<String, Object> textFields = new HashMap<>();
			// The current search text goes to the service as the key, so the list cached from the
			// response is whatever the service returned for that key, up to 1000 members on one
			// page.
			textFields.put("key", linEdittext.getText().toString());
			textFields.put("companyID", userInfo.companyid);
			textFields.put("orderby", 0);
			textFields.put("pageSize", 1000);
			textFields.put("pageIndex", 1);
			LogFactory.createLog().i(textFields);
			RequestEntity request = new RequestEntity("http://service.example:10000/CommercialService.asmx/GetMemberByKey", 1, textFields);
			caller.call(request, this);
		} else {
			// The customer list shares its time stamp and its cache with the customer tab.
			String customListStr = sP.getString(userInfo.companyid + "_custom", "");
			// The cache is read without the key, so it is filtered locally here.
			mAllList = JsonUtil.toObjectList(customListStr, Member.class);
			members2.clear();
			members2.addAll(filterData(linEdittext.getText().toString(),mAllList));
			mLvCar.setAdapter(mCarIndexAdapter);
			mCarIndexAdapter.notifyDataSetChanged();
		}
	}

    /**
     * 为ListView填充数据
     */
    private List<Member>
    filledData(List<Member> date) {
    	// Members are changed in place, and the returned list holds the same objects in the same
    	// order.
    	List<Member> mSortList = new ArrayList<Member>();
    	
    	for (int i = 0; i < date.size(); i++) {
    		Member sortModel = date.get(i);
    		String pinyin = sortModel.pyname;
    		// matches needs the whole string to be one capital letter: a pyname of "W" gives
    		// sortLetters "W", while "WANG" or "w" gives "#".
    		if (pinyin.matches("[A-Z]"))
    		{
    			date.get(i).sortLetters = pinyin.toUpperCase();
    		} else
    		{
    			date.get(i).sortLetters = "#";
    		} 
    		mSortList.add(date.get(i));
    	}
    	return mSortList;
    	
    }

    /**
     * 根据输入框中的值来过滤数据
     */
    private List<Member> filterData(String filterStr,List<Member> list) {
    	List<Member> filterDateList = new ArrayList<Member>();
        
    	// With no search text the input list itself is returned, not a copy, so the sort below
    	// reorders the caller's list.
    	if (TextUtils.isEmpty(filterStr)) {
    		filterDateList = list;
    	} else {
    		for (Member sortModel : list) {
    			String name = sortModel.name;
    			String carlicence = sortModel.carlicence;

    			// A member passes if the text occurs anywhere in the name, if the name's spelling
    			// from characterParser starts with it, or if it occurs anywhere in the licence.
    			// For example, "A1" matches a licence of "XA123" at index 1.
    			if (name.indexOf(filterStr.toString()) != -1 ||
    					characterParser.getSelling(name).startsWith(filterStr.toString())||
    					carlicence.indexOf(filterStr.toString()) != -1
    					) {
    				filterDateList.add(sortModel);
    			}
    		}
    	}
    	// 根据a-z进行排序
    	Collections.sort(filterDateList, numberPinyinComparator);
    	return   filterDateList;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.rl_back:
				this.finish();
				// The "carcase" flag in AppContext is set to "1" only when MyCarAdd is opened from
				// here, and it is reset to "" on both ways out of this screen handled here.
				AppContext.getInstance().put("carcase","");
				break;
			case R.id.iv_case:
				// Swaps the two icon images only; the list is not touched.
				iv_case.setBackgroundResource(R.drawable.newa_11case);
				iv_type.setBackgroundResource(R.drawable.newa_07cases);
				break;
			case R.id.iv_type:
				Intent i=new Intent(CarCasesActivity.this,MyCarAdd.class);
				AppContext.getInstance().put("carcase","1");
				startActivity(i);
				break;
		}
	}



	@Override
	public void onBackPressed() {
		// Same reset as the back button, done before super so the flag is cleared before the
		// activity finishes.
		AppContext.getInstance().put("carcase","");
		super.onBackPressed();
	}

	class TextchangeListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable arg0) {

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			try {
				// Runs on each keystroke, so while the stamps call for a fetch, typing can send
				// one request per character. Any exception from the lookup is ignored.
				getMemberByKey();
			}catch (Exception e)
			{
			}

		}

	}
	class GetActionLogTimeHttpListener extends DefaultHttpCallback {

		public GetActionLogTimeHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			super.onRequestPrepared();
		}

		@Override
		public void onResponseSuccess(String result) {
			// Keeps the server stamp for getMemberByKey to compare against. If it is empty and the
			// saved stamp is also empty, a fetch is forced.
			updatetime = JsonUtil.getJsonValueByKey(result, "updatetime");
			getMemberByKey();
		}

		@Override
		public void onResponseFailed(String result) {
			String state = JsonUtil.getJsonValueByKey(result, "state");
			String table = JsonUtil.getJsonValueByKey(result, "table");
			// A state of "-1" with a "null" table still goes on to the lookup with updatetime
			// unset. Any other failure leaves the list as it was.
			if (StringUtil.isSame("null", table) && StringUtil.isSame(state, "-1")) {
				getMemberByKey();
			}
		}
	}
	class GetMemberByKeyHttpListener extends DefaultHttpCallback {

		public GetMemberByKeyHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			LogFactory.createLog().i(result);
			// mAllList takes the parsed list unsorted, but filledData below sets sortLetters on
			// these same objects.
			List<Member> list = JsonUtil.toObjectList(result, Member.class);
			mAllList = list;
			//先存起来--
			if (StringUtil.isEmpty(updatetime)) {
				String time = new Date().toString();
				sP.edit().putString("updatetime", time).commit();
			} else {
				sP.edit().putString("updatetime", updatetime).commit();
			}
			list = filledData(list);
			Collections.sort(list, numberPinyinComparator);
			// The sorted list, with its sort letters, is cached per company so that the cache
			// branch of getMemberByKey can rebuild it without another request.
			sP.edit().putString(userInfo.companyid + "_custom", JsonUtil.changeArrayDateToJson(list)).commit();
			members2.clear();
			members2.addAll(list);
			mLvCar.setAdapter(mCarIndexAdapter);
			mCarIndexAdapter.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
		}
	}
}

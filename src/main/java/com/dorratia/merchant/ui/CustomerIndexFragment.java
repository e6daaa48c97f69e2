/*
 * Shows the merchant's customers as an indexed list in two modes, by customer (current 0) or by
 * car licence (current 1), with a side bar that jumps to a letter or plate section. init builds
 * the views and calls getActionLogTime; that request's callback stores the server's updatetime and
 * calls getMemberByKey. getMemberByKey either fills the list from JSON cached in SharedPreferences
 * or fetches it, and GetMemberByKeyHttpListener sorts, caches and shows the result. The mode flag
 * current, the two member lists, updatetime and sP are shared by all these steps, and tab clicks,
 * search edits and onResume rerun the chain.
 */
package com.dorratia.merchant.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.CustomerCarIndexAdapter;
import com.dorratia.merchant.adapter.CustomerIndexAdapter;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.Member;
import com.dorratia.merchant.ui.customer.CustomAddActivity;
import com.dorratia.merchant.ui.customer.CustomerInfoActivity;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.CharacterParser;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.NumberPinyinComparator;
import com.dorratia.merchant.util.NumberSlideBar;
import com.dorratia.merchant.util.PinyinComparator;
import com.dorratia.merchant.util.SlideBar;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.dorratia.merchant.view.LineEditText;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户索引
 */
public class CustomerIndexFragment extends Fragment implements SlideBar.OnTouchLetterChangeListenner,View.OnClickListener,NumberSlideBar.OnTouchLetterChangeListenner{

	/**
	 * Adapter for customer mode, built over members; mCarIndexAdapter serves car mode over
	 * members2, and the list view is switched between them with setAdapter.
	 */
	CustomerIndexAdapter mAdapter;
	CustomerCarIndexAdapter mCarIndexAdapter;
	ListView lv_view;
	SlideBar slideBar;
	TextView mfloatLetter;
	TextView tvCarModel;
	TextView tvCustomTextView;
	/**
	 * Both lists are handed to their adapters in init, so their contents are always replaced in
	 * place with clear/addAll and never by assigning a new list.
	 */
	List<Member> members = new ArrayList<Member>();
	List<Member> members2 = new ArrayList<Member>();
	/*** 汉字转换成拼音的类 */
	private CharacterParser characterParser;
	/*** 根据拼音来排列ListView里面的数据类 */
	private PinyinComparator pinyinComparator;
	NumberPinyinComparator numberPinyinComparator;
	/**
	 * Server-side last update time read from the GetActionLogTime response; it is null or empty
	 * until that response arrives and is compared with the locally stored time to decide whether
	 * the cache is still good.
	 */
	String updatetime;
	Dialog loadDialog;
	LineEditText lineEditText;
	ImageView ivSearch;
	/**
	 * The success handler only applies results when this is 1; requests themselves always send
	 * pageIndex 1.
	 */
	int pageIndex = 1;
	int pageSize = 10;
	/**
	 * Sent as "orderby" with customer-mode requests only.
	 */
	int orderby = 0; //排序类型
	Login userInfo;
	RelativeLayout rlContent;
	RelativeLayout rlFirstLoad;
	RelativeLayout rlLoad;
	TextView tvNoDate;
	/**
	 * 0 selects customer mode, 1 car-licence mode; it picks the URL, the time and cache keys, the
	 * adapter, the comparator and the visible side bar.
	 */
	int current = 0;
	/**
	 * Holds "updatetime" and "updatetime2" (last sync per mode) and the cached JSON lists under
	 * companyid + "_custom" and companyid + "_car".
	 */
	SharedPreferences sP;
	int screenW;
	View view;
	RelativeLayout mRlSearchTopic;
	TextView mTvTitle;
	PopupWindow mPw;
	//车牌号码
	NumberSlideBar numSlideBar;
	

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		// Kept in a field because init looks up every child view through it.
		view = inflater.inflate(R.layout.fragment_customer_index2, null);
		this.init();
		return view;
	}

	private void init() {
		sP=getActivity().getSharedPreferences("comMon", getActivity().MODE_PRIVATE);
		ivSearch = (ImageView)view.findViewById(R.id.iv_search);
		mRlSearchTopic = (RelativeLayout)view.findViewById(R.id.rl_search_topic);
		mTvTitle = (TextView)view.findViewById(R.id.tv_title);
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		numberPinyinComparator = new NumberPinyinComparator();
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(getActivity());
			// The stored Login supplies companyid, which every request and cache key uses.
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e1) {
			LogFactory.createLog().e(e1);
		}
		tvCustomTextView = (TextView) view.findViewById(R.id.tv_custom);
		tvCustomTextView.setOnClickListener(this);
		tvCarModel=(TextView)view.findViewById(R.id.tv_car);
		tvCarModel.setOnClickListener(this);
		// On a fresh fragment current is 0, so the customer tab starts selected.
		if (current == 0) {
			tvCarModel.setBackgroundResource(R.drawable.custom_index_car);
			tvCustomTextView.setBackgroundResource(R.drawable.custom_index_select);
		}else {
			tvCarModel.setBackgroundResource(R.drawable.custom_index_car_select);
			tvCustomTextView.setBackgroundResource(R.drawable.custom_index);
		}
		RelativeLayout rlAddCustom = (RelativeLayout) view.findViewById(R.id.rl_add_custom);//新增客户
		rlAddCustom.setOnClickListener(this);
		rlFirstLoad = (RelativeLayout) view.findViewById(R.id.first_load);
		rlContent = (RelativeLayout) view.findViewById(R.id.rl_content);
		rlLoad = (RelativeLayout) rlFirstLoad.findViewById(R.id.rl_load);
		tvNoDate = (TextView) view.findViewById(R.id.tv_no_date2);
		lineEditText = (LineEditText) view.findViewById(R.id.et_search);
		lineEditText.addTextChangedListener(new TextchangeListener());
		RelativeLayout rlRight = (RelativeLayout) view.findViewById(R.id.rl_right);
		rlRight.setOnClickListener(this);
		slideBar = (SlideBar) view.findViewById(R.id.slideBar);//字母list
		slideBar.setOnTouchLetterChangeListenner(this);
		numSlideBar = (NumberSlideBar) view.findViewById(R.id.number_sliderBar);//车牌list
		numSlideBar.setOnTouchLetterChangeListenner(this);
		mfloatLetter = (TextView) view.findViewById(R.id.float_letter);//显示选中字母
		lv_view = (ListView) view.findViewById(R.id.lv_view);
		mAdapter = new CustomerIndexAdapter(getActivity(),members,userInfo.companyid);
		mCarIndexAdapter = new CustomerCarIndexAdapter(getActivity(),members2);
		lv_view.setAdapter(mAdapter);
		// Starts the load chain: time request first, then getMemberByKey from its callback.
		getActionLogTime();
		lv_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position indexes the list of the active mode, so it must match what
				// the current adapter shows.
				if (current == 0) {
					Intent intent = new Intent(getActivity(), CustomerInfoActivity.class);
					intent.putExtra("member", members.get(position));
					startActivity(intent);
				}else if( current == 1){
					Intent intent = new Intent(getActivity(), CustomerInfoActivity.class);
					intent.putExtra("member", members2.get(position));
					startActivity(intent);
				}
			}
		});
	}
	
	/*** 获取上次更新时间
	 * */
	private void getActionLogTime() {
		ApiCaller apiCaller = new ApiCaller(new GetActionLogTimeHttpListener(getActivity()));
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("type", "5");
		fields.put("companyID",userInfo.companyid);
		// The response is handled by GetActionLogTimeHttpListener, which reads "updatetime" or, on
		// failure, "state" and "table".
		RequestEntity requestEntity = new RequestEntity("http://service.example:10000/CommercialService.asmx/GetActionLogTime", 1,fields);
		apiCaller.call(requestEntity,getActivity());
		
	}
	/**获取车主列表信息2
	 */
	private void getMemberByKey(){
		// Also called from network callbacks and the text watcher, which can run after detach;
		// getActivity and getString need an attached fragment.
		if(!isAdded()){
			return;
		}
		if (!ConnectivityUtil.isOnline(getActivity())) {
			ToastUtil.showmToast(getActivity(),getString(R.string.isOnline),Toast.LENGTH_LONG);
			return;
		}
		if (userInfo==null) {
			return;
		}
		String surl = "";
		String servereaTime = "";
		List<Member> mList = new ArrayList<Member>();
		// Customer mode: choose endpoint, last-sync key and cache key for this mode and load any
		// cached list.
		if(current == 0){//客户
			surl = "http://service.example:10000/CommercialService.asmx/GetMemberByKey";
			servereaTime = sP.getString("updatetime","");
			LogFactory.createLog().i("本地时间--》"+servereaTime+" --服务时间-->"+updatetime);
			String cacheMember = sP.getString(userInfo.companyid+"_custom", "");
			if (!StringUtil.isEmpty(cacheMember)) {
				mList = JsonUtil.toObjectList(cacheMember, Member.class);
			}
		}else if(current == 1){//车牌
			surl = "http://service.example:10000/CommercialService.asmx/GetMemberCarLicence";
			servereaTime = sP.getString("updatetime2","");
			LogFactory.createLog().i("本地时间--》"+servereaTime+" --服务时间-->"+updatetime);
			String cacheMember = sP.getString(userInfo.companyid+"_car", "");
			if (!StringUtil.isEmpty(cacheMember)) {
				mList = JsonUtil.toObjectList(cacheMember, Member.class);
			}
		}
		// && binds tighter than ||, so a fetch happens when both times are empty, when the server
		// time is later than the local one (compareToDate > 0), or when the cache is empty.
		// Example: 40 cached customers and a server time not later than the stored one go to the
		// cache branch below.
		if((StringUtil.isEmpty(servereaTime)&&StringUtil.isEmpty(updatetime)
				||StringUtil.compareToDate(updatetime, servereaTime)>0)
				|| mList.size() <= 0){
			ApiCaller apiCaller = new ApiCaller(new GetMemberByKeyHttpListener(getActivity()));
			Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("companyID", userInfo.companyid);
			// One request of up to 1000 rows; only customer mode sends the search key and orderby.
			fields.put("pageSize", 1000);
			fields.put("pageIndex", 1);
			if (current == 0) {
				fields.put("key", lineEditText.getText().toString());
				fields.put("orderby", orderby);
				LogFactory.createLog().i(fields);
				RequestEntity requestEntity = new RequestEntity(surl, 1,fields);
				apiCaller.call(requestEntity,getActivity());
			}else if(current == 1){
				RequestEntity requestEntity = new RequestEntity(surl, 1,fields);
				apiCaller.call(requestEntity,getActivity());
			}
		}else{
			// Cache branch: no network call, so the dialog opened in onResume is closed here.
			if (loadDialog!=null) {
				loadDialog.dismiss();
			}
			// With nothing cached the content area is hidden and the no-data text is shown.
			if (mList.size() > 0) {
				rlContent.setVisibility(View.VISIBLE);
				rlFirstLoad.setVisibility(View.GONE);
			}else {
				rlContent.setVisibility(View.GONE);
				rlFirstLoad.setVisibility(View.VISIBLE);
				rlLoad.setVisibility(View.GONE);
				tvNoDate.setVisibility(View.VISIBLE);;
			}

			if (current == 0) {
				members.clear();
				// Filters the cached list by the search text and sorts it, then points the list
				// view at this mode's adapter.
				members.addAll(filterData(lineEditText.getText().toString(),mList));
				lv_view.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
			}else if(current == 1){
				members2.clear();
				members2.addAll(filterData(lineEditText.getText().toString(),mList));
				lv_view.setAdapter(mCarIndexAdapter);
				mCarIndexAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**根据拼音首字母设置排序字母
	 */
	private List<Member> filledData(List<Member> list){
		// Sets sortLetters on each member in place and returns a new list of the same objects.
		// pyname must be exactly one character A-Z (matches tests the whole string): "B" gives
		// "B", while "Bo", "b" or empty give "#".
		List<Member> mSortList = new ArrayList<Member>();
		for(int i=0; i<list.size(); i++){
			Member member = list.get(i);
			String pinyin = member.pyname;
			{
				if (StringUtil.isEmpty(pinyin)) {
					list.get(i).sortLetters = "#";
				}else if(pinyin.matches("[A-Z]")){
						list.get(i).sortLetters = pinyin.toUpperCase();
				}else{
					list.get(i).sortLetters = "#";
				}
				
			}
			mSortList.add(list.get(i));
		}
		return mSortList;
	}
	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private List<Member> filterData(String filterStr,List<Member> mList){
		// An empty filter returns mList itself, sorted in place. Otherwise it keeps members whose
		// name contains the text, whose pinyin from characterParser starts with it, or whose
		// carlicence contains it; sorting uses the mode's comparator. Any exception, such as a
		// null name or carlicence hitting indexOf, is swallowed and the members collected so far
		// are returned unsorted.
		List<Member> filterDateList = new ArrayList<Member>();

		try {
		if(TextUtils.isEmpty(filterStr)){
			filterDateList = mList;
		}else{
			for(Member sortModel : mList){
				
				String name = sortModel.name;
				String carlicence = sortModel.carlicence;
				if(name.indexOf(filterStr.toString()) != -1 ||
						characterParser.getSelling(name).startsWith(filterStr.toString())
						|| carlicence.indexOf(filterStr.toString()) != -1){
					filterDateList.add(sortModel);
				}
			}
		}
		// 根据a-z进行排序
		if (current == 0) {
			Collections.sort(filterDateList, pinyinComparator);
		}else if (current == 1) {
			Collections.sort(filterDateList, numberPinyinComparator);
		}
		} catch (Exception e) {
		}
		return filterDateList;
	}
	@Override
	public void onClick(View v) {
		// The two tabs set current, swap the side bars and reload; rl_right toggles the search
		// bar.
		switch (v.getId()) {
		case R.id.tv_car:
			tvCarModel.setBackgroundResource(R.drawable.custom_index_car_select);
			tvCustomTextView.setBackgroundResource(R.drawable.custom_index);
			current = 1;
			slideBar.setVisibility(View.GONE);
			numSlideBar.setVisibility(View.VISIBLE);
			getMemberByKey();
			break;
		case R.id.rl_right:
			// Closing the search empties the text and reloads the full list.
			if (mRlSearchTopic.getVisibility() == View.VISIBLE) {
				ivSearch.setImageResource(R.drawable.so_03);
				mRlSearchTopic.setVisibility(View.GONE);
				mTvTitle.setVisibility(View.VISIBLE);
				lineEditText.setText("");
				getMemberByKey();
			}else {
				ivSearch.setImageResource(R.drawable.back);
				mTvTitle.setVisibility(View.GONE);
				mRlSearchTopic.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.tv_custom:
			tvCarModel.setBackgroundResource(R.drawable.custom_index_car);
			tvCustomTextView.setBackgroundResource(R.drawable.custom_index_select);
			current = 0;
			slideBar.setVisibility(View.VISIBLE);
			numSlideBar.setVisibility(View.GONE);
			getMemberByKey();
			break;
		case R.id.rl_add_custom:
			addCustom();
			break;

		default:
			break;
		}
	}
	/**新增客户
	 */
	private void addCustom(){
		Intent intent = new Intent(getActivity(), CustomAddActivity.class);
		startActivity(intent);
	}
	
	class GetMemberByKeyHttpListener extends DefaultHttpCallback{

		public GetMemberByKeyHttpListener(Context context) {
			super(context);
		}
		
		@Override
		public void onResponseSuccess(String result) {
			// Any successful response reveals the content area, even when the list it carries is
			// empty.
			LogFactory.createLog().i(result);
			rlContent.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			if (loadDialog!=null) {
				loadDialog.dismiss();
			}
			// This local list shadows the field members, which is why the field is reached through
			// CustomerIndexFragment.this.
			List<Member> members = JsonUtil.toObjectList(result,Member.class);
			//保存更新时间 本地更新时间sp
			if (StringUtil.isEmpty(updatetime)) {
				String time = new Date().toString();
				if (current == 0) {
					sP.edit().putString("updatetime", time).commit();
				}else if(current == 1){
					sP.edit().putString("updatetime2", time).commit();
				}
			}else {
				if (current == 0) {
					sP.edit().putString("updatetime",updatetime).commit();
				}else if(current == 1){
					sP.edit().putString("updatetime2",updatetime).commit();
				}
			}
			
			if (pageIndex==1 &&current ==0) {
				// Only customer mode fills sortLetters before sorting; car mode is sorted by
				// numberPinyinComparator as received.
				members = filledData(members);
				// 根据a-z进行排序
				Collections.sort(members, pinyinComparator);
				// Caches the sorted list as JSON so the next getMemberByKey can skip the network.
				sP.edit().putString(userInfo.companyid+"_custom", JsonUtil.changeArrayDateToJson(members)).commit();
				CustomerIndexFragment.this.members.clear();
				CustomerIndexFragment.this.members.addAll(members);
				lv_view.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
			}else if (pageIndex==1 &&current ==1) {
				Collections.sort(members, numberPinyinComparator);
				sP.edit().putString(userInfo.companyid+"_car", JsonUtil.changeArrayDateToJson(members)).commit();
				members2.clear();
				members2.addAll(members);
				lv_view.setAdapter(mCarIndexAdapter);
				mCarIndexAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onResponseFailed(String result) {
			// On failure the dialog is closed and the content area is shown with the no-data text.
			LogFactory.createLog().e(result);
			if (loadDialog!=null) {
				loadDialog.dismiss();
			}
				rlContent.setVisibility(View.VISIBLE);
				rlFirstLoad.setVisibility(View.GONE);
				rlLoad.setVisibility(View.GONE);
				tvNoDate.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onTouchLetterChange(boolean isTouched, String letter) {
		// The floating label shows the letter while touched and hides 100 ms after release.
		mfloatLetter.setText(letter);
		if (isTouched) {
			mfloatLetter.setVisibility(View.VISIBLE);
		}else{
			mfloatLetter.postDelayed(new Runnable() {
				@Override
				public void run() {
					mfloatLetter.setVisibility(View.GONE);
				}
			},100);
		}
		int position = -1;
		// The "养" entry is looked up as the "!" section; only the first character of the letter is
		// used.
		if (StringUtil.isSame("养", letter)) {//"养"按"!"定位分区
			letter = "!";
		}
		 if (current == 0) {
			 position = mAdapter.getPositionForSection(letter.charAt(0));
		}else if (current == 1) {
			position = mCarIndexAdapter.getPositionForSection(letter.charAt(0));
		}
		// -1 means the adapter has no such section, so the list is left where it is.
		if (position != -1) {
			lv_view.setSelection(position);
		}
		
	}
	
	class TextchangeListener implements TextWatcher{

		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			try {
				// Every text change reruns the whole load, filtering the cache or sending a new
				// key to the server; exceptions are discarded.
				getMemberByKey();
			} catch (Exception e) {
			}
		}
	}
	
	class GetActionLogTimeHttpListener extends DefaultHttpCallback{

		/**********************************
		 * 				缓存机制
		 **********************************/
		public GetActionLogTimeHttpListener(Context context) {
			super(context);
		}
		@Override
		public void onRequestPrepared() {
			super.onRequestPrepared();
		}
		@Override
		public void onResponseSuccess(String result) {
			// Stores the server time before loading so getMemberByKey can compare it with the
			// local one.
			updatetime = JsonUtil.getJsonValueByKey(result, "updatetime");
			getMemberByKey();
		}

		@Override
		public void onResponseFailed(String result) {
			
			String state = JsonUtil.getJsonValueByKey(result, "state");
			String table = JsonUtil.getJsonValueByKey(result, "table");
			// A failure reporting state "-1" and table "null" still goes on to load the list; any
			// other failure only closes the loading dialog.
			if (StringUtil.isSame("null", table) && StringUtil.isSame(state,"-1")) {
				getMemberByKey();
			}
			else{//check if dialog and close
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Page statistics via MobclickAgent; onPageStart here is paired with onPageEnd in onPause.
		MobclickAgent.onPageStart("MainScreen"); //统计页面
		String addMemberSuccess = (String) AppContext.getInstance().get("customCustomAdd");
		// A non-empty "customCustomAdd" value triggers a reload behind a loading dialog; resetting
		// it to "" limits that to one reload per value.
		if (!StringUtil.isEmpty(addMemberSuccess)) {
			loadDialog = DialogUtil.createLoadingDialog(getActivity(),getString(R.string.wait));
			loadDialog.show();
			getActionLogTime();
			AppContext.getInstance().put("customCustomAdd", "");
		}
	}

	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}


	
}

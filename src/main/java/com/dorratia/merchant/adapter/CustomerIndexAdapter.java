/*
 * Binds a list of Member objects to rows of an indexed customer list. Each row shows a letter
 * header on the first row of its sortLetters group, an avatar, an invite indicator and a
 * collapsible panel of the member's cars. getView wires each row's click handlers. Expanding the
 * car panel creates a fresh list and CarDetailInfoAdapt, then calls getMemberCarList, whose
 * GetMemberCarListHttpListener copies those two fields when it is built and fills them when the
 * response arrives. getView decides on the header by comparing the row's position with
 * getPositionForSection of the section it gets from getSectionForPosition.
 */
package com.dorratia.merchant.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.image.util.ImageLoader;
import com.dorratia.merchant.image.util.RoundCornerImageView;
import com.dorratia.merchant.model.MainMemberCar;
import com.dorratia.merchant.model.Member;
import com.dorratia.merchant.ui.purchase.InvitationSupplyActivity;
import com.dorratia.merchant.util.CommonUtil;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.view.ScrollViewWithListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists members grouped by the first character of sortLetters. Section numbers are that
 * character's upper-case code, so every member shown here needs a non-empty sortLetters.
 */
public class CustomerIndexAdapter  extends BaseAdapter implements SectionIndexer {
	Activity activity;
	List<Member> list;
	int tvCarwidth;
	CarDetailInfoAdapt carDetailInfoAdapt;
	ImageLoader mImageLoader;
	String companyid;
	List<MainMemberCar> mainMemberCars;
	/**
	 * The list is kept by reference, so changes the caller makes to it show after
	 * notifyDataSetChanged. tvCarwidth is half the screen width, e.g. 1080 gives 540.
	 */
	public CustomerIndexAdapter(FragmentActivity activity,List<Member> list,String companyid) {
		this.activity=activity;
		this.list=list;
		mImageLoader = new ImageLoader(activity);
		int width=CommonUtil.getScreenWidth(activity);
		tvCarwidth=(int)(width*0.5);
		this.companyid=companyid;
	}
	@Override
	public int getCount() {
		return list.size();
	}
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	int selectCustom=0;
	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// First use inflates the layout and caches its child views in a ViewHolder stored as the
		// tag. Recycled rows reuse that holder, so each value below has to be set on every call to
		// replace the previous member's data.
		if(convertView==null){
			viewHolder=new ViewHolder();
			convertView= LayoutInflater.from(activity).inflate(R.layout.view_custom_index_item2, null);
			viewHolder.ivPeople=(RoundCornerImageView) convertView.findViewById(R.id.iv_people);
			viewHolder.tvCatalog= (TextView) convertView.findViewById(R.id.catalog);
			viewHolder.tvName= (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tvCar= (TextView) convertView.findViewById(R.id.tv_car);
			viewHolder.tvCarCount= (TextView) convertView.findViewById(R.id.tv_car_count);
			viewHolder.ivPull= (ImageView) convertView.findViewById(R.id.iv_pull);
			viewHolder.ivIndicate=(ImageView) convertView.findViewById(R.id.iv_indicate);
			viewHolder.rlInvite=(RelativeLayout) convertView.findViewById(R.id.rl_invite);
			viewHolder.lvAllInfo=(ScrollViewWithListView) convertView.findViewById(R.id.lv_all_info);
			viewHolder.rlCount=(RelativeLayout) convertView.findViewById(R.id.rl_count);
			viewHolder.lastLine = convertView.findViewById(R.id.last_line);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		final ImageView ivPlull=viewHolder.ivPull;
		final ScrollViewWithListView lvAllInfo2=viewHolder.lvAllInfo;
		// Each bind collapses the car panel and resets the arrow, so a recycled row starts
		// collapsed instead of showing the previous member's cars.
		lvAllInfo2.setVisibility(View.GONE);
		ivPlull.setImageResource(R.drawable.pull);

		final Member member=list.get(position);
		// A member with an empty userid or "0" gets an enabled invite area and the invite icon.
		// Any other userid disables the area, so taps on it do not reach the listener set below.
		if(StringUtil.isEmpty(member.userid)||StringUtil.isSame("0",member.userid)){
			viewHolder.rlInvite.setEnabled(true);
			viewHolder.ivIndicate.setBackgroundResource(R.drawable.invite);
		}else{
			viewHolder.rlInvite.setEnabled(false);
			viewHolder.ivIndicate.setBackgroundResource(R.drawable.ycb_11);
		}
		// The whole Member goes into the Intent as an extra, so Member has to be Serializable or
		// Parcelable for this overload to compile.
		viewHolder.rlInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(activity,InvitationSupplyActivity.class);
				intent.putExtra("member",member);
				activity.startActivity(intent);
			}
		});

		// The header shows only on the first row whose section matches. With sortLetters A, A, B,
		// row 1 gets section 65, but getPositionForSection(65) gives 0, so only rows 0 and 2 show
		// headers. This relies on rows sharing a first letter being adjacent.
		final int section = getSectionForPosition(position);
		if(position == getPositionForSection(section)){
			viewHolder.tvCatalog.setVisibility(View.VISIBLE);
			// A sortLetters of "!" shows a fixed label instead of the character itself.
			if(StringUtil.isSame("!",member.sortLetters)){
				viewHolder.tvCatalog.setText("养");
			}else{
				viewHolder.tvCatalog.setText(member.sortLetters);
			}
		}else{
			viewHolder.tvCatalog.setVisibility(View.GONE);
		}
		viewHolder.tvName.setText(member.name);
		// Without an image url the row shows the default avatar; otherwise ImageLoader fetches the
		// image and displays it into the avatar view.
		if(StringUtil.isEmpty(member.faceimgurl)){
			viewHolder.ivPeople.setImageResource(R.drawable.custom_people);
		}else{
			mImageLoader.DisplayImage(member.faceimgurl,viewHolder.ivPeople, false);
		}
		if(StringUtil.isEmpty(member.carlicence)){
			viewHolder.rlCount.setVisibility(View.GONE);
		}else{
			List<String>carLince = new ArrayList<>();
			if(!StringUtil.isEmpty(member.carlicence)){
				// carlicence is a comma-separated list. The first plate is shown and the count
				// text uses the number of parts, e.g. "A1,B2" shows A1 and a count of 2.
				String []carStrings = member.carlicence.split(",");
				for(String car:carStrings){
					carLince.add(car);
				}
				if(carLince.size() > 0){
					viewHolder.tvCar.setText(carStrings[0]);
					viewHolder.rlCount.setVisibility(View.VISIBLE);
					viewHolder.tvCarCount.setText("共"+carLince.size()+"俩车");
				}else{
					viewHolder.rlCount.setVisibility(View.GONE);
				}
			}
		}
		// Each expand builds a fresh list and adapter, starts the request and attaches the
		// still-empty adapter. The response fills that list later. Each request keeps the list
		// and adapter it was started with, so a response fills the row that started it.
		viewHolder.rlCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {


				if(lvAllInfo2.getVisibility() == View.VISIBLE){
					lvAllInfo2.setVisibility(View.GONE);
					ivPlull.setImageResource(R.drawable.pull);
				}else{
					selectCustom=position;
					ivPlull.setImageResource(R.drawable.down);
					// Both fields have to be replaced before getMemberCarList runs, because the
					// listener it builds copies them in its field initializers. Calling it first
					// would send the response into the previously expanded row's list.
					mainMemberCars=new ArrayList<MainMemberCar>();
					carDetailInfoAdapt=new CarDetailInfoAdapt(mainMemberCars,activity);
					getMemberCarList(member.id);
					lvAllInfo2.setAdapter(carDetailInfoAdapt);
					lvAllInfo2.setVisibility(View.VISIBLE);
				}
			}
		});
		// Only the last row shows the closing line; every other row hides it again, including
		// recycled ones.
		if (position == list.size()-1){
			viewHolder.lastLine.setVisibility(View.VISIBLE);
		}else {
			viewHolder.lastLine.setVisibility(View.GONE);
		}


		return convertView;
	}
	/**
	 * Sends memberId and companyid in the request. The listener is created here, so it takes
	 * whatever mainMemberCars and carDetailInfoAdapt hold at the moment of the call.
	 */
	private void getMemberCarList(String memberId) {
		ApiCaller apiCaller = new ApiCaller(new GetMemberCarListHttpListener(activity));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("memeberID",memberId);
		textFields.put("companyID", companyid);
		RequestEntity entity = new RequestEntity(
				"http://merchant-api.example:10000/CommercialService.asmx/GetMemberCarList",
				1, textFields);
		apiCaller.call(entity, activity);
	}
		/**
		 * Shows a loading dialog while the car list loads, then fills the list of the
		 * row that started the request.
		 */
		class  GetMemberCarListHttpListener extends DefaultHttpCallback {

		Dialog loadDialog2;
		 Context context;
		/**
		 * Captured once when the listener is built. A later expand that replaces the adapter's
		 * fields does not change what this request fills.
		 */
		List<MainMemberCar> cars = mainMemberCars;
		CarDetailInfoAdapt carAdapter = carDetailInfoAdapt;

		public GetMemberCarListHttpListener(Context context) {
				super(context);
				this.context = context;
		}

		@Override
		public void onRequestPrepared() {
			super.onRequestPrepared();
			// A failure to create or show the dialog is swallowed, so the request goes on without
			// it.
			try{
				loadDialog2 = DialogUtil.createLoadingDialog(context, "请稍后.....");
				loadDialog2.show();
			}catch (Exception e){

			}

		}

		@Override
		public void onResponseSuccess(String result) {
			// Replaces the captured list's contents with the parsed cars and refreshes that list's
			// adapter. Any exception, including a parse error, is dropped, and the freshly created
			// list stays empty.
			try{
				loadDialog2.dismiss();
				List<MainMemberCar> list ;
				list = JsonUtil.toObjectList(result, MainMemberCar.class);
				cars.clear();
				cars.addAll(list);
				carAdapter.notifyDataSetChanged();
			}catch (Exception e){

			}

		}

		@Override
		public void onResponseFailed(String result) {
			// Lets the base handler run first, then closes the loading dialog opened in
			// onRequestPrepared.
			super.onResponseFailed(result);
			loadDialog2.dismiss();
		}
	}
	@Override
	public int getSectionForPosition(int i) {
		// Returns the char code of the upper-cased first letter, e.g. "Bob" gives 66.
		return list.get(i).sortLetters.toUpperCase().charAt(0);
	}
	/**
	 * Scans from the top, skips entries with empty sortLetters and returns the first index whose
	 * upper-cased first letter equals the section. For example, section 66 matches the first entry
	 * starting with "b" or "B". Returns -1 when nothing matches.
	 */
	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).sortLetters;
			if(StringUtil.isEmpty(sortStr)){
				continue;
			}
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}
	@Override
	public Object[] getSections() {
		return null;
	}
	private class ViewHolder{
		RoundCornerImageView ivPeople;
		TextView tvCatalog;
		TextView tvName;
		TextView tvCar;
		TextView tvCarCount;
		ImageView ivPull;
		RelativeLayout  rlInvite;
		ImageView ivIndicate;
		ScrollViewWithListView lvAllInfo;
		RelativeLayout rlCount;
		View lastLine;
	}
}

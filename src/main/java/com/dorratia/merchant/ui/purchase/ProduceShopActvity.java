/*
 * Shows a supplier's page titled with the supplierList passed in by intent, plus three tappable
 * entries. Each entry forwards the same supplierList to the next screen. The account entry opens
 * SupplierDetailActivity and the shop-info entry opens SupplierCard. The open-shop image opens
 * InvitationSupplyActivity with a "weishop" extra, which switches that screen into its
 * shop-opening invite mode.
 */
package com.dorratia.merchant.ui.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.SupplierList;
import com.dorratia.merchant.view.AppContext;

/**
 * 开通微店及开通账户
 */
public class ProduceShopActvity extends Activity implements View.OnClickListener{
	SupplierList supplierList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this screen with AppContext before the layout is set.
		AppContext.getInstance().addActivity(this);
		setContentView(R.layout.activity_kaitong_weishop);
		
		init();
	}
	
	private void init(){
		Intent intent = getIntent();
		RelativeLayout rlback = (RelativeLayout) findViewById(R.id.rl_back);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		TextView tvAccount = (TextView) findViewById(R.id.tv_account);
		TextView tvShopInfo = (TextView) findViewById(R.id.tv_shop_info);
		TextView tvShopName = (TextView) findViewById(R.id.tv_shop_name);
		ImageView ivOpenShop = (ImageView) findViewById(R.id.iv_openshop);
		if(intent != null){
			supplierList = (SupplierList) intent.getSerializableExtra("supplierList");
		}
		// init expects callers to supply the "supplierList" extra, because its suppliername fills
		// both the title and the shop name.
		tvTitle.setText(supplierList.suppliername);
		tvShopName.setText(supplierList.suppliername);
		rlback.setOnClickListener(this);
		tvShopInfo.setOnClickListener(this);
		tvAccount.setOnClickListener(this);
		ivOpenShop.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv_account:
			Intent sdIntent = new Intent(ProduceShopActvity.this,SupplierDetailActivity.class);
			sdIntent.putExtra("supplierList", supplierList);
			startActivity(sdIntent);
			break;
		case R.id.tv_shop_info:
			Intent sintent = new Intent(ProduceShopActvity.this,SupplierCard.class);
			sintent.putExtra("supplierList", supplierList);
			startActivity(sintent);
			break;
		case R.id.iv_openshop:
			Intent inViteIntent = new Intent(ProduceShopActvity.this, InvitationSupplyActivity.class);
    		// Only the presence of a non-empty "weishop" value matters; InvitationSupplyActivity
    		// tests it for emptiness and takes its shop-opening branch ahead of the others.
    		inViteIntent.putExtra("weishop", "weishop");
    		inViteIntent.putExtra("supplierList", supplierList);
    		startActivity(inViteIntent);
			break;
		}
	}
}

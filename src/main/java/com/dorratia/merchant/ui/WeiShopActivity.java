/*
 * Shows a supplier's shop page. It reads the SupplierList passed as "supplierList", titles the
 * screen with the supplier's name and loads its shopurl in a WebView with JavaScript on. A plain
 * WebViewClient makes page links open inside the view rather than in an outside browser.
 */
package com.dorratia.merchant.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.SupplierList;

/**
 * 供应商的微店: the "supplierList" extra's shopurl, in a WebView that keeps the shop's links.
 */
public class WeiShopActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weishop);
		SupplierList supplierList = (SupplierList) getIntent().getSerializableExtra("supplierList");
		findViewById(R.id.rl_back).setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(supplierList.suppliername);
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(supplierList.shopurl);
	}

	@Override
	public void onClick(View v) {
		// rl_back is the only view given this listener, so any click closes the page.
		finish();
	}
}

/*
 * Shows a grid of images whose addresses arrive in the "url" intent extra as one
 * semicolon-separated string. initView shows the grid when that string is non-empty and a
 * placeholder otherwise. Tapping a cell passes the full address array and the tapped index to
 * ImageSwitchActivity.
 */
package com.dorratia.merchant.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.imgswitch.ImageSwitchActivity;
import com.dorratia.merchant.imgswitch.MyGridAdapter;
import com.dorratia.merchant.imgswitch.NoScrollGridView;
import com.dorratia.merchant.util.StringUtil;

public class ShowAllImageActivity extends Activity  implements View.OnClickListener{
	
	/**
	 *点击查看图片
	 */
	NoScrollGridView gridView;
	LinearLayout layout_Image;
	RelativeLayout layout_no_img;
	/**
	 * Image addresses from the launching intent, joined with semicolons; null when the extra is
	 * absent.
	 */
	String url ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_all_image);
		Intent intent=getIntent();
		if (intent!=null) {
			url=intent.getStringExtra("url");
		}
		initView();
		
	}
	private void initView() {
		
		RelativeLayout rlback=(RelativeLayout) findViewById(R.id.rl_back);
		rlback.setOnClickListener(this);
		TextView tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setText("查看图片");
		layout_Image=(LinearLayout) findViewById(R.id.layout_Image);
		layout_no_img=(RelativeLayout) findViewById(R.id.layout_no_img);
		 gridView=(NoScrollGridView) findViewById(R.id.gridView);
		 
		 
		 // An empty or missing string hides the grid and shows the no-image placeholder instead.
		 if (!StringUtil.isEmpty(url)) {
			 
			 layout_Image.setVisibility(View.VISIBLE);
			 layout_no_img.setVisibility(View.GONE);
			// For example, "a.jpg;b.jpg" gives two cells. With "a;;b" the empty middle entry is
			// kept as a cell, while a trailing ";" is dropped by split.
			final String[] imageUrls=url.split(";");
			gridView.setAdapter(new MyGridAdapter(imageUrls, this));
			
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					
					// position indexes the same array that the adapter was built from, so it
					// matches the tapped image.
					imageBrower(position, imageUrls);
					
				}
			});
			
		}else{
			
			
			layout_Image.setVisibility(View.GONE);
			layout_no_img.setVisibility(View.VISIBLE);

		}

		
	}
	
	
	  private void imageBrower(int position, String[] urls) {
	        Intent intent = new Intent(ShowAllImageActivity.this, ImageSwitchActivity.class);
	        // The viewer receives the whole array and starts at the given index.
	        intent.putExtra("image_urls", urls);
	        intent.putExtra("image_index", position);
	        startActivity(intent);


	    }
	
	
	@Override
	public void onClick(View v) {
		
		
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			
			break;
		default:
			break;
		}
		
		
		
	}

}

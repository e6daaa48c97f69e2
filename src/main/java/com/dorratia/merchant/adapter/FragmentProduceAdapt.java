/*
 * Fills a supplier list with one row per SupplierList and turns each row's fields into icon states
 * and click targets. getView reuses rows through a ViewHolder kept in the view tag, rebinds every
 * field on each call, and attaches fresh listeners that capture that row's supplier. Clicks open
 * other screens by Intent, passing the supplier as an extra. The name, shop and myshop clicks
 * share sendToShop. That method picks between two shop screens from the supplier's shopurl and
 * xpartsid and the logged-in user's xpartsid held in userInfo.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.SupplierList;
import com.dorratia.merchant.ui.WeiShopActivity;
import com.dorratia.merchant.ui.purchase.InvitationSupplyActivity;
import com.dorratia.merchant.ui.purchase.ProduceShopActvity;
import com.dorratia.merchant.ui.purchase.SupplierDetailActivity;
import com.dorratia.merchant.ui.purchase.SupplierDialogAcitivty;
import com.dorratia.merchant.ui.purchase.SupplyAddTelActivity;
import com.dorratia.merchant.util.StringUtil;

import java.util.List;

/**
 * 采购
 */
public class FragmentProduceAdapt extends BaseAdapter {
    Activity activity;
    /**
     * Stores the caller's list reference, which getCount and getView read directly, so changes to
     * it show once the caller notifies the adapter.
     */
    List<SupplierList> list;
    /**
     * Logged-in user; only its xpartsid is read, in sendToShop, where it decides whether the
     * WeiShopActivity screen may open.
     */
    Login userInfo;

    public FragmentProduceAdapt(Activity activity, List<SupplierList> list, Login userInfo) {
        this.activity = activity;
        this.list = list;
        this.userInfo = userInfo;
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
        // The position doubles as the id, so an entry's id changes when rows before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Child lookups run only for a newly inflated row; a recycled row already carries its
        // ViewHolder in its tag, set below.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.view_index_produce_item, null);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tvCountMessage = (TextView) convertView.findViewById(R.id.tv_count_message); //消息数量
            viewHolder.rlMessage = (RelativeLayout) convertView.findViewById(R.id.rl_message);
            viewHolder.rlWarn = (RelativeLayout) convertView.findViewById(R.id.rl_warn);
            viewHolder.ivShop = (ImageView) convertView.findViewById(R.id.iv_shop);//店铺
            viewHolder.ivYun = (ImageView) convertView.findViewById(R.id.iv_yun);//云
            viewHolder.ivHui = (ImageView) convertView.findViewById(R.id.iv_hui);//会
            viewHolder.ivMyshop = (ImageView) convertView.findViewById(R.id.iv_myshop);
            viewHolder.rlPhone = (RelativeLayout) convertView.findViewById(R.id.rl_phone);
            viewHolder.iv_phone = (ImageView) convertView.findViewById(R.id.iv_phone);
            viewHolder.ivTong = (ImageView) convertView.findViewById(R.id.iv_tong);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Final so the listeners below capture this row's supplier; they are replaced on every
        // bind, so a recycled row never keeps a previous supplier's listener.
        final SupplierList supplierList = list.get(position);
        viewHolder.tvName.setText(supplierList.suppliername);
        // The icon shows whether a contact number exists; the phone click below makes the same
        // test and opens either the dialer or the add-number screen.
        if (StringUtil.isEmpty(supplierList.linkmobile)) {
            viewHolder.iv_phone.setImageResource(R.drawable.phone2);

        } else {
            viewHolder.iv_phone.setImageResource(R.drawable.phone1);
        }

        // An empty xpartsid and "0" both count as not linked. The yun icon then gets the inactive
        // image and stays enabled, so its invitation click works, and the message area is hidden.
        // A linked supplier shows the message area, and its yun icon is disabled, so the
        // invitation listener does not fire.
        if (StringUtil.isEmpty(supplierList.xpartsid) || StringUtil.isSame(supplierList.xpartsid, "0")) { //没有开通云采购
            viewHolder.ivYun.setImageResource(R.drawable.yun2);
            viewHolder.ivYun.setEnabled(true);
            viewHolder.rlMessage.setVisibility(View.GONE);
        } else {
            viewHolder.ivYun.setImageResource(R.drawable.yun);
            viewHolder.rlMessage.setVisibility(View.VISIBLE);
            viewHolder.ivYun.setEnabled(false);
        }
        if (StringUtil.isEmpty(supplierList.shopurl)) {
            viewHolder.ivShop.setImageResource(R.drawable.shop2);
        } else {
            viewHolder.ivShop.setImageResource(R.drawable.shop);
        }
        // Same empty-or-"0" rule for promotionid; only the image and enabled state change, since
        // ivHui gets no click listener in this adapter.
        if (StringUtil.isEmpty(supplierList.promotionid) || StringUtil.isSame(supplierList.promotionid, "0")) {
            viewHolder.ivHui.setImageResource(R.drawable.hui2);
            viewHolder.ivHui.setEnabled(false);
        } else {
            viewHolder.ivHui.setImageResource(R.drawable.hui);
            viewHolder.ivHui.setEnabled(true);
        }

        // The message area is only visible for linked suppliers, so in practice this dialog screen
        // opens only for them.
        viewHolder.rlMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SupplierDialogAcitivty.class);
                intent.putExtra("supplierList", supplierList);
                intent.putExtra("SupplyName", supplierList.suppliername);
                activity.startActivity(intent);
            }
        });
        viewHolder.ivYun.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, InvitationSupplyActivity.class);
                intent.putExtra("invite", "product");
                intent.putExtra("supplierList", supplierList);
                activity.startActivity(intent);

            }
        });
        viewHolder.rlPhone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (StringUtil.isEmpty(supplierList.linkmobile)) {
                    Intent intent = new Intent(activity, SupplyAddTelActivity.class);
                    // This extra key is capitalised, unlike the "supplierList" key passed to the
                    // other screens, so the receiving screen must read this exact name.
                    intent.putExtra("SupplierList", supplierList);
                    activity.startActivity(intent);
                } else {
                    // ACTION_DIAL fills in the number in the dialer without placing the call; for
                    // example, linkmobile "123" gives the Uri tel:123.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + supplierList.linkmobile));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }
        });

        viewHolder.tvName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendToShop(supplierList);

            }
        });
        viewHolder.ivMyshop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendToShop(supplierList);

            }
        });
        viewHolder.ivShop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendToShop(supplierList);

            }
        });
        viewHolder.ivTong.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SupplierDetailActivity.class);
                intent.putExtra("supplierList", supplierList);
                activity.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * Cached child views of one row, stored as the row's tag so findViewById runs only once per
     * inflated row.
     */
    class ViewHolder {
        TextView tvName;
        TextView tvCountMessage;
        RelativeLayout rlMessage;
        RelativeLayout rlWarn;
        ImageView ivShop;
        ImageView ivYun;
        ImageView ivHui;
        ImageView ivMyshop, ivTong, iv_phone;
        RelativeLayout rlPhone;
    }

    //进入店铺
    private void sendToShop(SupplierList supplierList) {
        // With no shopurl this opens ProduceShopActvity. With a shopurl, WeiShopActivity opens
        // only when both the supplier's and the user's xpartsid are non-empty; otherwise the click
        // does nothing. Unlike the icon checks in getView, a supplier xpartsid of "0" counts as
        // present here.
        if (StringUtil.isEmpty(supplierList.shopurl)) {
            Intent intent = new Intent(activity, ProduceShopActvity.class);
            intent.putExtra("supplierList", supplierList);
            activity.startActivity(intent);
        } else { //有微店，
            if (!StringUtil.isEmpty(supplierList.xpartsid) && !StringUtil.isEmpty(userInfo.xpartsid)) //如果供应商有云商店id
            {
                Intent intent = new Intent(activity, WeiShopActivity.class);
                intent.putExtra("supplierList", supplierList);
                activity.startActivity(intent);
            }
        }
    }
}

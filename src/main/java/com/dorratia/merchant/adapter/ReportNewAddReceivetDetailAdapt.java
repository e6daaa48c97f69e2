/*
 * Lists outstanding receivable entries (GetLeftIncme), each with a checkbox, in the layout shared
 * with ReportNewAddPayDetailAdapt. Checked states live in a SparseBooleanArray keyed by position.
 * The checkbox listener writes that array and each bind reads it back, so the state follows the
 * position rather than the recycled view. Taps on the rb_left area toggle the checkbox through
 * that same listener. getView also copies the money field's text into total and shows iv_rceive
 * only on the last row.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetLeftIncme;

import java.util.List;

public class ReportNewAddReceivetDetailAdapt extends BaseAdapter {
    List<GetLeftIncme> mlist;
    Activity activity;
    /**
     * Last text read from a row's money field; it is written only in getView.
     */
    String total;
    /**
     * Map from position to checked state; get returns false for any position never put, so every
     * row starts unchecked. Keys are positions, not items, so the states stay at their positions
     * if the list is reordered.
     */
    SparseBooleanArray checkedStates = new SparseBooleanArray();

    public ReportNewAddReceivetDetailAdapt(List<GetLeftIncme> mlist, Activity activity) {
        this.mlist = mlist;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return mlist.size();
    }

    @Override
    public Object getItem(int position) {
        return mlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View conView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (conView == null) {
            viewHolder = new ViewHolder();
            conView = LayoutInflater.from(activity).inflate(R.layout.view_new_add_receive_item, null);
            viewHolder.tvName = (TextView) conView.findViewById(R.id.tv_name);
            viewHolder.tvTime = (TextView) conView.findViewById(R.id.tv_time);
            // The layout must declare tv_money as an EditText or a subclass of it, or this cast
            // throws ClassCastException.
            viewHolder.tvMoney = (EditText) conView.findViewById(R.id.tv_money);
            viewHolder.ivRceive = (ImageView) conView.findViewById(R.id.iv_rceive);
            viewHolder.cb = (CheckBox) conView.findViewById(R.id.cb);
            viewHolder.rbLeft = (RelativeLayout) conView.findViewById(R.id.rb_left);
            conView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) conView.getTag();
        }
        // Read before this entry's paidamt is written, so it holds the text the view had before
        // this bind: the previous entry's value for a recycled row, or the layout's own text for a
        // new one.
        total = viewHolder.tvMoney.getText().toString();
        // The holder types cb as Checkable, so it is cast back to CheckBox to reach the listener
        // methods. It is final so the click listener below can capture it, as is pos.
        final CheckBox cb = (CheckBox) viewHolder.cb;
        final int pos = position;
        // The old listener is detached before the saved state is restored. Otherwise the recycled
        // row's previous listener would fire and store this state under the previous row's
        // position.
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(checkedStates.get(pos));
        // A new listener per bind captures this bind's pos, so later user changes are stored for
        // the row now shown.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkedStates.put(pos, isChecked);
            }
        });
        // Tapping anywhere in rb_left flips the checkbox. The checked state is kept per position
        // and restored during binding, so a reused row shows its own item's state.
        viewHolder.rbLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setChecked fires the listener above, so a tap on the area is recorded in
                // checkedStates exactly like a tap on the box itself.
                if (cb.isChecked()) {
                    cb.setChecked(false);
                } else {
                    cb.setChecked(true);
                }
            }
        });
        viewHolder.ivRceive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // With three entries only position 2 shows iv_rceive. Both branches are needed because a
        // recycled row may have been the last one before.
        if (position == mlist.size() - 1) {
            viewHolder.ivRceive.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ivRceive.setVisibility(View.GONE);
        }
        GetLeftIncme leftIncme = (GetLeftIncme) mlist.get(position);
        if (leftIncme != null) {
            viewHolder.tvName.setText(leftIncme.accntincomename);
            viewHolder.tvTime.setText(leftIncme.createtime);
            // paidamt, with no prefix, fills the editable money field after total has already been
            // read.
            viewHolder.tvMoney.setText(leftIncme.paidamt);
        }

        return conView;
    }

    /**
     * cb is declared as Checkable, an interface that CheckBox implements, which is why getView
     * casts it back.
     */
    class ViewHolder {
        TextView tvName, tvTime;
        EditText tvMoney;
        ImageView ivRceive;
        Checkable cb;
        RelativeLayout rbLeft;
    }
}

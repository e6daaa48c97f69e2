/*
 * Adds a stretchable header and a footer around a ListView, and drives both from onTouchEvent. A
 * pull down at the top grows the header; releasing it beyond pullDistance calls onRefresh, and the
 * header stays open until stopRefresh. Pulling up at the last row, or tapping the footer, calls
 * onLoadMore through canLoad, which depends on the result set by setResult. The caller must end
 * each refresh with stopRefresh and each load with stopLoadMore; otherwise refreshing or loading
 * stays true and blocks the next one.
 */
package com.dorratia.merchant.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorratia.merchant.R;

/**
 * ListView with a pull-down refresh header at position 0 (callers read their list at position-1)
 * and a load-more footer, started by a tap on it or a pull up at the end of the list.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private final View headerContent, footerContent;
	private final TextView headerHint, footerHint;
	private final ProgressBar headerProgress, footerProgress;
	/**
	 * This is 60dp in pixels. It is both the pull needed to trigger an action and the height the
	 * header keeps while refreshing.
	 */
	private final int pullDistance;
	private boolean refreshEnable = true, loadEnable = true, refreshing, loading, pulling;
	/**
	 * It starts at 1, a value greater than 0, so the first load more is allowed before any page
	 * has been reported.
	 */
	private int result = 1;
	private float lastY, pulledUp;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pullDistance = (int) (60 * getResources().getDisplayMetrics().density);
		View header = inflate(context, R.layout.xlistview_header, null);
		// the pulled height goes on the content: ListView measures a row of height 0 as unspecified
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		// The header is added as a non-selectable row, which is why the caller's rows start at
		// position 1.
		addHeaderView(header, null, false);
		View footer = inflate(context, R.layout.xlistview_footer, null);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footerProgress = (ProgressBar) footer.findViewById(R.id.xlistview_footer_progressbar);
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
	}

	public void setPullRefreshEnable(boolean enable) {
		refreshEnable = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		loadEnable = enable;
		// Only the footer's content is hidden; the footer row itself stays in the list.
		footerContent.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void stopRefresh() {
		refreshing = false;
		headerProgress.setVisibility(GONE);
		headerHint.setText(R.string.xlistview_header_hint_normal);
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footerProgress.setVisibility(GONE);
		// Puts back the hint for the last reported result, replacing the loading text.
		setResult(result);
	}

	/** Footer state: n>0 rows loaded in this page, -1 empty list, -2 last page loaded, -3 failure. */
	public void setResult(int result) {
		this.result = result;
		footerHint.setText(result == -1 ? R.string.xlistview_footer_hint_no_data
				: result == -2 ? R.string.xlistview_footer_hint_full
				: result == -3 ? R.string.xlistview_footer_hint_load_failure
				: R.string.xlistview_footer_hint_normal);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The height is read once per event, so the hints below compare against the height before
		// this move is applied.
		int height = headerContent.getLayoutParams().height;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw screen coordinates keep the reference point fixed while the list content moves
			// under the finger.
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header grows by half the finger travel: 100px down adds 50px. Once the header is
			// open, moving up shrinks it again, because height > 0 still qualifies.
			if (refreshEnable && !refreshing && getFirstVisiblePosition() == 0 && (height > 0 || dy > 0)) {
				pulling = true;
				setHeaderHeight(height + (int) (dy / 2));
				headerHint.setText(height > pullDistance ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
				// Consuming the move keeps the list from scrolling while the header is being
				// pulled.
				return true;
			}
			if (getLastVisiblePosition() == getCount() - 1 && canLoad()) {
				// Upward travel while the last row is visible adds up here until the finger lifts,
				// even if the list scrolls away from the end in between.
				pulledUp -= dy;
				footerHint.setText(pulledUp > pullDistance ? R.string.xlistview_footer_hint_ready
						: R.string.xlistview_footer_hint_normal);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release beyond pullDistance keeps the header open at pullDistance with the
			// progress showing. Any shorter release closes the header.
			if (!refreshing && refreshEnable && height > pullDistance) {
				refreshing = true;
				setHeaderHeight(pullDistance);
				headerProgress.setVisibility(VISIBLE);
				headerHint.setText(R.string.xlistview_header_hint_loading);
				if (listener != null) {
					listener.onRefresh();
				}
			} else if (!refreshing) {
				setHeaderHeight(0);
			}
			// Load more starts only on release, and startLoadMore checks canLoad again at that
			// point.
			if (pulledUp > pullDistance) {
				startLoadMore();
			}
			if (pulling) {
				// a pull is no tap: the row under the finger must not be clicked
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			pulledUp = 0;
			pulling = false;
		}
		// The list still gets the event, which was changed to a cancel after a pull, so its own
		// scrolling and scroll state end normally.
		return super.onTouchEvent(ev);
	}

	private boolean canLoad() {
		// Loading is allowed after a page of rows (n>0) or after a failure (-3), so a retry works.
		// The values -1 (empty list) and -2 (last page) stop it.
		return loadEnable && !loading && listener != null && (result > 0 || result == -3);
	}

	private void startLoadMore() {
		if (canLoad()) {
			loading = true;
			footerProgress.setVisibility(VISIBLE);
			// The footer shows the header's loading text.
			footerHint.setText(R.string.xlistview_header_hint_loading);
			listener.onLoadMore();
		}
	}

	private void setHeaderHeight(int height) {
		// The height is never negative, so a pull back up past the top leaves the header at 0.
		headerContent.getLayoutParams().height = Math.max(0, height);
		headerContent.requestLayout();
	}
}

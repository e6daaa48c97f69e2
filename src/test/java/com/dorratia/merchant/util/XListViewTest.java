/*
 * Pins the XListView row layout that its screens rely on: the wrapped adapter puts a disabled pull
 * header at position 0, the data after it and a disabled footer last, and the header has no height
 * until pulled.
 */
package com.dorratia.merchant.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View.MeasureSpec;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Twenty screens read their row data at position-1: the pull header must be row 0, not tappable, and of no height unpulled. */
@RunWith(RobolectricTestRunner.class)
public class XListViewTest {

	@Test
	public void dataRowsStartAtPositionOne() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		XListView list = new XListView(activity, null);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
		// getAdapter returns the wrapping adapter with the header and footer, not the ArrayAdapter
		// that was set.
		ListAdapter rows = list.getAdapter();
		assertEquals("a", list.getItemAtPosition(1));
		assertEquals("b", list.getItemAtPosition(2));
		assertFalse(rows.isEnabled(0));
		assertTrue(rows.isEnabled(1));
		// The last row is the footer, which must not be tappable either.
		assertFalse(rows.isEnabled(rows.getCount() - 1));
		// A fixed 300 by 600 measure and layout creates child views, so the header's real height
		// can be read.
		list.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
		list.layout(0, 0, 300, 600);
		assertEquals(0, list.getChildAt(0).getHeight());
	}
}

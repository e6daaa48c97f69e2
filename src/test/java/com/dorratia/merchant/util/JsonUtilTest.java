/*
 * Checks how JsonUtil reads service replies: a value looked up by key comes back as text, so a
 * nested object must be parsed again and a null table reads as the string "null".
 */
package com.dorratia.merchant.util;

import static org.junit.Assert.assertEquals;

import com.dorratia.merchant.model.GetCarParameter;
import com.dorratia.merchant.model.ValueBean;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Callers read nested replies by key again and test a missing table against "null". */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

	@Test
	public void nestedValuesComeBackAsJsonTextAndNullAsNull() {
		String reply = "{\"state\":-1,\"table\":null,\"table_2\":{\"tlamt\":12.5}}";
		assertEquals("-1", JsonUtil.getJsonValueByKey(reply, "state"));
		assertEquals("null", JsonUtil.getJsonValueByKey(reply, "table"));
		// The nested object under table_2 comes back as JSON text, which is passed to the same
		// lookup to reach tlamt.
		assertEquals("12.5", JsonUtil.getJsonValueByKey(JsonUtil.getJsonValueByKey(reply, "table_2"), "tlamt"));

		GetCarParameter p = JsonUtil.toObject(
				"{\"id\":\"7\",\"other\":1,\"children\":[{\"id\":\"3\",\"parametervalue\":\"柴油\"}]}", GetCarParameter.class);
		List<ValueBean> values = JsonUtil.toObjectList(p.children, ValueBean.class);
		assertEquals(7, p.id);
		assertEquals("柴油", values.get(0).parametervalue);
		// The text "null" gives an empty list, not null, so callers can take its size safely.
		assertEquals(0, JsonUtil.toObjectList("null", ValueBean.class).size());
	}
}

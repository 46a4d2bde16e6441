/*
 * Parses one agent's fee data XML with a pull parser into a name-to-value param map and a list of
 * fee items, then answers lookups on them. Only parse fills the two collections, so a FeeInfo
 * built by the implicit constructor stays empty.
 */
package com.lanreLio;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The fee data of one pay agent, read from its data file:
 * <pre>
 * &lt;feedata&gt;
 *     &lt;param name="AppId" value="..."/&gt;
 *     &lt;fee payId="1" payPrice="600" payCode="..." payDesc="..."/&gt;
 * &lt;/feedata&gt;
 * </pre>
 * A fee item is found by its id and its price together, so a request whose price does not
 * match the item's gets no item.
 */
public class FeeInfo {

	public static class FeeItem {
		private final int payId;
		private final int payPrice;
		private final String payCode;
		private final String payDesc;

		FeeItem(int payId, int payPrice, String payCode, String payDesc) {
			this.payId = payId;
			this.payPrice = payPrice;
			this.payCode = payCode;
			this.payDesc = payDesc;
		}

		public String getPayCode() {
			return payCode;
		}

		public String getPayDesc() {
			return payDesc;
		}
	}

	private final HashMap<String, String> params = new HashMap<String, String>();
	private final List<FeeItem> items = new ArrayList<FeeItem>();

	public static FeeInfo parse(InputStream in) throws XmlPullParserException, IOException {
		FeeInfo info = new FeeInfo();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		// Visits every parse event up to the end of the document; only start tags matter, so the
		// file's element nesting is never checked.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			if ("param".equals(parser.getName())) {
				// A repeated param name keeps its last value; a missing name attribute stores the
				// value under a null key, which HashMap allows.
				info.params.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
			} else if ("fee".equals(parser.getName())) {
				// payId and payPrice must be integers: a missing or non-numeric value throws
				// NumberFormatException, which is undeclared and ends the whole parse.
				info.items.add(new FeeItem(Integer.parseInt(parser.getAttributeValue(null, "payId")),
						Integer.parseInt(parser.getAttributeValue(null, "payPrice")),
						parser.getAttributeValue(null, "payCode"),
						parser.getAttributeValue(null, "payDesc")));
			}
		}
		return info;
	}

	public FeeItem getFeeItem(int payId, int payPrice) {
		// Linear scan in file order, so the first item listed wins when id and price repeat.
		// Example: with items (1,600) and (1,300), a request for (1,300) gets the second item and
		// one for (1,100) gets null.
		for (FeeItem item : items) {
			if (item.payId == payId && item.payPrice == payPrice) {
				return item;
			}
		}
		return null;
	}

	public String getParam(String name) {
		// Null when the file had no param of that name.
		return params.get(name);
	}

	public String getAppId() {
		return getParam("AppId");
	}

	public String getAppKey() {
		return getParam("AppKey");
	}
}

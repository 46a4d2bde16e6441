/*
 * Builds a paged emoji keyboard that types into an EditText. When the view is created,
 * initEmojiViews splits EmojiHelper.emojiKeys into grid pages. Each page ends with a delete key,
 * is padded with dummy keys, and the set has an empty page at each end. updateCloseButton then
 * turns each page into a grid adapter, starts the pager on the first real page and keeps the dot
 * indicator in step with it. Taps come back through onItemAction with a StringId, and
 * handleEmojiKey either deletes before the cursor or inserts the converted emoji there.
 */
package com.elmetia.core.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lanvotec.util.KeyboardUtils;
import com.elmetia.adapter.EmojiAdapter;
import com.elmetia.adapter.InputGridAdapter;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.PageAdapter;
import com.elmetia.model.StringId;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.v4.view.ViewPager;
import com.elmetia.tools.EmojiHelper;
import com.elmetia.widget.PageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiInputPanel extends BasePage implements ActionListener {
	private List<ArrayList<String>> emojiPages;
	private ViewPager emojiPager;
	private PageIndicator emojiIndicator;
	private int currentPage = 0;
	
	/**
	 * Defaults only; the constructor replaces both. columns times rows gives the key cells per
	 * page, and rows is also handed to each InputGridAdapter.
	 */
	private int columns = 2;
	private int rows = 8;
	
	private EditText editText;
	
	public EmojiInputPanel(Context context, EditText editText, int columns, int rows) {
		super(context, null, null);
		
		this.editText = editText;
		this.columns = columns;
		this.rows = rows;
	}
	
	/**
	 * Acts at the selection start. delete removes one or two chars before it, and dummy, a padding
	 * cell, does nothing. Any other non-empty key is run through EmojiHelper.convert and the
	 * result is inserted there.
	 */
	private void handleEmojiKey(StringId id) {
		KeyboardUtils.requestFocus(editText);
		
		int start = editText.getSelectionStart();
		String emoji = id.value;
		if ("delete".equals(emoji)) {
			String text = editText.getText().toString();
			// At the very start of the text nothing is deleted. With start 1 there is no pair to
			// test, so s stays null and one char goes.
			if (start > 0) {
				String s = null;
				if (start >= 2) {
					s = text.substring(start - 2, start);
				}
				// 光标前两个char组成一个表情时一起删除
				Pattern p = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]|\u2b55\ufe0f",
						Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
				Matcher matcher = null;
				if (s != null) {
					matcher = p.matcher(s);
				}
				// matches() needs the two chars together to form one whole match, so a pair that
				// only partly matches falls to the single-char delete.
				if (matcher != null && matcher.matches()) {
					editText.getText().delete(start - 2, start);
				} else {
					editText.getText().delete(start - 1, start);
				}
			}
		} else if("dummy".equals(emoji)) {
			
		} else if(!TextUtils.isEmpty(emoji)) {
			CharSequence text = EmojiHelper.convert(getContext(), (CharSequence) emoji);
			editText.getText().insert(start, text);
		}
	}
	
	private void initEmojiViews(View view) {
		emojiPager = (ViewPager) view.findViewById(R.id.lanvotec_input_emoji_vp_contains);
		emojiIndicator = (PageIndicator) view.findViewById(R.id.lanvotec_input_emoji_dot);
		emojiIndicator.setDrawable(R.drawable.lanvotec_input_emoji_dot_normal_backgrount);
		emojiIndicator.setSelectedDrawable(R.drawable.lanvotec_input_emoji_dot_select_backgrount);
		
		emojiPages = new ArrayList<ArrayList<String>>();
		int emojiTotal = EmojiHelper.emojiKeys.size();
		// Example with 2 columns and 8 rows: 16 cells per page, 15 holding emoji and the last
		// holding delete. So 40 keys give pages of 15, 15, and 10 keys plus 5 dummy cells.
		int emojiToShow = columns * rows;
		int offset = 0;
		
		// With no keys there are no pages at all, not even the two empty ones. The indicator count
		// then comes out negative and the indicator is hidden below.
		if(emojiTotal > 0) {
			emojiPages.add(new ArrayList<String>()); //空的第一页,用于解决第一次滚动偏移
		}
		
		while(offset < emojiTotal) {
			ArrayList<String> emoji = new ArrayList<String>();
			for(int i=0; i<emojiToShow - 1; i++) {
				int pos = i + offset;
				if(pos < emojiTotal) {
					emoji.add(EmojiHelper.emojiKeys.get(pos));
				} else {
					emoji.add("dummy");
				}
			}
			
			emoji.add("delete");
			emojiPages.add(emoji);
			offset += (emojiToShow - 1);
		}
		
		if(emojiTotal > 0) {
			emojiPages.add(new ArrayList<String>()); //空的最后一页,用于解决最后一次滚动偏移
		}
		
		// The two empty pages are not counted. With the 40 keys above the pager has 5 pages and
		// the indicator 3 dots, and the dots show only when there are two or more real pages.
		emojiIndicator.setNum(emojiPages.size() - 2);
		emojiIndicator.setSpacing(getContext()
				.getResources().getDimensionPixelSize(
						R.dimen.lanvotec_default_gap));
		
		if(emojiPages.size() - 2 <= 1) {
			emojiIndicator.setVisibility(View.GONE);
		}
	}
	
	private void updateCloseButton() {
		showContentView();
		
		ArrayList<ListItem> pages = new ArrayList<ListItem>();
		int pageCount = emojiPages.size();
		
		for(int page = 0; page< pageCount; page++) {
			ArrayList<String> emojiPage = emojiPages.get(page);
			int emojiCount = emojiPage == null ? 0 :emojiPage.size();
			ArrayList<ListItem> items = new ArrayList<ListItem>();
			if(emojiCount > 0) {
				for(int index = 0; index < emojiCount; index++) {
					StringId id = new StringId(emojiPage.get(index));
					items.add(new EmojiAdapter(getContext(), id, this));
				}
			}
			
			InputGridAdapter adapter = new InputGridAdapter(
					new ItemAdapter(getContext(), null, items), rows);
			pages.add(adapter);
		}
		
		PageAdapter adapter = new PageAdapter(getContext(), pages);
		emojiPager.setAdapter(adapter);
		// Index 1 is the first real page, matching currentPage 0.
		emojiPager.setCurrentItem(1);
		currentPage = 0;
		
		emojiPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {	
			}

			@Override
			public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int i) {
				// Pager index i maps to dot i - 1. Landing on an empty end page moves the pager
				// one step back inward, so the empty pages only take up over-scroll.
				currentPage = i - 1;
				if(i == emojiPages.size() - 1 || i == 0) {
					if(i == 0) {
						emojiPager.setCurrentItem(i + 1);
					} else {
						emojiPager.setCurrentItem(i - 1);
					}
				}
				emojiIndicator.setSelection(currentPage);
			}
		});
	}
	
	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		
		config.layoutRes = R.layout.lanvotec_input_emoji_layout;
	}
	
	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);	
		
		initEmojiViews(view);
		updateCloseButton();
	}
	
	public void setEditText(EditText editText) {
		this.editText = editText;
	}
	
	@Override
	public void onItemAction(ListItem item, int action, Object data) {
		switch (action) {
		case 1000:
			// Action 1000 carries the tapped key as a StringId; other actions are ignored.
			handleEmojiKey((StringId) data);
			break;
		default:
			break;
		}
	}
}

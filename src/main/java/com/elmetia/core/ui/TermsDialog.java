/*
 * Page that shows a block of terms text under a title bar carrying the given title and a back
 * button. onConfigReady picks the layout and names the page "terms" with page-view tracking on;
 * onViewCreated fills in the text and shows the content; the text reference is cleared on destroy,
 * and pause and stop only defer to the base page.
 */
package com.elmetia.core.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.page.BasePage;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;

public class TermsDialog extends BasePage {

	private String title;

	private String text;

	public TermsDialog(Context context, String terms, String title) {
		super(context, null, null);
		this.text = terms;
		this.title = title;
	}

	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		TextView textView = (TextView) contentView.findViewById(R.id.lanvotec_provision_text);
		textView.setText(text);
		showContentView();
	}

	@Override
	protected void onConfigReady(PageConfig cfg) {
		super.onConfigReady(cfg);
		cfg.layoutRes = R.layout.lanvotec_provision_layout;
		cfg.pageName = "terms";
		cfg.trackPageView = true;
	}

	@Override
	protected View createTitleBar(Context context) {
			TitleBarOptions titleBarOptions = new TitleBarOptions();
			titleBarOptions.title = title;
			titleBarOptions.showBackButton = true;
			// Whether the bar shows back or quick home depends on the page's standalone flag,
			// which the factory copies over these options.
			return TitleBarFactory.createTitleBar(context, this, titleBarOptions);
	}

	@Override
	public void onDestroy(Context context) {
		text = null;
		super.onDestroy(context);
	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
	}

	@Override
	public void onStop(Context context) {
		super.onStop(context);
	}

}

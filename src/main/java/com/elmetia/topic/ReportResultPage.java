/*
 * Shows the confirmation after a report has been sent. The close button is hidden through the page
 * config taken in the constructor, and a click on lanvotec_report_complete leaves the page with an
 * exit animation.
 */
package com.elmetia.topic;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;

/**
 * 帖子举报结果页
 */
public class ReportResultPage extends BasePage {

    public ReportResultPage(Context context, Intent intent, HashMap<String, Object> args) {
        super(context, intent, args);
        PageConfig config = obtainPageConfig();
        config.hideCloseButton = true;
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        showContentView();
    }

    /**
     * Empty override, so the base class's onStop is not called for this page.
     */
    @Override
    public void onStop(Context context) {
    }

    @Override
    public void onClickedView(View view) {
        if (view.getId() == R.id.lanvotec_report_complete) {
            exitWithAnim(getContext());
        }
    }

    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_topic_report_result_layout;
        config.pageName = "report_result";
        config.trackPageView = true;
        // The completion button is the only id listed, and it is the one onClickedView reacts to.
        config.clickableIds = new int[]{R.id.lanvotec_report_complete};
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarOptions options = new TitleBarOptions();
        options.title = context.getString(R.string.kt_report_success);
        return TitleBarFactory.createTitleBar(context, this, options);
    }
}

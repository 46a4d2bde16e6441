/*
 * Lets the user pick a reason for reporting content and then sends the report. The reasons come
 * from KTBaseInfo.reportTypes, and each one is wrapped in a ReportClassifyAdapter row.
 * onItemAction stores the chosen ReportType and enables the report button, which stays disabled
 * until a reason is chosen. A click on that button sends TopicApi.reportContent with the id and
 * type passed in args plus the reason's reportType. On success it opens ReportResultPage, and on
 * failure it shows an error toast. The chosen reason is kept in static fields shared by every
 * instance, which onDestroy resets.
 */
package com.elmetia.topic;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.adapter.ReportClassifyAdapter;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.KTBaseInfo.ReportType;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 帖子举报
 */
public class ReportPage extends BasePage implements ActionListener {
    /**
     * Static, so the value is shared with any other ReportPage instance until onDestroy sets it
     * back to null.
     */
    public static ReportType selectedReason;
    public static CheckBox selectedCheckBox;
    private long reportId;
    private ArrayList<ReportType> reasons;
    private ListView reasonList;
    private int reportType;
    private View reportButton;

    /**
     * args must hold "reportId" as a Long and "type" as an Integer; a missing key fails on
     * unboxing with NullPointerException, and a value of another type fails with
     * ClassCastException.
     */
    public ReportPage(Context context, Intent intent, HashMap<String, Object> args) {
        super(context, intent, args);
        reportId = (Long) args.get("reportId");
        reportType = (Integer) args.get("type");
        reasons = KTBaseInfo.reportTypes;
    }

    /**
     * Looks up the list and the button, so onItemAction can only run after this has been called
     * from onViewCreated.
     */
    private void updateCloseButton() {
        reasonList =
                (ListView) getView().findViewById(
                        R.id.lanvotec_topic_report_select_lv);
        reportButton =
                getView().findViewById(R.id.lanvotec_topic_reportbutton);
        reportButton.setEnabled(false);
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (ReportType reasonClassify : reasons) {
            ReportClassifyAdapter reportClassify = new ReportClassifyAdapter(reasonClassify, this);
            items.add(reportClassify);
        }
        // With no report types no adapter is set, the list stays empty and the button stays
        // disabled.
        if (items.size() > 0) {
            ItemAdapter adapter = new ItemAdapter(getContext(), reasonList, items);
            reasonList.setAdapter(adapter);
        }
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        updateCloseButton();
        showContentView();
    }

    @Override
    public void onClickedView(View view) {
        // Both checks are needed: the id picks out the report button, and a null reason means
        // nothing has been chosen yet.
        if (view.getId() == R.id.lanvotec_topic_reportbutton
                && selectedReason != null) {
            hideLoading();
            addRequestTag(TopicApi.reportContent(reportId, reportType, selectedReason.reportType, new KTNetRequestAdapter() {

                @Override
                public void onFinish(KTNetRequest request, boolean success, Object respondsObj, Object error) {
                    cancelLoading();
                    if (success) {
                        ReportResultPage reportResultPage = new ReportResultPage(AppContext.getContext(), new Intent(), null);
                        showPageWithAnim(AppContext.getContext(), reportResultPage);
                        transitionToPage(AppContext.getContext(), null, null);
                    } else {
                        PageUtils.showErrorToast(error);
                    }
                }
            }));
        }
    }

    @Override
    public void onItemAction(ListItem item, int action, Object data) {
        switch (action) {
            case 2000: {
                // A null data value disables the button again, so a click then does nothing.
                selectedReason = (ReportType) data;
                reportButton.setEnabled(selectedReason != null);
                break;
            }
        }
    }

    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_topic_report_classify_select_layout;
        config.pageName = "report";
        config.trackPageView = true;
        // The report button is the only id listed, and it is the one id onClickedView handles.
        config.clickableIds = new int[]{R.id.lanvotec_topic_reportbutton};
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarOptions options = new TitleBarOptions();
        options.title = context.getString(R.string.kt_report_content);
        options.showBackButton = true;
        return TitleBarFactory.createTitleBar(context, this, options);
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
        // Without this reset a later report page would start with the reason chosen on this one.
        selectedCheckBox = null;
        selectedReason = null;
    }
}

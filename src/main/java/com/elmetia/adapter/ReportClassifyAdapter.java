/*
 * Renders one report-reason row, with a title and a check box, as part of a single-choice list.
 * The choice lives in static fields of ReportPage. bindData checks the box only when
 * ReportPage.selectedReason is this row's ReportType, and records that box as
 * ReportPage.selectedCheckBox. A tap unchecks whichever box is recorded, checks and enables this
 * row's box, and records it. It then sends action 2000 with the ReportType to the action listener.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.topic.ReportPage;
import com.elmetia.model.KTBaseInfo.ReportType;
import com.elmetia.sdk.R;

public class ReportClassifyAdapter extends ListItem{

    public ReportClassifyAdapter(ReportType model, ActionListener actionListener) {
        layoutId = R.layout.lanvotec_adapter_item_topic_report_classify_select;
        setActionListener(actionListener);
        this.data = model;
    }

    @Override
    protected Object createViewHolder(View convertView) {
        return createHolder(convertView);
    }

    @Override
    protected void bindData(Object viewHolder, boolean fling) {
        ReportClassifyHolder classifyHolder = (ReportClassifyHolder) viewHolder;
        ReportType type = (ReportType) this.data;
        classifyHolder.titleView.setText(type.name);
        // This is a reference comparison: a different ReportType object with equal fields does not
        // count as selected.
        boolean selected = ReportPage.selectedReason == type;
        classifyHolder.checkBox.setChecked(selected);
        if(selected){
            // Points the static field at the box that now shows the selection, so the next tap can
            // uncheck it.
            ReportPage.selectedCheckBox = classifyHolder.checkBox;
        }
        // Only the selected row is checked. Rows whose type needs a reason, and the selected row,
        // are enabled. The others stay disabled until tapped.
        if(type.needsReason || selected){
            classifyHolder.checkBox.setEnabled(true);
        }else {
            classifyHolder.checkBox.setEnabled(false);
        }
    }

    @Override
    protected void bindListeners(Object viewHolder) {
        final ReportClassifyHolder classifyHolder = (ReportClassifyHolder) viewHolder;

        classifyHolder.itemView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {

                // The field is null before any selection; then only this row's box changes.
                if(ReportPage.selectedCheckBox != null){
                    ReportPage.selectedCheckBox.setChecked(false);
                }
                // The box is enabled as well as checked because rows that need no reason bind with
                // their box disabled.
                classifyHolder.checkBox.setChecked(true);
                classifyHolder.checkBox.setEnabled(true);
                ReportPage.selectedCheckBox = classifyHolder.checkBox;

                // ReportPage.selectedReason is not changed here; only the check boxes and
                // selectedCheckBox change.
                notifyAction(2000, ReportClassifyAdapter.this.data);
            }
        });
    }

    protected ReportClassifyHolder createHolder(View convertView){
        ReportClassifyHolder holder = new ReportClassifyHolder();
        holder.checkBox = (CheckBox) convertView.findViewById(R.id.lanvotec_topic_report_check);
        holder.titleView = (TextView) convertView.findViewById(R.id.kt_item_title);
        holder.itemView = convertView;
        return holder;
    }

    static class ReportClassifyHolder{
        TextView titleView;
        CheckBox checkBox;
        View itemView;
    }
}

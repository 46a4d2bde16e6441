/*
 * Shows one pending publish task as a list row. The row carries a title line, a progress bar while
 * the task status is 1, and a close control that cancels the task. Progress updates arrive through
 * onAction type 1, which writes the new value into both the task and the bar of the row view
 * passed in. Finished tasks are neither bound nor given a close handler.
 */
package com.elmetia.topic.adapter;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvotec.util.KTLog;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.draft.TopicPublishTask;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.EmojiHelper;

/**
 * 主题帖草稿数据
 */
@SuppressLint("ResourceAsColor")
public class QueuedTaskAdapter extends ListItem {
	public QueuedTaskAdapter(ActionListener listener, TopicPublishTask data) {
		this.layoutId = R.layout.lanvotec_adapter_item_queuedtask;
		this.setActionListener(listener);
		this.data = data;
	}

	@Override
	public View getView(View convertView, boolean reset) {
		View v = super.getView(convertView, reset);
		// Sets the inherited dirty flag on each call, after the base getView returns.
		this.dirty = true;
		return v;
	}

	@Override
	public void onAction(int type, int arg1, Object obj) {
		switch (type) {
		case 1:
			View holder = (View) obj;
			if (holder != null) {
				KTLog.debug("", "dbg.handleEvent:arg1=" + arg1 + ",obj=" + obj);
				QueuedTaskViewHolder vHolder = (QueuedTaskViewHolder) holder.getTag();
				// Only a changed value is written, so repeating the same progress does nothing.
				// The task's own progress field is kept in step, so a later rebind restores the
				// bar from it.
				if (vHolder.progress.getProgress() != arg1) {
					((TopicPublishTask) data).progress = arg1;
					vHolder.progress.setProgress(arg1);
				}
			}

			break;
		default:
			break;
		}
	}

	@SuppressLint("ResourceAsColor")
	@Override
	protected void bindData(Object holder, boolean reset) {
		final TopicPublishTask task = (TopicPublishTask) this.data;
		// A missing or finished task returns early and leaves the row's views as they were.
		if (task == null || task.isFinished()) {
			return;
		}
		QueuedTaskViewHolder viewHolder = (QueuedTaskViewHolder) holder;
		if (this.data == null || viewHolder == null) {
			return;
		}
		CharSequence content;
		// The title is preferred and the content is used only when the title is empty. With images
		// attached, a bracketed image label and a space are prepended, for example "[" + label +
		// "] Trip", before emoji conversion.
		if (TextUtils.isEmpty(task.draft.title)) {
			content = task.draft.content;
		} else {
			content = task.draft.title;
		}
		if (task.draft.hasImages()) {
			content = "[" + AppContext.getContext().getString(R.string.kt_tip_chattype_image) + "]" + ' ' + content;
		}
		content = EmojiHelper.convert(AppContext.getContext(), content);
		viewHolder.title.setText(content);
		// Status 1 shows the bar at the task's progress and the title in the theme color. Any
		// other status hides the bar and uses the default text color.
		if (task.status == 1) {
			viewHolder.progress.setVisibility(View.VISIBLE);
			viewHolder.progress.setProgress(task.progress);
		} else {
			viewHolder.progress.setVisibility(View.GONE);
		}
		int colorId = (task.status == 1) ? R.color.kt_theme_color : R.color.kt_primary_text_default_material_dark;
		viewHolder.close.setVisibility(task.isFinished() ? View.GONE : View.VISIBLE);
		viewHolder.title.setTextColor(AppContext.getContext().getResources().getColor(colorId));
	}

	@Override
	protected boolean isValidHolder(Object holder) {
		return (holder != null && ((holder instanceof QueuedTaskViewHolder)));
	}

	@Override
	protected Object createViewHolder(View v) {
		return this.createHolder(v);
	}

	@Override
	protected void bindListeners(Object holder) {
		final TopicPublishTask task = (TopicPublishTask) this.data;
		// The close handler is attached only while the task is unfinished. It cancels the task and
		// then shows the kt_save_draft toast.
		if (this.data != null && !task.isFinished()) {
			((QueuedTaskViewHolder) holder).close.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					task.cancel();
					Analytics.showToast(AppContext.getContext().getString(R.string.kt_save_draft));
				}
			});
		}

	}

	/**
	 * Looks up the three views this row uses; no listeners are attached here.
	 */
	protected QueuedTaskViewHolder createHolder(View rootView) {
		QueuedTaskViewHolder viewHolder = new QueuedTaskViewHolder();
		viewHolder.title = (TextView) rootView.findViewById(R.id.kt_item_title);
		viewHolder.close = rootView.findViewById(R.id.kt_close);
		viewHolder.progress = (ProgressBar) rootView.findViewById(R.id.kt_progress);
		return viewHolder;
	}

	static class QueuedTaskViewHolder {
		TextView title;
		View close;
		ProgressBar progress;
	}

}

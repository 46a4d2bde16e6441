/*
 * Shows the topic categories from KTBaseInfo as a wrapping row of labels and keeps the chosen one
 * in the TopicDraft passed under "draft" in params. onConfigReady sets the layout; onViewCreated
 * then fills the labels, marks the draft's current category and installs a click listener that
 * writes the tapped category's id back into the same draft object.
 */
package com.elmetia.topic;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elmetia.draft.TopicDraft;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTLineWrapLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicCategoryPage extends BasePage {

	private TopicDraft	draft;
	KTLineWrapLayout	categoryLayout;
	private View		rootView2;

	public TopicCategoryPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		if (params != null)
			draft = (TopicDraft) params.get("draft");
	}

	/**
	 * setup topic categories
	 */
	private void setupCategories(View convertView, boolean initial) {
		// The first view passed in is kept, so later calls look up the category layout inside that
		// same view.
		if (rootView2 == null)
			rootView2 = convertView;
		categoryLayout = (KTLineWrapLayout) rootView2.findViewById(R.id.lanvotec_topic_category_layout);
		final ArrayList<KTBaseInfo.TopicCategory> categories = KTBaseInfo.categories;
		ArrayList<String> listString = new ArrayList<String>();
		if (categories.size() > 0) {
			// select the draft's category, or fall back to the first one
			int index = 0;
			for (KTBaseInfo.TopicCategory category : categories) {
				listString.add(category.name);
				if (category.id == draft.category) {
					draft.category = categories.get(index).id;
					categoryLayout.setSelectIndex(index);
				}
				index++;
			}

			// A category id of zero means none is chosen; when nothing matched, the draft gets the
			// first category's id, but no label is marked selected by this step.
			if (draft.category == 0)
				draft.category = categories.get(0).id;
		}
		categoryLayout.setData(listString);
		categoryLayout.setOnItemClickListener(new KTLineWrapLayout.ItemClickListener() {

			@Override
			public void onItemClick(View view, String item) {
				String str = ((TextView) view).getText().toString();
				for (int index = 0; index < categories.size(); index++) {
					// Matching is by suffix of the label text, so every category whose name ends
					// the text is tried in turn, and the last match sets both the selection and
					// the draft's id.
					if (str.endsWith(categories.get(index).name)) {
						categoryLayout.setSelectIndex(index);
						draft.category = categories.get(index).id;
					}
				}
			}
		});
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		setupCategories(view, true);
		showContentView();
	}

	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.kt_topic_category;
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
	}
}

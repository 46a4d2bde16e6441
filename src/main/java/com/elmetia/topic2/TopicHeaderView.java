/*
 * Builds and fills a header view for a topic collection, showing the cover image, title, view and
 * like counts, content text and topic count. The constructor inflates the layout and binds the
 * text and the cover click at once. setData and onAction type 1 rebind the text and load the cover
 * thumbnail. Tapping the cover opens an image gallery preview of the full cover URL on the current
 * top page.
 */
package com.elmetia.topic2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.draft.ScaledImageLoader;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.ImageData;
import com.elmetia.model.TopicCollection;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.Tools;
import com.elmetia.topic.TopicTabPage;
import com.elmetia.widget.ExpressionPanel;
import com.elmetia.widget.KTEmojiText;
import com.lanvotec.util.bitmap.ImageLoadListener;

import java.util.HashMap;

public class TopicHeaderView extends ListItem {
	
	private TopicCollection data;
	
	private ImageView coverImage;
	private KTEmojiText titleText;
	private TextView valueText;
	private KTEmojiText contentText;
	private TextView topicCountText;

	private View headerView;
	
	private ItemAdapter callback = null;

	private String topicsLabel;

	public TopicHeaderView(TopicCollection tc, ActionListener listener) {
		super();
		this.data = tc;
		setActionListener(listener);
		// Read once here and reused by each bindText call for the topic count line.
		topicsLabel = AppContext.getContext().getString(R.string.kt_topics);
		setupViews();
	}
	
	private void setupViews() {
		createHeader();
		bindText();
		bindClick();
	}
	
	private void createHeader() {
		// The inflater comes from casting the app context to an Activity, so the header can be
		// built only while that context is one.
		View view = ((Activity)AppContext.getContext()).getLayoutInflater().inflate(R.layout.lanvotec_collections_detail_header, null);
		coverImage = (ImageView) view.findViewById(R.id.kt_item_image);
		ViewGroup.LayoutParams lp = coverImage.getLayoutParams();
		lp.width = ScreenLayout.bodyRect.width() ;
		// The cover spans the body width at a 5:2 ratio; 1080 pixels wide gives 432 high.
		lp.height = lp.width * 2 / 5;
		coverImage.setLayoutParams(lp);
		titleText = (KTEmojiText) view.findViewById(R.id.kt_item_title);
		valueText = (TextView) view.findViewById(R.id.kt_item_value);
		contentText = (KTEmojiText) view.findViewById(R.id.kt_item_content);
		topicCountText = (TextView) view.findViewById(R.id.lanvotec_topic_detail_topic_count);
		headerView = view;
	}
	
	private void bindText() {
		AppContext.getContext();
		
		titleText.setImageText(data.title.trim());
		
		topicCountText.setText(topicsLabel + " " + data.topics.size());
		
		// Visibility is reset first because an earlier bind may have hidden the line. There are
		// four cases: both counts zero hides it, one zero shows only the other count, and both
		// nonzero joins views and likes with a middle dot.
		valueText.setVisibility(View.VISIBLE);
		if ((data.viewCount == 0 && data.likeCount == 0)) {
			valueText.setVisibility(View.GONE);
		} else if (data.viewCount == 0) {
			valueText.setText(AppContext.getContext().getString(R.string.kt_like) + " " + Tools.formatCount(data.likeCount));
		} else if (data.likeCount == 0) {
			valueText.setText(AppContext.getContext().getString(R.string.kt_views) + " " + Tools.formatCount(data.viewCount));
		} else {
			valueText.setText(AppContext.getContext().getString(R.string.kt_views) + " " + Tools.formatCount(data.viewCount)
					+ " · "
					+ AppContext.getContext().getString(R.string.kt_like) + " " + Tools.formatCount(data.likeCount));
		}
		
		contentText.setImageText(data.content.trim());
		// The count line is shown only when the collection has topics.
		if (data.topics.size() > 0) {
			topicCountText.setVisibility(View.VISIBLE);
		} else {
			topicCountText.setVisibility(View.GONE);
		}
	}
	
	private void bindClick() {
		coverImage.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				ImageData ii = new ImageData();
				ii.url = data.coverIconUrl;
				Intent it = new Intent();
				// The gallery opens over the top overlay page. For a TopicTabPage, the top page of
				// the panel returned by updateCloseButton is used instead when that panel is
				// non-null.
				BasePage page = (BasePage) OverlayController.getPage().getTopPage();
				if (page instanceof TopicTabPage) {
					ExpressionPanel panel = ((TopicTabPage)page).updateCloseButton();
					if (panel != null) {
						page = (BasePage) panel.getTopPage();
					}
				}
				HashMap<String, Object> states = new HashMap<String, Object>();
				// The preview flag goes in the intent, while the image itself is passed through
				// the states map under image_single_url.
				it.putExtra("image_isPreview", true);
				states.put("image_single_url", ii);
				PageUtils.showImageGallery(it, states, page);
			}
		});
	}

	@Override
	public View getView(View convertView, boolean detached) {
		return null;
	}

	@Override
	public void onAction(int type, int arg1, Object obj) {
		switch (type) {
		// Type 1 rebinds the text and reloads the cover; other types are ignored.
		case 1:
			refresh(true);
			break;
		default:
			break;
		}
	}

	public void setData(TopicCollection data) {
		this.data = data;
		this.refresh(false);
	}
	
	public void refresh(boolean init) {
		this.bindText();
		loadCoverImage();
	}

	/**
	 * Loads a thumbnail of the cover URL at ImageConfig.thumbWidth by thumbHeight rather than the
	 * full image. With an empty or null URL nothing is loaded and the current image stays.
	 */
	public void loadCoverImage() {
		imageBinder = new ScaledImageLoader(coverImage, null, ScreenLayout.cardWidth);
		if (!TextUtils.isEmpty(data.coverIconUrl)) {
			ImageLoadListener listener = new ImageLoadListener() {
				@Override
				public void onLoadFailed(String s) {
					
				}

				@Override
				public void onLoadFinished(String s, Bitmap bitmap) {
					// A null bitmap, like a failed load, leaves the cover unchanged.
					if (bitmap != null) {
						coverImage.setImageBitmap(bitmap);
					}
				}
			};
			BitmapCacheManager.getNormalCache().load(Tools.getThumbnailUrl(data.coverIconUrl, ImageConfig.thumbWidth, ImageConfig.thumbHeight), listener);
		}
	}

	// Returns the inflated header view
	public View getHeaderView() {
		return headerView;
	}
	
}

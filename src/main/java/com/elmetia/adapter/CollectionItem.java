/*
 * Renders one row of a topic-collection list: a cover thumbnail, title, content, a views/likes
 * line and a flag badge, all filled from the TopicCollection held in the inherited data field. The
 * constructor connects an ImageBinder to the shared thumbnail cache. createViewHolder finds the
 * views and sets the cover's aspect ratio, bindListeners attaches one lazily built click listener,
 * and bindData refreshes the holder on each bind. A tap on the cover or on the row reports action
 * 1 together with the collection to the action listener.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.TopicCollection;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.TouchListener;

@SuppressLint("ResourceAsColor")
public class CollectionItem extends ListItem
{

	/**
	 * Built on first use and then shared by the cover and the row view.
	 */
	private View.OnClickListener clickListener;
	
	public CollectionItem(ActionListener listener, TopicCollection item)
	{
		layoutId = R.layout.lanvotec_adapter_item_collections;
		setActionListener(listener);
		data = item;
		BitmapCacheManager.getInstance();
		BitmapLoader thumbnailCache = BitmapCacheManager.getThumbnailCache(); 
		imageBinder = new ImageBinder(this, thumbnailCache);
	}
	
	/**
	 * Creates the throttled listener once; it reads data when clicked, so it reports whatever
	 * collection is currently bound.
	 */
	private View.OnClickListener getClickListener(){
		if(clickListener == null){
			clickListener = new ThrottledClickListener() {
				
				@Override
				public void onThrottledClick(View paramView) {
					notifyAction(1, data);
				}
			};
		}
		return clickListener;
	}

	@Override
	public View getView(View convertView, boolean isScrolling)
	{
		View itemView = super.getView(convertView, isScrolling);
		// The inherited dirty flag is set after every getView call, for both new and reused views.
		dirty = true;
		return itemView;
	}

	@Override
	@SuppressLint("ResourceAsColor")
    protected void bindData(Object h, boolean isScrolling)
	{
		
		TopicCollection collection = (TopicCollection) data;
		CollectionHolder holder = (CollectionHolder) h;
		
		// Returns before any view is touched when there is no collection or no holder.
		if(data == null || holder == null)
		{
			return;
		}
		
		// Text made only of whitespace counts as empty: it clears and hides the view, so a reused
		// row keeps no old text.
		if(TextUtils.isEmpty(collection.title.trim()))
		{
			holder.titleText.setText("");
			holder.titleText.setVisibility(View.GONE);
		}
		else
		{
			holder.titleText.setVisibility(View.VISIBLE);
			holder.titleText.setImageText(collection.title.trim());
		}
		
		if(TextUtils.isEmpty(collection.content.trim())){
			holder.contentText.setText("");
			holder.contentText.setVisibility(View.GONE);
		}else{
			holder.contentText.setVisibility(View.VISIBLE);
			holder.contentText.setImageText(collection.content.trim());
		}
        
        // When there is no cover URL, no image is requested and the default cover is shown, so a
        // reused view does not keep the previous cover.
        if(!TextUtils.isEmpty(collection.coverIconUrl)){
            String imageUrl = Tools.getThumbnailUrl(collection.coverIconUrl, ImageConfig.coverSize, ImageConfig.coverSize);
			imageBinder.displayImage(imageUrl, holder.coverImage, !isScrolling);
		}else{
			holder.coverImage.setImageResource(R.drawable.lanvotec_default_icon_image_small);
		}

		// Made visible first, so a row reused from a hidden state shows again unless both counts
		// are zero.
		holder.valueText.setVisibility(View.VISIBLE);

		// Example: views 0 and likes 5 show only the like label and 5; both nonzero join the two
		// parts with a middle dot, views first.
		if(collection.viewCount == 0 && collection.likeCount == 0){
			holder.valueText.setVisibility(View.GONE);
		}else if(collection.viewCount == 0){
			String text = AppContext.getContext().getString(R.string.kt_like) + " " + Tools.formatCount(collection.likeCount);
			holder.valueText.setText(text);
		}else if(collection.likeCount == 0){
			String text = AppContext.getContext().getString(R.string.kt_views) + " " + Tools.formatCount(collection.viewCount);
			holder.valueText.setText(text);
		}else{
			String text = AppContext.getContext().getString(R.string.kt_views) + " " + Tools.formatCount(collection.viewCount) + " \u00b7 " + AppContext.getContext().getString(R.string.kt_like) +" " + Tools.formatCount(collection.likeCount);
			holder.valueText.setText(text);
		}
		
		// flagged drives the new badge directly and resets it on every bind.
		if(collection.flagged){
			holder.newBadge.setVisibility(View.VISIBLE);
		}else{
			holder.newBadge.setVisibility(View.GONE);
		}
	}

	@Override
	protected boolean isValidHolder(Object o)
	{
		// Accepts only a non-null CollectionHolder.
		return null != o && o instanceof CollectionHolder;
	}

	protected Object onCreateHolder(View root)
	{
		return createViewHolder(root);
	}

	@Override
	protected void bindListeners(Object h)
	{
		CollectionHolder holder = (CollectionHolder) h;
		if(null != holder)
		{
			holder.coverImage.setOnClickListener(getClickListener());
			holder.itemView.setOnClickListener(getClickListener());
			// A new TouchListener is attached to the row view for each holder.
			holder.itemView.setOnTouchListener(new TouchListener());
		}
	}

	protected CollectionHolder createViewHolder(View view)
	{
		CollectionHolder holder = new CollectionHolder();
		holder.itemView = view;
		holder.coverImage = (ImageView) view.findViewById(R.id.lanvotec_topic_item_image);
		holder.newBadge = (ImageView) view.findViewById(R.id.lanvotec_topic_item_image_new);
		holder.titleText = (KTEmojiText) view.findViewById(R.id.kt_item_title);
		holder.contentText = (KTEmojiText) view.findViewById(R.id.kt_item_content);
		holder.valueText = (TextView) view.findViewById(R.id.kt_item_value);

		AppContext.getContext().getResources();
		// cover keeps a 14:9 aspect ratio
		ViewGroup.LayoutParams lp = holder.coverImage.getLayoutParams();
		// Width follows the layout height by integer arithmetic: a height of 90 gives 140, and 100
		// gives 1400 / 9 = 155.
		lp.width = lp.height * 14 / 9;
		holder.coverImage.setLayoutParams(lp);
		
		return holder;
	}

	/**
	 * View references for one row, kept so that binding needs no further findViewById calls.
	 */
	static class CollectionHolder
	{
		View itemView;
		ImageView coverImage;
		ImageView newBadge;
		KTEmojiText titleText;
		KTEmojiText contentText;
		TextView valueText;
	}
}

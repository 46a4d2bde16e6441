/*
 * Shows one topic collection as a list page: a cover header, an optional share-reward campaign
 * header, and one row per topic. The constructor resolves the collection and decides whether
 * sharing is available. createView adds a footer and starts the detail request in showFooter. A
 * successful response builds the headers in setupHeader, picks the footer text, then fetches topic
 * summaries in loadTopicSummaries and merges them before showTopicList fills the list. Like and
 * unlike notifications adjust the cached like counts, and the share flow can claim a reward that
 * removes the campaign header.
 */
package com.elmetia.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.adapter.TopicAdapter;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.BindingState;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ListPage;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.GameReward;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.Paginator;
import com.elmetia.model.Topic;
import com.elmetia.model.Topic.TopicDetail;
import com.elmetia.model.TopicCollection;
import com.elmetia.net.NetRequests.RequestOptions;
import com.elmetia.page.BasePage;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.sdk.R;
import com.elmetia.sns.KTSNSUtils;
import com.elmetia.sns.ShareParams;
import com.elmetia.tools.Tools;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.topic2.TopicHeaderView;
import com.elmetia.widget.KTCompoundText;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * TopicCollection details page
 */
public class CollectionDetailsController extends ListPage implements ActionListener {
	/**
	 * The collection that the latest successful load replaced; like and unlike notifications
	 * adjust it together with the current one.
	 */
	private TopicCollection previousCollection;
	/**
	 * Created once, on the first setupHeader call; cleared by hideFooter and release, after which
	 * the next setupHeader builds a new one.
	 */
	private TopicHeaderView collectionHeader;
	/**
	 * Set by onReset; a failed load clears it and skips cancelLoading in that case.
	 */
	private boolean refreshing; // is user requesting for refresh?
	/**
	 * Created in createView; the detail response switches it between the no-topic and
	 * no-more-topic texts.
	 */
	private TextView footerText;
	private boolean hasLoaded = false;
	/**
	 * Becomes null after a failed load or on release; the title-bar share button checks for that
	 * before calling share.
	 */
	private TopicCollection collection;
	private String collectionId;
	/**
	 * Inflated lazily by showCampaignHeader; non-null means it is attached as a list header, and
	 * every removal also nulls it.
	 */
	private View shareCampaignView;
	/**
	 * Computed once in the constructor; gates both the title-bar share button and the campaign
	 * header.
	 */
	private boolean shareEnabled;
	private String sourceFromParams;

	/**
	 * A full collection may arrive under "mode"; otherwise the first element of the "page-params"
	 * string list is taken as the id, so that list must be present and non-empty in that case.
	 */
	public CollectionDetailsController(Context context, Intent intent, HashMap<String, Object> activityParams) {
		super(context, intent, activityParams);
		collection = (TopicCollection) activityParams.get("mode");
		if (collection == null) {
			ArrayList<String> parameters = intent.getStringArrayListExtra("page-params");
			String id = parameters.get(0);
			collection = new TopicCollection();
			collection.collectionId = id;
		}
		collectionId = collection.collectionId;
		sourceFromParams = (String) activityParams.get("source");
		// Region 0 selects the "China" plugin set and any other value selects "International";
		// sharing is enabled only when at least one postStatus plugin comes back.
		boolean isChina = BindingState.getRegion() == 0;
		ArrayList<KTPlugin> snsPlugins = KTSNS.getPlugins(context, "postStatus", isChina ? "China"
				: "International", true);
		shareEnabled = snsPlugins != null && !snsPlugins.isEmpty();
	}

	/**
	 * Requests the full collection detail and registers the returned request id with
	 * addRequestTag; called from createView, onReset and updateStatusBarMargin.
	 */
	private void showFooter() {
		addRequestTag(TopicApi.getCollectionDetail(collectionId, new KTNetRequestAdapter() {
			@Override
			public void onFinish(KTNetRequest request, boolean success, Object data, Object error) {
				// The response can arrive after the page is released, when its views must not be
				// touched.
				if (isReleased()) {
					return;
				}
				cancelLoading();
				if (success) {
					// The old object is kept so that later like and unlike notifications still
					// reach it.
					previousCollection = collection;
					collection = (TopicCollection) data;
					collectionId = collection.collectionId;
					// setupHeader builds the header only on the first success; setData then pushes
					// the freshly loaded collection into it on every load.
					setupHeader(getView());
					collectionHeader.setData(collection);
					// A null or empty topic list shows the no-topic text; anything else shows
					// no-more-topic.
					if (collection.topics == null || collection.topics.size() == 0) {
						footerText.setText(R.string.kt_no_topic_yet);
					} else {
						footerText.setText(R.string.kt_no_more_topic);
					}
					loadTopicSummaries(collection.topics);
				} else {
					// Failure path: the pull-refresh spinner is stopped, and a pending refresh
					// only clears its flag instead of cancelling the loading state.
					View mainView = getView();
					PullRefreshView pullRefreshView = (PullRefreshView) mainView.findViewById(R.id.lanvotec_pull_refresh_viewgroup);
					pullRefreshView.onRefreshComplete();
					if (refreshing) {
						refreshing = false;
					} else {
						cancelLoading();
					}
					forceShowContentView();
					// With the collection gone, the title-bar share button shows the
					// content-removed toast instead of sharing.
					collection = null;
					KTError kte = (KTError) error;
					// Error code 150103 additionally removes both headers and empties the list
					// through hideFooter.
					if (kte.code == 150103) {
						hideFooter();
					}
					PageUtils.showErrorToast(error);
				}
				// Both outcomes post message 1 after 300 ms; handleMessage then animates the
				// campaign share button if that header is shown.
				Handler handler = getHandler();
				handler.sendMessageDelayed(handler.obtainMessage(1, 0, 0), 300L);
			}
		}));
	}

	/**
	 * Removes the cover and campaign headers, installs an adapter built with no items, and sets
	 * footer state 0.
	 */
	private void hideFooter() {
		ListView collectionListView = (ListView) getView().findViewById(R.id.lanvotec_collections_listview);
		if (collectionHeader != null && collectionHeader.getHeaderView() != null) {
			collectionListView.removeHeaderView(collectionHeader.getHeaderView());
			collectionHeader = null;
		}
		if (shareCampaignView != null) {
			collectionListView.removeHeaderView(shareCampaignView);
			shareCampaignView = null;
		}
		ItemAdapter itemAdapter = new ItemAdapter(getContext(), collectionListView, null);
		collectionListView.setAdapter(itemAdapter);
		setFooterState(0);
	}

	/**
	 * Builds share parameters from the current collection, so collection must be non-null when
	 * this runs.
	 */
	private void share() {
		ShareParams params = new ShareParams();
		String preSelectedText = Tools.format(getContext().getString(R.string.kt_topic_share), KTBaseInfo.appName);
		params.title = collection.title;
		params.text = preSelectedText;
		params.imageUrl = collection.coverIconUrl;
		params.eventName = "elmetia_sns_share_success";
		params.link = collection.shareUrl;
		params.thumbnailUrl = collection.iconUrl;
		// With a share reward, both flags are false and a reward callback is attached; without
		// one, all platforms and more options are offered and no callback is set.
		params.showAllPlatforms = collection.shareReward == null;
		params.enableMoreOptions = collection.shareReward == null;
		params.silent = false;
		params.shareType = 1;
		params.shareTargetId = String.valueOf(collection.collectionId);
		params.description = collection.content;
		PopupMenuHelper.PopupMenuOptions pmo = new PopupMenuHelper.PopupMenuOptions();
		// The menu is anchored to the title bar, shifted by its full width and aligned top-right,
		// so it opens at the bar's right edge.
		pmo.anchorView = this.getTitleBar();
		pmo.offsetX = pmo.anchorView.getWidth();
		pmo.gravity = Gravity.TOP | Gravity.RIGHT;
		pmo.layoutType = 1;
		if (collection.shareReward != null) {
			params.callback = new KTPluginExecutor.CallbackAdapter() {
				@Override
				public void onSuccess(Object data) {
					// After a successful share, the server is asked for the reward state of share
					// type 1 for this collection id; the request id is registered like the other
					// requests.
					int statusId = GameApi.fetchSharedInfo(1, String.valueOf(collection.collectionId), null, new KTNetRequestAdapter() {

						@Override
						public void onFinish(KTNetRequest request, boolean success, Object data, Object error) {
							if (success) {
								GameReward rewardResponse = (GameReward) data;
								// A live reward removes the campaign header, opens RewardListPage
								// with the response under "model", and then requests the reward by
								// its msgId; an expired reward shows a toast and still removes the
								// header.
								if (rewardResponse.hasReward) {
									updateCloseButton();
									HashMap<String, Object> params = new HashMap<String, Object>();
									params.put("model", rewardResponse);
									RewardListPage page = new RewardListPage(getContext(), null, params);
									showPageWithAnim(getContext(), page);
									GameApi.requestReward(rewardResponse.msgId, null);
								} else {
									Tools.showToast(R.string.kt_reward_expired);
									updateCloseButton();
								}
							} else {
								PageUtils.showErrorToast(error);
							}
						}
					});
					addRequestTag(statusId);
				}

				@Override
				public void onFailure(KTPluginError error) {
				}
			};
		}
		this.prepareShareRect(pmo);
		KTSNSUtils.showShareChannelMenu(this, AppContext.getContext(), params, pmo);
	}

	/**
	 * Joins the topic ids with commas and trims the trailing one, e.g. ids 5, 9 and 12 give
	 * "5,9,12," and then "5,9,12".
	 */
	private void loadTopicSummaries(ArrayList<Topic> topics) {
		final ArrayList<Topic> tmpTopics = topics;
		String idStr = "";
		int size = topics == null ? 0 : topics.size();
		for (int i = 0; i < size; i++) {
			idStr += topics.get(i).topicId + ",";
		}
		if (idStr.length() > 0) {
			idStr = idStr.substring(0, idStr.length() - 1);
		}
		// A null or empty topic list skips the request and shows the list directly.
		if (TextUtils.isEmpty(idStr)) {
			showTopicList(topics);
			showContentView();
		} else {
			RequestOptions options = RequestOptions.obtain();
			options.cacheEnabled = true;
			final int topicSize = size;
			addRequestTag(TopicApi.fetchTopicSummaries(idStr, options, new KTNetRequestAdapter() {

				@Override
				public void onFinish(KTNetRequest request, boolean success, Object data, Object error) {
					cancelLoading();
					if (success) {
						Paginator p = (Paginator) data;
						if (p != null) {
							ArrayList<JsonParsable> detailsArr = p.getItems();
							// Each returned detail is merged into the topic with the same id
							// through applyTo; the first match wins, and a topic without a match
							// keeps its current data.
							for (int i = 0; i < topicSize; i++) {
								Topic topic = tmpTopics.get(i);
								int detailArrSize = detailsArr == null ? 0 : detailsArr.size();
								for (int j = 0; j < detailArrSize; j++) {
									if (topic.topicId == ((TopicDetail) detailsArr.get(j)).topicId) {
										TopicDetail detail = (TopicDetail) detailsArr.get(j);
										detail.applyTo(topic);
										break;
									}
								}
							}
							// When the paginator is null, the list is not rebuilt, but the content
							// view is still shown.
							showTopicList(tmpTopics);
						}
						showContentView();
					} else {
						// Failure only logs the code, shows the error description and forces the
						// content view; the list keeps whatever it already shows.
						KTError ktError = (KTError) error;
						KTLog.warn("KTCollectionsDetailsController", "topicSummaries failed, errorCode = " + ktError.code);
						Tools.showToast(ktError.description);
						forceShowContentView();
					}
				}
			}));
		}
	}

	/**
	 * The first call inflates and attaches the view; later calls reuse it and only refresh its
	 * texts and icon. iconBitmaps must hold at least one entry per reward item.
	 */
	private void showCampaignHeader(String[] iconCaches, Bitmap[] iconBitmaps) {
		Activity activity = (Activity) getContext();
		boolean update = true;
		if (shareCampaignView == null) {
			update = false;
			LayoutInflater inflater = activity.getLayoutInflater();
			shareCampaignView = inflater.inflate(R.layout.kt_topic_sharecampaign, null);
		}
		TextView title = (TextView) shareCampaignView.findViewById(R.id.kt_item_title);
		title.setText(R.string.kt_campaign_share_Collections);
		int rewardItemSize = collection.shareReward.contents.size();
		// The first non-null bitmap becomes the header icon; if all are null, the icon is left
		// unchanged.
		Bitmap firstBitmap = null;
		for (int i = 0; i < rewardItemSize; i++) {
			firstBitmap = iconBitmaps[i];
			if (firstBitmap != null) {
				break;
			}
		}
		if (firstBitmap != null) {
			ImageView icon = (ImageView) shareCampaignView.findViewById(R.id.kt_icon);
			icon.setImageBitmap(firstBitmap);
		}
		// The text is the rewards prefix followed by each item's optional image key, name, 'x' and
		// value, separated by ", ", e.g. "Gold" 100 and "Gem" 5 without icons give the prefix plus
		// "Goldx100, Gemx5".
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(activity.getString(R.string.kt_campaign_rewards));
		HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
		for (int j = 0; j < rewardItemSize; j++) {
			if (iconBitmaps[j] != null) {
				// The key is the decimal string of the index plus the current milliseconds, e.g.
				// index 1 at 1000 gives "1001"; the same key goes into both the text and the map
				// so the compound text can pair it with its bitmap.
				String iconKey = String.valueOf(j + System.currentTimeMillis());
				strBuilder.append(iconKey);
				bitmaps.put(iconKey, iconBitmaps[j]);
			}
			KTRewardItem item = (KTRewardItem) collection.shareReward.contents.get(j);
			strBuilder.append(item.getName());
			strBuilder.append('x');
			strBuilder.append(item.getValue());
			if (j < rewardItemSize - 1) {
				strBuilder.append(", ");
			}
		}
		KTCompoundText description = (KTCompoundText) shareCampaignView.findViewById(R.id.kt_content);
		description.setTextImageMap(bitmaps);
		description.setImageText(strBuilder.toString());
		TextView remainingText = (TextView) shareCampaignView.findViewById(R.id.kt_item_time);
		String remainingString = getContext().getResources().getString(R.string.kt_campaign_remain) + " ";
		// The remaining time is shown only when the duration is non-negative and formatRemain
		// returns non-null; otherwise INVISIBLE hides the label but keeps its space.
		long remainingTime = collection.shareReward.duration;
		String leftTimeStr = Tools.formatRemain(remainingTime);
		if (remainingTime >= 0 && leftTimeStr != null) {
			remainingText.setVisibility(View.VISIBLE);
			remainingText.setText(remainingString + leftTimeStr);
		} else {
			remainingText.setVisibility(View.INVISIBLE);
		}
		// Listeners are attached and the header added only on the first inflate, so repeated loads
		// do not add the view twice.
		if (!update) {
			shareCampaignView.setOnTouchListener(new TouchListener());
			shareCampaignView.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					share();
				}
			});
			ListView lisView = (ListView) this.getView().findViewById(R.id.lanvotec_collections_listview);
			lisView.addHeaderView(shareCampaignView);
		}
	}

	/**
	 * If not share topic campaign, show normal topic cover;
	 */
	private void setupHeader(View v) {
		// When a reward exists and sharing is enabled, the campaign header is added first; the
		// cover header is then removed and re-added, so it sits below the campaign header. Both
		// paths re-add the cover with isSelectable false.
		Activity activity = (Activity) getContext();
		if (collectionHeader == null) {
			collectionHeader = new TopicHeaderView(collection, this);
			collectionHeader.loadCoverImage();
		}
		if (collection.shareReward != null && shareEnabled) {
			int rewardItemSize = collection.shareReward.contents.size();
			String[] iconUrls = new String[rewardItemSize];
			for (int i = 0; i < rewardItemSize; i++) {
				KTRewardItem rewardItem = (KTRewardItem) collection.shareReward.contents.get(i);
				// Each reward icon is requested as a square thumbnail of ImageConfig.defaultSize
				// on both sides.
				iconUrls[i] = Tools.getThumbnailUrl(rewardItem.getIcon(), ImageConfig.defaultSize, ImageConfig.defaultSize);
			}
			BitmapUtil.loadBitmaps(iconUrls, BitmapCacheManager.getThumbnailCache(), new BitmapLoadListener() {

				@Override
				public void onFailed(String[] urls) {
				}

				@Override
				public void onLoaded(String[] iconUrlArray, Bitmap[] iconBitmaps) {
					// The icons load asynchronously, so the page may already be released when they
					// arrive.
					if (isReleased()) {
						return;
					}
					showCampaignHeader(iconUrlArray, iconBitmaps);
					listView.removeHeaderView(collectionHeader.getHeaderView());
					listView.addHeaderView(collectionHeader.getHeaderView(), null, false);
					showContentView();
				}
			});
		} else {
			// Without a campaign, any campaign view is detached and the cover header is re-added
			// as the only header.
			listView.removeHeaderView(collectionHeader.getHeaderView());
			if (shareCampaignView != null) {
				listView.removeHeaderView(shareCampaignView);
			}
			listView.removeHeaderView(collectionHeader.getHeaderView());
			listView.addHeaderView(collectionHeader.getHeaderView(), null, false);
			showContentView();
		}
	}

	/**
	 * Wraps each topic in a TopicAdapter that reports item actions to this page; the new
	 * ItemAdapter replaces the previous one, and null gives an empty list.
	 */
	private void showTopicList(ArrayList<Topic> topics) {
		int size = topics == null ? 0 : topics.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < size; i++) {
			Topic topic = topics.get(i);
			TopicAdapter adapter = new TopicAdapter(CollectionDetailsController.this, topic);
			items.add(adapter);
		}
		ItemAdapter itemAdapter = new ItemAdapter(getContext(), listView, items);
		listView.setAdapter(itemAdapter);
	}

	/**
	 * Removes the campaign header once the share reward has been handled; it does nothing when the
	 * header is already gone.
	 */
	private void updateCloseButton() {
		if (shareCampaignView != null) {
			ListView collectionListView = (ListView) getView().findViewById(R.id.lanvotec_collections_listview);
			collectionListView.removeHeaderView(shareCampaignView);
			shareCampaignView = null;
		}
	}

	@Override
	protected View createView(Context context) {
		// The footer is added before any adapter is set, starts with the no-more-topic text, and
		// gets no click listener.
		View root = super.createView(context);
		listView = (ListView) root.findViewById(R.id.lanvotec_collections_listview);
		LayoutInflater inflater = ((Activity) AppContext.getContext()).getLayoutInflater();
		View footer = inflater.inflate(R.layout.lanvotec_adapterview_footer, null);
		footer.setVisibility(View.VISIBLE);
		footer.setOnClickListener(null);
		footerText = (TextView) footer.findViewById(R.id.lanvotec_footerview_text);
		footerText.setVisibility(View.VISIBLE);
		footerText.setText(R.string.kt_no_more_topic);
		listView.addFooterView(footer);
		// The detail request starts as soon as the view exists, so loading begins before the page
		// is shown.
		showFooter();
		return root;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("source_page", sourceFromParams);
		data.put("collection_id", collection.collectionId);
		Analytics.forwardEvent(AppContext.getContext(), "collection_view", data);
	}

	@Override
	protected void handleNotification(Notification notification) {
		super.handleNotification(notification);
		if (notification.hasName("kt.deletedtopic")) {
			// a deleted topic needs no header update
		} else if (notification.hasName("kt.likedtopic")) {
			if (previousCollection != null) {
				// The count is adjusted on the object kept from before the last reload and on the
				// collection the header shows. The header is then told to refresh.
				previousCollection.likeCount++;
			}
			if (collection != null) {
				collection.likeCount++;
			}
			if (!isReleased() && collectionHeader != null) {
				collectionHeader.onAction(1, 0, null);
			}
		} else if (notification.hasName("kt.unlikedtopic")) {
			// Mirrors the like branch, decrementing instead of incrementing.
			if (previousCollection != null) {
				previousCollection.likeCount--;
			}
			if (collection != null) {
				collection.likeCount--;
			}
			if (!isReleased() && collectionHeader != null) {
				collectionHeader.onAction(1, 0, null);
			}
		}
	}

	@Override
	public void onItemAction(ListItem item, int actionId, Object args) {
		Intent intent = null;
		switch (actionId) {
		case 0:
			PageUtils.openUserPage(this, args);
			break;
		case 1: {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("mode", args);
			TopicReplyPage replyPage = new TopicReplyPage(getContext(), intent, params);
			showPageWithAnim(getContext(), replyPage);
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("collection_id", collectionId);
			data.put("topic_id", ((Topic) args).topicId);
			Analytics.forwardEvent(getContext(), "collection_topic_view", data);
			break;
		}
		case 50:
			String imageUrl = (String) args;
			TopicActionHelper.previewImage(imageUrl, listView, CollectionDetailsController.this, true);
			break;
		}
	}

	@Override
	protected void onConfigReady(BasePage.PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.lanvotec_collections_detail_layout;
		config.pageName = "collection";
		config.trackPageView = true;
	}

	@Override
	protected String[] getEventNames() {
		String[] eventnames = { "kt.deletedtopic", "kt.likedtopic", "kt.unlikedtopic" };
		return eventnames;
	}

	@Override
	protected View createTitleBar(Context context) {
		Activity activity = (Activity) context;
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		options.title = context.getString(R.string.kt_collection);
		options.showBackButton = true;
		options.showClose = true;
		if (shareEnabled) {
			int iconId = R.drawable.lanvotec_icon_share;
			options.addButton(iconId, new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					if (collection == null) {
						Tools.showToast(R.string.kt_content_already_removed);
					} else if (!Tools.isFastClick()) {
						share();
					}
				}
			});
		}
		View titlebar = TitleBarFactory.createTitleBar(context, this, options);
		return titlebar;
	}

	@Override
	public void release(Context context) {
		collection = null;
		collectionHeader = null;
		super.release(context);
	}

	@Override
	public int[] getClickableIds() {
		int[] ret = { (R.id.lanvotec_collections_listview) };
		return ret;
	}

	@Override
	public void onStart(Context context) {
		super.onStart(context);
	}

	@Override
	public void onStop(Context context) {
		super.onStop(context);
	}

	@Override
	protected void updateStatusBarMargin() {
		showFooter();
	}

	@Override
	public void onReset() {
		super.onReset();
		refreshing = true;
		showFooter();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			if (shareCampaignView != null) {
				Context context = shareCampaignView.getContext();
				Animation buttonScale = AnimationUtils.loadAnimation(context, R.anim.kt_button_scale);
				TextView buttonView = (TextView) shareCampaignView.findViewById(R.id.kt_item_sharecampaign_button);
				buttonView.startAnimation(buttonScale);
			}
			break;
		}
		return super.handleMessage(msg);
	}
}

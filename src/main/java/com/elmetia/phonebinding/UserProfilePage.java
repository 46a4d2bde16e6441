/*
 * Builds and runs a profile screen for either the logged-in user (isMyProfile) or another player.
 * The constructor resolves the profile, and onViewCreated runs showFooter: findViews builds the
 * entry list from hideFooter, updateCloseButton starts loadProfile, and updateNewMsgBadges sets
 * the unread flags. loadProfile stores the fetched UserModel in profileData, runs refreshProfile
 * to push counts into the list entries and settle the friend button, then calls loadGames to fill
 * the horizontal games strip. Notifications listed by getEventNames, friend requests and onReset
 * all feed back into that same path. For the own profile, getProfile reads LoginManager instead of
 * profileData, so both must stay in step.
 */
package com.elmetia.phonebinding;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.NetCacheHelper;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.elmetia.account.api.AccountApi;
import com.elmetia.adapter.HotGameAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ConnectionCheck;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ListPage;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.topic2.DialogUtils;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.friends.FriendUpdatesPage;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Badge;
import com.elmetia.model.Game;
import com.elmetia.model.ImageData;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserModel;
import com.elmetia.model.UserStatus;
import com.elmetia.net.NetRequests.RequestOptions;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.draft.DraftManager;
import com.elmetia.draft.TopicDraft;
import com.elmetia.topic.DraftsListController;
import com.elmetia.topic.TopicActionHelper;
import com.elmetia.topic.UserContentController;
import com.elmetia.ui.profile.UserProfileAdapter;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.PopupMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

/**
 * Profile page of the logged-in user or of another player.
 */
public class UserProfilePage extends ListPage implements ActionListener, Observer {
    
	private View		    usernameLayout;
	private View			gamesLayout;
	private TextView         usernameView;
	private TextView         nameView;			
	private ImageView        sexView;				
	private TextView         gamesTitleView;		
	private ImageView        avatarView;			
	private TextView         friendStatusView;		
	private HorizontalListView gamesList;			
	/**
	 * Public static flag, set elsewhere; this page only clears it when the own profile opens the
	 * friends list.
	 */
	public static boolean	friendsChanged;		
	/**
	 * Set by onReset and consumed by the next loadProfile, which turns the cache off for that one
	 * request and then clears the flag.
	 */
	private boolean		     forceRefresh;		
	/**
	 * 0 means not friends (button "add"), 1 friends (button hidden), 2 invited (button disabled),
	 * 3 is used when the viewed player is the logged-in user; any other value hides the button.
	 */
	private int			     friendStatus;			
	private boolean          isMyProfile;			
	/**
	 * Ignored by getProfile on the own profile, where the login user is read instead.
	 */
	private UserModel        profileData;			
	/**
	 * Created once by setupGameClickListener; release nulls it.
	 */
	private AdapterView.OnItemClickListener gameClickListener;	

	/**
	 * params must be non-null. Without a "mode" entry, another player's profile needs an intent
	 * whose "page-params" list holds the user id first; otherwise the lookup at get(0) fails.
	 */
	public UserProfilePage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);

		profileData = (UserModel) params.get("mode");
		// A null intent is treated as another player's profile.
		isMyProfile = (intent != null) ? intent.getBooleanExtra("is_myprofile", false) : false;

		if (profileData == null) {
			if (isMyProfile) {
				profileData = LoginManager.getLoginUser();
			} else {
				// Only the id is known here; nickname, counts and the rest arrive later through
				// loadProfile.
				ArrayList<String> argsArray = intent.getStringArrayListExtra("page-params");
				UserModel profile = new UserModel();
				profile.userId = argsArray.get(0);
				profileData = profile;
			}
		}

		// The view event is logged only for other players' profiles, with "from" set to "others".
		if (!isMyProfile) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("from", "others");
			com.elmetia.analytics.Analytics.logEvent(getContext(), "elmetia_community_view_userprofile", data);
		}
	}

	/**
	 * The order matters: findViews creates gamesTitleView, sexView and the list adapter, which
	 * updateCloseButton and updateNewMsgBadges then use. Because onViewCreated and
	 * updateStatusBarMargin both call this, the list adapter is rebuilt and the profile reloaded
	 * on each call.
	 */
	private void showFooter() {
		findViews();
		updateCloseButton();
		updateNewMsgBadges();
	}

	/**
	 * Returns the list entries in display order. Each Badge's total is the entry id, later used as
	 * the item key by findItem and onItemAction; unread holds the icon and mentions the label.
	 * Example: own profile with community and friends on and video off yields ids 1,2,3,6,4,5,9
	 * (seven rows); another player with community on yields 2,3,6,4.
	 */
	private List<Badge> hideFooter() {
		List<Badge> fragments = new ArrayList<Badge>();
		Badge fragmentInfo = null;
		if (SdkConfig.communityEnabled && isMyProfile) {
			fragmentInfo = new Badge();
			fragmentInfo.total = 1;
			fragmentInfo.unread = R.drawable.lanvotec_icon_newstatus;
			fragmentInfo.mentions = R.string.kt_reply_notify;
			fragments.add(fragmentInfo);
		}

		if (SdkConfig.communityEnabled) {
			fragmentInfo = new Badge();
			fragmentInfo.total = 2;
			fragmentInfo.unread = R.drawable.lanvotec_icon_topic;
			fragmentInfo.mentions = R.string.kt_topics;
			fragments.add(fragmentInfo);
		}

		if (SdkConfig.communityEnabled) {
			fragmentInfo = new Badge();
			fragmentInfo.total = 3;
			fragmentInfo.unread = R.drawable.lanvotec_icon_reply_large;
			fragmentInfo.mentions = R.string.kt_profile_reply;
			fragments.add(fragmentInfo);
		}
		
		if (SdkConfig.communityEnabled) {
			fragmentInfo = new Badge();
			fragmentInfo.total = 6;
			fragmentInfo.unread = R.drawable.lanvotec_icon_favorite_large_selected;
			fragmentInfo.mentions = R.string.kt_favorite;
			fragments.add(fragmentInfo);
		}

		if (SdkConfig.communityEnabled) {
			fragmentInfo = new Badge();
			fragmentInfo = new Badge();
			fragmentInfo.total = 4;
			fragmentInfo.unread = R.drawable.lanvotec_icon_like_selected;
			fragmentInfo.mentions = R.string.kt_likes;
			fragments.add(fragmentInfo);
		}

		if (SdkConfig.friendsEnabled && isMyProfile) {
			fragmentInfo = new Badge();
			fragmentInfo.total = 5;
			fragmentInfo.unread = R.drawable.lanvotec_friendupdates;
			fragmentInfo.mentions = R.string.kt_friend_updates;
			fragments.add(fragmentInfo);
		}

		if (SdkConfig.communityEnabled && SdkConfig.FeatureFlags.isVideoEnabled() && isMyProfile) {
			fragmentInfo = new Badge();
			fragmentInfo.total = 8;
			fragmentInfo.unread = R.drawable.lanvotec_icon_inreview;
			fragmentInfo.mentions = R.string.kt_in_review;
			fragments.add(fragmentInfo);
		}

		if (SdkConfig.communityEnabled && isMyProfile) {
			fragmentInfo = new Badge();
			fragmentInfo.total = 9;
			fragmentInfo.unread = R.drawable.lanvotec_icon_draft;
			fragmentInfo.mentions = R.string.kt_drafts;
			fragments.add(fragmentInfo);
		}

		return fragments;
	}

	/**
	 * Looks up the views from the page body and installs a fresh ItemAdapter on the listView field
	 * inherited from ListPage.
	 */
	private void findViews() {
		View body = getView();
		listView = (ListView) body.findViewById(R.id.kt_list);
		listView.setFocusable(false);
		avatarView = (ImageView) body.findViewById(R.id.kt_item_avatar);
		nameView = (TextView) body.findViewById(R.id.kt_item_title);
		ViewGroup bannerArea = (ViewGroup) body.findViewById(R.id.kt_profile_ad_layout);

		// The friend button exists only on other players' profiles. It starts hidden until
		// updateFriendStatus decides what it shows.
		if (!isMyProfile) {
			if (SdkConfig.friendsEnabled) {
				friendStatusView = (TextView) body.findViewById(R.id.lanvotec_profile_friend_status);
				friendStatusView.setVisibility(View.GONE);
			} else {
				body.findViewById(R.id.lanvotec_profile_friend_status).setVisibility(View.GONE);
			}
		} 

		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (Badge badge : hideFooter()) {
			UserProfileAdapter profileAdapter = new UserProfileAdapter(this, badge);
			items.add(profileAdapter);
				
		
			// The drafts entry (id 9) starts with the total number of drafts, passed with action
			// 2, the same action refreshProfile uses for counts. onResume later replaces this with
			// only the drafts whose status is 0.
			switch (badge.total) {
				case 9:
					profileAdapter.onAction(2, DraftManager.getDrafts().size(), null);
					break;
			}
		}

		ItemAdapter itemAdapter = new ItemAdapter(getContext(), listView, items);
		listView.setAdapter(itemAdapter);
		// Must run after setAdapter, since the height is computed from the adapter's row count.
		updateListHeight();

		gamesList = (HorizontalListView) body.findViewById(R.id.lanvotec_profile_games_list);

		gamesTitleView = (TextView) body.findViewById(R.id.lanvotec_profile_games_list_title);
		sexView = (ImageView) body.findViewById(R.id.lanvotec_profile_sex_image);

		usernameLayout = body.findViewById(R.id.lanvotec_profile_username_layout);
		gamesLayout = body.findViewById(R.id.lanvotec_profile_games_layout);
		usernameView = (TextView) body.findViewById(R.id.lanvotec_user_profile_username);
	}

	/**
	 * Gives the list a fixed height of rows times the minimum item height, written into its
	 * current layout params. Example: 7 rows at 48 px each gives 336 px. It does nothing if no
	 * ItemAdapter is attached yet.
	 */
	private void updateListHeight() {
		ItemAdapter listAdapter = ItemAdapter.from(listView);
		if (listAdapter != null) {
			int panelHeight = getContext().getResources().getDimensionPixelSize(R.dimen.lanvotec_listitem_minheight);
			int listHeight = listAdapter.getCount() * panelHeight;
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = listHeight;
		}
	}

	/**
	 * Needs a logged-in user, since it reads the login user's id; callers check isLoggedIn first.
	 * The returned tag is registered with addRequestTag, as every request in this page is.
	 */
	private void requestFriendStatus() {
		if (SdkConfig.friendsEnabled) {
			int reqTag = FriendApi.showFriendship(LoginManager.getLoginUser().userId, getProfile().userId, new KTNetRequestAdapter() {

				@Override
				public void onFinish(KTNetRequest req, boolean rst, Object data, Object error) {
					if (rst) {
						UserStatus status = (UserStatus) data;
						if (status != null) {
							friendStatus = status.status;

							// Only a confirmed friendship (status 1) shows the friends entry, id
							// 7, on another player's profile.
							if (friendStatus == 1) {
								// if is friend, then add friend number
								ItemAdapter listAdapter = ItemAdapter.from(listView);
								if (listAdapter != null) {
									UserProfileAdapter friendItem = (UserProfileAdapter) listAdapter.findItem(String.valueOf(7));
									// The null check keeps the entry from being added twice when
									// the status is fetched again after a login change or a
									// refresh.
									if (friendItem == null) {
										Badge bgi = new Badge();
										bgi.unread = R.drawable.lanvotec_his_friend_icon;
										bgi.mentions = R.string.kt_friends;
										bgi.total = 7;

										friendItem = new UserProfileAdapter(UserProfilePage.this, bgi);

										listAdapter.addItem(friendItem);

										// The list height has to be recomputed because a row was
										// added.
										updateListHeight();
										listAdapter.refresh();
									}
								}
							}
							updateFriendStatus(friendStatus);
						} else {
							// This runs only when the request succeeded but returned no status; a
							// failed request shows nothing.
							PageUtils.showErrorToast(error);
						}
					}
				}
			});
			addRequestTag(reqTag);
		}
	}

	/**
	 * Installs the click listener only once, because later calls from updateGames find
	 * gameClickListener already set.
	 */
	private void setupGameClickListener() {
		if (gameClickListener == null) {
			gameClickListener = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// The adapter's items are the HotGameAdapter wrappers built in updateGames,
					// and getData gives back the Game. A Game without a download URL ignores the
					// click.
					HotGameAdapter gameAdapter = (HotGameAdapter) gamesList.getAdapter().getItem(position);
					if (gameAdapter != null) {
						Game game = (Game) gameAdapter.getData();
						if (game != null) {
							String url = game.downloadUrl;
							if (url != null) {
								HashMap<String, Object> params = new HashMap<String, Object>();
								if (isMyProfile) {
									params.put("from", "self");
								} else {
									params.put("from", "others");
								}

								// The click is logged with "from" set to "self" or "others" before
								// the URL opens.
								com.elmetia.analytics.Analytics.logEvent(AppContext.getContext(), "elmetia_cross_promotion_profile", params);

								Analytics.openUrl(url);
							}
						}
					}
				}
			};
			gamesList.setOnItemClickListener(gameClickListener);
		}
	}

	/**
	 * Runs only when requireLogin returns true. The loading state is ended with cancelLoading in
	 * the callback.
	 */
	private void sendFriendInvite() {
		if (PageUtils.requireLogin(this, null)) {
			hideLoading();
			int reqTag = FriendApi.requestFriendship(getProfile().userId, new KTNetRequestAdapter() {

				@Override
				public void onFinish(KTNetRequest req, boolean rst, Object data, Object error) {
					cancelLoading();
					if (rst) {
						// Other pages learn of the invite through this notification, which carries
						// the profile; the button then switches to status 2, "invited" and
						// disabled.
						Notification n = new Notification("kt.friend.invi.sent");
						n.obj = getProfile();
						NotificationCenter.post(n);
						updateFriendStatus(2);
					} else {
						PageUtils.showErrorToast(error);
					}
				}
			});

			addRequestTag(reqTag);
		}
	}

	/**
	 * Casts the context to an Activity for the dialog. The removal request is sent only after the
	 * user confirms and requireLogin passes.
	 */
	private void confirmDeleteFriend() {
		if (SdkConfig.friendsEnabled) {
			Activity activity = (Activity) getContext();

			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (PageUtils.requireLogin(UserProfilePage.this, null)) {
						hideLoading();
						int reqTag = FriendApi.removeFriendship(getProfile().userId, new KTNetRequestAdapter() {

							@Override
							public void onFinish(KTNetRequest req, boolean rst, Object data, Object error) {
								cancelLoading();
								if (rst) {
									// Resets the button to "add as friend" and posts the profile
									// with "kt.friend.delete" so other pages can react.
									updateFriendStatus(0);
									Notification n = new Notification("kt.friend.delete");
									n.obj = getProfile();
									NotificationCenter.post(n);
								} else {
									PageUtils.showErrorToast(error);
								}
							}
						});

						addRequestTag(reqTag);
					}
				}
			};

			// The warning text is formatted with the player's nickname as its single argument.
			DialogUtils.showConfirmDialog(activity, null, Analytics.format(activity.getString(R.string.kt_warning_delete_friend), new Object[] { getProfile().nickname }), l, true);
		}
	}

	/**
	 * Gender 1 shows the male icon and 2 the female icon. Any other value leaves the icon
	 * unchanged.
	 */
	private void updateSexIcon() {
		if (sexView != null && getProfile() != null) {
			if (getProfile().gender == 1) {
				sexView.setBackgroundResource(R.drawable.lanvotec_male);
			} else if (getProfile().gender == 2) {
				sexView.setBackgroundResource(R.drawable.lanvotec_female);
			}
		}
	}

	/**
	 * Replaces the games strip with items, each of which must be a Game. On the first page (per
	 * offset) a new adapter is set; on later pages the existing adapter is cleared and refilled,
	 * so rows are replaced rather than appended. An empty or null list hides only the title.
	 */
	private void updateGames(final ArrayList<JsonParsable> items, final int offset) {
		Activity activity = (Activity) getContext();
		ItemAdapter itemAdapter;
		ArrayList<ListItem> gameItmes = new ArrayList<ListItem>();
		gamesList = (HorizontalListView) getView().findViewById(R.id.lanvotec_profile_games_list);
		gameItmes.clear();
		// A null list is treated like an empty one, so size is 0.
		int size = items == null ? 0 : items.size();

		if (size > 0) {
			gamesTitleView.setVisibility(View.VISIBLE);
			gamesLayout.setVisibility(View.VISIBLE);
		} else {
			gamesTitleView.setVisibility(View.GONE);
		}

		for (int i = 0; i < size; i++) {
			gameItmes.add(new HotGameAdapter((Game) items.get(i)));
		}

		// offset is the value captured when the request was sent, not the current one.
		if (!isFirstPage(offset)) {
			itemAdapter = (ItemAdapter) gamesList.getAdapter();
			itemAdapter.clear();
			itemAdapter.addItems(gameItmes);
		} else {
			itemAdapter = new ItemAdapter(activity, gamesList, gameItmes);
			gamesList.setAdapter(itemAdapter);
		}

		setupGameClickListener();
	}

	/**
	 * Can return null on the own profile when nobody is logged in, and callers such as loadProfile
	 * and updateAvatar check for that.
	 */
	private UserModel getProfile() {
		return isMyProfile ? LoginManager.getLoginUser() : profileData;
	}

	/**
	 * The own profile stops early if no user is logged in. Another player's profile expects
	 * profileData to be set, which the constructor ensures.
	 */
	private void updateAvatar() {
		if (isMyProfile) {
			if (getProfile() == null) {
				return;
			}
		}

		// An empty head URL shows the default head image and removes the click handler, so no
		// preview opens.
		if (!TextUtils.isEmpty(getProfile().headUrl)) {

			avatarView.setOnClickListener(new ThrottledClickListener()
			{
				@Override
				public void onThrottledClick(View v)
				{
					final ImageData imgData = new ImageData();
					imgData.url = getProfile().headUrl;

					Intent args = new Intent();
					HashMap<String, Object> params = new HashMap<String, Object>();
					
					args.putExtra("image_isPreview", true);
					
					// The gallery's download option is turned off for other players' avatars
					// unless the logged-in viewer is that same player.
					if (!isMyProfile) {
						if (LoginManager.isLoggedIn()) {
							if (!profileData.isCurrentUser()) {
								args.putExtra("is_show_download", false);
							}
						} else {
							args.putExtra("is_show_download", false);
						}
					}

					params.put("image_single_url", imgData);
					PageUtils.showImageGallery(args, params, UserProfilePage.this);
				
				}
				
			});
			
			// The own avatar comes straight from the login user's bitmap. Others are loaded as a
			// square thumbnail of ImageConfig.thumbnailSize.
			if (isMyProfile) {
				UserModel u = LoginManager.getLoginUser();
				avatarView.setImageBitmap(u.getAvatar());
			} else {
				BitmapCacheManager.getThumbnailCache().load(com.elmetia.tools.Tools.getThumbnailUrl(getProfile().headUrl, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize), new ImageLoadListener() {

					@Override
					public void onLoadFinished(String url, Bitmap bm) {
						// The load finishes asynchronously, so a null bitmap or an already
						// released page (avatarView nulled) is skipped.
						if (bm != null && !isReleased()) {
							avatarView.setImageBitmap(bm);
						}
					}

					@Override
					public void onLoadStarted(String url) {

					}
				});
			}
		} else {
			avatarView.setImageResource(R.drawable.lanvotec_default_icon_head);
			avatarView.setOnClickListener(null);
		}
	}

	/**
	 * Each own-profile row gets action 1 with 1 or 0, depending on one ConnectionCheck flag bit: 8
	 * for replies (id 1), 16 for likes (4), 512 for drafts (9) and 1024 for in-review (8). Rows 1
	 * and 9 exist only when isMyProfile and community are on, which the outer check requires.
	 */
	private void updateNewMsgBadges() {
		if (isMyProfile && SdkConfig.communityEnabled) {
			if (SdkConfig.communityEnabled) {
				ItemAdapter listAdapter = ItemAdapter.from(listView);
				if (listAdapter != null) {
					ListItem reply = listAdapter.findItem(String.valueOf(1));
					reply.onAction(1, ConnectionCheck.isFlagSet(8) ? 1 : 0, null);
					reply.refreshView(listView);
					ListItem itemLike = listAdapter.findItem(String.valueOf(4));
					itemLike.onAction(1, ConnectionCheck.isFlagSet(16) ? 1 : 0, null);
					itemLike.refreshView(listView);

					ListItem itemDraft = listAdapter.findItem(String.valueOf(9));
					itemDraft.onAction(1, ConnectionCheck.isFlagSet(512) ? 1 : 0, null);
					itemDraft.refreshView(listView);

					// Entry 8 is built only when video is enabled, so it is looked up only then.
					if (SdkConfig.FeatureFlags.isVideoEnabled()) {
						ListItem itineview = listAdapter.findItem(String.valueOf(8));
						itineview.onAction(1, ConnectionCheck.isFlagSet(1024) ? 1 : 0, null);
						itineview.refreshView(listView);
					}
				}
			}
		}
	}

	/**
	 * Both friend feature checks and friendStatusView are needed; the view is assigned in
	 * findViews only for other players' profiles. Status 2 also disables the button.
	 */
	private void updateFriendStatus(int status) {
		if (SdkConfig.friendsEnabled) {
			friendStatus = status;

			friendStatusView.setVisibility(View.VISIBLE);
			switch (friendStatus) {
				case 0:
					friendStatusView.setText(R.string.kt_add_as_friend); 
					break;
				case 1:
					friendStatusView.setVisibility(View.GONE);
					break;
				case 2:
					friendStatusView.setText(R.string.kt_invited); 
					friendStatusView.setEnabled(false);		
					break;
				default:
					friendStatusView.setVisibility(View.GONE);
					break;
			}
		}
	}

	/**
	 * position is the content type handed to UserContentController. onItemAction maps row 1 to 3,
	 * row 2 to 1, row 3 to 2 and row 8 to 4.
	 */
	private void openSubPage(int position) {
		HashMap<String, Object> extra = new HashMap<String, Object>();
		extra.put("mode", getProfile());
		Intent args = new Intent();
		args.putExtra("is_myprofile", isMyProfile);
		args.putExtra("type", position);
		UserContentController userContentController = new UserContentController(getContext(), args, extra);
		showPageWithAnim(getContext(), userContentController);
	}

	/**
	 * Pushes the latest counts into the rows with action 2: topics to 2, replies to 3, likes
	 * received to 4, favorites to 6, and pending videos to 8 on the own profile when video is on.
	 * After that it settles the friend button.
	 */
	private void refreshProfile(boolean animated) {
		updateAvatar();
		nameView.setText(getProfile().nickname);
		ItemAdapter listAdapter = ItemAdapter.from(listView);
		if (listAdapter != null) {

			if (SdkConfig.communityEnabled) {
				listAdapter.findItem(String.valueOf(2)).onAction(2, getProfile().topicCount, null);

				listAdapter.findItem(String.valueOf(3)).onAction(2, getProfile().replyCount, null);

				listAdapter.findItem(String.valueOf(4)).onAction(2, getProfile().beLikedCount, null);

				listAdapter.findItem(String.valueOf(6)).onAction(2, getProfile().favoriteCount, null);

				if (SdkConfig.FeatureFlags.isVideoEnabled() && isMyProfile) {

					listAdapter.findItem(String.valueOf(8)).onAction(2, getProfile().videoWaitingCount, null);
				}
			}

			if (SdkConfig.friendsEnabled && !isMyProfile) {
				// Row 7 exists only after requestFriendStatus found a friendship, so it may be
				// missing here.
				ListItem userFriendItem = listAdapter.findItem(String.valueOf(7));
				if (userFriendItem != null) {
					userFriendItem.onAction(2, getProfile().friendCount, null);
				}
			}

			listAdapter.refresh();
		}

		// Logged out shows "add as friend" (0). Viewing yourself uses 3, which hides the button.
		// Otherwise the real status is fetched.
		if (SdkConfig.friendsEnabled && !isMyProfile) {
			if (!LoginManager.isLoggedIn()) {
				updateFriendStatus(0);
			} else {
				if (getProfile().isCurrentUser()) {
					updateFriendStatus(3);
				} else {
					requestFriendStatus();
				}
			}
		}
	}

	/**
	 * Sets the games title to "games played by" me or "other player", starts a cached loadProfile
	 * and shows the gender icon from whatever profile data is held now. That icon is set again by
	 * updateSexIcon once the fetched profile arrives.
	 */
	private void updateCloseButton() {
		final Activity activity = (Activity) getContext();

		if (isMyProfile) {
			String template = activity.getString(R.string.kt_player_playing_games);
			gamesTitleView.setText(Analytics.format(template, new Object[] { activity.getString(R.string.kt_me) }));
			loadProfile(false);
		} else {
			String template = activity.getString(R.string.kt_player_playing_games);
			gamesTitleView.setText(Analytics.format(template, new Object[] { activity.getString(R.string.kt_other_player) }));
			loadProfile(false);
		}

		if (getProfile() != null && getProfile().gender == 1) {
			sexView.setBackgroundResource(R.drawable.lanvotec_male);
		} else if (getProfile() != null && getProfile().gender == 2) {
			sexView.setBackgroundResource(R.drawable.lanvotec_female);
		}
	}

	/**
	 * Runs only when KTBaseInfo switch 2 is on. The offset is read before sending so the callback
	 * compares against the page that was requested.
	 */
	private void loadGames(boolean cacheEnabled) {
		if (KTBaseInfo.isSwitchOn(2)) {
			final int offset = getOffset();
			RequestOptions options = RequestOptions.obtain();
			options.cacheEnabled = cacheEnabled;
			int reqTag = FriendApi.listUserGames(options, getProfile().userId, new KTNetRequestAdapter() {

				@Override
				public void onFinish(KTNetRequest req, boolean rst, Object data, Object error) {
					// The page may have been released while the request ran, and its views are
					// null then.
					if (isReleased()) {
						return;
					}
					if (rst) {
						Paginator games = (Paginator) data;
						if (games != null) {
							ArrayList<JsonParsable> items = games.getItems();
							updateGames(items, offset);
						} else {
							PageUtils.showErrorToast(error);
						}
					}
				}
			});
			addRequestTag(reqTag);
		}
	} 

	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		if (rootView != null) {
			hideLoading();
			showFooter();
		} 
	}

	/**
	 * The friend button acts on the current friendStatus: 0 sends an invite, 1 asks to remove the
	 * friend, and 2 does nothing. The profile area opens settings only on the own profile.
	 */
	@Override
	public void onClickedView(View v) {
		int id = v.getId();

		if (id == R.id.lanvotec_profile_friend_status) {
			if (friendStatus == 0) {
				sendFriendInvite();
			} else if (friendStatus == 1) {
				confirmDeleteFriend();
			} else if (friendStatus == 2) {
				// disabled
			}
		} else if (id == R.id.kt_profile && isMyProfile) {
			ProfileSettingPage profilePage = new ProfileSettingPage(getContext(), null, null);
			showPageWithAnim(getContext(), profilePage);
		} 
	}

	/**
	 * Reacts to the names returned by getEventNames, which lists them only for the own profile.
	 */
	@Override
	public void handleNotification(Notification notification) {
		super.handleNotification(notification);
		if ("kt.loginstatus.changed".equals(notification.name)) {
			if (isMyProfile) {
				// Defers the rebuild to handleMessage with message 1 instead of doing it inline.
				getHandler().sendEmptyMessage(1);
			} else {
				if (SdkConfig.friendsEnabled) {
					if (LoginManager.isLoggedIn()) {
						if (profileData.isCurrentUser()) {
							updateFriendStatus(3);
						} else {
							requestFriendStatus();
						}
					} else {
						updateFriendStatus(0);
					}
				}
			}
		} else if ("kt.email.bind.success".equals(notification.name) || "kt.phone.bind.success".equals(notification.name)) {		
			replaceTitleBar();
		} else if (notification.hasName("kt.newmsgstatus.changed")) {
			updateNewMsgBadges();
		} else if (notification.hasName("kt.nickname.changed")) {
			if (isMyProfile && LoginManager.getLoginUser() != null) {
				// Clears the cached profile response so the next loadProfile returns the new value
				// instead of the old one; the gender and avatar branches below do the same.
				NetCacheHelper.clearCache(AccountApi.getProfilePath());
				nameView.setText(LoginManager.getLoginUser().nickname);
			}
		} else if (notification.hasName("kt.username.changed")) {
			if (isMyProfile && LoginManager.getLoginUser() != null) {
				NetCacheHelper.clearCache(AccountApi.getProfilePath());
				loadProfile(false);
				usernameView.setText(" " + LoginManager.getLoginUser().username);
			}
		} else if (notification.hasName("kt.gender.changed")) {
			if (isMyProfile) {
				NetCacheHelper.clearCache(AccountApi.getProfilePath());
				updateSexIcon();
			}
		} else if (notification.hasName("kt.avatar.changed")) {
			if (isMyProfile) {
				NetCacheHelper.clearCache(AccountApi.getProfilePath());
				updateAvatar();
			}
		} else if (notification.hasName("kt.deletedtopic") || notification.hasName("kt.deletedreply")) {
			loadProfile(false);
		} else if (notification.hasName("kt.favoritedtopic")) {
			// The favorite count is adjusted locally instead of being refetched, then shown
			// through refreshProfile.
			profileData.favoriteCount += 1;
			refreshProfile(true);
		} else if (notification.hasName("kt.unfavoritedtopic")) {
			profileData.favoriteCount -= 1;
			refreshProfile(true);
		} 
	}

	/**
	 * Only action 0 with an item key parsed as an integer row id is handled: 1 replies, 2 topics,
	 * 3 own replies, 4 likes, 5 friend updates, 6 favorites, 7 friends, 8 in review, 9 drafts.
	 */
	@Override
	public void onItemAction(ListItem item, int action, Object data) {
		switch (action) {
			case 0: {
				int id = Integer.parseInt(item.getKey());
				switch (id) {
					case 1:
						openSubPage(3);
						break;
					case 2:
						openSubPage(1);
						break;
					case 3:
						openSubPage(2);
						break;
					case 4: {
						Intent args = new Intent();
						HashMap<String, Object> extra = new HashMap<String, Object>();
						args.putExtra("is_myprofile", isMyProfile);
						extra.put("mode", getProfile());
						UserLikesPage likesPage = new UserLikesPage(AppContext.getContext(), args, extra);
						showPageWithAnim(AppContext.getContext(), likesPage);
						break;
					}
					case 5:
						if (SdkConfig.friendsEnabled) {
							FriendUpdatesPage updatesPage = new FriendUpdatesPage(AppContext.getContext(), null, null);
							showPageWithAnim(AppContext.getContext(), updatesPage);
						}
						break;
					case 6: {
						Intent args = new Intent();
						args.putExtra("is_myprofile", isMyProfile);
						FavoritedTopicsPage favoritesPage = new FavoritedTopicsPage(AppContext.getContext(), args, getProfile().userId);
						showPageWithAnim(AppContext.getContext(), favoritesPage);
						break;
					}
					case 7:
						if (SdkConfig.friendsEnabled) {
							Intent args = new Intent();
							args.putExtra("is_myprofile", isMyProfile);
							HashMap<String, Object> extra = new HashMap<String, Object>();
							// The friends page receives the profile under "model", unlike the
							// "mode" key used by the other pages.
							extra.put("model", getProfile());
							FriendsPage friendsPage = new FriendsPage(AppContext.getContext(), args, extra);
							showPageWithAnim(AppContext.getContext(), friendsPage);
							if (isMyProfile) {
								friendsChanged = false;
							}
						}
						break;
					case 8:
						openSubPage(4);
						break;
					case 9: {
						DraftsListController draftsPage = new DraftsListController(getContext(), null, null);
						showPageWithAnim(getContext(), draftsPage);
						break;
					}
					default:
						break;
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	protected void onConfigReady(final PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.lanvotec_user_profile_layout;
		config.pageName = isMyProfile ? "my_profile" : "user_profile";
		int profileViewId = -1;
		if (isMyProfile) {
			profileViewId = R.id.kt_profile;
		}
		config.trackPageView = true;
		config.clickableIds = new int[] { R.id.lanvotec_profile_friend_status, profileViewId };

	}

	/**
	 * Returns no names for another player's profile. The bind events are added only while the own
	 * email or phone number is still empty, and the community events only when community is on.
	 */
	@Override
	protected String[] getEventNames() {
		List<String> eventNames = new ArrayList<String>();
		if (isMyProfile) {
			if (TextUtils.isEmpty(getProfile().email)) {
				eventNames.add("kt.email.bind.success");
			} 

			if (TextUtils.isEmpty(getProfile().phoneNumber)) {
				eventNames.add("kt.phone.bind.success");
			}

			eventNames.add("kt.loginstatus.changed");
			eventNames.add("kt.newmsgstatus.changed");
			eventNames.add("kt.nickname.changed");
			eventNames.add("kt.username.changed");
			eventNames.add("kt.gender.changed");
			eventNames.add("kt.avatar.changed");

			if (SdkConfig.communityEnabled) {

				eventNames.add("kt.deletedtopic");
				eventNames.add("kt.deletedreply");
				eventNames.add("kt.favoritedtopic");
				eventNames.add("kt.unfavoritedtopic");
			}
		}

		String[] array = new String[eventNames.size()];
		eventNames.toArray(array);

		return array;
	}

	@Override
	protected View createTitleBar(final Context context) {
		final TitleBarFactory.TitleBarOptions titleOptions = new TitleBarFactory.TitleBarOptions();
		if (isMyProfile) {
			titleOptions.addButton(R.drawable.lanvotec_setting_btn_icon, new ThrottledClickListener()
			{
				@Override
				public void onThrottledClick(View v)
				{
					ProfileSettingPage profilePage = new ProfileSettingPage(context, null, null);
					showPageWithAnim(context, profilePage);
				}
				
			});
			
			titleOptions.title = context.getString(R.string.kt_me); 
		} else {
			titleOptions.addButton(R.drawable.lanvotec_more, new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					final PopupMenuHelper.PopupMenuOptions popOptions = new PopupMenuHelper.PopupMenuOptions();
					popOptions.anchorView = v;
					popOptions.gravity = Gravity.TOP | Gravity.RIGHT;
					PopupMenu refPopMenu = new PopupMenu(getContext());
					popOptions.menu = refPopMenu;

					Activity activity = (Activity) getContext();
					activity.getMenuInflater().inflate(R.menu.lanvotec_menu_user, popOptions.menu);

					if (friendStatus != 1) {
						popOptions.menu.removeItem(R.id.kt_menu_release);
					}

					popOptions.itemStyle = new ActionMenu.ActionMenuListener() {

						@Override
						public void onMenuItemClick(ActionMenu menu, MenuItem mnu) {
							int itemId = mnu.getItemId();
							if (itemId == R.id.kt_menu_report) {
								// Reports use profileData, the fetched model of the viewed player.
								TopicActionHelper.reportUser(getContext(), profileData, UserProfilePage.this);
							} else if (itemId == R.id.kt_menu_release) {
								confirmDeleteFriend();
							}
						}

						@Override
						public void onMenuOpened(ActionMenu menu) {

						}
					};

					showPopupMenu(popOptions);
				}
			});

			// show back button
			titleOptions.showBackButton = true;
			titleOptions.title = context.getString(R.string.kt_user_profile); 
		}

		return TitleBarFactory.createTitleBar(getContext(), this, titleOptions);
	}


	@Override
	protected List<Integer> getTouchExcludedIds() {
		return null;
	}

	@Override
	protected boolean isFullScreen() {
		// Only the own profile is shown full screen.
		return isMyProfile;
	}

	@Override
	public void release(Context context) {

		gamesList = null;
		profileData = null;
		avatarView = null;
		nameView = null;
		gamesTitleView = null;
		gameClickListener = null;
		super.release(context);
	}

	/**
	 * Does nothing without a profile. On the own profile a forced refresh (after onReset) bypasses
	 * the cache once; other players' profiles pass null options.
	 */
	protected void loadProfile(final boolean animated) {
		if (getProfile() == null) {
			return;
		}

		RequestOptions options = null;
		if (isMyProfile) {
			options = RequestOptions.obtain();
			options.cacheEnabled = !forceRefresh;
			forceRefresh = false;
		}
		
		int reqTag = AccountApi.getProfile(options, getProfile().userId, new KTNetRequestAdapter() {
			@Override
			public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
				if (isReleased()) {
					return;
				}

				cancelLoading();
				// Ends the pull-to-refresh spinner whether the request succeeded or failed.
				PullRefreshView refreshView = (PullRefreshView) getView().findViewById(R.id.lanvotec_pull_refresh_viewgroup);
				refreshView.onRefreshComplete();
				if (success) {
					UserModel user = (UserModel) result;
					if (user != null) {
						// Keeps the token of the profile held before this response, since the
						// fetched model replaces profileData. On the own profile the login user is
						// updated with the result as well.
						user.userToken = getProfile().userToken;
						profileData = user;

						if (isMyProfile) {
							LoginManager.updateLoginUser(user);
						}

						refreshProfile(animated);
						updateSexIcon();

						// The username row is shown only when a username exists, and is never
						// hidden again here.
						if (!TextUtils.isEmpty(getProfile().username)) {
							usernameLayout.setVisibility(View.VISIBLE);
							usernameView.setText(" " + getProfile().username);
						}
					}

					showContentView();

					// The own profile reuses cached games only if the profile itself came from the
					// cache. Example: pull to refresh sets forceRefresh, so the profile comes from
					// the network, isFromCache is false and the games skip the cache too. Other
					// profiles always allow the cache.
					boolean enableCache = isMyProfile ? request.isFromCache() : true;
					loadGames(enableCache);
				} else {
					PageUtils.showErrorToast(error);
					forceShowContentView();
				}
			}
		});
		addRequestTag(reqTag);
		
	}

	/**
	 * On the own profile with community on, counts only drafts whose status is 0 and shows that
	 * count on row 9, then refreshes the list.
	 */
	@Override
	public void onResume(Context context) {
		super.onResume(context);

		if (isMyProfile) {
			// The draft notification is updated before the count is taken.
			DraftManager.updateDraftNotification(true);

			if (SdkConfig.communityEnabled) {
				int count = 0;
				for (TopicDraft draft : DraftManager.getDrafts()) {
					if (draft.status == 0) {
						count += 1;
					}
				}

				ItemAdapter listAdapter = ItemAdapter.from(listView);
				if (listAdapter != null) {
					ListItem item = listAdapter.findItem(String.valueOf(9));
					item.onAction(2, count, null);
					listAdapter.refresh();
				}
			}
		}
	}

	@Override
	protected void updateStatusBarMargin() {
		// Rebuilds the whole view through showFooter, which also starts another profile load.
		showFooter();
	}

	@Override
	public void onReset() {
		super.onReset();
		// The flag makes this load, and the games load it triggers, skip cached data.
		forceRefresh = true;
		loadProfile(false);
	}
	
    /**
     * Message 1 comes from a login change on the own profile. It builds a title bar when logged in
     * and re-runs onViewCreated to rebuild the page. Every message is still passed to super.
     */
    @Override
   	public boolean handleMessage(Message msg) {
   		switch (msg.what) {
		case 1: {
			if (isMyProfile) {
				if (LoginManager.isLoggedIn()) {
					createTitleBar(AppContext.getContext());
				} 
				onViewCreated(AppContext.getContext(), getView());
			}
			break;
		}
		
		default:
			break;
		}
   		return super.handleMessage(msg);
   	}

}

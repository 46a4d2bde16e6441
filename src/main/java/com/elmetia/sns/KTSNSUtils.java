/*
 * Builds a share-channel popup from the SNS plugins registered for the current region and, when a
 * channel is picked, either posts a friend-invite notification or shares through that channel.
 * Channel keys go into a list with a parallel priority list and a key-to-plugin-name map, and each
 * menu item's id is its index in that list, which is how a click maps back to a channel.
 * shareContent picks the text, app name and link from ShareParams with fallbacks, then reads the
 * channel's image.path.type config to choose how the picture is handed over: as a remote URL, a
 * cached file path or a loaded Bitmap. One callback reports the outcome to the user, to analytics,
 * to the reward service and to the caller's own callback. Channel is a parcelable, JSON-filled
 * record of one channel's settings.
 */
package com.elmetia.sns;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MenuItem;

import com.lanvotec.image.ImageCache;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.AudioFocusManager;
import com.elmetia.core.BindingState;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.RewardCenter;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.GameReward;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.PopupMenu;
import com.elmetia.widget.menu.PopupMenuItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class KTSNSUtils {
	/**
	 * Builds the menu, wires its click handling into options and shows it; options.menu and
	 * options.itemStyle are overwritten here, so any values the caller set in them are replaced.
	 * Region 0 selects plugins registered for "China", and any other region value selects
	 * "International".
	 */
	public static void showShareChannelMenu(final BasePage page, final Context context, final ShareParams params, PopupMenuHelper.PopupMenuOptions options) {
		// The global context is cast to Activity, so it must be an Activity when this runs or a
		// ClassCastException is thrown.
		final Activity activity = (Activity) AppContext.getContext();
		boolean chinaRegion = BindingState.getRegion() == 0;
		ArrayList<KTPlugin> plugins = KTSNS.getPlugins(context, "postStatus", chinaRegion ? "China" : "International");
		// channelNames maps each channel key to the name of the plugin that provides it,
		// channelKeys keeps display order, and priorities holds the plugin priority at the same
		// index as channelKeys.
		final HashMap<String, String> channelNames = new HashMap<String,String>();
		final ArrayList<String> channelKeys = new ArrayList<String>();
		ArrayList<Integer> priorities = new ArrayList<Integer>();

		for (KTPlugin plugin : plugins) {
			String key = plugin.getName(context);
			int priority = plugin.getPriority(context);
			String[] channels = KTSNS.getChannels(context, plugin.getName(context));
			// Channels of posting plugins are appended in the order the plugins are returned, with
			// no priority sorting; a key listed by two plugins appears twice in channelKeys while
			// channelNames keeps the later plugin's name.
			for (int i=0; i<channels.length; i++) {
				channelNames.put(channels[i], key);
				channelKeys.add(channels[i]);
				priorities.add(priority);
			}
		}
		// Invite mode adds the channels of plugins that support requestFriends, placed by
		// priority, while channels already added from posting plugins keep their place.
		if (params.inviteFriends) {
			//Check if sns plugin support 'requestFriends' method
			ArrayList<KTPlugin> reqFriendPlugins = KTSNS.getPlugins(context, "requestFriends", chinaRegion ? "China" : "International");
			for (KTPlugin plugin : reqFriendPlugins) {
				String key = plugin.getName(context);
				int priority = plugin.getPriority(context);
				String[] channels = KTSNS.getChannels(context, plugin.getName(context));
				for (int i=0; i<channels.length; i++) {
					if (!channelNames.containsKey(channels[i])) { //Channels already in the list are skipped.
						channelNames.put(channels[i], key);
						//Reorder channels according to the priority of plugin.
						int size = channelKeys.size();
						// Insert the invite-only channel before the first entry whose plugin
						// priority is lower than or equal to its own, so higher priorities stay
						// first. For example, with priorities [5, 3] and a new channel of priority
						// 4, the channel lands at index 1. The priorities list is updated at the
						// same position, so it stays aligned with channelKeys.
						for (int j = 0; j < size; j++) {
							if (priorities.get(j) <= priority) {
								channelKeys.add(j, channels[i]);
								priorities.add(j, priority);
								break;
							}
						}
						// An unchanged size means no entry had a priority at or below the new one,
						// so the channel goes to the end; for example, with priorities [5, 3] and
						// a new priority of 2, it is appended at index 2.
						if (size == channelKeys.size()) {
							channelKeys.add(channels[i]);
							priorities.add(priority);
						}
					}
				}
			}
		}
		
		// The panel opens when any posting plugin exists or invite mode is on, so in invite mode
		// it can open with no items if no plugin offers requestFriends.
		boolean showSharingPanel = (plugins != null && !plugins.isEmpty()) || params.inviteFriends;
		if (showSharingPanel) {
			PopupMenu menu = new PopupMenu(context);
			options.menu = menu;
			for (int index = 0; index < channelKeys.size(); index++) {
				String key = channelKeys.get(index);
				String channelName = channelNames.get(key);
				PopupMenuItem menuItem = new PopupMenuItem(context);
				menuItem.setIcon(KTSNS.getChannelIcon(activity, channelName, "medium", key));
				menuItem.setTitle(KTSNS.getChannelTitle(activity, channelName, key));
				// The item id is the index into channelKeys, which onMenuItemClick uses to find
				// the key again, so the list must not change while the menu is open.
				menuItem.setItemId(index);
				menu.addItem(menuItem);
			}
			options.itemStyle = new ActionMenu.ActionMenuListener() {
				@Override
				public void onMenuDismiss(ActionMenu menu) {
				}

				@Override
				public void onMenuItemClick(ActionMenu menu, MenuItem item) {
					String key = channelKeys.get(item.getItemId());
					final String channelName = channelNames.get(key);
					// The invite path is taken only when the SDK config enables friend invites,
					// the caller asked for invites and the chosen plugin supports requestFriends;
					// the plugin name travels as the notification object. Otherwise the channel
					// shares params.imageUrl as content.
					boolean reqFriendCn = SdkConfig.friendInviteEnabled && params.inviteFriends;
					if (reqFriendCn && KTSNS.supportsMethod(AppContext.getContext(), channelName, "requestFriends")) {
						Notification n = new Notification("kt.friend.snsinv");
						n.obj = channelName;
						NotificationCenter.post(n);
					} else {
						shareContent(page, channelName, key, params.imageUrl, params);
					}
				}
			};
			
			PopupMenuHelper.showMenu(activity, options);
		}
	}
	
	/**
	 * Holds one channel's settings; mediaTypes is a bit set with 1 for url, 2 for text and 4 for
	 * image. The parcel form carries name, activity, minSdkVersion and checkResult, in that order.
	 */
	public static class Channel implements Parcelable, JsonParsable {
		public String name;
		public String activity;
		public String minSdkVersion;
		public int mediaTypes;
		public boolean checkResult;
		
		public Channel() {}
		
		/**
		 * Reads the fields in exactly the order writeToParcel writes them, so changing one side
		 * without the other shifts every later field.
		 */
		protected Channel(Parcel p) {
			name = p.readString();
			activity = p.readString();
			minSdkVersion = p.readString();
			// checkResult travels as an int, 1 for true and 0 for false, and any positive value
			// reads back as true.
			checkResult = p.readInt() > 0;
		}
		
		 @Override
		 public int describeContents() {
			return 0;
		 }
		 
		 @Override
		 public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
			dest.writeString(activity);
			dest.writeString(minSdkVersion);
			dest.writeInt(checkResult ? 1 : 0);
		 }
		 
		 /**
		  * Android uses this creator to rebuild Channel objects from a Parcel; newArray only
		  * allocates an empty array.
		  */
		 public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
			 @Override
			 public Channel[] newArray(int size) {
				 return new Channel[size];
			 }
			
			 @Override
			 public Channel createFromParcel(Parcel p) {
				 return new Channel(p);
			 }
		 };

		@Override
		public void fromJSON(JSONObject json, String prefix) {
			if (json != null) {
				checkResult = json.optBoolean("check_result");
				name = json.optString("name");
				activity = json.optString("activity");
				minSdkVersion = json.optString("min_sdk_version");
				// media is a comma-separated list matched case-insensitively; for example,
				// "url,Image" sets mediaTypes to 1|4 = 5. Unknown words are ignored, and spaces
				// around a word prevent a match. Bits are ORed onto the current value, so a second
				// call can add types but never clear them.
				String media = json.optString("media");
				if (!TextUtils.isEmpty(media)) {
					String[] mediaSplits = media.split(",");
					for (String type : mediaSplits) {
						if ("url".equalsIgnoreCase(type)) {
							mediaTypes |= 1;
							continue;
						} else if ("text".equalsIgnoreCase(type)) {
							mediaTypes |= 2;
							continue;
						} else if ("image".equalsIgnoreCase(type)) {
							mediaTypes |= 4;
							continue;
						}
					}

				}
			}
			
		}
	}
	
	/**
	 * channel is the plugin name and platform is the channel key, as passed from the menu. Title
	 * and description both take the first non-empty value of customText, text and defaultText.
	 */
	public static void shareContent(final BasePage page, final String channel, final String platform, Object content, final ShareParams params) {
		// Loading is shown first, and each branch hides it just before handing off to the plugin.
		// If the page is closed or has been set to null, nothing is shared and cancelLoading is not
		// called.
		page.showLoading(true, true);
		String title = null;
		if (!TextUtils.isEmpty(params.customText)) {
			title = params.customText;
		} else if (!TextUtils.isEmpty(params.text)) {
			title = params.text;
		} else {
			title = params.defaultText;
		}
		// Sets the external-app flag in AudioFocusManager before the share starts; nothing in this
		// method clears it.
		AudioFocusManager.setInExternalApp(true);
		if (content instanceof byte[]) {
			byte[] memberAvatar = (byte[]) content;
			
		}
		final Activity activity = (Activity) AppContext.getContext();
		final Object resultObject = null;
		
		// One callback is shared by every share branch below. On success it logs params.eventName
		// with the platform as the "sns" attribute when a name is set, shows a toast, optionally
		// asks the server for a share reward, and then forwards the native result to the caller.
		KTPluginExecutor.Callback callback = new KTPluginExecutor.CallbackAdapter() {
			@Override
			public void onSuccess(Object nativeResult) {
				if (!TextUtils.isEmpty(params.eventName)) {
					HashMap<String, Object> attributes = new HashMap<String, Object>();
					attributes.put("sns", platform);
					Analytics.logEvent(AppContext.getContext(), params.eventName, attributes);
				}
				Tools.showToast(R.string.kt_share_success);
				if (params.rewardOnShare) {
					// The reward request runs without waiting and does not affect the caller's
					// callback; rewards are refreshed only when the reply reports one, and a
					// failed request is only logged.
					GameApi.fetchSharedInfo(params.shareType, params.shareTargetId, null, new KTNetRequestAdapter() {
						@Override
						public void onFinish(KTNetRequest req, boolean success, Object result, Object userData) {
							if (success) {
								GameReward reward = (GameReward) result;
								if (reward.hasReward) {
									RewardCenter.getInstance().refreshRewards();
								}
							} else {
								KTLog.debug("KTSNSUtils", "request reward to sns share fail");
							}
						}
					});
				}
				if (params.callback != null) {
					params.callback.onSuccess(nativeResult);
				}
			}

			@Override
			public void onFailure(KTPluginError error) {
				// Codes 11001, 11008 and 11009 get their own messages, while 11005 and every other
				// code get the generic share-failed text; for 11001 the channel title is inserted
				// into the format string. The caller's onFailure runs after the toast in each
				// case.
				switch (error.code) {
				case 11001:
					String format = activity.getString(R.string.kt_sns_app_unavailable);
					String channelName = KTSNS.getChannelTitle(activity, channel, null);
					Tools.showToast(Tools.format(format, new Object[]{channelName}));
					break;
				case 11008:
					Tools.showToast(R.string.kt_sdcard_unavailable);
					break;
				case 11009:
					Tools.showToast(R.string.kt_server_error);
					break;
				case 11005:
					Tools.showToast(R.string.kt_share_failed);
					break;
				default:
					Tools.showToast(R.string.kt_share_failed);
					break;
				}
				if (params.callback != null) {
					params.callback.onFailure(error);
				}
			
			}
		};
		
		String imageUrl = params.imageUrl;
		String description = null;
		if (!TextUtils.isEmpty(params.customText)) {
			description = params.customText;
		} else if (!TextUtils.isEmpty(params.text)) {
			description = params.text;
		} else {
			description = params.defaultText;
		}
		boolean preferIcon = params.preferAppIcon;
		String appName = null;
		// The app name falls back from params to KTBaseInfo and then to the name the system
		// reports for the activity's app.
		if (!TextUtils.isEmpty(params.appName)) {
			appName = params.appName;
		} else if (!TextUtils.isEmpty(KTBaseInfo.appName)) {
			appName = KTBaseInfo.appName;
		} else {
			appName = SysUtils.getAppName(activity);
		}
		
		// An empty or null link falls back to the app download URL.
		String link = TextUtils.isEmpty(params.link) ? KTBaseInfo.appDownloadUrl : params.link;
		// The channel's config decides the branch below: with no image.path.type the share goes
		// without an uploaded picture path, "url" passes a remote thumbnail URL, "path" passes a
		// locally cached file path, and "data" passes a Bitmap.
		String imageMediaType = (String) KTSNS.getConfig(activity, channel, "image.type");
		String imagePathType = (String) KTSNS.getConfig(activity, channel, "image.path.type");
		String appIconUrl = KTBaseInfo.appIconUrl;
		if (TextUtils.isEmpty(imagePathType)) {	
			/**
			 * Some sharing channels do not support sending images
			 */
			if (resultObject != null) {
				String imageThumbUrl = ImageCache.getCachedPath(Tools.getThumbnailUrl(null, ImageConfig.thumbWidth, ImageConfig.thumbHeight));
				if (imageThumbUrl != null && page != null && !page.isReleased()) {
					page.cancelLoading();
					KTSNS.shareWithImagePath(activity, channel, platform, appName, description, imageThumbUrl, link, callback);
				}
			} else {
				if (page != null && !page.isReleased()) {
					page.cancelLoading();
					KTSNS.shareWithImagePath(activity, channel, platform, appName, description, null, link, callback);
				}
			}
		} else if ("url".equals(imagePathType)) {
			// Photo channels with an image get that image resized to 720x1280, whatever
			// preferAppIcon says.
			if ("photo".equals(imageMediaType) && imageUrl != null) {
				String compress = Tools.getThumbnailUrl(imageUrl, 720, 1280);
				if (page != null && !page.isReleased()) {
					page.cancelLoading();
					KTSNS.shareWithImagePath(activity, channel, platform, appName, description, compress, link, callback);
				}
			} else if (!TextUtils.isEmpty(preferIcon? appIconUrl : imageUrl)) {
				// This thumbnail is always built from the app icon: 720x1280 for facebook,
				// otherwise a square of ImageConfig.iconSize.
				String imageThumbUrl = Tools.getThumbnailUrl(appIconUrl, platform.equals("facebook") ? 720 : ImageConfig.iconSize,
						platform.equals("facebook") ? 1280 : ImageConfig.iconSize);
				String imageThumbUrlLarge = Tools.getThumbnailUrl(imageUrl, 720, 1280);
				KTLog.debug("KTSNSUtils", "appIconUrl =" + imageThumbUrl);
				if (preferIcon) {
					if (page != null && !page.isReleased()) {
						page.cancelLoading();
						if (platform.equals("facebook") && imageUrl != null) { //Facebook gets the large picture (720x1280)
							KTSNS.shareWithImagePath(activity, channel, platform, appName, description, 
									imageThumbUrlLarge, link, callback);
						} else {
							KTSNS.shareWithImagePath(activity, channel, platform, appName, description, 
									imageThumbUrl, link, callback);
						}
					}
				} else {
					if (page != null && !page.isReleased()) {
						page.cancelLoading();
						// Without icon preference, every platform except tencent_qzone gets the
						// large shared image when imageUrl is set; tencent_qzone, or a null
						// imageUrl, falls back to the icon thumbnail.
						KTSNS.shareWithImagePath(activity, channel, platform, appName, description, 
								!platform.equals("tencent_qzone") && imageUrl != null ? imageThumbUrlLarge : imageThumbUrl, link, callback);
					}
				}
			} else { //Preferred image URL is empty
				// Here the preferred source is empty. With preferAppIcon the share goes without an
				// image; otherwise the app icon is used, resized to 720x1280 except for
				// tencent_qzone, which gets the raw icon URL.
				if (preferIcon) {
					if (page != null && !page.isReleased()) {
						page.cancelLoading();
						KTSNS.shareWithImagePath(activity, channel, platform, appName, description, 
								null, link, callback);
					}
				} else {
					if (page != null && !page.isReleased()) {
						page.cancelLoading();
						KTSNS.shareWithImagePath(activity, channel, platform, appName, description, 
								!platform.equals("tencent_qzone") ? 
										(appIconUrl == null ? null : Tools.getThumbnailUrl(appIconUrl, 720, 1280)) : appIconUrl, 
								link, callback);
					}
				}
			}
		} else if ("path".equals(imagePathType)) {
			if ("photo".equals(imageMediaType) && resultObject != null) {
				String imageThumbUrl = ImageCache.getCachedPath(Tools.getThumbnailUrl(null, ImageConfig.thumbWidth, ImageConfig.thumbHeight));
				if (imageThumbUrl!=null && page != null && !page.isReleased()) {
					page.cancelLoading();
					KTSNS.shareWithImagePath(activity, channel, platform, appName, description, imageThumbUrl, link, callback);
				}
			} else {
				// Both candidate thumbnails are looked up in the local image cache; an empty
				// result means that 720x1280 thumbnail has not been downloaded yet.
				String appIconThumbPath = ImageCache.getCachedPath(Tools.getThumbnailUrl(appIconUrl, 720, 1280));
				String imageThumbUrlPath = ImageCache.getCachedPath(Tools.getThumbnailUrl(imageUrl, 720,1280));
				// With preferAppIcon the icon path is checked only when imageUrl is null, and the
				// image path otherwise; without preferAppIcon the image path is checked even when
				// imageUrl is null.
				if (TextUtils.isEmpty(preferIcon? imageUrl == null? appIconThumbPath : imageThumbUrlPath : imageThumbUrlPath)) {
					final boolean _preferIcon = preferIcon;
					final String _appName = appName;
					final String _description = description;
					final String _appIconUrl = appIconUrl;
					final String _imageUrl = imageUrl;
					final String _link = link;
					final KTPluginExecutor.Callback _callback = callback;
					final String _description2 = description;
					// The URL loaded here is imageUrl when it is set and the app icon URL
					// otherwise, on both sides of the preferIcon choice, so the download fills the
					// cache entry that the loop below polls.
					BitmapCacheManager.getThumbnailCache().load(Tools.getThumbnailUrl((preferIcon? imageUrl == null? appIconUrl : imageUrl : imageUrl == null? appIconUrl : imageUrl), 720, 1280), new ImageLoadListener() {
						@Override
						public void onLoadStarted(String key) {
						}
						
						@Override
						public void onLoadFinished(String key, Bitmap loadedBitmap) {
							String imagePath = null;
							if (loadedBitmap != null) {
								// Wait for the downloaded image to appear in the cache
								for (int i = 0; i < 10; i++) {
									imagePath = ImageCache.getCachedPath(Tools.getThumbnailUrl((_preferIcon? _imageUrl == null? _appIconUrl : _imageUrl : _imageUrl == null? _appIconUrl : _imageUrl), 720, 1280));
									if (!TextUtils.isEmpty(imagePath))
										break;
									try {
										Thread.sleep(500);
									} catch (Exception e) {
									}
								}
							}
							
							if (_preferIcon) {
								if (page != null && !page.isReleased()) {
									page.cancelLoading();
									KTSNS.shareWithImagePath(activity, channel, platform, _appName, _description, 
											imagePath, _link, _callback);
								}
							} else {
								if (page != null && !page.isReleased()) {
									page.cancelLoading();
									KTSNS.shareWithImagePath(activity, channel, platform, _appName, _description2, 
											imagePath, _link, _callback);
								}
							}
						}
					});
				
				} else {
					// When preferAppIcon is off, imageThumbPath equals imageThumbUrlPath, so both
					// branches pass the path that the emptiness test above found to be set.
					String imageThumbPath = preferIcon? imageUrl==null? appIconThumbPath : imageThumbUrlPath : imageThumbUrlPath;
					if (preferIcon) {
						if (page != null && !page.isReleased()) {
							page.cancelLoading();
							KTSNS.shareWithImagePath(activity, channel, platform, appName, description, 
									imageThumbPath, link, callback);
						}
					} else {
						if (page != null && !page.isReleased()) {
							page.cancelLoading();
							KTSNS.shareWithImagePath(activity, channel, platform, appName, description, 
									imageThumbUrlPath, link, callback);
						}
					}
				}
			}
		} else if ("data".equals(imagePathType)) {
			// For photo channels a null bitmap is replaced by the app's own icon bitmap before it
			// is handed to the plugin.
			if ("photo".equals(imageMediaType) && resultObject != null) {
				String imageThumbUrl = Tools.getThumbnailUrl(null, ImageConfig.thumbWidth, ImageConfig.thumbHeight);
				final String _appName = appName;
				final String _description = description;
				final String _link = link;
				BitmapCacheManager.getThumbnailCache().load(imageThumbUrl, new ImageLoadListener() {
					@Override
					public void onLoadStarted(String key) {
					}
					
					@Override
					public void onLoadFinished(String key, Bitmap loadedBitmap) {
						Bitmap imageThumb = null;
						if (loadedBitmap == null) { 
							imageThumb = SysUtils.getAppIconBitmap(activity);
						} else {
							imageThumb = loadedBitmap;
						}
						if (page != null && !page.isReleased()) {
							page.cancelLoading();
							KTSNS.shareWithBitmap(activity, channel, platform, _appName, _description, 
									imageThumb, _link, callback);
						}
					}
				});
			} else {
				// Outside the photo case the bitmap loaded is the app icon thumbnail at
				// ImageConfig.iconSize square, whatever imageUrl is; a failed load is replaced by
				// the icon bitmap of the installed app.
				String imageThumbUrl = Tools.getThumbnailUrl(appIconUrl, ImageConfig.iconSize, ImageConfig.iconSize);
				final boolean _preferIcon = preferIcon;
				final String _appName = appName;
				final String _description = description;
				final String _description2 = description;
				final String _link = link;
				final KTPluginExecutor.Callback _callback = callback;
				BitmapCacheManager.getThumbnailCache().load(imageThumbUrl, new ImageLoadListener() {
					@Override
					public void onLoadStarted(String key) {
					}
					
					@Override
					public void onLoadFinished(String key, Bitmap loadedBitmap) {
						if (loadedBitmap == null) {
							loadedBitmap = SysUtils.getAppIconBitmap(activity); 
						}
						if (_preferIcon) {
							if (page != null && !page.isReleased()) {
								page.cancelLoading();
								KTSNS.shareWithBitmap(activity, channel, platform, _appName, _description, 
										loadedBitmap, _link, _callback);
							}
						} else {
							if (page != null && !page.isReleased()) {
								page.cancelLoading();
								KTSNS.shareWithBitmap(activity, channel, platform, _appName, _description2, 
										loadedBitmap, _link, _callback);
							}
						}
					}
				});
			}
		}
	}
}

/*
 * Supplies avatar bitmaps from one shared memory cache, falling back to a bundled default head
 * icon. Remote images are fetched through a BitmapLoader that shares that cache. It also refreshes
 * the logged-in user's profile from the server. The cache and loader are created on first use
 * inside synchronized static methods that share the class lock. Profile refreshes report through a
 * "kt.profile.update.complete" notification whose arg1 tells whether new data arrived.
 */
package com.elmetia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.bitmap.BitmapLoader;
import com.lanvotec.util.bitmap.BitmapMemoryCache;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.elmetia.account.api.AccountApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;

public class AvatarLoader{
	private static BitmapMemoryCache memoryCache;
	private static BitmapLoader bitmapCache;

	/**
	 * With a key, returns the cached bitmap; on a miss it returns the default avatar when remote
	 * is true and null otherwise. With a null key it returns the default icon, decoded once and
	 * cached under "default_avatar_circle" or "default_avatar" according to the cycle flag. Both
	 * keys get the bitmap of the same drawable.
	 */
	public synchronized static Bitmap loadAvatar(Context context, String key, boolean remote, boolean cycle){
		Bitmap bmp;
		if(key != null){
			bmp = getMemoryCache().get(key);
			if(bmp == null && remote){
				bmp = loadAvatar(context,null,false,cycle);
			}
		}else{
			String defaultKey;
			if(cycle){
				defaultKey = "default_avatar_circle";
			}else{
				defaultKey = "default_avatar";
			}
			bmp = getMemoryCache().get(defaultKey);
			if(bmp == null){
				BitmapDrawable icon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.lanvotec_default_icon_head);
				bmp = icon.getBitmap();
				getMemoryCache().put(defaultKey, bmp);
			}
		}
		return bmp;
	}
	public synchronized static BitmapMemoryCache getMemoryCache(){
		if(memoryCache == null){
			if (Build.VERSION.SDK_INT >= 12)
				memoryCache = new BitmapMemoryCache(1024);
			else
				memoryCache = new BitmapMemoryCache(10, 20);
		}
		return memoryCache;
	}

	/**
	 * Looks up the cache without the default fallback, so a miss yields null and leads to a
	 * download. If the url is empty, the listener instead gets null at once. A cache hit calls the
	 * listener synchronously.
	 */
	public synchronized static void loadAvatarAsync(Context context, final String url, final ImageLoadListener listener, final boolean circle){
		Bitmap bitmap = loadAvatar(context,url,false,circle);
		if(bitmap != null){
			if(listener != null)
				listener.onLoadFinished(url, bitmap);
		}else{
			if(TextUtils.isEmpty(url)){
				if(listener != null)
					listener.onLoadFinished(url, null);
			}else{
				getBitmapCache().load(url, new ImageLoadListener() {
					
					@Override
					public void onLoadStarted(String loadedUrl) {
						if(listener != null)
							listener.onLoadStarted(loadedUrl);
					}
					
					@Override
					public void onLoadFinished(String loadedUrl, Bitmap loadedBitmap) {
						if(loadedBitmap != null){
							// Downloaded bitmaps are cached under the requested url; memoryCache
							// already exists because of the loadAvatar call above.
							memoryCache.put(url, loadedBitmap);
							if(listener != null)
								listener.onLoadFinished(loadedUrl, loadedBitmap);
						}else{
							if(listener != null)
								listener.onLoadFinished(loadedUrl, loadedBitmap);
						}
					}
				});
			}
		}
	}
	public synchronized static BitmapLoader getBitmapCache(){
		if(bitmapCache == null){
			bitmapCache = new BitmapLoader();
			bitmapCache.setMemoryCache(getMemoryCache());
		}
		return bitmapCache;
	}
	/**
	 * Compared with the current time in refreshProfile; a non-forced call within 300000 ms (5 * 60
	 * * 1000) of this value is skipped and posts arg1 = 0.
	 */
	private static long lastUpdateTime = 0;
	public static void refreshProfile(boolean forceRefresh){
		if(LoginManager.isLoggedIn()){
			String userId = LoginManager.getLoginUser().userId;
			if(!TextUtils.isEmpty(userId)){
				final Notification notification = new Notification("kt.profile.update.complete");
				if(!forceRefresh && System.currentTimeMillis() - lastUpdateTime <= 5 * 60 * 1000){
					// too frequent , no longer refresh
					notification.arg1 = 0;
					NotificationCenter.post(notification);
					return;
				}
				AccountApi.getProfile(null, userId, new KTNetRequestAdapter(){
					
					@Override
					public void onFinish(KTNetRequest request, boolean success, Object result, Object status) {
						// A failed request, or a logout while it ran, posts no notification at
						// all, so listeners cannot count on receiving one.
						if(! success)
							return;
						
						if(!LoginManager.isLoggedIn()){
							return;
						}
						UserModel userModel = (UserModel) result;
						// The fetched profile replaces the login user, so the current token is
						// carried over onto it first.
						String userToken = LoginManager.getLoginUser().userToken;
						userModel.userToken = userToken;
						LoginManager.setLoginUser(userModel, true);
						// arg1 = 1 marks a completed refresh.
						notification.arg1 = 1;
						NotificationCenter.post(notification);
						
					}
				});

			}
		}
	}
}

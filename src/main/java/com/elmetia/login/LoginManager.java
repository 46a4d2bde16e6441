/*
 * Tracks the single logged-in user for the process and runs every login, logout and profile change
 * for it. Each login entry point can first record an SsoLoginInfo, then calls an AccountApi
 * request whose callback goes through handleLoginResultWithSave. That method stores last-login
 * fields and calls setLoginUser, which swaps the static loginUser, can persist it as Base64 JSON,
 * and posts notifications and the status listener callback. restoreLoginState reloads the saved
 * user at startup. requestLogin and the login page report back through DismissAwareLoginListener,
 * which holds the result until the page's dismiss notification arrives.
 */
package com.elmetia.login;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.SnsPluginRegistry;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceHelper;
import com.lanvotec.util.bitmap.BitmapLoader;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.BindingState;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.model.GameConfig;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.PermissionModel;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.analytics.Analytics;
import com.elmetia.widget.ExpressionPanel;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Only static members, so all state is shared process-wide and every caller sees the same login
 * user, SNS platform and listener.
 */
@TargetApi(8)
public class LoginManager {

	/**
	 * Set only by a successful loginWithSns and cleared by logout; isThirdPartyLogin and logout
	 * read it.
	 */
	private static String snsPlatform;
	
	/**
	 * The current session user; null means logged out, and isLoggedIn tests only this field.
	 */
	private static UserModel loginUser;
	
	/**
	 * Only one listener is held; setting a new one replaces the old one.
	 */
	private static KTAccountManager.OnLoginStatusChangedListener loginStatusListener;
	
	/**
	 * When true, each login entry point writes its credentials to SsoLoginInfo before sending the
	 * request.
	 */
	private static boolean ssoEnabled;
	
	/**
	 * Holds a login result instead of forwarding it, and reports it only when a "kt.login.dismiss"
	 * notification arrives. The caller therefore hears once, after the login page closes, even if
	 * the page saw several results.
	 */
	static class DismissAwareLoginListener implements KTAccountManager.KTLoginListener, Observer {
		
		private KTAccountManager.KTLoginListener listener;
		
		private boolean success;
		
		private KTUser user;
		
		private KTError error;
		
		DismissAwareLoginListener(KTAccountManager.KTLoginListener listener) {
			this.listener = listener;
			// Registers in the constructor, so each instance listens from creation until its first
			// notification.
			NotificationCenter.addObserver(this, "kt.login.dismiss");
		}

		/**
		 * Only records the latest values; a later call overwrites an earlier one, so the last
		 * result before dismissal wins.
		 */
		@Override
		public void onLoginResult(boolean success, KTUser user, KTError error) {
			this.user = user;
			this.success = success;
			this.error = error;
		}

		@Override
		public void update(Observable observable, Object data) {
			// Unregisters on the first notification of any name, so this wrapper runs at most
			// once.
			NotificationCenter.removeObserver(this);
			if (((Notification) data).hasName("kt.login.dismiss")) {
				if (this.listener != null) {
					if (!this.success) {
						// Falls back to the live session if no success was recorded, so a user who
						// logged in through another path on the page is still reported as a
						// success.
						this.success = LoginManager.isLoggedIn();
						if (this.success) {
							user = LoginManager.getLoginUser().toUser();
						}
					}
					// A dismissal with no success and no error is reported as a "Cancelled" error,
					// so the listener never gets false with a null error.
					if (!this.success && this.error == null) {
						this.error = new KTError("Cancelled", "Cancelled", "Cancelled");
					}
					this.listener.onLoginResult(this.success, user, this.error);
				}
			}
			
			// All fields are cleared afterwards, which drops the reference to the caller's
			// listener.
			this.success = false;
			this.error = null;
			this.user = null;
			this.listener = null;
		}
		
	}
	
	/**
	 * Returns whatever AccountApi.loginByPhone returns; the listener is called later from the
	 * request callback.
	 */
	public static final int loginWithAccount(
			final GameConfig gameConfig,
			final String account, 
			final String password, 
			final KTAccountManager.KTLoginListener listener) {
		
		// The SSO record is written before the request, so it reflects this attempt even if the
		// login then fails.
		if (isSsoEnabled()) {
			SsoLoginInfo info = new SsoLoginInfo();
			info.loginType = 5;
			info.phone = account;
			info.password = password;
			info.countryCode = gameConfig.countryCode;
			info.saveToPrefs(AppContext.getContext());
		}

		return AccountApi.loginByPhone(gameConfig.countryCode, account, password, new KTNetRequestAdapter() {
			@Override
			public void onFinish(KTNetRequest request, boolean succeed, Object result, Object error) {
				handleLoginResult(succeed, result, error, listener);
			}
		});
	}
	
	/**
	 * Sends AccountApi.registerByPhone with the verify code, then handles the response exactly
	 * like a login, so success signs the user in.
	 */
	public static final int loginByPhone(
			final GameConfig gameConfig,
			final String phoneNumber,
			final String verifyCode,
			final String password,
			final KTAccountManager.KTLoginListener listener) {
		
		if (isSsoEnabled()) {
			SsoLoginInfo info = new SsoLoginInfo();
			info.loginType = 5;
			info.phone = phoneNumber;
			info.password = password;
			info.countryCode = gameConfig.countryCode;
			info.saveToPrefs(AppContext.getContext());
		}

		return AccountApi.registerByPhone(
				gameConfig.countryCode,
				phoneNumber,
				password,
				verifyCode,
				new KTNetRequestAdapter() {
					@Override
					public void onFinish(KTNetRequest request, boolean succeed, Object result, Object error) {
						handleLoginResult(succeed, result, error, listener);
					}
				});
	}
	
	/**
	 * Logs in or registers with an SNS user id. On success it remembers the platform and then
	 * syncs the SNS profile to the server.
	 */
	public static final int loginWithSns(
			final String type,
			final KTSNSUser snsUser,
			final KTAccountManager.KTLoginListener listener) {
		
		if (isSsoEnabled()) {
			SsoLoginInfo info = new SsoLoginInfo();
			info.loginType = 3;
			info.snsType = type;
			info.snsUserId = snsUser.getUserId();
			info.saveToPrefs(AppContext.getContext());
		}
		
		// Kept in a final local so the callback can attach it to a failure error.
		final String snsUserId = snsUser.getUserId();
		
		return AccountApi.loginRegisterBySns(type, snsUserId, new KTNetRequestAdapter() {
			@Override
			public void onFinish(KTNetRequest request, boolean succeed, Object result, Object error) {
				if (succeed) {
					// Set before handleLoginResult so that listeners called from there already see
					// isThirdPartyLogin as true.
					snsPlatform = type;
				}
				// The SNS user id becomes the error context, so the listener can tell which SNS
				// account failed.
				if (error != null) {
					((KTError) error).context = snsUserId;
				}
				handleLoginResult(succeed, result, error, listener);

				if (succeed) {
					// A copy is synced, so the profile fields filled in by syncSnsProfile do not
					// change the response object before the server confirms them.
					UserModel user = ((UserModel) result).copy();
					syncSnsProfile(user, snsUser, false);
				}
			}
		});
	}
	
	/**
	 * No SSO record is written on this path; the platform, access code and login type go straight
	 * to the request.
	 */
	public static final int loginWithCode(
			String platform, 
			String accessCode, 
			int loginType, 
			final KTAccountManager.KTLoginListener listener) {
		return AccountApi.loginByPlatformGameAccess(platform, accessCode, loginType, new KTNetRequestAdapter() {
			@Override
			public void onFinish(KTNetRequest request, boolean succeed,
					Object result, Object error) {
				handleLoginResult(succeed, result, error, listener);
			}
		});
	}

	/**
	 * Follows the same path as loginWithAccount, but through AccountApi.loginByNickname.
	 */
	public static final int loginWithUsername(
			final String username,
			final String password,
			final KTAccountManager.KTLoginListener listener) {
		
		if (isSsoEnabled()) {
			SsoLoginInfo info = new SsoLoginInfo();
			info.loginType = 2;
			info.username = username;
			info.password = password;
			info.saveToPrefs(AppContext.getContext());
		}
		
		return AccountApi.loginByNickname(username, password, new KTNetRequestAdapter() {

			@Override
			public void onFinish(KTNetRequest request, boolean succeed, Object result, Object error) {
				handleLoginResult(succeed, result, error, listener);
			}
			
		});
	}
	
	/**
	 * Logs in by game user id and always logs out any current user first. When autoCreate is set
	 * and base info is not loaded yet, it defers the whole call and returns 0 at once.
	 */
	public static final int loginGameUser(final String gameUserId, final boolean autoCreate, final KTAccountManager.KTGameUserLoginListener listener) {
		
		// With autoCreate false, the login runs even if base info is missing; the deferred retry
		// relies on this to avoid waiting again.
		if (!autoCreate || KTBaseInfo.isLoaded()) {
			if (isSsoEnabled()) {
				SsoLoginInfo info = new SsoLoginInfo();
				info.loginType = 4;
				info.gameUserId = gameUserId;
				info.saveToPrefs(AppContext.getContext());
			}
			if (isLoggedIn()) {
				logout();
			}
			final KTAccountManager.KTLoginListener loginListener = new KTAccountManager.KTLoginListener() {

				@Override
				public void onLoginResult(boolean success, KTUser user, KTError error) {
					if (listener != null) {
						listener.onLoginResult(success, gameUserId, user, error);
					}
				}
			};
		
			return AccountApi.loginByGameUser(gameUserId, new KTNetRequestAdapter() {

				@Override
				public void onFinish(KTNetRequest request, boolean succeed,
						Object result, Object error) {
					// save is false, so last-login fields and the login user are not written to
					// preferences; saveLoginUser would also skip a user with a game user id.
					handleLoginResultWithSave(succeed, result, error, loginListener, false);
					if (succeed) {
						Analytics.logEvent(AppContext.getContext(), "game_login", null);
						if (((UserModel) result).newRegistered) {
							NotificationCenter.postByName("kt.register.dispatch");
						}
					}
				}
				
			});
		}
		else {
			// Wait until the base info is loaded, then retry without waiting
			NotificationCenter.addObserver(new Observer() {

				@Override
				public void update(Observable observable, Object data) {
					// The observer unregisters itself and retries with autoCreate false, so only
					// the first "kt.bi.updated" triggers a login.
					if (data != null && data instanceof Notification && ((Notification) data).hasName("kt.bi.updated")) {
						NotificationCenter.removeObserver(this);
						loginGameUser(gameUserId, false, listener);
					}
				}
				
			}, "kt.bi.updated");
		}
		
		// Reached only on the deferred path; the caller gets no request id and learns the outcome
		// only through the listener.
		return 0;
	}
	
	public static final UserModel getLoginUser() {
		return loginUser;
	}
	
	/**
	 * Call at startup to bring back the last saved user and start loading SSO accounts.
	 */
	public static final void restoreLoginState(Context context) {
		UserModel user = loadLoginUser(context);
		// save is false because the user has just been read from preferences. Going from null to a
		// loaded user still posts "kt.login".
		setLoginUser(user, false);
		SsoManager.loadAccountsAsync(context, false, null);
	}
	
	public static void finishLogin(final Context context, final LoginSettings settings, final BasePage page) {
		finishLoginFlow(context, settings, page, true);
	}
	
	/**
	 * Always posts "kt.loginregister.finish". Navigation and the listener run only when notify is
	 * true and settings is non-null.
	 */
	public static void finishLoginFlow(final Context context, final LoginSettings settings, final BasePage page, final boolean notify) {

		NotificationCenter.postByName("kt.loginregister.finish");
		
		if (notify && settings != null) {
			// With launchType 1 and an onSuccess callback, only that callback runs: the page is
			// not moved and settings.listener is not called.
			if (settings.launchType == 1 && settings.onSuccess != null) {
				settings.onSuccess.execute(context);
			}
			else {
				// This branch needs a non-null page, because page is used without a check.
				if (settings.targetPage != null) {
					ExpressionPanel panel = page.getDefaultNavigator();
					panel.push(context, settings.targetPage, null, null);
					page.transitionToPage(context, null, null);
				}
				else {
					page.exitWithAnim(context);
				}
				if (settings.listener != null) {
					// Reads the current user directly, so the caller must be logged in by this
					// point.
					settings.listener.onLoginResult(true, getLoginUser().toUser(), null);
				}
			}		
		}
	}
	
	public static void startLoginActivity(final LoginSettings settings) {
		BasePage page = PageUtils.createLoginPage(settings, new Intent());
		OverlayController.showPage(page);
	}
	
	public static void updateLoginUser(UserModel user) {
		setLoginUser(user, true);
	}
	
	/**
	 * Replaces the session user and posts notifications when it changed. save only controls
	 * writing to preferences; notifications are posted either way.
	 */
	public static final void setLoginUser(UserModel user, boolean save) {
		KTLog.debug("LanvotecAccount", "setLoginUser:" + user);
		// A login change starts as an identity test, so going from null to a user or from a user
		// to null always counts as a change.
		boolean postLoginNotification = loginUser != user;
		if (loginUser != null && user != null) {
			// When both users are non-null, only the userId decides. For example, a new object
			// with the same userId posts no login or logout notification.
			postLoginNotification = !loginUser.userId.equals(user.userId);
		}
		
		boolean postAvatarChangedNotification = true;
		// An avatar change is assumed by default and is ruled out only when both users exist and
		// their headUrl values are equal, including both null. For example, "a" to "a" posts
		// nothing, but "a" to null does.
		if (loginUser != null && user != null) {
			if ((loginUser.headUrl != null && !loginUser.headUrl.equals(user.headUrl)) || (user.headUrl != null && !user.headUrl.equals(loginUser.headUrl))) {
				postAvatarChangedNotification = true;
			}
			else {
				postAvatarChangedNotification = false;
			}
		}
		
		// The field is assigned before anything is saved or posted, so observers and the listener
		// read the new user through getLoginUser.
		loginUser = user;
		
		Context context = AppContext.getContext();
		// saveLoginUser with a null user removes the stored key, so a logout with save set also
		// clears persistence.
		if (save && context != null) {
			saveLoginUser(context, loginUser);
		}
		
		// "kt.login" or "kt.logout" is posted first, then "kt.loginstatus.changed", then the
		// status listener is called.
		if (postLoginNotification) {
			Notification notification = new Notification(user != null ? "kt.login" : "kt.logout");
			notification.obj = user;
			NotificationCenter.post(notification);
			Notification statusNotification = new Notification("kt.loginstatus.changed");
			statusNotification.obj = user;
			NotificationCenter.post(statusNotification);
			notifyLoginStatusChanged(user != null ? user.toUser() : null);
		}
		if (postAvatarChangedNotification) {
			NotificationCenter.post(new Notification("kt.avatar.changed"));
		}
	}
	
	public static void setLoginStatusListener(KTAccountManager.OnLoginStatusChangedListener listener) {
		loginStatusListener = listener;
	}
	
	/**
	 * The listener is always called through a main-looper Handler, so it runs on the main thread
	 * after the current call returns. When there is no listener, nothing is posted.
	 */
	public static void notifyLoginStatusChanged(final KTUser user) {
		if (null != loginStatusListener) {
			// A new Handler is created for each call; the user is captured so later changes to
			// loginUser do not affect the value delivered.
			Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					if (null == user) {
						loginStatusListener.onLoginStatusChanged(false, null);
					} else {
						loginStatusListener.onLoginStatusChanged(true, user);
					}

					return false;
				}

			});
			handler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Changes the cached user in place without saving it or calling the server; it does nothing
	 * when no one is logged in.
	 */
	public static final void updateAvatar(String url) {
		UserModel user = getLoginUser();
		if (user != null) {
			user.headUrl = url;
			user.clearAvatar();
			NotificationCenter.post(new Notification("kt.avatar.changed"));
		}
	}
	
	/**
	 * Authorizes with the SNS plugin and then runs loginWithSns with the authorized user.
	 */
	public static final void authorizeAndLogin(final String platform, final KTAccountManager.KTLoginListener listener) {
		KTSNS.authorize(AppContext.getContext(), platform, new KTPluginExecutor.CallbackAdapter() {
			@Override
			public void onSuccess(Object result) {
				KTSNSAccount account = (KTSNSAccount) result;
				if (account != null) {
					loginWithSns(platform, account.getUser(), listener);
				}
				else {
					// result is null here, so the cast gives null and notifySnsError reports its
					// generic "SNS Plugin Error".
					notifySnsError((KTPluginError) result, listener);
				}
			}

			@Override
			public void onFailure(KTPluginError error) {
				notifySnsError(error, listener);
			}
			
		});
	}
	
	/**
	 * Fails at once with the unauthorized error when no user is logged in; otherwise it sends the
	 * new nickname to the server.
	 */
	public static final void setNickname(final String nickname, final KTAccountManager.OnSetNicknameListener listener) {
		if (!isLoggedIn()) {
			if (listener != null) {
				listener.onSetNicknameResult(false, nickname, null, createUnauthorizedError());
			}
			return;
		}
			
		// The cached user is copied, so the nickname set below does not reach the session user
		// through this method.
		UserModel user = getLoginUser().copy();
		user.nickname = nickname;
		AccountApi.modifyProfile(user, null, new KTNetRequestAdapter() {

			@Override
			public void onFinish(KTNetRequest request, boolean succeed, Object result, Object error) {
				if (listener == null) {
					return;
				}
				if (succeed) {
					UserModel user = (UserModel) result;
					listener.onSetNicknameResult(true, nickname, user.toUser(), null);
				}
				else {
					KTError err = (KTError) error;
					listener.onSetNicknameResult(false, nickname, null, err);
				}
			}
			
		});
	}
	
	/**
	 * Checks login, then gender, then the avatar file, then that at least one change was given.
	 * Each failed check reports a KTError and returns before any request is made.
	 */
	public static final void updateProfile(
			final String nickname, 
			final String avatarPath, 
			final int gender, 
			final KTAccountManager.OnUpdateProfileListener listener){
		
		if (!isLoggedIn()) {
			if (listener != null) {
				listener.onUpdateProfileResult(false, null, createUnauthorizedError());
			}
			return;
		}
		
		// Only 0, 1 and 2 are accepted; 0 also counts as "no gender change" in the empty check
		// below.
		if(gender < 0 || gender > 2){
			if (listener != null) {
				listener.onUpdateProfileResult(false, null, new KTError(-2,
						"Invalid parameter:gender " + gender));
			}
			return;
		}
		
		byte[] avatar = null;
		if(!TextUtils.isEmpty(avatarPath)){
			// Decodes to the configured avatar size; a path that cannot be decoded is rejected and
			// does not fall back to sending no avatar.
			Bitmap bmp = BitmapUtil.decodeFile(avatarPath, ImageConfig.avatarSize, ImageConfig.avatarSize);
			
			if(bmp == null){
				if (listener != null) {
					listener.onUpdateProfileResult(false, null, new KTError(-2,
							"Invalid parameter:avatarPath " + avatarPath));
				}
				return;
			}
			
			avatar = BitmapUtil.toByteArray(bmp);
		}
		
		// For example, nickname "", gender 0 and no avatar path leave nothing to send and give
		// error -2 "Invalid parameter".
		if(TextUtils.isEmpty(nickname) && gender == 0 && avatar == null){
			if (listener != null) {
				listener.onUpdateProfileResult(false, null, new KTError(-2, "Invalid parameter"));
			}
			return;
		}
		
		// A fresh UserModel is sent, not a copy of the session user, so it carries only gender and
		// nickname.
		UserModel user = new UserModel();
		user.gender = gender;
		user.nickname = nickname;
		AccountApi.modifyProfile(user, avatar, new KTNetRequestAdapter(){
			@Override
			public void onFinish(KTNetRequest request, boolean succeed,
					Object result, Object error) {
				if(succeed){
					UserModel user = (UserModel) result;
					if (listener != null) {
						listener.onUpdateProfileResult(true, user.toUser(), null);
					}
					// The flag is set only for a successful change that included a nickname.
					if (!TextUtils.isEmpty(nickname)) {
						PreferenceHelper.putBoolean(AppContext.getContext(), "kt_set_nickname_enable", true);
					}
				}else{
					KTError err = (KTError) error;
					if (listener != null) {
						listener.onUpdateProfileResult(false, null, err);
					}
				}
			}
		});
	}
	
	public static final void setSsoEnabled(boolean enabled) {
		ssoEnabled = enabled;
	}
	
	/**
	 * Returns early, through the listener, when base info is loaded and the feature is disabled,
	 * or when a user is already logged in. Otherwise it shows the login page through the
	 * main-thread handler.
	 */
	public static void requestLogin(boolean interactive, int launchMode, final KTAccountManager.KTLoginListener listener) {

		// Before base info has loaded, the disabled check is skipped and login goes ahead.
		if (KTBaseInfo.isLoaded() && !KTBaseInfo.isEnabled()) {
			if(null != listener){
			listener.onLoginResult(false, null, 
					new KTError("ElmeTia Feature is disabled in portal side",
							"ElmeTia Feature is disabled in portal side",
							"ElmeTia Feature is disabled in portal side"));
			}
			return;
		}
		
		if (isLoggedIn()) {
			if(null != listener){
				listener.onLoginResult(true, getLoginUser().toUser(), null);
			}
			return;
		}
		final DismissAwareLoginListener wrapper = new DismissAwareLoginListener(listener);
		LoginSettings settings = new LoginSettings();
		settings.interactive = interactive;
		settings.silent = false;
		settings.listener = listener;
		settings.showOverlay = true;
		// The wrapper replaces the listener assigned above, so the caller's listener hears once,
		// after the page is dismissed.
		settings.listener = wrapper;
		settings.mode = launchMode;
		settings.launchType = 1;
		
		// The page is shown from a message on the main looper, so requestLogin can be called from
		// any thread.
		Handler handler = createLoginHandler();
		handler.sendMessage(handler.obtainMessage(0, settings));
	}
	
	public static final void handleLoginResult(boolean succeed, Object result, Object error, final KTAccountManager.KTLoginListener listener) {
		handleLoginResultWithSave(succeed, result, error, listener, true);
	}
	
	/**
	 * On success: stores last-login fields when save is set, sets the login user, refreshes
	 * permissions and message state, posts the register event for a new account, and then calls
	 * the listener. On failure it reads the KTError code before calling the listener.
	 */
	public static final void handleLoginResultWithSave(boolean succeed, Object result, Object error, final KTAccountManager.KTLoginListener listener, boolean save) {
		if (succeed) {
			UserModel user = (UserModel) result;
			if (save) {
				SharedPreferences.Editor editor = PreferenceHelper.getEditor(AppContext.getContext());
				// Only non-empty values are written, so a field missing from this login keeps the
				// value from an earlier login.
				if (!TextUtils.isEmpty(user.username)) {
					editor.putString("kt_last_login_username", user.username);
				}
	            if (!TextUtils.isEmpty(user.email)) {
	                editor.putString("kt_last_login_email", user.email);
	            }
	            if (!TextUtils.isEmpty(user.phoneRegionCode)) {
	                editor.putString("kt_last_login_phone_regioncode",
	                        user.phoneRegionCode);
	            }
	            if (!TextUtils.isEmpty(user.phoneNumber)) {
	                editor.putString("kt_last_login_phonenumber",
	                        user.phoneNumber);
	            }
				PreferenceHelper.commit(editor);
			}
			// The same save flag passes on, so a call with save false does not persist the login
			// user either.
			setLoginUser(user, save);
			PermissionModel.refreshPermissions();
			GameApi.fetchMessageState(PreferenceHelper.getPreferences(AppContext.getContext()).getString("kt_query_user_status_store_data", null), null);

			// Register event
			if (succeed && user.newRegistered) {
				sendRegisterEvent();
			}
			
			if (listener != null) {
				listener.onLoginResult(true, user.toUser(), null);
			}
		}
		else {
			KTError err = (KTError) error;
			// Both codes log out the current user, with persistence cleared and "kt.logout"
			// posted, before the listener hears of the failure.
			switch (err.code) {
				case 150101: {
					updateLoginUser((UserModel) null);
				}
				break;
				
				case 150104: {
					updateLoginUser((UserModel) null);
				}
				break;
			}
			
			if (listener != null) {
				listener.onLoginResult(false, null, err);
			}
		}
	}
	
	/**
	 * Returns false for a user with a game user id and when encoding or writing throws; the
	 * exception is dropped. A null user removes the key and always returns true.
	 */
	public static final boolean saveLoginUser(Context context, UserModel user) {
		boolean saved = false;
		if (user != null) {
			// Users with a game user id are not persisted
			if (!TextUtils.isEmpty(user.gameUserId)) {
				return false;
			}
			
			// The format is UTF-8 JSON encoded as Base64 under "kt_login_user", which
			// loadLoginUser reverses.
			try {
				PreferenceHelper.putString(
						context,
						"kt_login_user",
						Base64.encodeToString(user.toJson().toString().getBytes("utf-8"), Base64.DEFAULT));
				SsoManager.saveAccount(context, user);
				saved = true;
			} catch (Exception e) {
			}
		}
		else {
			PreferenceHelper.remove(context, "kt_login_user");
			saved = true;
		}
		return saved;
	}
	
	public static boolean isLoginEvent(Notification notification) {
		return isLoggedIn() && (notification != null && notification.hasName("kt.login"));
	}
	
	/**
	 * Writes the ticket into the email field and the type into the password field of the SSO
	 * record, then goes through AccountApi.registerByEmail.
	 */
	public static final int loginWithTicket(final String ticket, final String type, final KTAccountManager.KTLoginListener listener) {
		if (isSsoEnabled()) {
			SsoLoginInfo info = new SsoLoginInfo();
			info.loginType = 6;
			info.email = ticket;
			info.password = type;
			info.saveToPrefs(AppContext.getContext());
		}
		return AccountApi.registerByEmail(ticket, type, new KTNetRequestAdapter() {

			@Override
			public void onFinish(KTNetRequest request, boolean succeed, Object result, Object error) {
				handleLoginResult(succeed, result, error, listener);
			}
			
		});
	}
	
	/**
	 * Returns null until a successful saved login has had a non-empty username; the other
	 * getLastLogin methods follow the same rule.
	 */
	public static final String getLastLoginUsername() {
        return PreferenceHelper.getPreferences(AppContext.getContext())
                .getString("kt_last_login_username", null);
    }
	
	public static final String getLastLoginEmail() {
        return PreferenceHelper.getPreferences(AppContext.getContext())
                .getString("kt_last_login_email", null);
    }
	
	public static final String getLastLoginPhoneRegionCode() {
        return PreferenceHelper.getPreferences(AppContext.getContext()).getString(
                "kt_last_login_phone_regioncode", null);
    }

    public static final String getLastLoginPhoneNumber() {
        return PreferenceHelper.getPreferences(AppContext.getContext()).getString(
                "kt_last_login_phonenumber", null);
    }
	
	/**
	 * Clearing the user goes through updateLoginUser, so it is saved as removed and "kt.logout" is
	 * posted.
	 */
	public static final void logout() {
		updateLoginUser((UserModel) null);
		// SNS authorization is cleared only when a plugin is registered for the platform, but the
		// platform is forgotten in both cases.
		if (snsPlatform != null) {
			if (SnsPluginRegistry.getPlugin(snsPlatform) != null) {
				KTPluginExecutor.execute(AppContext.getContext(), snsPlatform, "clearAuthorization", null, null);
			}
			snsPlatform = null;
		}
	}
	
	public static final boolean isLoggedIn() {
		return loginUser != null;
	}
	
	public static final boolean isSsoEnabled() {
		return ssoEnabled;
	}

	/**
	 * True when the logged-in user came in through an SNS platform (this session's SNS login, or
	 * an account the server marks with an sns type).
	 */
	public static final boolean isThirdPartyLogin() {
		return isLoggedIn() && (snsPlatform != null || !TextUtils.isEmpty(loginUser.snsType));
	}

	/**
	 * Fetches the SNS profile and copies city, gender and nickname onto user. It then calls
	 * modifyProfile with a downloaded avatar when the SNS has one and user has none; otherwise it
	 * calls it without an avatar, but only when a nickname is required and the SNS nickname is
	 * non-empty. Nothing is sent when the avatar download fails or the SNS request fails.
	 */
	private static void syncSnsProfile(final UserModel user, final KTSNSUser snsUser, final boolean requireProfile) {
		KTSNS.requestUserInfo(AppContext.getContext(), snsUser.getSnsType(), new KTPluginExecutor.CallbackAdapter() {
			
			@Override
			public void onSuccess(Object result) {
				// Shared by both modifyProfile calls below; on success it updates the session
				// user, not the copy that was sent.
				final KTNetRequestAdapter adapter = new KTNetRequestAdapter() {
					
					@Override
					public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
						if (success) {
							UserModel _user = (UserModel) result;
							UserModel loginUser = LoginManager.getLoginUser();
							if (_user != null && loginUser != null) {
								// Five fields are copied in place, then the session user is saved
								// and one notification is posted per field, even for values that
								// did not change.
								loginUser.headUrl = _user.headUrl;
								loginUser.city = _user.city;
								loginUser.gender = _user.gender;
								loginUser.nickname = _user.nickname;
								loginUser.username = _user.username;
								LoginManager.saveCurrentLoginUser(AppContext.getContext());
								NotificationCenter.postByName("kt.avatar.changed");
								NotificationCenter.postByName("kt.gender.changed");
								NotificationCenter.postByName("kt.city.changed");
								NotificationCenter.postByName("kt.nickname.changed");
								NotificationCenter.postByName("kt.username.changed");
							}
						}
						else {
							KTLog.warn("KTLoginManager", "setValueAndEventNickName.netUserAccountModifyprofile failed, errorCode = " + ((KTError) error).code);
						}
					}
				};
				KTSNSUser profile = (KTSNSUser) result;
				// These fields are set on user before any upload, so both request branches send
				// them.
				user.city = profile.getCity();
				user.gender = profile.getGender();
				KTLog.debug("KTLoginManager", "syncSNS:sns.nickname=" + profile.getNickname());
				user.nickname = profile.getNickname();
				KTLog.debug("KTLoginManager", "syncSNS:user.nickname=" + user.nickname);
				// Uses the large avatar URL, or the regular one when the large one is empty.
				String headUrl = profile.getLargeAvatarUrl();
				if (TextUtils.isEmpty(headUrl)) {
					headUrl = profile.getAvatarUrl();
				}
				// An existing server avatar is never replaced from SNS. In that case only the
				// nickname branch below can send changes.
				if (!TextUtils.isEmpty(headUrl) && TextUtils.isEmpty(user.headUrl)) {
					BitmapLoader avatarLoader = new BitmapLoader();
					avatarLoader.setCacheEnabled(true);
					avatarLoader.load(headUrl, new ImageLoadListener() {
						
						@Override
						public void onLoadFinished(String url, Bitmap bitmap) {
							byte[] avatar = null;
							if (bitmap != null) {
								avatar = BitmapUtil.compress(bitmap, ImageConfig.compressQuality);
							}
							// avatar is null when the bitmap did not decode, so the profile fields
							// are still sent without an image.
							AccountApi.modifyProfile(user, avatar, adapter);
						}
						
						@Override
						public void onLoadFailed(String url) {
							
						}
					});
				}
				else if ((user.requireNickname || requireProfile) && !TextUtils.isEmpty(profile.getNickname())) {
					AccountApi.modifyProfile(user, null, adapter);
				}
			}

			@Override
			public void onFailure(KTPluginError error) {
			}

		});
	}
	
	/**
	 * Used by setNickname and updateProfile when no user is logged in.
	 */
	public static final KTError createUnauthorizedError() {
		KTError err = new KTError("UnauthorizeError,please login","UnauthorizeError,please login","UnauthorizeError,please login");
		err.code = 11101;
		return err;
	}
	
	/**
	 * Reverses saveLoginUser. A missing or empty value, or any decode or parse failure, gives
	 * null; failures are logged.
	 */
	private static final UserModel loadLoginUser(Context context) {
		UserModel user = null;
		String userJsonString = PreferenceHelper.getPreferences(context).getString("kt_login_user", null);
		if (!TextUtils.isEmpty(userJsonString)) {
			try {
				byte[] bytes = Base64.decode(userJsonString, Base64.DEFAULT);
				userJsonString = new String(bytes, "utf-8");
				user = UserModel.create(new JSONObject(userJsonString));
			} catch (Exception e) {
				KTLog.error("KTLoginManager", "loadUserInfo failed", e);
			}
		}
		return user;
	}
	
	/**
	 * Copies the plugin error's texts and code into a KTError. A null plugin error gives a generic
	 * error with no code set. Nothing happens when there is no listener.
	 */
	private static final void notifySnsError(KTPluginError pluginError, KTAccountManager.KTLoginListener listener) {
		if (listener != null) {
			if (pluginError != null) {
				KTError err = new KTError(
						pluginError.description, 
						pluginError.failureReason, 
						pluginError.recoverySuggestion);
				err.code = pluginError.code;
				listener.onLoginResult(false, null, err);
			}
			else {
				KTError err = new KTError("SNS Plugin Error", "SNS Plugin Error", "SNS Plugin Error");
				listener.onLoginResult(false, null, err);
			}
		}
	}
	
	private static void sendRegisterEvent() {
		Notification notification = new Notification("kt.register");
		notification.obj = getLoginUser();
		NotificationCenter.post(notification);
	}
	
	/**
	 * Goes through the same rules as saveLoginUser, so it removes the key when no user is logged
	 * in.
	 */
	public static final boolean saveCurrentLoginUser(Context context) {
		return saveLoginUser(context, getLoginUser());
	}
	
	public static boolean isLogoutEvent(Notification notification) {
		return !isLoggedIn() && (notification != null && notification.hasName("kt.logout"));
	}
	
	/**
	 * Returns false whenever the profile check is off. When it is on, a logged-in user is
	 * required, because the user's fields are read without a null check.
	 */
	public static boolean needsProfileCompletion() {
		boolean shouldComplete = false;
		if (SdkConfig.profileCheckEnabled) {
			boolean emailBindingMode = BindingState.isEmailBindingMode();
			
			UserModel user = getLoginUser();
			if (emailBindingMode) {
				// In email mode, a user with an email that is not bound still needs completion;
				// otherwise only a missing phone number counts.
				if (TextUtils.isEmpty(user.email) || !user.emailBound) {
					shouldComplete = true;
				}
			}
			else {
				if (TextUtils.isEmpty(user.phoneNumber)) {
					shouldComplete = true;
				}
			}
		}
		return shouldComplete;

	}
	
	/**
	 * Message what 0 carries LoginSettings and opens the login page; other values are ignored.
	 */
	private static Handler createLoginHandler() {
		return new Handler(Looper.getMainLooper(), new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						startLoginActivity((LoginSettings) msg.obj); 
						break;
				}
				return false;
			}
			
		});
	}
	
}

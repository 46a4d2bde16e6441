/*
 * A thin static facade: every method forwards its arguments unchanged to LoginManager, and
 * getCurrentUser converts the stored UserModel into the public KTUser. It keeps no state of its
 * own, so the login state, the status listener and the SSO flag all live in LoginManager. Each
 * listener interface here is the shape in which LoginManager reports back.
 */
package com.elmetia.open;

import android.content.Context;

import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;

/**
 * The game's entry to the player's account: login (with the SDK's login pages, as a game user, or
 * through an SNS platform), logout, the current user and profile changes. Results come back to the
 * listeners below on the main thread. LoginManager does the work.
 */
public class KTAccountManager {

	public interface KTLoginListener {
		public void onLoginResult(boolean success, KTUser user, KTError error);
	}

	public interface KTGameUserLoginListener {
		public void onLoginResult(boolean success, String gameUserId, KTUser user, KTError error);
	}

	public interface OnLoginStatusChangedListener {
		public void onLoginStatusChanged(boolean loggedIn, KTUser user);
	}

	public interface OnSetNicknameListener {
		public void onSetNicknameResult(boolean success, String nickname, KTUser user, KTError error);
	}

	public interface OnUpdateProfileListener {
		public void onUpdateProfileResult(boolean success, KTUser user, KTError error);
	}

	/**
	 * Reloads the user saved by the last session; the game calls it once at start.
	 */
	public static void restoreLoginState(Context context) {
		LoginManager.restoreLoginState(context);
	}

	/**
	 * Opens the SDK's login pages (interactive) unless a user is logged in already; the listener
	 * hears the result when the login window closes.
	 */
	public static void login(boolean interactive, int launchMode, KTLoginListener listener) {
		// launchMode is passed unchanged to requestLogin. LoginSettings.mode describes its values:
		// 1 shows the pages as a dialog over the game, and 0 closes them when they come back to
		// the front.
		LoginManager.requestLogin(interactive, launchMode, listener);
	}

	/**
	 * Logs in silently with the game's own user id; autoCreate waits for the base info first.
	 */
	public static void loginGameUser(String gameUserId, boolean autoCreate, KTGameUserLoginListener listener) {
		LoginManager.loginGameUser(gameUserId, autoCreate, listener);
	}

	/**
	 * Logs in through an SNS platform (its plugin asks the player to authorize).
	 */
	public static void loginWithSns(String platform, KTLoginListener listener) {
		LoginManager.authorizeAndLogin(platform, listener);
	}

	public static void logout() {
		LoginManager.logout();
	}

	public static boolean isLoggedIn() {
		return LoginManager.isLoggedIn();
	}

	/**
	 * The logged-in player, or null.
	 */
	public static KTUser getCurrentUser() {
		UserModel user = LoginManager.getLoginUser();
		// Converted on each call from LoginManager's UserModel; null when getLoginUser returns
		// null.
		return user != null ? user.toUser() : null;
	}

	public static void setNickname(String nickname, OnSetNicknameListener listener) {
		LoginManager.setNickname(nickname, listener);
	}

	/**
	 * gender: 0 unknown, 1 male, 2 female; avatarPath: an image file, or null to keep the avatar.
	 */
	public static void updateProfile(String nickname, String avatarPath, int gender, OnUpdateProfileListener listener) {
		LoginManager.updateProfile(nickname, avatarPath, gender, listener);
	}

	public static void setOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
		LoginManager.setLoginStatusListener(listener);
	}

	/**
	 * With SSO on, every login is remembered for the "login again" choice of the login page.
	 */
	public static void setSsoEnabled(boolean enabled) {
		LoginManager.setSsoEnabled(enabled);
	}

}

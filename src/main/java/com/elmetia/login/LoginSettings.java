/*
 * A mutable bag of per-flow options that has no logic of its own, so every rule lies in the code
 * that reads its fields. Defaults are mode -1, launchType 0, every flag false and every reference
 * null.
 */
package com.elmetia.login;

import android.content.Context;

import com.elmetia.open.KTAccountManager;
import com.elmetia.page.BasePage;

/**
 * How one run of the login pages behaves: handed from page to page under "login_settings" (the
 * username page reads it under "settings") and to LoginManager.finishLogin when the user is in.
 */
public class LoginSettings {

	/**
	 * Something to run once the login is done, instead of the default end of the flow.
	 */
	public interface Action {
		/**
		 * Takes the Context handed in by whoever finishes the flow.
		 */
		public void execute(Context context);
	}

	/**
	 * The launch mode the game asked for (requestLogin); 1 shows the login pages as a dialog over
	 * the game, which is dismissed with them. 0 closes the pages when they come back to the front.
	 * The SDK's own login pages (-1) stay until the user leaves them.
	 */
	public int mode = -1;

	/**
	 * 1 when the game started the flow through LoginManager.requestLogin.
	 */
	public int launchType;

	/**
	 * A page below the login pages to go back to: shows the back button, not full screen.
	 */
	public boolean hasParent;

	/**
	 * The first login page of the flow (set by PageUtils.createLoginPage): the page to go back to
	 * after a failed security check, and the one whose leaving without login cancels the flow.
	 */
	public BasePage returnPage;

	/**
	 * Shown in place of the login pages after the login, if set.
	 */
	public BasePage targetPage;

	/**
	 * Hears the result of the flow.
	 */
	public KTAccountManager.KTLoginListener listener;

	/**
	 * The object that opened the login pages (the profile tab's LoginStateWatcher).
	 */
	public Object callback;

	/**
	 * Run after a login started by requestLogin, if set.
	 */
	public Action onSuccess;

	/**
	 * Country code of the phone number the flow uses (phone login and password reset).
	 */
	public String countryCode;

	/**
	 * What the caller asked of the flow; kept with it for the pages.
	 */
	public boolean interactive;

	/**
	 * Each of these flags defaults to false, and this class never reads them.
	 */
	public boolean silent;

	public boolean showOverlay;

	public boolean forceLogin;

	public boolean closable;

	public boolean showLoginPage;

	public boolean returnToPrevious;

	/**
	 * Where the login was asked for (1 = creating a topic).
	 */
	public int loginSource;

}

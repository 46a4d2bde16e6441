/*
 * Presents the login entry page and picks one of three variants, checked in the same order in
 * onConfigReady and onViewCreated: SSO enabled, then a non-empty channel from Tools.getChannel(),
 * then the region's SNS authorize plugins. onConfigReady chooses the layout and clickable ids, and
 * onViewCreated fills that layout. onClickedView opens the register or login page for the region,
 * or re-logs in a saved game user. handleNotification reacts to the two events named in
 * getEventNames. The LoginSettings taken from the constructor params is shared by every method,
 * and isFullScreen, onPause and onResume dereference it without a check.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.KeyboardUtils;
import com.elmetia.adapter.ShareSnsItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.AudioFocusManager;
import com.elmetia.core.BindingState;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.login.SsoLoginInfo;
import com.elmetia.login.SsoManager;
import com.elmetia.model.SnsOption;
import com.elmetia.model.SsoUser;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.phonebinding.LoginStateWatcher;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ExpressionPanel;
import com.elmetia.widget.KTLinkableTextView;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.HashMap;

public class LandingLoginPage extends BasePage {
	/**
	 * Settings passed in by the opener; they are forwarded to the register and login pages and to
	 * LoginManager.finishLogin.
	 */
	private LoginSettings loginSettings;

	public LandingLoginPage(Context activity, Intent intent, HashMap<String, Object> params) {
		super(activity, intent, params);
		// params must be non-null and should hold a LoginSettings under "login_settings", because
		// several methods use the field without a null check.
		loginSettings = (LoginSettings) params.get("login_settings");
	}

	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		final Activity activity = (Activity) context;
		View relogin;
		TextView reloginInfo;
		// These branches mirror the ones in onConfigReady, which chose the layout that these ids
		// are looked up in.
		if (LoginManager.isSsoEnabled()) {
			relogin = rootView.findViewById(R.id.lanvotec_game_relogin);
			reloginInfo = (TextView) rootView.findViewById(R.id.lanvotec_game_relogin_info);
			SsoLoginInfo loginInfo = SsoLoginInfo.loadFromPrefs(activity);
			if (loginInfo != null) {
				// Only login type 4 makes the relogin row visible; any other type leaves it as the
				// layout set it.
				switch (loginInfo.loginType) {
					case 4: {
						relogin.setVisibility(View.VISIBLE);
						reloginInfo.setText(R.string.kt_quicklaunch_relogin);
					}
						break;
					default:
						break;
				}
			}
		} else if (!TextUtils.isEmpty(Tools.getChannel())) {
			// auto login with channel
			ImageView channelImageView = (ImageView) rootView.findViewById(R.id.lanvotec_login_channel_imageview);
			TextView channelTextview = (TextView) rootView.findViewById(R.id.lanvotec_login_channel_imageview_textview);
			channelTextview.setOnTouchListener(new TouchListener());

			// The channel name is looked up again on each call, so the icon and title both come
			// from the current channel.
			Drawable logo = KTSNS.getChannelIcon(activity, Tools.getChannel(), "size_login", null);
			String channelTitle = KTSNS.getChannelTitle(activity, Tools.getChannel(), null);
			channelImageView.setImageDrawable(logo);
			channelTextview.setText(Analytics.format(getContext().getString(R.string.kt_login_with_channel_account), channelTitle));
		} else {
			WindowManager wm = activity.getWindowManager();
			// Rotation is used only to pick landscape or portrait spacing for the SNS grid.
			final int rotation = wm.getDefaultDisplay().getRotation();
			boolean landscape = false;
			switch (rotation) {
				case Surface.ROTATION_90:
				case Surface.ROTATION_270:
					landscape = true;
					break;
				case Surface.ROTATION_0:
				case Surface.ROTATION_180:
				default:
					landscape = false;
					break;
			}
			// Region 0 counts as China. onConfigReady makes the same test, so the plugin list here
			// matches the one that chose the grid layout.
			boolean isChina = BindingState.getRegion() == 0;
			String region = isChina ? "China" : "International";
			ArrayList<KTPlugin> plugins = KTSNS.getPlugins(activity, "authorize", region, true);
			if (plugins != null && !plugins.isEmpty()) {
				GridView gridview = (GridView) rootView.findViewById(R.id.lanvotec_login_landing_sns_list);
				// A transparent selector removes the default highlight on grid cells.
				gridview.setSelector(new ColorDrawable(0));
				int gridwidth = 0;
				// The grid has at most four columns, so a fifth plugin wraps to a second row.
				int colCount = Math.min(plugins.size(), 4);
				gridview.setNumColumns(colCount);
				Resources resource = activity.getResources();
				int iconsize = resource.getDimensionPixelSize(R.dimen.lanvotec_menudialog_send_to_sns_icon_size_wh);
				// Spacing scales with the icon size; for a 60 px icon, portrait gives 40 px across
				// and 15 px down, and landscape gives 30 and 10.
				int horizonSpacing = (landscape) ? (iconsize / 2) : (iconsize * 2 / 3);
				int verticalSpacing = (landscape) ? (iconsize / 6) : (iconsize / 4);
				gridview.setVerticalSpacing(verticalSpacing);
				ViewGroup rootframe = (ViewGroup) gridview.getParent();
				// The vertical spacing is repeated as top and bottom padding on the grid's parent.
				rootframe.setPadding(0, verticalSpacing, 0, verticalSpacing);
				// The width fits the columns exactly: three icons of 60 px with 40 px spacing give
				// 100*3-40 = 260 px, while a single column gets 60+40 = 100 px.
				gridwidth = (colCount > 1) ? (iconsize + horizonSpacing) * colCount - horizonSpacing : iconsize + horizonSpacing;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridwidth, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				gridview.setLayoutParams(params);

				ArrayList<ListItem> items = new ArrayList<ListItem>();
				// Each plugin is wrapped in an SnsOption and shown as a ShareSnsItem cell.
				for (KTPlugin plugin : plugins) {
					SnsOption holder = new SnsOption();
					holder.plugin = plugin;
					items.add(new ShareSnsItem(holder));
				}
				ItemAdapter adapter = new ItemAdapter(getContext(), gridview, items);
				gridview.setAdapter(adapter);
			}
		}

		KTLinkableTextView view = (KTLinkableTextView) rootView.findViewById(R.id.lanvotec_loginorregister_privacy);
		final String terms = activity.getString(R.string.kt_terms_agreement);
		final String linkText = activity.getString(R.string.kt_terms_agreement_link);
		view.addLinkText(linkText);
		view.setOnTextLinkClickListener(new KTLinkableTextView.OnTextLinkClickListener() {
			@Override
			public void onTextLinkClick(View v, String text) {
				// Only a click on the agreement link text opens the terms page; other text is
				// ignored.
				if (linkText.equals(text)) {
					KeyboardUtils.hideKeyboard(rootView);
					// The keyboard is hidden first, and the request is registered through
					// addRequestTag with this page as its owner.
					addRequestTag(PageUtils.requestTermsAgreement(getContext(), LandingLoginPage.this));
					view.invalidate();
				}
			}
		});
		view.setLinkableText(terms);

		// The content view is shown only after every variant's views are filled.
		showContentView();

	}

	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		int resId = -1;

		if (LoginManager.isSsoEnabled()) {
			// With SSO, a saved login record selects the logged-in game layout; without one, the
			// logged-out game layout is used.
			SsoLoginInfo info = SsoLoginInfo.loadFromPrefs(AppContext.getContext());
			if (info != null) {
				resId = R.layout.lanvotec_user_login_game;
			} else {
				resId = R.layout.lanvotec_user_unlogin_game;
			}
		} else if (!TextUtils.isEmpty(Tools.getChannel())) {
			resId = R.layout.lanvotec_user_login_channel;
		} else {
			boolean isChinese = BindingState.getRegion() == 0;
			String region = isChinese ? "China" : "International";
			ArrayList<KTPlugin> plugins = KTSNS.getPlugins(getContext(), "authorize", region, true);
			boolean hasSns = plugins != null && !plugins.isEmpty();
			if (hasSns) {
				resId = R.layout.lanvotec_login_landing;
			} else {
				resId = R.layout.lanvotec_login_landing_nonsns;
			}
		}
		config.layoutRes = resId;
		config.pageName = "login";
		config.trackPageView = true;
		// The ids of every layout variant are listed together, and onClickedView tells them apart
		// by id.
		config.clickableIds = new int[] {
				R.id.lanvotec_login_channel_imageview_textview,
				R.id.lanvotec_login_landing_register,
				R.id.lanvotec_login_landing_login,
				R.id.lanvotec_game_relogin };
	}

	@Override
	protected String[] getEventNames() {
		return new String[] { "kt.snslogin.request", "kt.loginregister.finish" };
	}

	@Override
	public void onClickedView(View view) {
		Context context = getContext();
		// Region 0 sends registration and login to the phone pages; other regions get the email
		// and username pages.
		boolean isChinese = BindingState.getRegion() == 0;
		int rid = view.getId();
		if (rid == R.id.lanvotec_login_channel_imageview_textview) {
			// login with channel
			loginWithChannel(context, Tools.getChannel());
		} else if (rid == R.id.lanvotec_login_landing_register) {
			// to register
			if (!isChinese) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("login_settings", loginSettings);
				RegisterEmailPage page = new RegisterEmailPage(getContext(), null, params);
				showPageWithAnim(getContext(), page);
			} else {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("login_settings", loginSettings);
				PhoneRegisterPage page = new PhoneRegisterPage(getContext(), null, params);
				showPageWithAnim(getContext(), page);
			}
		} else if (rid == R.id.lanvotec_login_landing_login) {
			if (!isChinese) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				// Unlike the other three target pages, UsernameLoginPage receives the settings
				// under the key "settings".
				params.put("settings", loginSettings);
				UsernameLoginPage page = new UsernameLoginPage(getContext(), null, params);
				showPageWithAnim(getContext(), page);
			} else {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("login_settings", loginSettings);
				PhoneLoginPage page = new PhoneLoginPage(getContext(), null, params);
				showPageWithAnim(getContext(), page);
			}
		} else if (rid == R.id.lanvotec_game_relogin) {
			// The saved record is read again at click time rather than reused from onViewCreated.
			SsoLoginInfo loginInfo = SsoLoginInfo.loadFromPrefs(context);
			if (loginInfo != null) {
				switch (loginInfo.loginType) {
					case 4: {
						// The loading UI shows while the call runs, and it is cancelled in the
						// callback whatever the result.
						hideLoading();
						LoginManager.loginGameUser(
								loginInfo.gameUserId, false,
								new KTAccountManager.KTGameUserLoginListener() {
									@Override
									public void onLoginResult(boolean success, String uid, KTUser user,
											KTError error) {
										// Loading is cancelled first, so it ends on both success
										// and failure.
										cancelLoading();
										if (success) {
											// The welcome toast appears only while
											// ElmeTia.isShowing(); the login is finished either
											// way.
											if (ElmeTia.isShowing()) {
												Analytics.showToast(Analytics.format(
														AppContext.getContext().getString(R.string.kt_login_success),
														user.getNickname()));
											}
											LoginManager.finishLogin(getContext(), loginSettings,
													LandingLoginPage.this);
										} else {
											PageUtils.showErrorToast(error);
										}
									}
								});
					}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Authorizes with the given channel and logs in. It runs from the channel button and from the
	 * "kt.snslogin.request" notification.
	 */
	private void loginWithChannel(Context context, final String channel) {
		KTAccountManager.KTLoginListener listener = new KTAccountManager.KTLoginListener() {
			@Override
			public void onLoginResult(boolean success, KTUser user, KTError error) {
				// The result arrives asynchronously, and once the page is released the callback
				// does nothing.
				if (isReleased()) {
					return;
				}
				if (success) {
					if (ElmeTia.isShowing()) {
						Analytics.showToast(Analytics.format(AppContext.getContext()
								.getString(R.string.kt_login_welcome), user.getNickname()));
					}

					// The channel is saved against the logged-in user before finishLogin runs.
					AudioFocusManager.getInstance().saveLoginChannel(LoginManager.getLoginUser(), channel);
					LoginManager.finishLogin(getContext(), loginSettings, LandingLoginPage.this);
				} else {
					// Codes 11009, 11005 and 11001 get their own messages; 11001 names the
					// channel's title, and any other code shows error.description.
					switch (error.code) {
						case 11009:
							Analytics.showToast(R.string.kt_network_unavailable);
							break;
						case 11005:
							Analytics.showToast(R.string.kt_sns_authorize_failed);
							break;
						case 11001:
							String title = KTSNS.getChannelTitle(AppContext.getContext(), channel, null);
							Analytics.showToast(Analytics.format(AppContext.getContext()
									.getString(R.string.kt_sns_app_unavailable), title));
							break;
						default:
							Analytics.showToast(error.description);
							break;
					}
				}
			}
		};

		LoginManager.authorizeAndLogin(channel, listener);

	}

	@Override
	public void handleNotification(Notification notification) {
		if (notification.hasName("kt.snslogin.request")) {
			// The notification's obj carries the channel name as a String.
			String channel = (String) notification.obj;
			loginWithChannel(getContext(), channel);
		} else if (notification.hasName("kt.loginregister.finish")) {
			// Once login or registration finishes elsewhere, this page closes itself.
			exitWithAnim(getContext());
		}
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarOptions options = new TitleBarOptions();
		// With SSO in mode 1 the back button is hidden. With SSO, another mode and a
		// LoginStateWatcher callback, no title bar is created at all. Otherwise, when no channel
		// is set, the back button shows if saved accounts exist or the page has a parent; with a
		// channel set, the options keep their defaults.
		if (LoginManager.isSsoEnabled() && loginSettings.mode == 1) {
			options.showBackButton = false;
		} else if (LoginManager.isSsoEnabled() && loginSettings.mode != 1 && loginSettings.callback != null && loginSettings.callback instanceof LoginStateWatcher) {
			options.showBackButton = false;
			return null;
		} else {
			ArrayList<SsoUser> userModels = SsoManager.loadAccounts(AppContext.getContext(), true);
			if (TextUtils.isEmpty(Tools.getChannel())) {
				if (userModels != null && userModels.size() > 0) {
					options.showBackButton = true;
				} else {
					options.showBackButton = loginSettings.hasParent;
				}
			}
		}
		return TitleBarFactory.createTitleBar(context, this, options);
	}

	@Override
	protected boolean isFullScreen() {
		// The page is full screen only with no parent, no saved accounts and a mode other than 1.
		boolean hasAccounts = SsoManager.hasAccounts(getContext());

		boolean isFullScreen = !loginSettings.hasParent
				&& !hasAccounts && loginSettings.mode != 1;
		return isFullScreen;
	}

	@Override
	public void onPause(Context pageContext) {
		// Leaving this page while it is the return target and nobody is logged in posts
		// "kt.login.cancel".
		if (loginSettings.returnPage == this && !LoginManager.isLoggedIn()) {
			NotificationCenter.postByName("kt.login.cancel");
		}
		// In mode 1 the overlay is dismissed once it holds no pages.
		if (loginSettings.mode == 1) {
			ExpressionPanel page = OverlayController.getPage();
			if (page != null) {
				if (page.getPageCount() == 0) {
					OverlayController.postDismiss();
				}
			}
		}
		super.onPause(pageContext);
	}

	@Override
	public int[] getClickableIds() {
		// Returns the SNS grid id, which is separate from the ids set in onConfigReady.
		return new int[] { R.id.lanvotec_login_landing_sns_list };
	}

	@Override
	public void onResume(Context pageContext) {
		super.onResume(pageContext);
		// Mode 0 closes the page whenever it resumes. Mode 1 closes it when the account load
		// returns a list, even an empty one, and no channel is set.
		if (loginSettings.mode == 0) {
			exitWithAnim(pageContext);
		} else if (loginSettings.mode == 1) {
			ArrayList<SsoUser> userModels = SsoManager.loadAccounts(pageContext, true);
			if (userModels != null) {
				if (TextUtils.isEmpty(Tools.getChannel())) {
					exitWithAnim(pageContext);
				}
			}
		}
	}

}

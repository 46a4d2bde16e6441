/*
 * Lets a user log in again with an account saved on the device, showing one account with its
 * avatar and nickname or a list of several. The constructor resolves the settings and the account
 * list from params, falling back to defaults, and writes the settings back so every page opened
 * from here gets the same object. List rows report selection through onItemAction, which tracks
 * selectedUser; the login button passes that user on to SecureAuthenticationPage. With no accounts
 * the page hands over to LandingLoginPage and closes, and SSO delete or disable events reload the
 * accounts and rebuild the view.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.elmetia.tools.Tools;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.adapter.LoginByLocalInfoAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.login.SsoManager;
import com.elmetia.model.SsoUser;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.widget.ExpressionPanel;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalUserLoginPage extends BasePage implements ActionListener {
	/**
	 * Saved accounts in display order; the first one is selected by default.
	 */
	private ArrayList<SsoUser> userModels;

	private LoginSettings loginSettings;
	private ListView accountListView;
	private ItemAdapter accountAdapter;
	/**
	 * The account the login button will use. Action 0 sets it, action 1 clears it, and
	 * updateCloseButton resets it to the first account.
	 */
	private SsoUser selectedUser;

	/**
	 * Static, so the binder is shared by all instances; onPause and onStop set it to null.
	 */
	private static ImageBinder avatarLoader;

	/**
	 * Shared map that is changed here and passed to every page this one opens.
	 */
	HashMap<String, Object> params;

	public LocalUserLoginPage(Context activity, Intent intent, HashMap<String, Object> params) {
		super(activity, intent, params);
		this.params = params;
		// A null params becomes a new map, and a missing LoginSettings becomes a default one, so
		// later code can use both without checks.
		if (this.params != null) {
			loginSettings = (LoginSettings) params.get("login_settings");
		} else {
			this.params = new HashMap<String, Object>();
		}
		if (loginSettings == null) {
			loginSettings = new LoginSettings();
		}

		// A caller can supply the list under "userModels"; otherwise the saved accounts are
		// loaded.
		if (this.params.containsKey("userModels")) {
			userModels = (ArrayList<SsoUser>) this.params.get("userModels");
		} else {
			userModels = SsoManager.loadAccounts(AppContext.getContext(), true);
		}
		this.params.put("login_settings", loginSettings);
	}

	/**
	 * Builds one row per account and marks only the first as selected. It returns null when there
	 * are no accounts, which onViewCreated treats as a signal to switch pages.
	 */
	private ArrayList<ListItem> updateCloseButton() {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		if (userModels == null || userModels.isEmpty()) {
			items = null;
		} else {
			selectedUser = userModels.get(0);
			for (int i = 0; i < userModels.size(); i++) {
				items.add(new LoginByLocalInfoAdapter(this, userModels.get(i), i == 0 ? true : false));
			}
		}

		return items;
	}

	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		accountListView = (ListView) getView().findViewById(R.id.lanvotec_login_local_info_listview);
		ArrayList<ListItem> items = updateCloseButton();
		if (items == null) {
			// The landing page gets the same params, including the settings, and this page then
			// exits.
			LandingLoginPage page = new LandingLoginPage(AppContext.getContext(), null, params);
			showPageWithAnim(getContext(), page);
			exitWithAnim(getContext());
		} else {
			if (items.size() == 1) {
				final SsoUser ssoUser = userModels.get(0);
				selectedUser = ssoUser;
				getView().findViewById(R.id.lanvotec_login_local_info_multiple_account).setVisibility(View.GONE);
				getView().findViewById(R.id.lanvotec_login_local_info_one_account).setVisibility(View.VISIBLE);
				ImageView avatar = (ImageView) getView().findViewById(R.id.lanvotec_login_local_info_one_account_iv);
				// Loaded avatars are rounded with a 1 dp green stroke before display; a null
				// bitmap is passed on unchanged.
				avatarLoader = new ImageBinder(avatar, BitmapCacheManager.getThumbnailCache()) {
					@Override
					protected void showBitmap(View targetView, Bitmap bitmap, String url) {
						Bitmap roundBmp = bitmap;

						if (bitmap != null) {
							int strokeWidth = SysUtils.dipToPx(LocalUserLoginPage.this.getContext(), 1.0F);
							int strokeColor = 0xFF16AE2B;
							roundBmp = BitmapUtil.createRoundedBitmap(bitmap, strokeWidth, strokeColor);
						}
						super.showBitmap(targetView, roundBmp, url);
					}

				};
				avatarLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_app);

				// A head URL is turned into a thumbnail URL of ImageConfig.avatarSize on each
				// side. Without one, the default head image is rounded here with a 2 dp stroke.
				if (!TextUtils.isEmpty(ssoUser.user.headUrl)) {
					String avatarThumbUrl = Tools.getThumbnailUrl(ssoUser.user.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize);
					avatarLoader.displayImage(avatarThumbUrl, avatar);
				} else {
					// round the image and show it
					Bitmap roundBmp = BitmapFactory.decodeResource(AppContext.getContext().getResources(), R.drawable.lanvotec_default_icon_head);
					int strokeWidth = SysUtils.dipToPx(getContext(), 2.0F);
					int strokeColor = 0xFF16AE2B;
					roundBmp = BitmapUtil.createRoundedBitmap(roundBmp, strokeWidth, strokeColor);

					avatar.setImageBitmap(roundBmp);
				}
				((TextView) getView().findViewById(R.id.lanvotec_login_nickname_single)).setText(ssoUser.user.nickname);

			} else {
				// With several accounts, rows are shown in the list instead of the single-account
				// view.
				accountAdapter = new ItemAdapter(getContext(), accountListView, items);
				accountListView.setAdapter(accountAdapter);
			}
			showContentView();
		}
	}

	@Override
	public void onClickedView(View view) {
		int rid = view.getId();
		if (rid == R.id.lanvotec_login_local_info_button) {
			// Without a network, the page shows a toast and opens no further page.
			if (!SysUtils.isNetworkAvailable(AppContext.getContext())) {
				Analytics.showToast(R.string.kt_network_unavailable);
				return;
			} else {
				// selectedUser goes along as "login_usermodel" and is null if action 1 cleared it.
				params.put("login_usermodel", selectedUser);
				params.put("login_settings", loginSettings);
				SecureAuthenticationPage secureAuthenticationPage = new SecureAuthenticationPage(getContext(), null, params);
				showPageWithAnim(getContext(), secureAuthenticationPage);
			}
		} else if (rid == R.id.lanvotec_login_other_account_button) {
			// This page stays on the stack under the landing page, unlike the no-accounts case,
			// which exits.
			LandingLoginPage page = new LandingLoginPage(AppContext.getContext(), null, params);
			showPageWithAnim(getContext(), page);
		}
	}

	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.lanvotec_login_with_local_info;
		config.pageName = "localuser_login";
		config.trackPageView = true;
		config.clickableIds = new int[] { R.id.lanvotec_login_local_info_button, R.id.lanvotec_login_other_account_button };
	}

	@Override
	protected String[] getEventNames() {
		return new String[] { "kt.loginregister.finish", "kt.sso.disabled", "kt.sso.deleted" };
	}

	@Override
	public void handleNotification(Notification notification) {
		if (notification.hasName("kt.loginregister.finish")) {
			exitWithAnim(getContext());
		} else if (notification.hasName("kt.sso.deleted") || notification.hasName("kt.sso.disabled")) {
			// Rebuilding through onViewCreated means an emptied list switches to the landing page.
			this.userModels = SsoManager.loadAccounts(AppContext.getContext(), true);
			onViewCreated(getContext(), getView());

		}
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarOptions options = new TitleBarOptions();
		options.title = context.getString(R.string.kt_login_to_elmetia);
		// The back button shows only when the page has a parent.
		options.showBackButton = loginSettings.hasParent;

		return TitleBarFactory.createTitleBar(context, this, options);
	}

	@Override
	public void onPause(Context pageContext) {
		// Dropping the static binder here and in onStop ends its reference to this page's avatar
		// view.
		avatarLoader = null;
		if (loginSettings.returnPage == this && !LoginManager.isLoggedIn()) {
			NotificationCenter.postByName("kt.login.cancel");
		}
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
		return new int[] { R.id.lanvotec_login_local_info_listview };
	}

	@Override
	protected boolean isFullScreen() {
		boolean isFullScreen;
		// For example, hasParent false and mode 0 give full screen; mode 1 never does.
		if (loginSettings.hasParent || loginSettings.mode == 1) {
			isFullScreen = false;
		} else {
			isFullScreen = true;
		}
		return isFullScreen;
	}

	@Override
	public void onStop(Context pageContext) {
		avatarLoader = null;
		super.onStop(pageContext);
	}

	@Override
	public void onResume(Context pageContext) {
		super.onResume(pageContext);
		// With mode 0, isFullScreen returns false only when hasParent is true, so only a page with
		// a parent closes on resume.
		if (loginSettings.mode == 0 && !isFullScreen()) {
			exitWithAnim(pageContext);
		}
	}

	@Override
	public void onItemAction(ListItem item, int action, Object params) {
		switch (action) {
			// Action 0 selects the row passed in params. It first resets the previously selected
			// row's view with refresh code 3 and then enables the login button. The reset is
			// skipped when there is no previous selection.
			case 0: {
				if (accountAdapter != null && selectedUser != null) {
					// The row is found by userId, and action 3 resets its view.
					accountAdapter.findItem(selectedUser.user.userId).onAction(3, 0, null);
					accountAdapter.refresh();
				}
				selectedUser = (SsoUser) params;
				getView().findViewById(R.id.lanvotec_login_local_info_button).setEnabled(true);
			}
				break;
			// Action 1 clears the selection and disables the login button until another row is
			// chosen.
			case 1: {
				if (selectedUser != null) {
					selectedUser = null;
				}
				getView().findViewById(R.id.lanvotec_login_local_info_button).setEnabled(false);
			}
				break;
			default:
				break;
		}
	}
}

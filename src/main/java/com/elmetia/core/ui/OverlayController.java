/*
 * Shows and hides the SDK's main panel through static calls. show, showIntent and showPage post a
 * message with what 1 to a main-looper Handler, which calls checkAndShow. That checks the SDK
 * state, may first show a test-mode dialog, then asks for storage permission, and only on grant
 * reaches doShow. doShow destroys any old panel and opens a new MainTabController in a full-screen
 * WindowDialog. postDismiss posts what 2 so that dismiss runs on the main thread. The static
 * panel, host and intent fields are shared by all callers, and most getters return a default or
 * null while no panel is open.
 */
package com.elmetia.core.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.PreferenceHelper;
import com.lanvotec.util.SysUtils;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.AudioFocusManager;
import com.elmetia.core.PermissionCallback;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.api.GameApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.PermissionModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.DialogBuilder;
import com.elmetia.widget.ExpressionPanel;

/**
 * 显示管理页面
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class OverlayController 
{
	private static MainTabController panel;

	public static void show() {
		showIntent(null);
	}

	/**
	 * 1000 is reported when no panel is open.
	 */
	public static int getSelectedTabId() {
		return panel != null ? panel.getSelectedTabId() : 1000;
	}

	public static void sendEvent(int tabIndex, String action) {
		if (panel != null) {
			panel.openPage(tabIndex, action);
		}
	}

	public static void showIntent(Intent intent) {
		Message msg = new Message();
		msg.what = 1;
		msg.obj = intent;
		getHandler2().sendMessage(msg);
	}

	/**
	 * getHandler later returns this view cast to BaseDialog, so the host set here must be one.
	 */
	public static void setHost(ContentView view) {
		host = view;
	}

	/**
	 * 显示面板
	 */
	public static void showPage(BasePage page) {
		Message msg = new Message();
		msg.what = 1;
		msg.obj = page;
		getHandler2().sendMessage(msg);
	}

	private static ContentView host;
	private static Intent intent;

	@SuppressWarnings("deprecation")
	private static void checkAndShow(final Intent intent, final BasePage page) {
		// If any of these checks fails, the request is dropped with no dialog and no retry.
		if (KTBaseInfo.sdkReady && SysUtils.isContextValid(AppContext.getContext()) && KTBaseInfo.isEnabled()) {
			Analytics.reportFirstLaunch(AppContext.getContext());
			if (KTBaseInfo.testMode) {
				DialogBuilder dialogHelper = new DialogBuilder(AppContext.getContext(),
						R.layout.lanvotec_dialog);
				dialogHelper.setTitle(R.string.kt_development_mode);
				dialogHelper.setMessage(R.string.kt_in_development);
				// In test mode the panel opens only after the positive button is pressed.
				dialogHelper.setPositiveButton(R.string.kt_i_know, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestPermissionThenShow(intent, page);
							}
						});
				dialogHelper.show();
			} else {
				requestPermissionThenShow(intent, page);
			}
		}
	}

	public static View getPanelView() {
		return panel != null ? panel.getFrameView() : null;
	}

	private static void requestPermissionThenShow(final Intent intent, final BasePage page) {
		// Without the grant the panel is not opened. Instead a dialog from
		// PageUtils.showAppSettingsDialog is shown, with its title and message filled in with the
		// app name.
		com.elmetia.tools.Analytics.requestPermission(AppContext.getContext(), new PermissionCallback(Manifest.permission.WRITE_EXTERNAL_STORAGE) {

			@Override
			public void onResult(boolean granted, boolean denied) {
				if (granted) {
					doShow(intent, page);
				} else {
					Context context = AppContext.getContext();
					String appName = SysUtils.getAppName(context);
					String title = Tools.format(context.getString(R.string.kt_allow_storage), new Object[]{appName});
					String messageTemplate = context.getString(R.string.kt_activate_storage);
					String message = Tools.format(messageTemplate, new Object[]{appName});

					PageUtils.showAppSettingsDialog(context,title,message);
				}
			}
		});
	}

	public static BaseDialog getHandler() {
		return (BaseDialog) host;
	}

	private static void doShow(Intent intent, BasePage page) {
		// Stores the intent read by markActionHandled and isActionHandled. A null argument becomes
		// an empty Intent, so the handled flags start empty on each show.
		OverlayController.intent = intent != null ? intent : new Intent();

		Context context = AppContext.getContext();
		// Only one panel is kept; the old one is destroyed before the new one replaces it.
		if (panel != null) {
			panel.destroy(context);
		}

		AudioFocusManager.getInstance().setEnabled(true);

		panel = new MainTabController(context);
		final WindowDialog dialog = new WindowDialog(context, panel);

        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		dialog.show();

		if (page != null) {
			// 有页面参数，直接打开页面 不添加到现有的主页面中
			panel.pauseTabs();
			getPage().push(context, page, null, null);
		} else {
			// Example: with the default module off and the secondary module on, defaultId is 1002;
			// with both off it is 1004.
			int defaultId = 1000;
			if(!SdkConfig.defaultModuleEnabled) {
				if (SdkConfig.secondaryModuleEnabled) {
					defaultId = 1002;
				} else {
					defaultId = 1004;
				}
			}

			int startMode;
			// This tests the parameter, not the stored field. An intent with no target-module
			// extra opens 1000, not defaultId; only a null intent uses defaultId.
			if (intent != null) {
				startMode = intent.getIntExtra("target-module", 1000);
			} else {
				startMode = defaultId;
			}

			panel.openPage(startMode, "show");
			com.elmetia.stats.StatsReporter.logEvent(context, "show", LoginManager.isLoggedIn(), null);
		}
		AudioFocusManager.panelShown = true;

        PermissionModel.refreshPermissions();
        // the player's new-message state (friend requests, replies, likes): the tabs' dots
        if (LoginManager.isLoggedIn()) GameApi.fetchMessageState(PreferenceHelper.getPreferences(context).getString("kt_query_user_status_store_data", null), null);
	}

	/**
	 * 隐藏面板
	 */
	public static void postDismiss() {
		getHandler2().sendEmptyMessage(2);
	}

	/**
	 * Runs on the calling thread and posts kt.dismiss even when no panel was open; postDismiss
	 * routes it through the main thread.
	 */
	public static void dismiss() {
		if (panel != null) {
			panel.destroy(AppContext.getContext());
		}

		panel = null;
		NotificationCenter.postByName("kt.dismiss");
	}

	public static Animation getShowAnimation() {
		return null;
	}

	public static Animation getHideAnimation() {
		return null;
	}

	/**
	 * Builds a new main-looper Handler on each call. what 1 opens the panel with msg.obj as a
	 * BasePage, an Intent or null, and what 2 dismisses it.
	 */
	private static Handler getHandler2() {
		Handler dismissHandler = new Handler(Looper.getMainLooper(),
				new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						switch (msg.what) {
							// 显示ui
							case 1: {
								if (msg.obj != null) {
									if (msg.obj instanceof BasePage) {
										checkAndShow(null, (BasePage) msg.obj);
									} else {
										checkAndShow((Intent) msg.obj, null);
									}
								} else {
									checkAndShow(null, null);
								}
							}
							break;

							case 2:
								dismiss();
								break;

							default:
								break;
						}

						return false;
					}
				});

		return dismissHandler;
	}

	/**
	 * Flags live on the intent kept by doShow under action-handled- plus the action, e.g.
	 * action-handled-show. They are lost when the next show replaces that intent, and with no
	 * intent both calls do nothing or return false.
	 */
	public static void markActionHandled(String action) {
		if (intent != null) {
			intent.putExtra("action-handled-" + action, true);
		}
	}

	public static void setTabIndicatorVisible(boolean visible) {
		if (panel != null) {
			View view = panel.getFrameView();
			if (view != null) {
				View parentView = view.findViewById(R.id.lanvotec_tabpage_indicator_parentview);
				if (parentView != null) {
					int mode = visible ? View.VISIBLE : View.GONE;
					// Visibility is set only when it actually changes.
					if (parentView.getVisibility() != mode) {
						parentView.setVisibility(mode);
					}
				}

				// With landscape support on, the content flipper's background follows the
				// indicator. When shown it gets a port or land frame by orientation, and when
				// hidden it gets the full-screen frame.
				if(SdkConfig.landscapeEnabled) {
					ViewFlipper vf = (ViewFlipper) view.findViewById(R.id.lanvotec_tabpage_content_parentview);
					int orientation = AppContext.getContext().getResources().getConfiguration().orientation;
					if (visible) {
						if(orientation == Configuration.ORIENTATION_PORTRAIT) {
							vf.setBackgroundResource(R.drawable.lanvotec_frame_background_port);
						} else {
							vf.setBackgroundResource(R.drawable.lanvotec_frame_background_land);
						}
					} else {
						vf.setBackgroundResource(R.drawable.lanvotec_frame_background_full_screen);
					}
				}
			}
		}
	}

	public static Intent getIntent() {
		return intent;
	}

	public static void setFullScreen(boolean fullScreen) {
		// The static flag is set even with no panel open, so the next ScreenLayout.layout uses it.
		ScreenLayout.fullScreen = fullScreen;
		if (panel != null) {
			panel.setFullScreen(fullScreen);
		}
	}

	public static boolean isActionHandled(String body) {
		return intent != null ? intent.getBooleanExtra("action-handled-"
				+ body, false) : false;
	}

	/**
	 * 返回主页面当前的页面容器
	 */
	public static ExpressionPanel getPage() {
		ExpressionPanel page = null;
		if (panel != null) {
			page = panel.getTabManager();
		}

		return page;
	}

	/**
	 * 获取当前的page
	 */
	public static BasePage getCurrentPage() {
		ExpressionPanel panel = getPage();
		// Null when no panel is open or the container has no top page; the top page is cast to
		// BasePage.
		return panel != null ? (BasePage) panel.getTopPage() : null;
	}

}

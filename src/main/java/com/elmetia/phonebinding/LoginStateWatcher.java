/*
 * Shows the logged-in user's own profile page, or a login page that cannot be closed when nobody
 * is logged in. The constructor subscribes to logout and login/register-finish notifications.
 * update() answers either one by calling start(null), so the choice between the two pages is made
 * again after every login change.
 */
package com.elmetia.phonebinding;

import android.content.Intent;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.LifecycleController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.widget.ExpressionPanel;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class LoginStateWatcher extends LifecycleController implements Observer {
	public LoginStateWatcher(ExpressionPanel expressionPanel) {
		super(expressionPanel);
		// Subscribing in the constructor means every notification posted under these two names
		// reaches update() for as long as NotificationCenter holds this watcher.
		NotificationCenter.addObserver(this, "kt.logout");
		NotificationCenter.addObserver(this, "kt.loginregister.finish");
	}

	@Override
	protected void onStart(String srcTag) {
		Intent intent = new Intent();
		intent.putExtra("pageSource", srcTag);
		if (LoginManager.isLoggedIn()) {
			intent.putExtra("pageSource", srcTag);
			intent.putExtra("is_myprofile", true);
			HashMap<String,Object> extra = new HashMap<String, Object>();
			// The profile page gets the current user model under "mode", and is_myprofile is set
			// to true.
			extra.put("mode", LoginManager.getLoginUser());
			UserProfilePage prf = new UserProfilePage(AppContext.getContext(),intent, extra);
			this.show(prf, null, null);
		} else {
			LoginSettings settings = new LoginSettings();
			// The login page is shown with closable false and with this watcher as its callback.
			settings.closable = false;
			settings.callback = this;
			this.show(PageUtils.createLoginPage(settings, intent), null,null);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// 登录/注册完成或注销后重新调用start()
		if (data != null && data instanceof Notification) {
			Notification noti = (Notification) data;
			if (noti.hasName("kt.loginregister.finish")|| LoginManager.isLogoutEvent(noti)
					) {
				// srcTag is null on this path, so the rebuilt page gets a null pageSource extra.
				start(null);
			}
		}
	}

}

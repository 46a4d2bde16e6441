/*
 * Keeps one FriendsEntryPage for the whole process and tracks the "ui-action-addfriends" overlay
 * action. getFriendsPanel creates the page on its first call and returns that same page until
 * destroyPanel destroys it and clears the field. showAddFriends opens the add-friends page only in
 * standalone mode. hasAddFriendsAction and clearAddFriendsAction test and mark the pending action
 * through OverlayController.
 */
package com.elmetia.friends2;

import android.annotation.TargetApi;
import android.content.Intent;

import com.elmetia.core.AppContext;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.stats.StatsReporter;
import com.elmetia.friends.AddFriendsPage;
import com.elmetia.friends.FriendsEntryPage;
import com.elmetia.login.LoginManager;
import com.elmetia.widget.ExpressionPanel;

@TargetApi(5)
public class AddFriendsManager {
	/**
	 * Shared by all callers; no method here synchronizes on it.
	 */
	private static FriendsEntryPage friendsPanel = null;
	
	/**
	 * The panel argument is used only when the page is first created; later calls return the
	 * cached page and ignore it.
	 */
	public static FriendsEntryPage getFriendsPanel(ExpressionPanel panel){
		if(friendsPanel==null){
			friendsPanel = new FriendsEntryPage(panel, null);
		}
		return friendsPanel;
	}
	
	/**
	 * 显示查找好友页面
	 */
	public static void showAddFriends(){
		// Outside standalone mode this does nothing, not even the stats event.
		if(SdkConfig.standaloneMode){
			Intent intent = new Intent();
			intent.putExtra("standalone-mode", true);
			intent.putExtra("pageSource", "show_add_friends");
			OverlayController.showPage(new AddFriendsPage(AppContext.getContext(), intent, null));
			StatsReporter.logEvent(AppContext.getContext(),
					"show_add_friends",
					LoginManager.isLoggedIn(), null);
		}
	}
	
	private static boolean enabled = true;

	public static void setEnabled(boolean en) {
		enabled = en;
	}
	
	public static boolean hasAddFriendsAction(){
		Intent intent = OverlayController.getIntent();
		if(intent!=null){
			String actionString = intent.getStringExtra("action");
			if("ui-action-addfriends".equals(actionString)){
				// Returns true only when the overlay intent carries this action and it is not yet
				// marked handled. After clearAddFriendsAction marks it, this returns false.
				boolean actionHandled = OverlayController.isActionHandled(actionString);
				if(actionHandled){
					return false;
				}
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	public static void clearAddFriendsAction(){
		String actionString = "ui-action-addfriends";
		OverlayController.markActionHandled(actionString);
	}
	
	public static void destroyPanel(){
		if(friendsPanel!=null){
			friendsPanel.destroy();
			// Clearing the field lets the next getFriendsPanel call build a new page.
			friendsPanel = null;
		}
	}
}

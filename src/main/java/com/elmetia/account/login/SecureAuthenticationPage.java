/*
 * Runs a grid-choice security check for an SsoUser before login is finished. onStart calls
 * loadAvatars, which queries a game list for loginAccount and posts it to the page handler;
 * handleMessage stores it in verifyData, and bindAvatars fills the grid with eight items. Picking
 * an item sets selectedIndex and enables the OK button. Its click sends loginAccount, verifyData's
 * select token and the index to LoginManager.loginWithCode. The result either finishes login,
 * removes the stored account and reopens login, or opens SecureAuthenticationFailedPage.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.account.api.AccountApi;
import com.elmetia.adapter.SecureAuthAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.AudioFocusManager;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.login.SsoManager;
import com.elmetia.model.Game;
import com.elmetia.model.GameList;
import com.elmetia.model.SsoUser;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 登录安全验证
 * 
 */
public class SecureAuthenticationPage extends BasePage {

    // 头像选择控件
    GridView avatarGrid;
    // 按钮
    TextView okButton;
    // 验证数据模型
    GameList verifyData;
    // 已经选择的index
    int selectedIndex = -1;
    private SsoUser userModel;
    /**
     * The user's platformLoginCode, sent both to the avatar query and to loginWithCode.
     */
    private String loginAccount;
    LoginSettings loginSettings;
    /**
     * Set when loginWithCode succeeds; from then on onStart no longer queries avatars.
     */
    private boolean loginFinished = false;

    public SecureAuthenticationPage(Context context, Intent data, HashMap<String, Object> viewData) {
        super(context, data, viewData);
        // viewData should carry an SsoUser with a user under "login_usermodel"; with null viewData
        // all three references stay null.
        if (viewData != null) {
            userModel = (SsoUser) viewData.get("login_usermodel");
            loginAccount = userModel.user.platformLoginCode;
            loginSettings = (LoginSettings) viewData.get("login_settings");
        }
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        avatarGrid = (GridView) view.findViewById(R.id.lanvotec_secure_authentication_gridview);
        // A transparent selector keeps the grid from drawing its own highlight; the chosen item is
        // marked through onAction in bindAvatars instead.
        avatarGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        okButton = (TextView) view.findViewById(R.id.lanvotec_secure_authentication_ok);
    }

    @Override
    public void onClickedView(View view) {
        int id = view.getId();
        if (id == R.id.lanvotec_secure_authentication_ok) {
            // Paired with cancelLoading at the top of the listener, which runs on both outcomes.
            hideLoading();
            // verifyData must already be set by handleMessage; in this class the OK button is
            // enabled only by the grid click listener that bindAvatars installs.
            addRequestTag(LoginManager.loginWithCode(loginAccount, verifyData.getSelectToken(), selectedIndex, new KTAccountManager.KTLoginListener() {

                @Override
                public void onLoginResult(boolean success, KTUser user, KTError error) {
                    cancelLoading();
                    Intent it = new Intent();
                    HashMap<String, Object> viewData = new HashMap<String, Object>();
                    viewData.put("login_settings", loginSettings);
                    if (success) {
                        // Marked before finishLogin, so a later onStart of this page skips the
                        // avatar query.
                        loginFinished = true;
                        // 重置模型
                        userModel.reset(getContext());
                        // 最后一步
                        LoginManager.finishLogin(getContext(), loginSettings, SecureAuthenticationPage.this);
                        // The welcome toast is shown only when AudioFocusManager.enabled is true.
                        if (AudioFocusManager.enabled) {
                            Analytics.showToast(Analytics.format(AppContext.getContext().getString(R.string.kt_login_welcome),
                                    new Object[] { userModel.user.nickname }));
                        }

                        transitionToPage(getContext(), null, null);
                    } else {
                        switch (error.code) {
                            case 150109:
                            {
                                // Code 150109 removes the stored account and reopens login with
                                // the same settings, just as loadAvatars does for this code.
                                SsoManager.removeAccount(getContext(), userModel.user.getId());
                                PageUtils.openPageWithSettings(SecureAuthenticationPage.this, loginSettings, null);
                                break;
                            }
                            case 150110: {
                                // The count goes into the intent before consumeVerify; the failed
                                // page reads getSecurityVerifyCount from the same userModel when
                                // it is built, after consumeVerify.
                                it.putExtra("faile_numbers", userModel.getSecurityVerifyCount());
                                userModel.consumeVerify(getContext());
                                // 验证失败
                                it.putExtra("secure_result", success);
                                viewData.put("login_usermodel", userModel);
                                SecureAuthenticationFailedPage page = new SecureAuthenticationFailedPage(getContext(), it,
                                        viewData);
                                showPageWithAnim(getContext(), page);
                                break;
                            }
                            default: {
                                // Any other code shows only a toast, and the page stays open for
                                // another choice.
                                Analytics.showToast(error.description);
                                break;
                            }

                        }
                    }
                }
            }));
        }
    }

    @Override
    protected void handleNotification(Notification notification) {
        super.handleNotification(notification);
        // Both names lead to enterWithAnim, as on the failed page.
        if (notification.hasName("kt.loginregister.finish") || notification.hasName("kt.sso.failure")) {
            enterWithAnim(getContext());
        }
    }

    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_secure_authentication_layout;
        config.pageName = "localuser_verify";
        config.trackPageView = true;
        // Only the OK button is listed; grid clicks go through the item listener from bindAvatars.
        config.clickableIds = new int[] { R.id.lanvotec_secure_authentication_ok, };
    }

    /**
     * 绑定头像<br>
     * <b>分别根据列表下标映射到不同的item位置</b>
     * 
     * @param dataModel
     */
    public void bindAvatars(GameList dataModel) {
        ArrayList<Game> games = dataModel.getGames();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        // With fewer than eight games, or none, the grid is empty; with more, only the first eight
        // are used, so grid positions 0 to 7 map to games 0 to 7.
        if (games != null && games.size() >= 8) {
            for (int i = 0; i < 8; i++) {
                items.add(new SecureAuthAdapter(games.get(i)));
            }
        }
        final ItemAdapter adapter = new ItemAdapter(getContext(), avatarGrid, items);
        avatarGrid.setAdapter(adapter);
        avatarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
                ItemAdapter adapter = (ItemAdapter) avatarGrid.getAdapter();
                // Each click rewrites all eight items; e.g. a click on position 3 sends 1 to item
                // 3 and 0 to items 0–2 and 4–7, and refresh then redraws them.
                for (int i = 0; i < 8; i++) {
                    ((ListItem) adapter.getItem(i)).onAction(1, i == position ? 1 : 0, null);
                }
                adapter.refresh();
                // This grid position is the index later sent to loginWithCode.
                selectedIndex = position;
                okButton.setEnabled(true);
            }
        });
    }

    @Override
    protected String[] getEventNames() {
        String[] names = { "kt.loginregister.finish", "kt.sso.failure" };
        return names;
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.TitleBarOptions to = new TitleBarFactory.TitleBarOptions();
        to.title = getContext().getResources().getString(R.string.kt_security_verification);
        to.showBackButton = true;
        return TitleBarFactory.createTitleBar(context, this, to);
    }

    @Override
    public int[] getClickableIds() {
        return new int[] { R.id.lanvotec_secure_authentication_gridview };
    }
    
    @Override
    public void onStart(Context context) {
        super.onStart(context);
        // Every start before a successful login queries again, including a return from the failed
        // page.
        if(!loginFinished){
            loadAvatars();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // The Message built in loadAvatars sets no what, so it arrives as 0 and is handled
            // here.
            case 0: {
                verifyData = (GameList) msg.obj;
                bindAvatars(verifyData);
                break;
            }

        }
        return super.handleMessage(msg);
    }
    
    /**
     * 载入头像列表
     */
    public void loadAvatars() {
        // Disabled before each query, so it stays off until an item is picked in the newly bound
        // grid.
        okButton.setEnabled(false);
        hideLoading();
        addRequestTag(AccountApi.queryPlatformGameLogin(loginAccount, new KTNetRequestAdapter() {

            @Override
            public void onFinish(KTNetRequest req, boolean success, Object result, Object error) {
                if (success) {
                    // This local shadows the field; the field is set only in handleMessage, once
                    // the handler delivers the message.
                    GameList verifyData = (GameList) result;
                    Message msg = new Message();
                    msg.obj = verifyData;
                    getHandler().sendMessage(msg);
                    showContentView();
                } else {
                    KTError reqError = (KTError) error;
                    Analytics.showToast(reqError.description);
                    if (reqError.code == 150109) {
                        // 跳转至登录
                        SsoManager.removeAccount(getContext(), userModel.user.getId());
                        PageUtils.openPageWithSettings(SecureAuthenticationPage.this, loginSettings, null);
                    }
                    // The content is shown on failure too, whether or not the login page was
                    // opened.
                    forceShowContentView();
                }
                // Runs after either branch, to balance hideLoading above.
                cancelLoading();
            }
        }));
    }

}

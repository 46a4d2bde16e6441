/*
 * Drives the account settings screen. It fills rows for avatar, nickname, username, gender,
 * password, email, phone binding, privacy and notification switches, and shows or hides each one
 * from the logged-in user held by LoginManager and from SdkConfig, FeatureGate and KTBaseInfo
 * flags. onConfigReady names the layout and the clickable ids, and onViewCreated then calls
 * setupViews, which fills every row through the show* helpers. Clicks arrive in onClickedView and
 * open edit pages, a photo picker or logout dialogs. Changes made on those pages come back as the
 * named notifications in getEventNames, and handleNotification reruns the matching show* helper to
 * refresh just that row.
 */
package com.elmetia.phonebinding;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.NetCacheHelper;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceHelper;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.chat.ui.BlockedUsersPage;
import com.elmetia.core.AppContext;
import com.elmetia.core.BindingState;
import com.elmetia.core.ConnectionCheck;
import com.elmetia.core.FeatureGate;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ImageData;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.avatar.PhotoPicker;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.ScreenshotUtil;
import com.elmetia.tools.Tools;
import com.elmetia.widget.DialogBuilder;
import com.elmetia.widget.KTLinkableTextView;
import com.elmetia.widget.menu.ActionMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Setting page.
 */
@TargetApi(8)
public class ProfileSettingPage extends BasePage implements CompoundButton.OnCheckedChangeListener {
    /**
     * Root view kept from the first setupViews call; later calls leave it unchanged.
     */
    private View             profileView;
    private View             snsSyncContainer;
    private View             passwordLayout;
    private View             privacySubtitle;
    private View             privacyLayout;
    private View             emailLayout;
    private View             phoneBindingContainer;
    private View             usernameIcon;
    /**
     * While true, a tap on the gender row does nothing, because showGenderMenu returns at once.
     */
    private boolean          genderLocked;
    private TextView         usernameView;
    /**
     * Set in setupViews and cleared by showUsername once a new username is pending. onClickedView
     * opens the username editor only while it is true.
     */
    private boolean          usernameEditable = false;
    /**
     * Assigned by showEmailStatus, so it is null until that method has run; setupViews checks it
     * for null before hiding it.
     */
    private View             sendEmailLayout;

    public ProfileSettingPage(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent, extras);
    }

    /**
     * Opens the gender popup anchored to the gender row, passing the row's width as the horizontal
     * offset with TOP|RIGHT gravity. It returns early when gender is locked or
     * PageUtils.requireLogin reports no logged-in user.
     */
    private void showGenderMenu() {
        if (genderLocked) {
            return;
        }
        boolean isLoggedIn = PageUtils.requireLogin(this, null);
        if (!isLoggedIn) {
            return;
        }
        PopupMenuHelper.PopupMenuOptions options = new PopupMenuHelper.PopupMenuOptions();
        final View anchorView = getView().findViewById(R.id.lanvotec_profile_setting_gender_layout);
        options.menuResId = R.menu.lanvotec_menu_gender;
        options.anchorView = anchorView;
        options.gravity = Gravity.TOP | Gravity.RIGHT;
        options.offsetX = anchorView.getWidth();
        options.itemStyle = new ActionMenu.ActionMenuListener() {

            @Override
            public void onMenuOpened(ActionMenu menu) {
                // nop
            }

            @Override
            public void onMenuItemClick(ActionMenu menu, MenuItem item) {
                // The male item maps to 1 and every other item maps to 2, which are the codes
                // showGender renders as male and female.
                int gender = item.getItemId() == R.id.lanvotec_menuitem_gender_male ? 1 : 2;
                updateGender(gender);
            }

        };
        showPopupMenu(options);
    }

    /**
     * Sends a profile update built on a copy of the logged-in user, so the local model changes
     * only after the server accepts the new gender.
     */
    private void updateGender(final int gender) {
        // The loading indicator shows during the request; cancelLoading runs in the callback
        // whether it succeeds or fails.
        hideLoading();
        final UserModel user = LoginManager.getLoginUser();
        UserModel userCopy = user.copy();
        // The copy's headUrl is nulled and no image bytes are passed, so this request carries the
        // new gender without an avatar.
        userCopy.headUrl = null;
        userCopy.gender = gender;
        AccountApi.modifyProfile(userCopy, null, new KTNetRequestAdapter() {

            @Override
            public void onFinish(KTNetRequest request, boolean succeeded, Object result, Object data) {
                cancelLoading();
                if (succeeded) {
                    // The gender is set on both the captured user and LoginManager's current user,
                    // which keeps them in step even if they are different objects. The save then
                    // persists the change.
                    user.gender = gender;
                    LoginManager.getLoginUser().gender = gender;
                    LoginManager.saveCurrentLoginUser(ProfileSettingPage.this.getContext());
                    // Posting this notification makes handleNotification call showGender() and refresh the
                    // gender label.
                    NotificationCenter.postByName("kt.gender.changed");
                }
                else {
                    // On failure the data argument is cast to KTError: its code goes to the log
                    // and its description is shown as a toast.
                    KTError e = (KTError) data;
                    KTLog.error("YpSettingsPage", "setEvent.netUserAccountModifyprofile failed, errorCode = " + e.code);

                    Analytics.showToast(e.description);
                }

            }
        });
    }

    /**
     * Looks up and configures every row for the current login user. The visibility steps run in
     * order, and later steps can override earlier ones. The password row, for example, may be
     * hidden here, shown again by showEmailStatus or showPhoneBindingStatus, and then set once
     * more for third-party logins.
     */
    private void setupViews(final View view, boolean needsTitlebar) {
        if (profileView == null) {
            profileView = view;
        }

        // logout button
        View logoutBtn = view.findViewById(R.id.lanvotec_profile_button_logout);

        // password
        passwordLayout = view.findViewById(R.id.lanvotec_profile_setting_pass_linearlayout);
        // The password row is hidden only when the user has no email, no phone number and no
        // password; showEmailStatus() and showPhoneBindingStatus() may show it again later.
        if (!hasEmail() && !hasPhoneNumber() && !hasPassword()) {
            passwordLayout.setVisibility(View.GONE);
        }

        // snssync
        snsSyncContainer = view.findViewById(R.id.lanvotec_setting_snssync_container);
        // With binding enabled the SNS sync block always stays visible. Otherwise it needs at
        // least one of email, phone number or password.
        if (!SdkConfig.bindingEnabled && !hasEmail() && !hasPhoneNumber() && !hasPassword()) {
            snsSyncContainer.setVisibility(View.GONE);
        }

        view.findViewById(R.id.kt_version).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.kt_version)).setText(Analytics.format(getContext().getString(R.string.kt_community_version), new Object[] { ImageConfig.getSdkVersion(getContext()) }));
        // KTBaseInfo switch 6 turns the logo and the powered-by label on or off together.
        if (KTBaseInfo.isSwitchOn(6)) {
            view.findViewById(R.id.kt_logo).setVisibility(View.VISIBLE);
            view.findViewById(R.id.kt_powered_by).setVisibility(View.VISIBLE);
        }
        else {
            view.findViewById(R.id.kt_logo).setVisibility(View.GONE);
            view.findViewById(R.id.kt_powered_by).setVisibility(View.GONE);
        }

        // Nickname
        showNickname();

        // Username
        UserModel user = LoginManager.getLoginUser();
        View usernameLayout = view.findViewById(R.id.lanvotec_profile_setting_username_linearlayout);
        usernameIcon = view.findViewById(R.id.lanvotec_profile_setting_username_icon);
        if (usernameLayout != null) {
            // Editability starts true when the user has no username, or has one with
            // requireUsername equal to 1. It is then cleared unless the FeatureGate flag is on and
            // the login is not third party. Example: empty username, flag on and a normal login
            // gives true; the same user signed in through a third party gives false.
            if (!TextUtils.isEmpty(user.username)) {
                if (LoginManager.getLoginUser().requireUsername == 1) {
                    usernameEditable = true;
                }
            }
            else {
                usernameEditable = true;
            }
            usernameEditable = this.usernameEditable && FeatureGate.isEnabled(16777216L) && !LoginManager.isThirdPartyLogin();
            // The edit icon, the divider and the grey hint text color all follow the final
            // usernameEditable value.
            usernameIcon.setVisibility(this.usernameEditable ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.lanvotec_settings_username_divider).setVisibility(this.usernameEditable ? View.VISIBLE : View.GONE);
            usernameView = (TextView) view.findViewById(R.id.lanvotec_profile_setting_username);
            if (usernameView != null) {
                // A pending newUsername is shown in place of the current username; showUsername
                // applies the same rule on refresh.
                usernameView.setText(!TextUtils.isEmpty(LoginManager.getLoginUser().newUsername) ? LoginManager.getLoginUser().newUsername : LoginManager.getLoginUser().username);
                if (!this.usernameEditable) {
                    usernameView.setTextColor(AppContext.getContext().getResources().getColor(R.color.kt_theme_hint_textcolor));
                }
            }
        }

        // Email
        KTLinkableTextView sendEmail = (KTLinkableTextView) view.findViewById(R.id.lanvotec_profile_setting_send_email);
        String prompDesc = AppContext.getContext().getString(R.string.kt_resend_email);

        // The resend string is both the displayed text and the only registered link segment, so
        // the listener's equality check matches that single segment.
        final String email_unverified = AppContext.getContext().getString(R.string.kt_resend_email);
        sendEmail.addLinkText(email_unverified);
        sendEmail.setOnTextLinkClickListener(new KTLinkableTextView.OnTextLinkClickListener() {

            @Override
            public void onTextLinkClick(View v, String segment) {
                if (email_unverified.equals(segment)) {

                    // resend email with limitation check logic
                    SharedPreferences preferences = PreferenceHelper.getPreferences(AppContext.getContext());
                    // When the preference is missing the time stays 0, so the interval equals the
                    // current epoch milliseconds, far past the limit, and the email is sent.
                    long time = 0;
                    if (preferences.contains("lastEmailSendTime")) {
                        time = preferences.getLong("lastEmailSendTime", 0);
                    }

                    long timeInterval = System.currentTimeMillis() - time;

                    // Resends are limited to one per 300000 ms (five minutes), and an interval of
                    // zero or less skips the wait. Example: 90 s after the last send, (300000 -
                    // 90000) / 1000 is 210 by integer division, 210 / 60.0 is 3.5, and ceil gives
                    // 4 minutes in the toast.
                    if (timeInterval < 300000 && timeInterval > 0) {
                        int leftTime = (int) Math.ceil(((300000 - timeInterval) / 1000 / 60.0f));
                        Analytics.showToast(Analytics.format(AppContext.getContext().getString(R.string.kt_send_email_limit), new Object[] { Integer.valueOf(leftTime) }));

                    }
                    else {
                        // The send time is stored before the request is made, so even a failed
                        // send starts the five-minute wait.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("lastEmailSendTime", System.currentTimeMillis());
                        PreferenceHelper.apply(editor);
                        sendActivationEmail();
                    }
                }
            }
        });
        // The displayed text is set after the link segment and listener are registered.
        sendEmail.setLinkableText(prompDesc);

        // These helpers read the root view, which must already be set by the base class, and showEmailStatus()
        // must run before the binding checks below because it assigns sendEmailLayout.
        showGender();
        showPasswordStatus();
        showEmailStatus();
        showPhoneBindingStatus();
        showAvatar();
        showUsername();

        // Audio switch
        CheckBox showNewMessage = (CheckBox) view.findViewById(R.id.lanvotec_profile_setting_is_always_send_messige);
        // Each listener is attached before setChecked, so restoring the stored state also runs
        // onCheckedChanged and passes that state through its handler.
        showNewMessage.setOnCheckedChangeListener(this);
        // Both switches default to checked when their preference has never been written.
        showNewMessage.setChecked(PreferenceHelper.getPreferences(AppContext.getContext()).getBoolean("kt_receive_new_status", true));

        CheckBox playSound = (CheckBox) view.findViewById(R.id.lanvotec_profile_setting_is_always_play_sound);
        playSound.setOnCheckedChangeListener(this);
        playSound.setChecked(PreferenceHelper.getPreferences(AppContext.getContext()).getBoolean("kt_sound", true));

        // logout && changepassword button
        if (LoginManager.isThirdPartyLogin()) {
            // For third-party logins the logout button is hidden. The password row's visibility
            // then depends only on the user model's hasPassword, which overrides the email and
            // phone rules applied above.
            logoutBtn.setVisibility(View.GONE);
            passwordLayout.setVisibility(LoginManager.getLoginUser().hasPassword() ? View.VISIBLE : View.GONE);
        }
        // Privacy module
        privacySubtitle = view.findViewById(R.id.lanvotec_profile_setting_privacy_subtitle);
        privacyLayout = view.findViewById(R.id.lanvotec_profile_setting_privacy_linearlayout);
        if (SdkConfig.privacyEnabled) {
            privacySubtitle.setVisibility(View.VISIBLE);
            privacyLayout.setVisibility(View.VISIBLE);
        }

        // The privacy policy row is hidden unless its FeatureGate flag is enabled.
        if (!FeatureGate.isEnabled(8388608L)) {
            view.findViewById(R.id.lanvotec_profile_setting_privacypolicy_layout).setVisibility(View.GONE);
        }

        // email bind
        emailLayout = view.findViewById(R.id.lanvotec_profile_setting_email_linearlayout);

        // phone number bind
        phoneBindingContainer = view.findViewById(R.id.lanvotec_settings_phonebinding_container);
        // Region 0 selects phone binding and hides the email rows; any other region hides the
        // phone row instead. sendEmailLayout is already assigned here, because showEmailStatus ran
        // above.
        boolean usePhoneBinding = BindingState.getRegion() == 0;
        if (usePhoneBinding) {
            // hide email bind
            emailLayout.setVisibility(View.GONE);
            if (null != sendEmailLayout) {
                sendEmailLayout.setVisibility(View.GONE);
            }

        }
        else {
            // hide phone number bind
            phoneBindingContainer.setVisibility(View.GONE);
        }

        // With binding disabled, both the email rows and the phone row are hidden, whatever the
        // region chose.
        if (!SdkConfig.bindingEnabled) {
            // hide email bind&phone number bind
            emailLayout.setVisibility(View.GONE);
            if (null != sendEmailLayout) {
                sendEmailLayout.setVisibility(View.GONE);
            }
            phoneBindingContainer.setVisibility(View.GONE);
        }

        // message top/sound switch
        View soundSwitch = view.findViewById(R.id.lanvotec_profile_setting_is_always_play_sound_layout);
        // The sound switch and its divider are hidden only when both privacyEnabled and
        // soundEnabled are off.
        boolean hideSoundSwitch = !SdkConfig.privacyEnabled && !SdkConfig.soundEnabled;
        soundSwitch.setVisibility(hideSoundSwitch ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.lanvotec_setting_soundswitcher_divider).setVisibility(hideSoundSwitch ? View.GONE : View.VISIBLE);
    }

    /**
     * Refreshes the username label. A non-empty newUsername locks the row by clearing
     * usernameEditable and hiding the icon. An empty one leaves editability as setupViews decided
     * it.
     */
    private void showUsername() {
        if (!LoginManager.isLoggedIn()) {
            return;
        }

        if (null != usernameView) {
            usernameView.setText(!TextUtils.isEmpty(LoginManager.getLoginUser().newUsername) ? LoginManager.getLoginUser().newUsername : LoginManager.getLoginUser().username);
        }
        if (null != usernameIcon && !TextUtils.isEmpty(LoginManager.getLoginUser().newUsername)) {
            usernameEditable = false;
            usernameIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the login user's nickname into its label; nothing happens when no one is logged in.
     */
    private void showNickname() {
        if (!LoginManager.isLoggedIn()) {
            return;
        }

        TextView nicknameTextView = (TextView) getView().findViewById(R.id.lanvotec_profile_setting_nickname);
        nicknameTextView.setText(LoginManager.getLoginUser().nickname);

    }

    /**
     * Labels the password row with the change-password text when hasPassword is true, and the
     * not-bound text otherwise. It is called from showPhoneBindingStatus, onResume and the
     * password-set notification, so the label follows changes made on other pages.
     */
    private void showPasswordStatus() {
        if (!LoginManager.isLoggedIn()) {
            return;
        }

        Context context = getContext();

        TextView passwordStatus = (TextView) getView().findViewById(R.id.lanvotec_profile_setting_pass_status);
        if (hasPassword()) {
            passwordStatus.setText(context.getString(R.string.kt_change_password));
        }
        else {
            passwordStatus.setText(context.getString(R.string.kt_not_binding));
        }
    }

    private void showGender() {
        if (!LoginManager.isLoggedIn()) {
            return;
        }

        UserModel user = LoginManager.getLoginUser();
        TextView genderView = (TextView) getView().findViewById(R.id.lanvotec_profile_setting_gender);
        int gresId = R.string.kt_not_setting;
        // Gender code 1 shows male and 2 shows female; 0 or any other value shows the not-set
        // text.
        switch (user.gender) {
            case 1:
                gresId = R.string.kt_male;
                break;
            case 2:
                gresId = R.string.kt_female;
                break;
            default:
                gresId = R.string.kt_not_setting;
                break;
        }
        genderView.setText(gresId);
    }

    /**
     * Uses the bitmap cached on the user model first. With no bitmap and an empty headUrl it falls
     * back to the default head drawable; with no bitmap but a headUrl set, the image view is left
     * as it is.
     */
    private void showAvatar() {
        if (!LoginManager.isLoggedIn()) {
            return;
        }

        UserModel user = LoginManager.getLoginUser();
        ImageView avatarImage = (ImageView) getView().findViewById(R.id.kt_item_avatar);

        Bitmap avatarBitmap = user.getAvatar();

        if (null != avatarBitmap) {
            avatarImage.setImageBitmap(avatarBitmap);
        }
        else {
            if (TextUtils.isEmpty(user.headUrl)) {
                avatarImage.setImageResource(R.drawable.lanvotec_default_icon_head);
            }
        }
    }

    /**
     * Requests an activation email for the stored address and registers the request with
     * addRequestTag. It does nothing when the user has no email.
     */
    private void sendActivationEmail() {
        if (!TextUtils.isEmpty(LoginManager.getLoginUser().email)) {
            int request = AccountApi.sendActivationEmail(LoginManager.getLoginUser().email, new KTNetRequestAdapter() {

                @Override
                public void onFinish(KTNetRequest request, boolean succeeded, Object result, Object data) {
                    if (succeeded) {
                        JSONObject object = (JSONObject) result;
                        // Even a successful request still needs result equal to 1 in the JSON
                        // body. Any other value is reported through showErrorToast with the data
                        // argument.
                        if (object.optInt("result") == 1) {
                            Analytics.showToast(AppContext.getContext().getString(R.string.kt_send_email));
                        }
                        else {
                            PageUtils.showErrorToast(data);
                        }
                    }
                    else {
                        // failed
                        PageUtils.showErrorToast(data);
                    }
                }
            });
            addRequestTag(request);
        }
    }

    /**
     * Sets up the email row from the login user. A bound email shows the address and makes the
     * password row visible; an unverified one also turns red, gets a suffix and shows the resend
     * row. With no email the row shows the not-bound text and the new-message marker, and hides
     * the resend row. It reads passwordLayout, so setupViews must assign that field first.
     */
    private void showEmailStatus() {
        View view = getView();

        Context context = getContext();
        sendEmailLayout = view.findViewById(R.id.lanvotec_profile_setting_send_email_linearlayout);
        TextView emailStatus = (TextView) view.findViewById(R.id.lanvotec_profile_setting_email_status);
        boolean emailVerified = LoginManager.getLoginUser().emailVerified;
        if (emailVerified) {
            sendEmailLayout.setVisibility(View.GONE);
        }
        // Example: for an unverified address the label becomes the address, then a space, then the
        // unverified text in parentheses.
        String email_unverified = " (" + AppContext.getContext().getString(R.string.kt_email_unverified) + ")";
        if (hasEmail()) {
            passwordLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.kt_newmsg).setVisibility(View.GONE);
            if (!emailVerified) {
                emailStatus.setTextColor(Color.parseColor("#EA0000"));
                sendEmailLayout.setVisibility(View.VISIBLE);
            }
            emailStatus.setText(emailVerified ? LoginManager.getLoginUser().email : LoginManager.getLoginUser().email + email_unverified);
            ((TextView) view.findViewById(R.id.lanvotec_profile_setting_email)).setText(context.getString(R.string.kt_bind_email));
            // Once an email is bound the row stops taking clicks; onClickedView also checks
            // hasEmail before opening the bind page.
            view.findViewById(R.id.lanvotec_profile_setting_email_linearlayout).setClickable(false);
        }
        else {
            view.findViewById(R.id.kt_newmsg).setVisibility(View.VISIBLE);
            sendEmailLayout.setVisibility(View.GONE);
            emailStatus.setText(context.getString(R.string.kt_not_binding));
            TextView titleView = ((TextView) view.findViewById(R.id.lanvotec_profile_setting_email));
            if (Tools.getHostActivity() != null) {
                titleView.setText(context.getString(R.string.kt_bind_email));
            }
            else {
                titleView.setText(context.getString(R.string.kt_bind_email));
            }

        }
    }

    /**
     * Shows either the bound phone number or the not-bound text with a tip. The TextView named
     * passwordStatus here is the phone binding status label. A bound number also reveals the
     * password row and removes the container's click listener. The method ends by refreshing the
     * password label.
     */
    private void showPhoneBindingStatus() {
        View view = getView();

        Context context = getContext();
        TextView passwordStatus = (TextView) view.findViewById(R.id.lanvotec_settings_phonebinding_status);

        UserModel user = LoginManager.getLoginUser();
        View phoneNumberBindingContainerRoot = view.findViewById(R.id.lanvotec_settings_phonebinding_container);

        if (TextUtils.isEmpty(user.phoneNumber)) {
            // state 1, phone number not binded
            view.findViewById(R.id.lanvotec_settings_phonebinding_tip).setVisibility(View.VISIBLE);

            passwordStatus.setText(context.getString(R.string.kt_not_binding));
        }
        else {
            passwordLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.lanvotec_settings_phonebinding_tip).setVisibility(View.GONE);

            passwordStatus.setText(user.phoneNumber);

            phoneNumberBindingContainerRoot.setOnClickListener(null);
            phoneNumberBindingContainerRoot.setClickable(false);
        }

        showPasswordStatus();
    }

    private boolean hasEmail() {
        return !TextUtils.isEmpty(LoginManager.getLoginUser().email);
    }

    private boolean hasPhoneNumber() {
        return !TextUtils.isEmpty(LoginManager.getLoginUser().phoneNumber);
    }

    private boolean hasPassword() {
        // The password field is read as a number, and any positive value counts as having a
        // password.
        return LoginManager.getLoginUser().password > 0;
    }

    /**
     * Logs out, leaves the page with its exit animation and clears ConnectionCheck flag 4. Storing
     * 0 as the send time means the next resend sees an interval equal to the current epoch time,
     * so the five-minute limit does not hold it back.
     */
    private void logout() {
        LoginManager.logout();
        exitWithAnim(getContext());
        ConnectionCheck.setFlag(4, false);

        // reset the email resend limit
        SharedPreferences preferences = PreferenceHelper.getPreferences(getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("lastEmailSendTime", 0);
        PreferenceHelper.apply(editor);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        // The rows are built only after the base class has handled the new view; then the content
        // view is shown.
        super.onViewCreated(context, view);
        setupViews(view, true);
        showContentView();
    }

    @Override
    public void onClickedView(View v) {
        final int id = v.getId();
        // The page context is cast to Activity because the logout dialogs and their follow-up
        // pages are built with it.
        final Activity activity = (Activity) getContext();
        final UserModel user = LoginManager.getLoginUser();
        if (id == R.id.lanvotec_profile_setting_head_image_linearlayout) {
            // head
            HashMap<String, Object> extraBundle = new HashMap<String, Object>();
            // The picker reports back through a Handler on the main looper, passed in the extras
            // under photoRequestListener, so the upload starts on the main thread.
            extraBundle.put("photoRequestListener", new Handler(Looper.getMainLooper(), new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    @SuppressWarnings("unchecked")
                    ArrayList<ImageData> result = (ArrayList<ImageData>) msg.obj;

                    if (result != null) {// 不为空，代表至少用户选择了一张图片
                        // Only the first picked image is used. Its bitmap is converted to bytes
                        // and sent with a copy of the user.
                        Bitmap bitmap = result.get(0).bitmap;
                        UserModel userCopy = user.copy();
                        byte[] data = BitmapUtil.toByteArray(bitmap);
                        AccountApi.modifyProfile(userCopy, data, new KTNetRequestAdapter() {

                            @Override
                            public void onFinish(KTNetRequest request, boolean succeeded, Object result, Object data) {
                                if (succeeded) {

                                    UserModel user = (UserModel) result;
                                    // On success the returned UserModel supplies the new headUrl,
                                    // which LoginManager stores before the user is saved.
                                    LoginManager.updateAvatar(user.headUrl);
                                    LoginManager.saveCurrentLoginUser(ProfileSettingPage.this.getContext());
                                }
                                else {

                                    PageUtils.showErrorToast(data);
                                }
                            }
                        });
                    }
                    // Returning false from a Handler.Callback lets the Handler's own handleMessage
                    // run as well.
                    return false;
                }
            }));
            Intent intent = new Intent();
            intent.putExtra("need_crop", true);
            BasePage page = new PhotoPicker(AppContext.getContext(), intent, extraBundle);
            pushPage(page);
        }
        else if (id == R.id.lanvotec_profile_setting_pass_linearlayout) {
            // change or bind password
            Intent intent = new Intent();
            // UserInfoEditPage takes its mode from the type extra. This class uses 0 for password,
            // 1 for nickname, 2 for email and 4 for username.
            if (hasPassword()) {
                // change password
                intent.putExtra("type", 0);
                BasePage pageToShow = new UserInfoEditPage(AppContext.getContext(), intent, null);
                showPageWithAnim(AppContext.getContext(), pageToShow);
            }
        }
        else if (id == R.id.lanvotec_profile_setting_email_linearlayout) {
            // bind or change email
            if (!hasEmail()) {
                // bind email
                HashMap<String, Object> bundle = new HashMap<String, Object>();
                // The originController entry passes this page to the edit page.
                bundle.put("originController", this);
                Intent intent = new Intent();
                intent.putExtra("type", 2);
                BasePage pageToShow = new UserInfoEditPage(AppContext.getContext(), intent, bundle);
                showPageWithAnim(AppContext.getContext(), pageToShow);
            }
        }
        else if (id == R.id.lanvotec_settings_phonebinding_container) {
            // bind or change phone number
            HashMap<String, Object> bundle = new HashMap<String, Object>();
            bundle.put("originController", ProfileSettingPage.this);
            BasePage page = new PhoneBindingPage(getContext(), null, bundle);
            showPageWithAnim(getContext(), page);
        }
        else if (id == R.id.lanvotec_profile_button_logout) {

            // Before logging out, the code checks how the account can still sign in. A bound phone
            // with no email brings up a dialog that offers the email page. No binding and no phone
            // number brings up one that offers the phone binding page. Every other case, including
            // binding disabled, logs out at once. securityEnabled is true when getUnboundClients
            // is non-empty, and it changes only the message and the positive button text.
            boolean isPhoneBinded = BindingState.isBound();
            ArrayList<String> unbindClients = LoginManager.getLoginUser().getUnboundClients();
            final boolean securityEnabled = unbindClients != null && unbindClients.size() > 0;

            final HashMap<String, Object> extraInfo = new HashMap<String, Object>();
            extraInfo.put("originController", ProfileSettingPage.this);
            // Example: BindingState.isBound() is true, the user has no email and binding is on, so
            // the dialog offers the email page (type 2) or logout.
            if (isPhoneBinded && !hasEmail() && SdkConfig.bindingEnabled) {

                DialogBuilder dialog = new DialogBuilder(activity, R.layout.lanvotec_dialog);
                if (securityEnabled) {
                    dialog.setMessage(activity.getString(R.string.kt_warning_complete_login_method));
                    dialog.setPositiveButton(activity.getString(R.string.kt_confirm_to_complete_security_setting), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // bind email
                            Intent intent = new Intent();
                            intent.putExtra("type", 2);
                            BasePage pageToShow = new UserInfoEditPage(activity, intent, extraInfo);
                            showPageWithAnim(activity, pageToShow);
                        }
                    });

                }
                else {
                    dialog.setMessage(activity.getString(R.string.kt_warning_complete_email));
                    dialog.setPositiveButton(activity.getString(R.string.kt_confirm_yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.putExtra("type", 2);
                            BasePage pageToShow = new UserInfoEditPage(activity, intent, extraInfo);
                            showPageWithAnim(activity, pageToShow);
                        }
                    });
                }
                // In both dialogs the negative button logs out, so the user can still leave
                // without binding anything.
                dialog.setNegativeButton(activity.getString(R.string.kt_confirm_to_logout), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                });
                dialog.show();

            }
            else if (!isPhoneBinded && !hasPhoneNumber() && SdkConfig.bindingEnabled) {

                DialogBuilder dialog = new DialogBuilder(activity, R.layout.lanvotec_dialog);
                if (securityEnabled) {
                    dialog.setMessage(activity.getString(R.string.kt_warning_complete_login_method));
                    dialog.setPositiveButton(activity.getString(R.string.kt_confirm_to_complete_security_setting), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // bind

                            PhoneBindingPage phoneBindingPage = new PhoneBindingPage(activity, null, extraInfo);
                            showPageWithAnim(activity, phoneBindingPage);
                        }
                    });

                }
                else {
                    dialog.setMessage(activity.getString(R.string.kt_warning_complete_phonenumber));
                    dialog.setPositiveButton(activity.getString(R.string.kt_confirm_yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PhoneBindingPage phoneBindingPage = new PhoneBindingPage(activity, null, extraInfo);
                            showPageWithAnim(activity, phoneBindingPage);
                        }
                    });
                }
                dialog.setNegativeButton(activity.getString(R.string.kt_confirm_to_logout), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                });
                dialog.show();

            }
            else {
                logout();
            }
        }
        else if (id == R.id.lanvotec_profile_setting_gender_layout) {
            // gender
            showGenderMenu();
        }
        else if (id == R.id.lanvotec_profile_setting_privacypolicy_layout) {
            // privacy policy
            addRequestTag(PageUtils.requestTermsAgreement(getContext(), this));
        }
        else if (id == R.id.lanvotec_profile_setting_username_linearlayout) {
            if (usernameEditable) {
                Intent intent = new Intent();
                intent.putExtra("type", 4);
                BasePage pageToShow = new UserInfoEditPage(AppContext.getContext(), intent, null);
                showPageWithAnim(AppContext.getContext(), pageToShow);
            }
        }
        else if (id == R.id.lanvotec_profile_setting_nickname_linearlayout) {
            // The nickname editor opens only while kt_set_nickname_enable is false or absent; a
            // stored true blocks it.
            if (!PreferenceHelper.getPreferences(getContext()).getBoolean("kt_set_nickname_enable", false)) {
                Intent intent = new Intent();
                intent.putExtra("type", 1);
                BasePage pageToShow = new UserInfoEditPage(AppContext.getContext(), intent, null);
                showPageWithAnim(AppContext.getContext(), pageToShow);
            }
        }
        else if (id == R.id.lanvotec_profile_setting_privacy_linearlayout) {
            // The privacy row opens the blocked-users page.
            BlockedUsersPage page = new BlockedUsersPage(getContext(), null, null);
            showPageWithAnim(getContext(), page);
        }
    }

    /**
     * Maps each event from getEventNames to the show* helper for its row. The email, phone and
     * username events first clear the NetCacheHelper entry for the profile path.
     */
    @Override
    public void handleNotification(Notification notification) {
        if (notification.hasName("kt.email.bind.success")) {
            NetCacheHelper.clearCache(AccountApi.getProfilePath());
            showEmailStatus();
        }
        else if (notification.hasName("kt.nickname.changed")) {
            showNickname();
        }
        else if (notification.hasName("kt.password.set")) {
            showPasswordStatus();
        }
        else if (notification.hasName("kt.gender.changed")) {
            showGender();
        }
        else if (notification.hasName("kt.avatar.changed")) {
            showAvatar();
        }
        else if (notification.hasName("kt.phone.bind.success")) {
            NetCacheHelper.clearCache(AccountApi.getProfilePath());
            showPhoneBindingStatus();
        }
        else if (notification.hasName("kt.username.changed")) {
            NetCacheHelper.clearCache(AccountApi.getProfilePath());
            showUsername();
        }
    }

    @Override
    protected void onConfigReady(BasePage.PageConfig config) {
        super.onConfigReady(config);
        // Declares the layout, the page name and the clickable ids that onClickedView branches on.
        // A new clickable row needs its id here and a matching branch there.
        config.layoutRes = R.layout.lanvotec_user_profile_setting_layout;
        config.pageName = "settings";
        config.trackPageView = true;
        config.clickableIds = new int[] { R.id.lanvotec_profile_setting_head_image_linearlayout, R.id.lanvotec_profile_setting_pass_linearlayout, R.id.lanvotec_profile_setting_email_linearlayout, R.id.lanvotec_settings_phonebinding_container,
                R.id.lanvotec_profile_button_logout, R.id.lanvotec_profile_setting_gender_layout, R.id.lanvotec_profile_setting_privacypolicy_layout, R.id.lanvotec_profile_setting_privacy_linearlayout, R.id.lanvotec_profile_setting_username_linearlayout,
                R.id.lanvotec_profile_setting_nickname_linearlayout };
    }

    @Override
    protected String[] getEventNames() {

        // Each name here has a branch in handleNotification; both lists hold the same seven names.
        return new String[] { "kt.email.bind.success", "kt.gender.changed", "kt.nickname.changed", "kt.avatar.changed", "kt.password.set",
                "kt.phone.bind.success", "kt.username.changed" };
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
        options.showBackButton = true;
        options.title = context.getString(R.string.kt_setting);
        return TitleBarFactory.createTitleBar(context, this, options);
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);

    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);

        // The password label is refreshed on every resume, which covers a return from a page that
        // may have set a password.
        showPasswordStatus();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        int id = button.getId();

        // The new-message switch is stored directly under kt_receive_new_status. The sound switch
        // is handed to ScreenshotUtil.setSoundEnabled instead of being written here.
        if (id == R.id.lanvotec_profile_setting_is_always_send_messige) {
            PreferenceHelper.putBoolean(AppContext.getContext(), "kt_receive_new_status", isChecked);
        }
        else if (id == R.id.lanvotec_profile_setting_is_always_play_sound) {
            ScreenshotUtil.setSoundEnabled(isChecked);
        }

    }

    @Override
    protected List<Integer> getTouchExcludedIds() {
        // Returns every clickable id except the logout button.
        ArrayList<Integer> neededRemoved = new ArrayList<Integer>();
        int[] buttonsToRemove = getPageConfig().clickableIds;
        for (int id : buttonsToRemove)
            neededRemoved.add(id);
        // Integer.valueOf makes remove(Object) drop the id by value; a plain int would call
        // remove(int) and treat the id as a list index.
        neededRemoved.remove(Integer.valueOf(R.id.lanvotec_profile_button_logout));
        return neededRemoved;
    }
}

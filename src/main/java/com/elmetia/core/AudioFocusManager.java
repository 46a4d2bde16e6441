/*
 * Holds process-wide SDK flags in static fields, and through a lazily created singleton passes SDK
 * events to the listeners the game registered on ElmeTia. requestFocus takes audio focus, and
 * abandonFocus gives it back. The focused flag records whether the request was granted, so
 * abandonFocus only releases focus that was actually taken. The reward, deeplink and click-value
 * methods look up their listener on every call, so a listener registered later still receives
 * later events. Events that have no listener are dropped, and only rewards are logged. The sign-in
 * channel is stored in the preferences under a key for each user.
 */
package com.elmetia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceHelper;
import com.elmetia.model.NotificationMessage;
import com.elmetia.model.UserModel;
import com.elmetia.open.ElmeTia;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The SDK's state towards the game: whether the overlay is up, the audio focus taken while a video
 * or a voice message plays, and the game's listeners (ElmeTia) that rewards, deeplinks and message
 * click values are handed to.
 */
public class AudioFocusManager {

    /**
     * Created on the first getInstance call. The synchronized getter keeps two threads from
     * creating two instances.
     */
    private static AudioFocusManager instance;

    /** true while the overlay is up; toasts after a login only show then */
    public static boolean enabled;

    /** set once the overlay window has been shown */
    public static boolean panelShown;

    /** the overlay frame's touch result: true keeps touches outside the window from the game */
    public static boolean consumeTouch = true;

    /** true while the SDK holds the audio focus */
    public static boolean focused;

    /** messages of the message box kept while the inbox page is open */
    public static ArrayList<NotificationMessage> cachedMessages = new ArrayList<NotificationMessage>();

    public static HashSet<String> cachedMessageIds = new HashSet<String>();

    /** what the user does now: 1 browsing a page, 2 writing a topic, 4 writing a video topic */
    private static int state;

    /** set when a share or sign-in sends the user into another app; cleared when the game resumes */
    private static boolean inExternalApp;

    public static synchronized AudioFocusManager getInstance() {
        if (instance == null) {
            instance = new AudioFocusManager();
        }
        return instance;
    }

    public static void setState(int state) {
        AudioFocusManager.state = state;
    }

    public static void setInExternalApp(boolean external) {
        inExternalApp = external;
    }

    public void setEnabled(boolean enabled) {
        AudioFocusManager.enabled = enabled;
    }

    /**
     * takes the audio focus for a video or voice message, so the game's own sound pauses
     */
    public void requestFocus() {
        // With no context nothing is requested and focused keeps its previous value.
        Context context = AppContext.getContext();
        if (context != null) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The request uses no focus-change listener, a transient gain and the music stream.
            // focused becomes true only when the system answers AUDIOFOCUS_REQUEST_GRANTED, so a
            // refused request leaves focused false.
            focused = am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    public void abandonFocus() {
        Context context = AppContext.getContext();
        // Focus is only given back when it was granted. The flag is cleared in every case, so a
        // second call does nothing.
        if (focused && context != null) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(null);
        }
        focused = false;
    }

    /**
     * hands a claimed reward to the game
     */
    public void notifyReward(ElmeTia.Reward reward) {
        // The listener is read at the time of the event, not cached.
        ElmeTia.OnDispatchRewardsListener l = ElmeTia.getOnDispatchRewardsListener();
        if (l != null) {
            l.onDispatchRewards(reward);
        } else {
            KTLog.info("AudioFocusManager", "reward " + reward.messageId + " has no listener");
        }
    }

    /**
     * hands a deeplink target to the game
     */
    public void openDeeplink(String target) {
        ElmeTia.OnDeepLinkListener l = ElmeTia.getOnDeepLinkListener();
        if (l != null) {
            l.onReceivedDeepLink(target);
        }
    }

    /**
     * hands the click value of a message the user opened to the game
     */
    public void handleClickValue(String clickValue) {
        ElmeTia.OnClickValueListener l = ElmeTia.getOnClickValueListener();
        // Both a null value and an empty value are ignored, so the game never receives an empty
        // click value.
        if (l != null && !TextUtils.isEmpty(clickValue)) {
            l.onClickValue(clickValue);
        }
    }

    /**
     * remembers the sign-in channel (an SNS platform) the user logged in with
     */
    public void saveLoginChannel(UserModel user, String channel) {
        // Without a user id there is no key to store under, so nothing is saved.
        if (user == null || TextUtils.isEmpty(user.userId)) {
            return;
        }
        SharedPreferences.Editor editor = PreferenceHelper.getEditor(AppContext.getContext());
        // There is one key for each user, for example "kt_login_channel_42" for user id 42. A
        // later login of the same user overwrites the stored channel.
        editor.putString("kt_login_channel_" + user.userId, channel);
        PreferenceHelper.apply(editor);
    }
}

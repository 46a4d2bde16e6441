/*
 * Static entry points for video signatures. The lookups pass straight to SignatureManager's cached
 * instances, bindAvatar fills a maskable avatar view from a UserModel, and the tryout pair keeps a
 * per-name boolean in the app preferences. observeTryout must be registered before the named
 * notification is posted for the flag to be written, and isTryoutEnabled only reads what that
 * observer stored.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.elmetia.core.ImageConfig;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.PreferenceHelper;
import com.elmetia.widget.KTMaskableImageView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SignatureHelper {

    public static SignatureManager getSignature(Context context) {
        return SignatureManager.getDefault(context);
    }

    public static SignatureManager getSignatureByName(Context context, String name) {
        return SignatureManager.getByName(context, name);
    }

    /**
     * With a null userModel nothing is touched, including the mask. An empty or null headUrl shows
     * the bundled default head drawable instead of starting a thumbnail load.
     */
    public static void bindAvatar(Context context, UserModel userModel, KTMaskableImageView imageView, Bitmap maskBitmap) {
        if (userModel != null) {
            if (TextUtils.isEmpty(userModel.headUrl)) {
                imageView.setImageResource(R.drawable.lanvotec_default_icon_head);
            } else {
                PageUtils.loadImageWithSize(userModel.headUrl, new ImageBinder(imageView, BitmapCacheManager.getThumbnailCache()), imageView, false, ImageConfig.avatarSize);
            }

            imageView.setMask(maskBitmap, 10);
        }
    }

    public static List<SignatureManager> getSignatures(Context context) {
        return SignatureManager.getAll(context);
    }

    /**
     * Each call registers a new observer. The flag is still written at most once, because the
     * existing tryout key is checked before writing.
     */
    public static void observeTryout(final Context context, final String name) {
        NotificationCenter.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (data != null) {
                    if (data instanceof Notification) {
                        if (((Notification) data).hasName("kt_video_signature_tryout_" + name)) {
                            SharedPreferences pre = PreferenceHelper.getPreferences(context);
                            // Only names whose stored model value exists and is something other
                            // than "default" are marked. For example, a model value of "default"
                            // leaves tryout unset.
                            if (pre.contains("kt_video_signature_model_" + name)) {
                                if (!pre.contains("kt_video_signature_tryout_" + name)) {
                                    if (!pre.getString("kt_video_signature_model_" + name, "").equals("default")) {
                                        SharedPreferences.Editor editor = PreferenceHelper.getEditor(context);
                                        editor.putBoolean("kt_video_signature_tryout_" + name, true);
                                        PreferenceHelper.commit(editor);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }, "kt_video_signature_tryout_" + name);
    }

    /**
     * Returns false both when the key was never written and when it holds false.
     */
    public static boolean isTryoutEnabled(Context context, String name) {
        SharedPreferences pre = PreferenceHelper.getPreferences(context);
        if (pre.contains("kt_video_signature_tryout_" + name)) {
            return pre.getBoolean("kt_video_signature_tryout_" + name, false);
        }
        return false;
    }
}

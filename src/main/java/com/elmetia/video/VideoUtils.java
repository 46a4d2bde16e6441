/*
 * Helpers for the video player: a play-delay log event, layout of the signature overlay on top of
 * the player, a binding flag and action analytics. PlayDelayStat measures the time from startTime
 * to the first markDelayed call and is reportable only when that wait reaches the buffering
 * threshold read at construction. layoutPlayer places the signature view in a container sized to
 * the player, shrinking its bubble in landscape when space is short, then hands the user and text
 * to the SignatureManager.
 */
package com.elmetia.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.lanvotec.util.SysUtils;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppSettings;
import com.elmetia.core.BindingState;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.SdkConfig;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.LogEvent;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.video.ui.SignatureManager;

import java.util.HashMap;
import java.util.Map;

public class VideoUtils {
    public static class PlayDelayStat extends LogEvent {
        public String url;
        public double delaySeconds;
        public long startTime;
        public int threshold;
        public boolean reported;
        public int quality;

        public PlayDelayStat() {
            super();
            this.logType = "video.play.delay";
            // Quality and threshold are snapshots taken when the event is created; later changes
            // to those settings do not affect it.
            this.quality = AppSettings.selectedIndex;
            this.threshold = KTBaseInfo.buffTime;
        }

        @Override
        public Map getParams() {
            HashMap<String, String> retval = new HashMap<String, String>();
            retval.put("url", url);
            retval.put("delay", String.valueOf(delaySeconds));
            retval.put("quality", String.valueOf(quality));
            return retval;
        }

        @Override
        public boolean isReportable() {
            // The int threshold is compared against fractional seconds, so with threshold 3 a
            // delay of 3.0 s is reportable and 2.9 s is not; before markDelayed runs the delay is
            // 0.
            return delaySeconds >= threshold;
        }

        public void markDelayed() {
            if (!reported) {
                // Only the first call counts; e.g. 4500 ms after startTime the delay is 4.5 s, and
                // later calls leave it unchanged.
                delaySeconds = (System.currentTimeMillis() - startTime) / 1000.0;
                reported = true;
            }
        }
    }

    @TargetApi(11)
    public static void layoutPlayer(Context context, SignatureManager signatureManager, View player,
                                    ViewGroup playerContainer, UserModel user, boolean autoStart,
                                    String signtext) {
        if (SdkConfig.videoSignature.isEnabled() && signatureManager.getView() != null) {
            signatureManager.end(false);
            int playerWidth = player.getMeasuredWidth();
            int playerHeight = player.getMeasuredHeight();

            // Any nonzero rotation counts, and the container then swaps width and height below.
            boolean rotated = player.getRotation() != 0;

            int extraMarginTop = 0;

            playerContainer.removeAllViews();

            View view = signatureManager.getView();

            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ViewGroup bubble = (ViewGroup) signatureManager.getView().findViewById(
                        R.id.kt_signature_layout);
                float signatureHeight = 240;
                float scaleX, scaleY;
                // Let s be 240 dp and p half the horizontal padding, both in pixels. A player
                // narrower than s + p scales by its width over s + 2p, otherwise by its height
                // over s + 2p; with s = 480, p = 20 and width 400 the factor is 400 / 520, about
                // 0.77.
                if (playerWidth < SysUtils.dipToPx(context, ImageConfig.signature.horizontalPadding / 2.0F)
                        + SysUtils.dipToPx(context, signatureHeight)) {
                    scaleX = (float) playerWidth
                            / (SysUtils.dipToPx(context, signatureHeight) + SysUtils.dipToPx(context, ImageConfig.signature.horizontalPadding / 2.0F) * 2);
                    scaleY = scaleX;
                } else {
                    scaleY = (float) playerHeight
                            / (SysUtils.dipToPx(context, signatureHeight) + SysUtils.dipToPx(context, ImageConfig.signature.horizontalPadding / 2.0F) * 2);
                    scaleX = scaleY;
                }
                // The bubble is only ever shrunk, pinned at its top-left corner, and the overlay
                // is then pushed down by an extra 36 dp.
                if (scaleX < 1) {
                    bubble.setScaleX(scaleX);
                    bubble.setScaleY(scaleY);
                    bubble.setPivotX(0);
                    bubble.setPivotY(0);
                    extraMarginTop = SysUtils.dipToPx(context, 36);
                }

            }

            playerContainer.addView(view);
            ViewGroup.LayoutParams lp = playerContainer.getLayoutParams();
            lp.width = rotated ? playerHeight : playerWidth;
            lp.height = rotated ? playerWidth : playerHeight;

            playerContainer.setLayoutParams(lp);

            // Top padding places the overlay 161 dp above the container's bottom edge, plus the
            // extra margin when the bubble was shrunk.
            playerContainer.setPadding(SysUtils.dipToPx(context,
                    ImageConfig.signature.horizontalPadding / 2.0F),
                    extraMarginTop + lp.height - SysUtils.dipToPx(context, 161),
                    0,
                    SysUtils.dipToPx(context,
                            ImageConfig.signature.verticalPadding / 2.0F));

            signatureManager.setUserProfile(context, user);
            signatureManager.setBubbleText(signtext);
            if (autoStart) {
                signatureManager.start(context);
            }
        }
    }

    public static int getSignatureFlag() {
        return BindingState.isBound() ? 1 : 0;
    }

    public static void reportAction(Context context, String action) {
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("action", action);
        Analytics.forwardEvent(context, "video_action", params);

    }
}

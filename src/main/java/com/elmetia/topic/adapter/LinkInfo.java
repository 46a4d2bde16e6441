/*
 * Describes one link inside a piece of text and turns it into a clickable, theme-colored span.
 * fromJSON fills the character range, a numeric link type and a target string from either a
 * JSONObject or raw JSON text. applySpans checks those values against the text before wrapping the
 * range in a LinkClickSpan and a ForegroundColorSpan. On click, the span dispatches on the type to
 * open a URL, a deeplink, a topic or a collection.
 */
package com.elmetia.topic.adapter;

import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.lanvotec.util.KTLog;
import com.elmetia.core.AppContext;
import com.elmetia.core.AudioFocusManager;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.model.JsonParsable;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.topic.TopicActionHelper;

import org.json.JSONObject;

/**
 * 链接信息
 *
 */
public class LinkInfo implements JsonParsable {
    /**
     * Character offsets into the text; the range covers start inclusive up to end exclusive, as
     * the spans are applied.
     */
    public int start;
    public int end;
    /**
     * 1 url, 2 deeplink, 3 topic, 4 reply, 5 collection; 0 means no recognised type and is
     * rejected by applySpans.
     */
    public int linkType;
    public String target;

    public CharSequence applySpans(CharSequence source) {
        // All checks must pass or the source comes back unchanged. For example, "hello world" with
        // start 6, end 11, type 1 and a non-empty target gets "world" linked. An end of 12 exceeds
        // the length of 11, so nothing is linked.
        boolean isParseable = !TextUtils.isEmpty(source) && (linkType > 0 && linkType < 6) && (end - start > 0)
                && !TextUtils.isEmpty(target) && start >= 0 && (end <= source.length());
        if (isParseable) {
            // The spans go onto a new SpannableString copy, so the caller's text object is never
            // modified.
            SpannableString spanStr = new SpannableString(source);
            spanStr.setSpan(new LinkClickSpan(this), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            Resources r = AppContext.getContext().getResources();
            int color = r.getColor(R.color.kt_theme_color);
            ForegroundColorSpan span = new ForegroundColorSpan(color);
            spanStr.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spanStr;
        }
        return source;
    }

    @Override
    public void fromJSON(JSONObject json, String jsonString) {
        // A given JSONObject wins; the string is parsed only when no object is passed. With
        // neither, all fields keep their current values.
        if (json != null || !TextUtils.isEmpty(jsonString)) {
            try {
                if (json == null) {
                    json = new JSONObject(jsonString);
                }
                // optInt yields 0 for a missing or non-numeric key, which gives an empty range
                // that applySpans rejects.
                start = json.optInt("start");
                end = json.optInt("end");
                // An unrecognised type string leaves linkType at its previous value, which is 0
                // for a fresh object.
                String s = json.optString("type");
                if ("url".equals(s)) {
                    linkType = 1;
                } else if ("deeplink".equals(s)) {
                    linkType = 2;
                } else if ("topic".equals(s)) {
                    linkType = 3;
                } else if ("collection".equals(s)) {
                    linkType = 5;
                } else if ("reply".equals(s)) {
                    linkType = 4;
                }
                this.target = json.optString("target");
            } catch (Exception ex) {
                KTLog.error("Link-ElmeTia", "", ex);
            }
        }
    }

    public static class LinkClickSpan extends ClickableSpan {
        private LinkInfo link;

        public LinkClickSpan(LinkInfo link) {
            this.link = link;
        }

        @Override
        public void onClick(View widget) {
            switch (link.linkType) {
                case 1:
                    Analytics.openUrl(link.target);
                    break;
                case 2:
                    // Posts an overlay dismissal before the deeplink target is opened.
                    OverlayController.postDismiss();
                    AudioFocusManager.getInstance().openDeeplink(link.target);
                    break;
                case 3:
                    // For topic and collection links the target must be a decimal number, because
                    // Long.valueOf throws NumberFormatException otherwise.
                    TopicActionHelper.sendTopicNotification(Long.valueOf(link.target), 2, true);
                    break;
                case 5:
                    TopicActionHelper.sendCollectionNotification(Long.valueOf(link.target), 2, true);
                    break;
                default:
                    break;
            }
        }
    }

}

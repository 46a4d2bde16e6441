// Stand-in for the Facebook Android SDK's ShareLinkContent, with the builder's shrunk names:
// b(title) = setContentTitle, a(description) = setContentDescription, a(Uri) = setContentUrl,
// a() = build.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Keeps only a title, description and link; the Facebook SDK's class also carries place, people
 * and ref fields.
 */
public final class ShareLinkContent {
    public final String title;
    public final String description;
    public final Uri url;

    ShareLinkContent(Builder builder) {
        title = builder.title;
        description = builder.description;
        url = builder.url;
    }

    public static final class Builder {
        private String title;
        private String description;
        private Uri url;

        public Builder b(String title) {
            this.title = title;
            return this;
        }

        public Builder a(String description) {
            this.description = description;
            return this;
        }

        public Builder a(Uri url) {
            this.url = url;
            return this;
        }

        public ShareLinkContent a() {
            return new ShareLinkContent(this);
        }
    }
}

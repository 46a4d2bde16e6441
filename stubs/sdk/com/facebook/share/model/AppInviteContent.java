// Stand-in for the Facebook Android SDK's AppInviteContent, with the builder's shrunk names:
// a(url) = setApplinkUrl, b(url) = setPreviewImageUrl, a() = build.
package com.facebook.share.model;

public final class AppInviteContent {
    public final String applinkUrl;
    public final String previewImageUrl;

    AppInviteContent(Builder builder) {
        applinkUrl = builder.applinkUrl;
        previewImageUrl = builder.previewImageUrl;
    }

    public static final class Builder {
        private String applinkUrl;
        private String previewImageUrl;

        public Builder a(String applinkUrl) {
            this.applinkUrl = applinkUrl;
            return this;
        }

        public Builder b(String previewImageUrl) {
            this.previewImageUrl = previewImageUrl;
            return this;
        }

        public AppInviteContent a() {
            return new AppInviteContent(this);
        }
    }
}

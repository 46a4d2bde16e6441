// Stand-in for the Vungle publisher SDK (3.x/4.x) EventListener.
package com.vungle.publisher;

public interface EventListener {
    @Deprecated
    void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);

    void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked);

    void onAdStart();

    void onAdPlayableChanged(boolean isAdPlayable);

    void onAdUnavailable(String reason);
}

/*
 * Reports one AudioLoader lookup back to its Audio253204 activity. A result goes to showTrackInfo,
 * and some errors record the failing URL in the activity's lastBadUrl field.
 */
package com.mivorio.dev540217.app734194;

final class Audio253204_TrackDownloadListener implements AudioLoader.Listener {
    final Audio253204 activity;
    final AudioItem item;

    Audio253204_TrackDownloadListener(Audio253204 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo downloadResult) {
        // The item stored at construction is passed along, so the result is paired with the track
        // the lookup was started for.
        this.activity.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes keep the url in lastBadUrl; every other code is
        // ignored.
        switch (code) {
            case AudioLoader.ERROR_NOT_A_STATUS_PAGE:
            case AudioLoader.ERROR_CONNECTION:
                this.activity.lastBadUrl = url;
                break;
            default:
                break;
        }
    }
}

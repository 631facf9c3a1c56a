/*
 * Passes one item's stream lookup result to Audio253199.showTrackInfo, and on failure may record
 * the failing url in lastBadUrl.
 */
package com.mivorio.dev540217.app734194;

final class Audio253199_TrackDownloadListener
        implements AudioLoader.Listener {
    final Audio253199 outer;
    final AudioItem item;

    Audio253199_TrackDownloadListener(Audio253199 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes store the url; any other code leaves lastBadUrl unchanged.
        switch (code) {
            case AudioLoader.ERROR_NOT_A_STATUS_PAGE:
            case AudioLoader.ERROR_CONNECTION:
                this.outer.lastBadUrl = url;
                return;
        }
    }
}

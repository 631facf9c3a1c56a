package com.mivorio.dev540217.app734194;

final class Audio253204_TrackDownloadListener implements AudioLoader.Listener {
    final Audio253204 this$0;
    final AudioItem val$item;

    Audio253204_TrackDownloadListener(Audio253204 audio253204, AudioItem audioItem) {
        this.this$0 = audio253204;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo downloadResult) {
        this.this$0.showTrackInfo(this.val$item, downloadResult);
    }

    @Override
    public final void onError(String detail, int result) {
        // Only result codes -3 and -1 keep the detail text in lastBadHtml; every other code is
        // ignored.
        switch (result) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = detail;
                break;
            default:
                break;
        }
    }
}

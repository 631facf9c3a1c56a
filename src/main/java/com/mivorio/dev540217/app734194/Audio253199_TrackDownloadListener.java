package com.mivorio.dev540217.app734194;

final class Audio253199_TrackDownloadListener
        implements AudioLoader.Listener {
    final Audio253199 outer;
    final AudioItem item;

    Audio253199_TrackDownloadListener(Audio253199 paramAudio253199, AudioItem paramAudioItem) {
        this.outer = paramAudio253199;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int result) {
        switch (result) {
            case -3:
            case -1:
                this.outer.lastBadUrl = url;
                return;
        }
    }
}

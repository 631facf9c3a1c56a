package com.mivorio.dev540217.app734194;

final class Audio253199$16
        implements DownloadTask.DownloadListener {
    final Audio253199 outer;
    final AudioItem item;

    Audio253199$16(Audio253199 paramAudio253199, AudioItem paramAudioItem) {
        this.outer = paramAudio253199;
        this.item = paramAudioItem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult paramDownloadResult) {
        Audio253199.access$3100(this.outer, this.item, paramDownloadResult);
    }

    @Override
    public final void onDownloadStatus(String html, int result) {
        switch (result) {
            case -3:
            case -1:
                this.outer.lastBadHtml = html;
                return;
        }
    }
}

package com.mivorio.dev540217.app734194;

final class Audio253199$18
        implements Runnable {
    final Audio253199 outer;
    final AudioItem item;

    Audio253199$18(Audio253199 paramAudio253199, AudioItem paramAudioItem) {
        this.outer = paramAudio253199;
        this.item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio253199.access$5100(this.outer);
        Audio253199.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio253199.access$4900(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}

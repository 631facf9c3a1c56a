package com.mivorio.dev540217.app734194;

final class Audio253204_TrackInfoCallback implements InfoCallback {
    final Audio253204 this$0;
    final AudioItem val$item;

    Audio253204_TrackInfoCallback(Audio253204 audio253204, AudioItem audioItem) {
        this.this$0 = audio253204;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.pendingTrack = null; this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo still shows dialog 2, with artist, album and year blanked so values
        // from an earlier track are not shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.removeDialog(2);
        this.this$0.showDialog(2);
    }
}

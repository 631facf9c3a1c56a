package com.mivorio.dev540217.app734194;

final class Audio253204_ShowTrackInfoTask implements Runnable {
    final Audio253204 this$0;
    final AudioItem val$item;

    Audio253204_ShowTrackInfoTask(Audio253204 audio253204, AudioItem audioItem) {
        this.this$0 = audio253204;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the same display as a null track info result: title and description come from the
        // item, the other fields are emptied, then dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.pendingTrack = null; this.this$0.trackInfoTask = null;
        this.this$0.removeDialog(2);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

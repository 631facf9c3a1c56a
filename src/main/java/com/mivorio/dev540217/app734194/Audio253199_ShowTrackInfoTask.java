/*
 * Shows Audio253199's track info dialog from the item's title and description alone, with artist,
 * album, year and shoutcast set empty.
 */
package com.mivorio.dev540217.app734194;

final class Audio253199_ShowTrackInfoTask
        implements Runnable {
    final Audio253199 outer;
    final AudioItem item;

    Audio253199_ShowTrackInfoTask(Audio253199 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null; this.outer.pendingTrack = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // Opened last, after every field the dialog displays is set and showingTrackInfo is true.
        this.outer.showDialog(2);
    }
}

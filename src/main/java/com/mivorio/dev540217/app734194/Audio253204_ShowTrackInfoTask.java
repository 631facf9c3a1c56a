/*
 * Fills the activity's track-info fields from the item's own title and description alone, blanking
 * artist, album, year and shoutcast and resetting the scroll position, then clears the pending
 * track request and reshows dialog 2.
 */
package com.mivorio.dev540217.app734194;

final class Audio253204_ShowTrackInfoTask implements Runnable {
    final Audio253204 activity;
    final AudioItem item;

    Audio253204_ShowTrackInfoTask(Audio253204 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTrack = null; this.activity.trackInfoTask = null;
        // Removing dialog 2 first makes showDialog build it again with the new fields instead of
        // reusing the old one.
        this.activity.removeDialog(2);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

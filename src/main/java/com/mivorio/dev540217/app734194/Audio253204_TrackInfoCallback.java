/*
 * Receives looked-up track details for an item, clears the pending track request and dialog 3,
 * copies the item's title and description plus any details into the activity's track-info fields,
 * and reshows dialog 2 at the top.
 */
package com.mivorio.dev540217.app734194;

final class Audio253204_TrackInfoCallback implements InfoCallback {
    final Audio253204 activity;
    final AudioItem item;

    Audio253204_TrackInfoCallback(Audio253204 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        // Dialog 3 is dismissed and the pending request cleared before the fields change, as in
        // the no-details path.
        this.activity.removeDialog(3);
        this.activity.pendingTrack = null; this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // Null details still show dialog 2, with artist, album and year blanked so values
        // from an earlier track are not shown.
        if (details != null) {
            this.activity.trackInfoArtist = details.artist;
            this.activity.trackInfoAlbum = details.album;
            this.activity.trackInfoYear = details.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Removing dialog 2 first makes showDialog rebuild it from these fields rather than reuse
        // a dialog showing an earlier track.
        this.activity.removeDialog(2);
        this.activity.showDialog(2);
    }
}

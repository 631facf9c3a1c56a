package com.mivorio.dev540217.app734194;

/**
 * Receives track details for one audio item: closes dialog 3, clears the activity's pending
 * lookup, copies the item's title and description plus the details into the activity's track-info
 * fields, then shows dialog 2.
 */
final class Audio253199_TrackInfoCallback
        implements InfoCallback {
    final Audio253199 outer;
    final AudioItem item;

    Audio253199_TrackInfoCallback(Audio253199 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null; this.outer.pendingTrack = null;
        this.outer.trackInfoTitle = this.item.title;
        // Null details leave artist, album and year as empty strings rather than null.
        if (details != null) {
            this.outer.trackInfoArtist = details.artist;
            this.outer.trackInfoAlbum = details.album;
            this.outer.trackInfoYear = details.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Scroll resets to the top for each track shown.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // Every track field is assigned before this call runs.
        this.outer.showDialog(2);
    }
}

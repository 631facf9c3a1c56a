/*
 * Reports on Audio253199 that track info can't be had, leaving the lookup fields and
 * showingTrackInfo untouched, unlike the success paths.
 */
package com.mivorio.dev540217.app734194;

import android.widget.Toast;

final class Audio253199_TrackInfoErrorTask
        implements Runnable {
    final Audio253199 outer;

    Audio253199_TrackInfoErrorTask(Audio253199 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3, then shows a long toast.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

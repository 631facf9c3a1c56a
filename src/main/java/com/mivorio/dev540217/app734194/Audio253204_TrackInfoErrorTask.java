/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be obtained; pending track
 * state is left unchanged.
 */
package com.mivorio.dev540217.app734194;

import android.widget.Toast;

final class Audio253204_TrackInfoErrorTask implements Runnable {
    final Audio253204 activity;

    Audio253204_TrackInfoErrorTask(Audio253204 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

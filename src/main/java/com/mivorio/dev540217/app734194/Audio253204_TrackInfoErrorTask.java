package com.mivorio.dev540217.app734194;

import android.widget.Toast;

final class Audio253204_TrackInfoErrorTask implements Runnable {
    final Audio253204 this$0;

    Audio253204_TrackInfoErrorTask(Audio253204 audio253204) {
        this.this$0 = audio253204;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast instead of the info dialog.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

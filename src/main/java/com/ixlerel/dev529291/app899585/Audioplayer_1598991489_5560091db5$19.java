package com.ixlerel.dev529291.app899585;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1598991489_5560091db5$19 implements Runnable {

    final Audioplayer_1598991489_5560091db5 player;

    Audioplayer_1598991489_5560091db5$19(final Audioplayer_1598991489_5560091db5 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.ixlerel.dev529291.app899585;

/**
 * Passes remote stream metadata for one item back to the player.
 */
final class Audioplayer_1598991489_5560091db5$16 implements RemoteInfoTask.LoadListener {

    final Audioplayer_1598991489_5560091db5 player;
    final AudioItem item;

    Audioplayer_1598991489_5560091db5$16(final Audioplayer_1598991489_5560091db5 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        Audioplayer_1598991489_5560091db5.access$3300(player, item, metadata);
    }

    @Override
    public final void onError(final String stationHtml, final int errorCode) {
        // Only codes -3 and -1 keep the returned HTML on the player; other errors are ignored.
        if (errorCode == -3 || errorCode == -1)
            player.lastBadHtml = stationHtml;
    }
}

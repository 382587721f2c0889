package com.ixlerel.dev529291.app899585;

/**
 * Opens the track info dialog with only the item's title and description; every other field is
 * cleared so nothing stale shows.
 */
final class Audioplayer_1598991489_5560091db5$18 implements Runnable {

    final Audioplayer_1598991489_5560091db5 player;
    final AudioItem item;

    Audioplayer_1598991489_5560091db5$18(final Audioplayer_1598991489_5560091db5 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1598991489_5560091db5.access$5300(player);
        Audioplayer_1598991489_5560091db5.access$5500(player);
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;

        Audioplayer_1598991489_5560091db5.access$5100(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}

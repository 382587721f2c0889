package com.ixlerel.dev529291.app899585;

/**
 * Opens track info dialog 2 once info for the item arrives, closing dialog 3 first.
 */
final class Audioplayer_1598991489_5560091db5$17 implements InfoListener {

    final Audioplayer_1598991489_5560091db5 player;
    final AudioItem item;

    Audioplayer_1598991489_5560091db5$17(final Audioplayer_1598991489_5560091db5 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo info) {
        player.removeDialog(3);
        Audioplayer_1598991489_5560091db5.access$5300(player);
        player.trackInfoTitle = item.title;

        // A null info still opens the dialog, with artist, album and year blanked so values from
        // an earlier track are not shown.
        if (info != null) {
            player.trackInfoArtist = info.artist;
            player.trackInfoAlbum = info.album;
            player.trackInfoYear = info.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }

        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1598991489_5560091db5.access$5100(player);
        player.showingTrackInfo = true;
        Audioplayer_1598991489_5560091db5.access$5500(player);
        player.showDialog(2);
    }
}

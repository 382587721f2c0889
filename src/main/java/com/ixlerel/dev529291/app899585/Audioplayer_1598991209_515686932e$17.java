package com.ixlerel.dev529291.app899585;

final class Audioplayer_1598991209_515686932e$17 implements InfoListener {

	final Audioplayer_1598991209_515686932e this$0;
	final AudioItem val$item;

	Audioplayer_1598991209_515686932e$17(final Audioplayer_1598991209_515686932e audioplayer_1598991209_515686932e, final AudioItem audioitem) {
		super();
		this$0 = audioplayer_1598991209_515686932e;
		val$item = audioitem;
	}

	/**
	 * Closes dialog 3 and shows dialog 2. A null trackinfo still shows it, with empty artist,
	 * album and year. Title and description always come from the item.
	 */
	@Override
	public final void onInfoLoaded(final TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.resetInfoState();
		this$0.infoTitle = val$item.title;
		if (trackinfo != null) {
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoYear = trackinfo.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$item.description;
		this$0.updateInfoLayout();
		this$0.showingInfo = true;
		this$0.prepareInfoView();
		this$0.showDialog(2);
	}
}

package com.ixlerel.dev529291.app899585;

/**
 * Receives remote metadata for one item and hands it to the outer activity.
 */
final class Audioplayer_1598991209_515686932e$16 implements RemoteInfoTask.LoadListener {

	final Audioplayer_1598991209_515686932e this$0;
	final AudioItem val$item;

	Audioplayer_1598991209_515686932e$16(final Audioplayer_1598991209_515686932e audioplayer_1598991209_515686932e, final AudioItem audioitem) {
		super();
		this$0 = audioplayer_1598991209_515686932e;
		val$item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(final StreamMetadata streammetadata) {
		this$0.loadTrackInfo(val$item, streammetadata);
	}

	@Override
	public final void onLoadError(final String s, final int i) {
		// Only codes -3 and -1 keep the response text in lastBadHtml. Other codes are ignored.
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = s;
		}
	}
}

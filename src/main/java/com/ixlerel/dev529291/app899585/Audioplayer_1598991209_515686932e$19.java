package com.ixlerel.dev529291.app899585;

import android.widget.Toast;

final class Audioplayer_1598991209_515686932e$19 implements Runnable {

	final Audioplayer_1598991209_515686932e this$0;

	Audioplayer_1598991209_515686932e$19(final Audioplayer_1598991209_515686932e audioplayer_1598991209_515686932e) {
		super();
		this$0 = audioplayer_1598991209_515686932e;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Closes dialog 3, then tells the user the track info
		// could not be fetched.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}

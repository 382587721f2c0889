package com.ixlerel.dev529291.app899585;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import stubs.MediaServer;

/**
 * The jobs of the three player screens, each through the real activity as the app runs it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> players() {
		return Arrays.asList(
				new Object[]{"V1", Audioplayer_1598990872_e92eb439f2.class, new String[]{"Intro", "Theme", "Evening Talk", "Radio Loop"}},
				new Object[]{"V2", Audioplayer_1598991209_515686932e.class, new String[]{"Morning News", "Evening Talk", "Welcome", "Radio Loop"}},
				new Object[]{"V3", Audioplayer_1598991489_5560091db5.class, new String[]{"Jingle", "Morning News", "Radio Loop"}});
	}

	private final Class<? extends Activity> player;
	private final String[] titles;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public PlayerScreenTest(String name, Class<? extends Activity> player, String[] titles) {
		this.player = player;
		this.titles = titles;
	}

	@Before
	public void setUp() throws Exception {
		MediaServer.shared();
		Host.serve(AudioService.class);
	}

	private RecyclerView open() {
		controller = Robolectric.buildActivity(player).setup();
		activity = controller.get();
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == titles.length);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		return list;
	}

	@Test
	public void opensWithItsPlaylist() {
		RecyclerView list = open();
		for (int i = 0; i < titles.length; i++) {
			TextView title = (TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title);
			assertEquals(titles[i], title.getText().toString());
		}
		assertTrue(activity.findViewById(R.id.play).isShown());
	}
}

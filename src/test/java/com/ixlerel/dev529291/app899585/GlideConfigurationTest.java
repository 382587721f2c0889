/*
 * Checks under Robolectric that the Glide instance built for the app decodes with
 * PREFER_ARGB_8888, by reading Glide's private decodeFormat field through reflection.
 */
package com.ixlerel.dev529291.app899585;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
	@Test
	public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
		// Glide.get builds the instance on its first call; Host.app() supplies the application and
		// resets the per-test state before that.
		Glide glide = Glide.get(Host.app());
		// Glide 3 keeps the format it was built with in a private field; its own default is RGB_565.
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
	}
}

/*
 * Tests the track-file helpers and a fetch that fails because a network activity is missing from
 * the manifest.
 */
package com.jalreza.videoreward.mediationadapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import java.util.Arrays;

import org.junit.Test;

public class AdapterBaseTest extends AdapterTestBase {
	@Test
	public void clearingOneUrlKeepsTheOtherInTheTrackFile() {
		// The caller adds the trailing "\n" because appendTrackUrl writes the line exactly as
		// given.
		AdapterBase.appendTrackUrl(activity, "0\thttp://a.example/1\n");
		AdapterBase.appendTrackUrl(activity, "0\thttp://a.example/2\n");
		AdapterBase.clearSpecifiedUrl(activity, "http://a.example/1");
		// Only the line for the other URL is left, and it still ends in "\n".
		assertEquals("0\thttp://a.example/2\n", trackFile());
	}

	@Test
	public void fetchFailsWhenTheNetworkActivityIsNotDeclared() throws Exception {
		// Removes the activity from Robolectric's package manager for this test only. The expected
		// events show the fetch for spot 5 ends in onFailed alone, with no init called first.
		shadowOf(activity.getPackageManager()).removeActivity(
				new ComponentName(activity, "jp.maio.sdk.android.AdFullscreenActivity"));
		prepare(new Maio(), map()).fetch(5);
		assertEquals(Arrays.asList("failed 5"), events);
	}
}

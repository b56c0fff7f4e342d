/*
 * Checks that the home screen lists one row per entry of HomeActivity.SCREENS, titled from
 * HomeActivity.TITLES, and that tapping a row starts that screen. It also checks that a sound
 * screen's up button starts HomeActivity, reading both through Robolectric's shadows.
 */
package com.SelnoRen.RingtoneChirpBird;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	@Test
	public void listsTheScreensAndOpensTheOneTapped() {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView entries = (ListView) home.findViewById(R.id.home_list);
		assertEquals(HomeActivity.SCREENS.length, entries.getCount());
		// The row n - 1 is used, so a TITLES array shorter than SCREENS fails here with an index
		// error.
		int last = entries.getCount() - 1;
		assertEquals(home.getString(HomeActivity.TITLES[last]), entries.getItemAtPosition(last));
		entries.performItemClick(null, last, last);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(HomeActivity.SCREENS[last].getName(), started.getComponent().getClassName());
	}

	@Test
	public void aScreenGoesUpToTheHomeScreen() {
		// An AppHost is built before the sound screen, as every test that opens such a screen
		// does.
		new AppHost();
		Activity screen = Robolectric.buildActivity(Audio132874.class).setup().get();
		// android.R.id.home is the action bar's up item, and clicking it must start HomeActivity.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}

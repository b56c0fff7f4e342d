/*
 * Drives the real activities end to end and prints what they show. It lists the home entries and
 * matches the screen property against each entry's class simple name or title; if several match,
 * the last one wins. It then clicks that entry, builds the screen from the intent the click
 * recorded and lets AppHost deliver the service starts. Finally it lays out the track list so its
 * rows exist, clicks the first row and reads the control views.
 */
package com.SelnoRen.RingtoneChirpBird;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric (README): prints the home screen; with -Dscreen=NAME (a class
 * name such as Audio132874, or a title) opens that screen, prints its tracks, plays the first one
 * and prints what the controls show. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
	@Test
	@SuppressWarnings("unchecked")
	public void run() {
		AppHost host = new AppHost();
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView entries = (ListView) home.findViewById(R.id.home_list);
		System.out.println("== " + home.getTitle());
		// An unset property reads as the empty string, which matches no entry and ends the run
		// after the home listing.
		String wanted = System.getProperty("screen", "");
		int chosen = -1;
		for (int i = 0; i < entries.getCount(); i++) {
			String title = (String) entries.getItemAtPosition(i);
			System.out.println("  " + HomeActivity.SCREENS[i].getSimpleName() + "  " + title);
			if (wanted.equals(title) || wanted.equals(HomeActivity.SCREENS[i].getSimpleName())) chosen = i;
		}
		if (wanted.isEmpty()) return;
		// A name that matches neither a class nor a title fails here instead of clicking a wrong
		// entry.
		if (chosen == -1) throw new IllegalArgumentException("No screen " + wanted);
		entries.performItemClick(null, chosen, chosen);
		// The click only records the activity start, so the screen is built by hand from that
		// recorded intent.
		Intent open = shadowOf(home).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity((Class<? extends Activity>) HomeActivity.SCREENS[chosen], open).setup().get();
		host.run();
		System.out.println("== " + screen.getTitle());
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// RecyclerView binds rows only during layout, so it is measured and laid out into 1000 by
		// 2000 pixels before its holders are read; a row outside that area would have no holder,
		// and reading it would throw NullPointerException.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			System.out.println("  " + (i + 1) + ". " + ((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText());
		}
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		host.run();
		System.out.println("== Playing the first track; the controls show:");
		System.out.println("  title: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
		System.out.println("  time: " + ((TextView) screen.findViewById(R.id.time_current)).getText()
				+ " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());
		// A visible play button prints play; any other visibility prints pause.
		System.out.println("  buttons: " + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
				+ ", previous, next, shuffle, repeat");
	}
}

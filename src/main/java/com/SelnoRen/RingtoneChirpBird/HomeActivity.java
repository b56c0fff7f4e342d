/*
 * Shows a plain list of sound screen titles. Tapping a row starts the activity with the same
 * index. The list is built in code, not from a layout.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the sound screens by title and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity {
	/**
	 * SCREENS and TITLES are parallel arrays: entry i of TITLES names the screen at entry i of
	 * SCREENS. Both must keep the same order and length.
	 */
	static final Class<?>[] SCREENS = {Audio132874.class, Audio132875.class, Audio132882.class, Audio132894.class,
			Audio132907.class, Audio132913.class, Audio132917.class, Audio132923.class, Audio132925.class};
	static final int[] TITLES = {R.string.Audio132874_activity_title, R.string.Audio132875_activity_title, R.string.Audio132882_activity_title,
			R.string.Audio132894_activity_title, R.string.Audio132907_activity_title, R.string.Audio132913_activity_title,
			R.string.Audio132917_activity_title, R.string.Audio132923_activity_title, R.string.Audio132925_activity_title};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) titles[i] = getString(TITLES[i]);
		ListView list = new ListView(this);
		// A view without an id does not have its state saved, so the id lets the list's scroll
		// position survive recreation.
		list.setId(R.id.home_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's positions follow the order of TITLES, so a position indexes
				// SCREENS directly.
				startActivity(new Intent(HomeActivity.this, SCREENS[position]));
			}
		});
		setContentView(list);
	}
}

/*
 * Shows a list of screen titles and, on a tap, starts the activity whose class name sits at the
 * same position in a parallel string array.
 */
package com.ellavo.ringtonesnokia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen ("activity 000"): lists the entries of R.array.activity_000_classes under the
 * titles of R.array.activity_000_titles. A tap starts that screen, or runs the store link.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private String[] classNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The class array must have at least as many entries as the titles array, because a tapped
		// row's position indexes it directly.
		classNames = getResources().getStringArray(R.array.activity_000_classes);
		ListView entries = (ListView) findViewById(R.id.entries);
		entries.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_titles)));
		entries.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String className = classNames[position];
		// One entry is not started by class name: it is handed to Market204344.runIntent instead.
		if (className.equals(Market204344.class.getName())) {
			new Market204344().runIntent(this);
		} else {
			startActivity(new Intent().setClassName(this, className));
		}
	}
}

/*
 * Shows a list built from a resource array of activity class names, labelling each row with that
 * activity's label from the package manager, and starts the activity whose row is tapped.
 */
package quavonix.country.radio.ws;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start screen: lists the station screens by their titles and opens the one tapped. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private String[] stations;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The titles array is filled in the same order, so a row's position indexes both arrays.
		stations = getResources().getStringArray(R.array.station_classes);
		String[] titles = new String[stations.length];
		for (int i = 0; i < stations.length; i++) {
			try {
				titles[i] = getPackageManager().getActivityInfo(new android.content.ComponentName(this, stations[i]), 0)
						.loadLabel(getPackageManager()).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// A class the package manager does not know is listed under its own name, so the
				// rows still line up with stations.
				titles[i] = stations[i];
			}
		}
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent().setClassName(this, stations[position]));
	}
}

/*
 * Lists the place names from a Location list passed in the launching Intent and, when a row is
 * tapped, hands that place's name and coordinates to Util.openNativeMap. startActivity stores the
 * list under the "locations" extra and onCreate reads it back under the same key, so both must use
 * the same key.
 */
package com.zlw.comp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zlw.R;
import com.zlw.core.BaseProxyActivity;
import com.zlw.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 地图位置展示（地图组件未包含：列出地点，点击后用本地地图导航）
 */
public class MapViewActivity extends BaseProxyActivity {

	public static void startActivity(Activity activity, List<Location> locations) {
		Intent intent =createIntent(activity, MapViewActivity.class);
		// The list is copied into an ArrayList because the extra must be Serializable. Location
		// implements Serializable, so its fields travel with the list.
		intent.putExtra("locations", new ArrayList<>(locations));
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview);
		final List<Location> locations =(List<Location>) getIntent().getSerializableExtra("locations");
		List<String> names =new ArrayList<>();
		for(Location location: locations) names.add(location.name);
		ListView list =getView(R.id.list, ListView.class);
		list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The names were added in the same order as the locations, so the tapped row's
				// position indexes the matching Location.
				Location location =locations.get(position);
				Util.openNativeMap(getActivity(), location.name, location.lat, location.lng);
			}
		});
	}

	public static class Location implements Serializable {
		public String name;
		public double lat, lng;

		public Location(String name, double lat, double lng) {
			this.name =name;
			this.lat =lat;
			this.lng =lng;
		}
	}
}

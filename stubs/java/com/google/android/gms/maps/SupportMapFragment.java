/*
 * Stand-in for Google Maps' SupportMapFragment, which no registry serves: a support Fragment that
 * shows a plain area where the map would be drawn and holds the stand-in GoogleMap.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(0xFFE8E4D8);
		return view;
	}

	public GoogleMap getMap() {
		return map;
	}
}

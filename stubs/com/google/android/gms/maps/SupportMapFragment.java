/*
 * Stand-in for Google Maps' SupportMapFragment (not served by any registry here; a renderer). It
 * shows a plain view and hands out a GoogleMap that keeps the markers it is given.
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
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xFFB3D9A0);
        return view;
    }

    public final GoogleMap getMap() {
        return map;
    }
}

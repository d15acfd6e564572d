/* Stand-in for Google Maps' BitmapDescriptor (not served; a renderer): the icon's resource id. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

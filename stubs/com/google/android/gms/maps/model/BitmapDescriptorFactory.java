/* Stand-in for Google Maps' BitmapDescriptorFactory (not served; a renderer). */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}

package com.eltebex.mayores;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host's geocoder in a run: every Geocoder the app creates turns a location into the place
 * given to {@link #place}, or into nothing.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    private static final List<Address> addresses = new ArrayList<>();

    public static void place(String subAdminArea, String country) {
        addresses.clear();
        Address address = new Address(Locale.getDefault());
        address.setSubAdminArea(subAdminArea);
        address.setCountryName(country);
        addresses.add(address);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(addresses);
    }
}

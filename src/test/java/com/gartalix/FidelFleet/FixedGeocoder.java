/*
 * Replaces Geocoder.getFromLocation with one static answer that every instance shares. A line set
 * through answer() yields one Address holding it; null yields an empty list, whatever coordinates
 * or maxResults are asked for.
 */
package com.gartalix.FidelFleet;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The geocoder host service: every Geocoder answers with the address a test sets (none by default). */
@Implements(Geocoder.class)
public class FixedGeocoder {
    private static String answer;

    /** null: no address is found. */
    static void answer(String addressLine) {
        answer = addressLine;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<Address>();
        if (answer != null) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, answer);
            found.add(address);
        }
        return found;
    }
}

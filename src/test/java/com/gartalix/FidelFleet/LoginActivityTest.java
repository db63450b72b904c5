package com.gartalix.FidelFleet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void formShowsTwoServerChoicesAndTheCustomAddressRowOnlyForTheSecond() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.spnServerAddress);
        View customRow = activity.findViewById(R.id.ll01);

        assertEquals(2, spinner.getCount());
        assertEquals(activity.getString(R.string.spn_fleet01), spinner.getItemAtPosition(0));
        assertEquals(activity.getString(R.string.spn_fleet02), spinner.getItemAtPosition(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.etAccount).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(View.GONE, customRow.getVisibility());

        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, customRow.getVisibility());

        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, customRow.getVisibility());
    }
}

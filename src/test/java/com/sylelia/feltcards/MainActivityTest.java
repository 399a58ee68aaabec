/*
 * Launches MainActivity with no extras and checks that the get-started button is visible and that
 * the cart button exists, whatever its visibility.
 */
package com.sylelia.feltcards;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheHomeScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnGetStarted).getVisibility());
        assertNotNull(activity.findViewById(R.id.llCartButton));
    }
}

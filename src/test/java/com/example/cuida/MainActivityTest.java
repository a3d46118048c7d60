/*
 * Opens the SNS 24 screen, then clicks the profile and schedule buttons. After each click it
 * checks that the container shows the matching fragment type.
 */
package com.example.cuida;

import static com.example.cuida.TestSupport.idle;
import static com.example.cuida.TestSupport.openScreen;
import static com.example.cuida.TestSupport.shownScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.cuida.ui.profile.ProfileFragment;
import com.example.cuida.ui.schedule.ScheduleFragment;
import com.example.cuida.ui.sns24.Sns24Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void navigationShowsOneScreenAtATime() {
        MainActivity activity = openScreen(R.id.nav_sns24);
        assertTrue(shownScreen(activity) instanceof Sns24Fragment);

        activity.findViewById(R.id.nav_profile).performClick();
        // Fragment transactions commit later on the main thread, so the looper must run before the
        // container is checked.
        idle();
        assertTrue(shownScreen(activity) instanceof ProfileFragment);

        activity.findViewById(R.id.nav_schedule).performClick();
        idle();
        assertTrue(shownScreen(activity) instanceof ScheduleFragment);
        // After three screens, only one fragment remains attached. This shows that navigation
        // replaces the previous screen instead of stacking screens.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }
}

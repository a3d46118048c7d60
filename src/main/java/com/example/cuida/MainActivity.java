/*
 * Keeps exactly one of the main screens in a single container and swaps it when a navigation
 * button is clicked. Every click builds a new fragment instance, so a screen's own state is lost
 * when the user leaves it.
 */
package com.example.cuida;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.example.cuida.ui.profile.ProfileFragment;
import com.example.cuida.ui.schedule.ScheduleFragment;
import com.example.cuida.ui.sns24.Sns24Fragment;

/**
 * Shows one of the schedule, SNS 24 and profile screens at a time, switched by the buttons below.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.nav_schedule).setOnClickListener(v -> show(new ScheduleFragment()));
        findViewById(R.id.nav_sns24).setOnClickListener(v -> show(new Sns24Fragment()));
        findViewById(R.id.nav_profile).setOnClickListener(v -> show(new ProfileFragment()));
        // The schedule screen is added only on a first launch. After recreation the fragment
        // manager restores the shown fragment itself, and adding one here would replace it with a
        // fresh schedule screen.
        if (savedInstanceState == null) show(new ScheduleFragment());
    }

    private void show(Fragment fragment) {
        // replace removes whatever fragment the container holds, so at most one screen is
        // attached. commit runs later on the main thread, not during this call.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }
}

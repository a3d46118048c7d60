package com.example.cuida;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.UUID;

/** Drives the app as a user would: signed in, on one of MainActivity's screens. */
public final class TestSupport {

    /** Runs the main thread's queue, where the Tasks' listeners are delivered. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in with password "segredo1" (the stand-in creates the account) and returns the uid. */
    public static String signIn(String email) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "segredo1");
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    public static String signInNewUser() {
        return signIn(UUID.randomUUID() + "@cuida.pt");
    }

    /** Opens MainActivity and the screen behind the given navigation button. */
    public static MainActivity openScreen(int navButtonId) {
        // AndroidViewModelFactory keeps the first test's Application in a static.
        try {
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(navButtonId).performClick();
        idle();
        return activity;
    }

    public static Fragment shownScreen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}

/*
 * Drives LoginActivity through its own views. signIn fills both fields, clicks login and runs the
 * main looper so the auth task's listener fires. One test follows a successful login into
 * MainActivity. The other checks that an empty field and a wrong password both leave the user on
 * the login screen with a toast.
 */
package com.example.cuida.ui.auth;

import static com.example.cuida.TestSupport.idle;
import static com.example.cuida.TestSupport.shownScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;


import com.example.cuida.MainActivity;
import com.example.cuida.R;
import com.example.cuida.ui.schedule.ScheduleFragment;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity signIn(String email, String password) {
        // The package's launcher intent is used, so the test also proves that LoginActivity is the
        // app's entry point.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.cuida");
        LoginActivity activity = (LoginActivity) Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
        idle();
        return activity;
    }

    @Test
    public void signInOpensMainActivityOnTheScheduleScreen() {
        LoginActivity login = signIn("ana@cuida.pt", "segredo1");

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The started intent is replayed into a real MainActivity, to confirm that a first launch
        // lands on the schedule screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        assertTrue(shownScreen(main) instanceof ScheduleFragment);
    }

    @Test
    public void emptyFieldOrWrongPasswordStayOnLoginWithAToast() {
        // An empty password stops at the local check before any auth call, so the fixed prompt is
        // the latest toast.
        LoginActivity login = signIn("ana@cuida.pt", "");
        assertEquals("Preencha o email e a palavra-passe", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Signs in once with the right password and then signs out again. The later attempt then
        // differs only in the password.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("rui@cuida.pt", "segredo1");
        FirebaseAuth.getInstance().signOut();
        login = signIn("rui@cuida.pt", "errada1");
        assertEquals("The password is invalid or the user does not have a password.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed login must leave no user signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}

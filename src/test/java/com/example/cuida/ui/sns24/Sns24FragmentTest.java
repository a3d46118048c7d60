/*
 * Robolectric tests of the SNS 24 screen, run against a loopback HTTP server from GeminiServer
 * whose address goes into the "gemini.endpoint" system property. Before each test the server
 * starts, a new user signs in and the screen opens; after it, the server stops and the property is
 * cleared. The tests check the answer shown, its record in "triagens", the hospital button and the
 * intents started for dialling and maps.
 */
package com.example.cuida.ui.sns24;

import static com.example.cuida.TestSupport.idle;
import static com.example.cuida.TestSupport.openScreen;
import static com.example.cuida.TestSupport.signInNewUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.cuida.MainActivity;
import com.example.cuida.R;
import com.example.cuida.stubs.GeminiServer;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class Sns24FragmentTest {
    private HttpServer gemini;
    private String uid;
    private MainActivity activity;

    @Before
    public void openSns24WithTheGeminiStandIn() throws Exception {
        // Port 0 lets the system pick a free port, which the next line reads back from the
        // server's address.
        gemini = GeminiServer.start(0);
        System.setProperty("gemini.endpoint", "http://localhost:" + gemini.getAddress().getPort()
                + "/v1beta/models/gemini-2.0-flash:generateContent");
        // The uid is kept so the grave test can find its triage record by "userId".
        uid = signInNewUser();
        activity = openScreen(R.id.nav_sns24);
    }

    @After
    public void stopGemini() {
        gemini.stop(0);
        // Clearing the property keeps one test's endpoint, including the dead one set in the last
        // test, from reaching the next.
        System.clearProperty("gemini.endpoint");
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** Types the symptoms, asks for the triage and waits for the answer to show. */
    private String triage(String symptoms) throws InterruptedException {
        ((EditText) view(R.id.input_symptoms)).setText(symptoms);
        view(R.id.button_ai_triage).performClick();
        // The wait ends once the triage button is enabled again, or after at most 100 rounds of 50
        // ms, about 5 seconds. If the click never disables the button, as with blank input, it
        // returns at once.
        for (int i = 0; i < 100 && !view(R.id.button_ai_triage).isEnabled(); i++) {
            Thread.sleep(50);
            idle();
        }
        return ((TextView) view(R.id.text_ai_result)).getText().toString();
    }

    @Test
    public void callDialsSns24() {
        view(R.id.button_call_sns).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:808242424", dial.getDataString());
    }

    @Test
    public void graveTriageShowsTheAnswerStoresItAndFindsAHospital() throws Exception {
        String answer = triage("Tenho dor no peito e falta de ar");

        assertTrue(answer.contains("112"));
        // The tag from the server's grave answer must not reach the text shown.
        assertFalse(answer.contains("[GRAVE]"));
        DocumentSnapshot triage = FirebaseFirestore.getInstance().collection("triagens")
                .whereEqualTo("userId", uid).get().getResult().iterator().next();
        assertEquals("Tenho dor no peito e falta de ar", triage.getString("symptoms"));
        // The stored result must equal the text shown, so it is saved after the tag is removed.
        assertEquals(answer, triage.getString("result"));
        assertTrue(triage.get("timestamp") instanceof Timestamp);

        assertEquals(View.VISIBLE, view(R.id.button_find_hospital).getVisibility());
        view(R.id.button_find_hospital).performClick();
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("geo:0,0?q=hospital+mais+proximo", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
    }

    @Test
    public void blankSymptomsSendNothingAndCalmOrFailedTriageShowsNoHospital() throws Exception {
        triage("   ");
        assertEquals("Por favor, descreva os seus sintomas.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.text_ai_result).getVisibility());

        // The calm answer names SNS 24 and, unlike a grave one, leaves the hospital button hidden.
        assertTrue(triage("Dor de cabeça ligeira desde ontem").contains("SNS 24"));
        assertEquals(View.GONE, view(R.id.button_find_hospital).getVisibility());

        // A port is reserved and then closed, so nothing listens there and the next request fails
        // to connect; this relies on the endpoint being read for each request.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("gemini.endpoint", "http://localhost:" + closed.getLocalPort() + "/");
        }
        assertTrue(triage("Tosse").startsWith("Falha na comunicação com a IA: "));
        assertEquals(View.GONE, view(R.id.button_find_hospital).getVisibility());
    }
}

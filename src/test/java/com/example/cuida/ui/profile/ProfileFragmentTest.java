/*
 * Tests the profile screen against Firestore and Firebase Authentication as a signed-in user. Each
 * test instance signs in a new random account, stores a profile document under its uid, and opens
 * the profile screen through MainActivity. The tests cover showing the profile, editing it with
 * validation, picking a photo, changing the password, logging out, and exporting a PDF report
 * whose drawn text and share intent are inspected.
 */
package com.example.cuida.ui.profile;

import static com.example.cuida.TestSupport.idle;
import static com.example.cuida.TestSupport.openScreen;
import static com.example.cuida.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.cuida.MainActivity;
import com.example.cuida.R;
import com.example.cuida.data.model.Appointment;
import com.example.cuida.stubs.ShadowPdfDocument;
import com.example.cuida.ui.auth.LoginActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private final String email = UUID.randomUUID() + "@cuida.pt";
    /**
     * Field initialisers run once for each test instance. Every test therefore gets a new random
     * email and uid, and documents from other tests never match this user.
     */
    private final String uid = signIn(email);
    private MainActivity activity;

    /** Stores the signed-in user's profile, with its photo readable, and opens the profile screen. */
    private void openProfile(String utenteNumber, String photo) {
        Map<String, Object> user = new HashMap<>();
        user.put("name", "Ana Silva");
        user.put("email", "ana.silva@cuida.pt");
        user.put("age", 34);
        user.put("utenteNumber", utenteNumber);
        user.put("profilePictureUri", photo);
        // The document is written before the screen opens, so the profile screen's load finds it.
        db.collection("utilizadores").document(uid).set(user);
        // Only a non-null photo URI is given readable content, so the screen can open it.
        if (photo != null) registerImage(Uri.parse(photo));
        activity = openScreen(R.id.nav_profile);
    }

    private static void registerImage(Uri uri) {
        // Supplies a one-byte stream for the URI, so opening it through the content resolver
        // succeeds.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(new byte[]{1}));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private DocumentSnapshot storedUser() {
        return db.collection("utilizadores").document(uid).get().getResult();
    }

    private AlertDialog openEditDialog() {
        // Opens the profile with a valid nine-digit utente number and no photo, so every edit test
        // starts the dialog from the same state.
        openProfile("123456789", null);
        activity.findViewById(R.id.button_edit_profile).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Sets the name, utente and email and presses save, leaving age as loaded. idle lets the auth
     * and Firestore tasks report back before the test asserts anything.
     */
    private void save(AlertDialog dialog, String utente, String email) {
        ((EditText) dialog.findViewById(R.id.edit_name)).setText("Ana Costa");
        ((EditText) dialog.findViewById(R.id.edit_utente)).setText(utente);
        ((EditText) dialog.findViewById(R.id.edit_email)).setText(email);
        dialog.findViewById(R.id.button_save).performClick();
        idle();
    }

    @Test
    public void viewShowsTheStoredProfile() {
        // A null utente number must show as N/A, and the stored photo URI must load into a bitmap.
        openProfile(null, "content://com.example.photos/7");
        assertEquals("Ana Silva", text(R.id.profile_name));
        assertEquals("ana.silva@cuida.pt", text(R.id.profile_email));
        assertEquals("34", text(R.id.profile_age));
        assertEquals("N/A", text(R.id.profile_utente));
        assertTrue(((ImageView) activity.findViewById(R.id.profile_image)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void editSendsTheNewEmailToAuthThenOverwritesTheDocumentAndReloads() {
        AlertDialog dialog = openEditDialog();
        // The dialog must be prefilled from the stored document, age included.
        assertEquals("34", ((EditText) dialog.findViewById(R.id.edit_age)).getText().toString());
        save(dialog, "987654321", "ana.costa@cuida.pt");

        assertEquals("Dados atualizados com sucesso!", ShadowToast.getTextOfLatestToast());
        assertEquals("987654321", storedUser().getString("utenteNumber"));
        assertEquals("Ana Costa", text(R.id.profile_name));
        assertEquals("ana.costa@cuida.pt", text(R.id.profile_email));
        // Signing in with the new email returns the same uid. This shows the email changed on the
        // existing auth account and no new account was made.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana.costa@cuida.pt", "segredo1");
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void editWithAnEmptyFieldABadUtenteOrABadEmailSavesNothing() {
        AlertDialog dialog = openEditDialog();
        // Three invalid saves on the same dialog: an empty utente, an eight-digit utente, and a
        // malformed email that only auth rejects.
        save(dialog, "", "ana.silva@cuida.pt");
        assertEquals("Preencha todos os campos", ShadowToast.getTextOfLatestToast());
        save(dialog, "12345678", "ana.silva@cuida.pt");
        assertEquals("O Nº de Utente tem de ter 9 dígitos", ShadowToast.getTextOfLatestToast());
        save(dialog, "987654321", "ana.costa@");
        assertEquals("Erro no email: The email address is badly formatted.", ShadowToast.getTextOfLatestToast());
        // After all three failures the stored name is still the original, so nothing was written
        // to Firestore.
        assertEquals("Ana Silva", storedUser().getString("name"));
    }

    @Test
    public void pickedPhotoShowsInTheDialogAndIsSavedOnlyOnSave() {
        AlertDialog dialog = openEditDialog();
        // The change-photo button must start the system document picker for images, and must start
        // it for a result.
        dialog.findViewById(R.id.button_change_photo).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)[0]);

        Uri photo = Uri.parse("content://com.example.photos/42");
        registerImage(photo);
        // Feeds the picked URI back to the activity, as the system would after the user chooses an
        // image.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        assertTrue(((ImageView) dialog.findViewById(R.id.edit_profile_image)).getDrawable() instanceof BitmapDrawable);
        // A persistable read grant must be taken on the picked URI. Until save is pressed, the
        // document still has no photo.
        assertEquals(photo, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertNull(storedUser().getString("profilePictureUri"));
        dialog.findViewById(R.id.button_save).performClick();
        idle();
        assertEquals(photo.toString(), storedUser().getString("profilePictureUri"));
    }

    @Test
    public void changePasswordGoesThroughAuth() {
        openEditDialog().findViewById(R.id.button_change_password).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText newPassword = dialog.findViewById(R.id.new_password);
        // An empty password is refused locally. A three-character password then reaches auth, and
        // its error text is shown after the screen's prefix.
        dialog.findViewById(R.id.button_save_password).performClick();
        assertEquals("Insira a nova palavra-passe", ShadowToast.getTextOfLatestToast());
        newPassword.setText("abc");
        dialog.findViewById(R.id.button_save_password).performClick();
        idle();
        assertEquals("Erro a alterar: The given password is invalid. [ Password should be at least 6 characters ]",
                ShadowToast.getTextOfLatestToast());

        newPassword.setText("nova-senha");
        dialog.findViewById(R.id.button_save_password).performClick();
        idle();
        assertEquals("Palavra-passe alterada!", ShadowToast.getTextOfLatestToast());
        // Signing in with the new password succeeds, which proves the change reached the auth
        // account.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "nova-senha").isSuccessful());
    }

    @Test
    public void logOutSignsOutClearsPrefsAndOpensLogin() {
        openProfile("123456789", null);
        // A value is stored in the prefs file first, so the empty check afterwards shows that
        // logout cleared it.
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("user_email", email).apply();
        // The assertions follow the click with no idle, so logout must sign out, clear prefs and
        // start LoginActivity within the click itself.
        activity.findViewById(R.id.button_logout).performClick();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportDrawsTheUsersMedicationAndAppointmentsAndSharesThePdf() {
        // One medication belongs to this user and one to a different user id; the report must
        // contain only the first.
        db.collection("medicamentos").add(Map.of("name", "Paracetamol", "dosage", "500mg", "time", "08:00", "userId", uid));
        db.collection("medicamentos").add(Map.of("name", "Ibuprofeno", "userId", "outro"));
        db.collection("consultas").add(new Appointment("Dra. Ana - Cardiologia", "20/01/2027", "10:00", "Rotina", false, uid));
        openProfile("123456789", null);
        activity.findViewById(R.id.button_export_report).performClick();
        idle();

        // Reads back each text drawn on the page canvas held in ShadowPdfDocument.lastPageCanvas,
        // using Robolectric's canvas shadow, as a list of strings.
        ShadowCanvas page = shadowOf(ShadowPdfDocument.lastPageCanvas);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < page.getTextHistoryCount(); i++) lines.add(page.getDrawnTextEvent(i).text);
        assertTrue(lines.contains("- Paracetamol (500mg) - Horários: 08:00"));
        assertTrue(lines.contains("- Dra. Ana - Cardiologia em 20/01/2027 às 10:00"));
        assertTrue(lines.stream().noneMatch(line -> line.contains("Ibuprofeno")));

        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does. Its
        // stream must be the FileProvider URI of the saved report.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.example.cuida.fileprovider/reports/Relatorio_Saude_Cuida.pdf",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }
}

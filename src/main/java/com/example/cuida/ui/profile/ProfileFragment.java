/*
 * Shows the signed-in user's profile, read from their "utilizadores" Firestore document, and
 * offers editing, a password change, logout and a PDF health report. onCreateView wires the
 * buttons and calls loadUserData, which fills currentUser. The edit, password and export actions
 * do nothing but return early (the edit action also shows a toast) until that fetch succeeds. A
 * picked photo travels from pickMedia through tempProfileUri into currentUser on save. Export
 * chains two Firestore queries, draws a single A4 page and hands the file to a share chooser.
 */
package com.example.cuida.ui.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.example.cuida.R;
import com.example.cuida.data.model.Appointment;
import com.example.cuida.data.model.Medication;
import com.example.cuida.data.model.User;
import com.example.cuida.databinding.FragmentProfileBinding;
import com.example.cuida.ui.auth.LoginActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProfileFragment extends Fragment {

    /**
     * Inflated in onCreateView; the async loadUserData callback touches it only while isAdded() is
     * true.
     */
    private FragmentProfileBinding binding;
    private FirebaseAuth auth;
    private FirebaseFirestore db;
    /**
     * Null until loadUserData finds the user's document. Saving mutates this object in place and
     * then writes the whole object back with set().
     */
    private User currentUser;

    // --- Image Picker Variables ---
    private ImageView dialogImageView; // Reference to the image in the open dialog

    /**
     * Reset to null each time the edit dialog opens, so a photo picked in an earlier, cancelled
     * session is not saved with a later one.
     */
    private Uri tempProfileUri; // Stores the new URI temporarily until "Save" is clicked

    // Photo Picker Launcher
    private final ActivityResultLauncher<String[]> pickMedia =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                // OpenDocument yields null when the picker is dismissed, which leaves the pending
                // URI and preview unchanged.
                if (uri != null) {
                    tempProfileUri = uri; // Save URI to be saved later
                    // Take persistable permission to access this image after reboot
                    try {
                        // OpenDocument hands back a document URI that offers persistable grants;
                        // a failure is only logged and the URI is still kept for saving.
                        requireContext().getContentResolver().takePersistableUriPermission(
                                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Cleared to null on cancel and after a successful save, so a result arriving
                    // with no dialog open only updates tempProfileUri.
                    if (dialogImageView != null) {
                        dialogImageView.setImageURI(uri); // Update UI immediately
                    }
                }
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentProfileBinding.inflate(inflater, container, false);
        // db and auth must be set before loadUserData, which uses both.
        db = FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();

        loadUserData();

        binding.buttonEditProfile.setOnClickListener(v -> showEditDialog());

        binding.buttonLogout.setOnClickListener(v -> {
            // Signs out, wipes the whole "prefs" file, opens LoginActivity and finishes the host
            // activity so it is no longer on the back stack.
            auth.signOut();
            // Limpar SharedPreferences
            getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().clear().apply();

            Intent intent = new Intent(getContext(), LoginActivity.class);
            startActivity(intent);
            getActivity().finish();
        });

        binding.buttonExportReport.setOnClickListener(v -> exportMonthlyReport());

        return binding.getRoot();
    }

    private void loadUserData() {
        // With nobody signed in, currentUser stays null, and the dependent actions stay disabled.
        if (auth.getCurrentUser() == null) return;
        String userId = auth.getCurrentUser().getUid();

        db.collection("utilizadores").document(userId).get()
                .addOnSuccessListener(documentSnapshot -> {
                    // A missing document leaves currentUser as it was, which is null on first
                    // load.
                    if (documentSnapshot.exists()) {
                        currentUser = new User();
                        currentUser.id = documentSnapshot.getId();
                        currentUser.name = documentSnapshot.getString("name");
                        currentUser.email = documentSnapshot.getString("email");
                        currentUser.utenteNumber = documentSnapshot.getString("utenteNumber");
                        currentUser.profilePictureUri = documentSnapshot.getString("profilePictureUri");

                        // Age may be stored as a Firestore number (read as Long) or as text. For
                        // example 42 gives 42, "42" gives 42, and "abc" or a missing field gives
                        // 0.
                        Object ageObj = documentSnapshot.get("age");
                        if (ageObj instanceof Long) currentUser.age = ((Long) ageObj).intValue();
                        else if (ageObj instanceof String) {
                            try { currentUser.age = Integer.parseInt((String) ageObj); } catch (NumberFormatException e) { currentUser.age = 0; }
                        } else currentUser.age = 0;

                        // The fetch can complete after the fragment is detached; writing to the
                        // views is skipped then.
                        if (currentUser != null && isAdded()) {
                            binding.profileName.setText(currentUser.name);
                            binding.profileEmail.setText(currentUser.email);
                            binding.profileAge.setText(String.valueOf(currentUser.age));
                            // A null utente number is displayed as "N/A".
                            binding.profileUtente.setText(currentUser.utenteNumber != null ? currentUser.utenteNumber : "N/A");

                            // Load Profile Picture
                            if (currentUser.profilePictureUri != null && !currentUser.profilePictureUri.isEmpty()) {
                                ImageView profileImage = binding.getRoot().findViewById(R.id.profile_image);
                                if (profileImage != null) {
                                    try {
                                        // A failure to parse or open the stored URI is only
                                        // logged, and the current image is kept.
                                        profileImage.setImageURI(Uri.parse(currentUser.profilePictureUri));
                                    } catch (Exception e) {
                                        Log.e("ProfileFragment", "Error loading profile pic view: " + e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    if (isAdded()) Toast.makeText(getContext(), "Failed to load profile data", Toast.LENGTH_SHORT).show();
                });
    }

    private void showEditDialog() {
        // The dialog pre-fills from currentUser, so it cannot open before the profile has loaded.
        if (currentUser == null) {
            Toast.makeText(getContext(), "Erro: Utilizador não carregado.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Reset temp URI for this editing session
        tempProfileUri = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_edit_profile, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        EditText editName = dialogView.findViewById(R.id.edit_name);
        EditText editAge = dialogView.findViewById(R.id.edit_age);
        EditText editUtente = dialogView.findViewById(R.id.edit_utente);
        EditText editEmail = dialogView.findViewById(R.id.edit_email);
        // Kept in a field so the pickMedia callback can preview the chosen image inside this
        // dialog.
        dialogImageView = dialogView.findViewById(R.id.edit_profile_image);
        View btnChangePhoto = dialogView.findViewById(R.id.button_change_photo);
        View btnChangePassword = dialogView.findViewById(R.id.button_change_password);
        View btnSave = dialogView.findViewById(R.id.button_save);
        View btnCancel = dialogView.findViewById(R.id.button_cancel);

        editName.setText(currentUser.name);
        editAge.setText(String.valueOf(currentUser.age));
        editUtente.setText(currentUser.utenteNumber);
        editEmail.setText(currentUser.email);

        if (currentUser.profilePictureUri != null && !currentUser.profilePictureUri.isEmpty()) {
            dialogImageView.setImageURI(Uri.parse(currentUser.profilePictureUri));
        }

        // The photo and the button both open the system document picker, limited to image MIME
        // types.
        dialogImageView.setOnClickListener(v -> pickMedia.launch(new String[]{"image/*"}));
        btnChangePhoto.setOnClickListener(v -> pickMedia.launch(new String[]{"image/*"}));
        btnChangePassword.setOnClickListener(v -> showChangePasswordDialog());

        btnSave.setOnClickListener(v -> {
            String newName = editName.getText().toString();
            String ageStr = editAge.getText().toString();
            String newUtente = editUtente.getText().toString();
            String newEmail = editEmail.getText().toString();

            // All four fields are required. The utente number is checked only for length, so any 9
            // characters pass.
            if (newName.isEmpty() || ageStr.isEmpty() || newUtente.isEmpty() || newEmail.isEmpty()) {
                Toast.makeText(getContext(), "Preencha todos os campos", Toast.LENGTH_SHORT).show();
                return;
            }

            // Validar 9 dígitos
            if (newUtente.length() != 9) {
                Toast.makeText(getContext(), "O Nº de Utente tem de ter 9 dígitos", Toast.LENGTH_SHORT).show();
                return;
            }

            // A non-numeric age such as "4a" falls back to 0 rather than blocking the save.
            int newAge = 0;
            try {
                newAge = Integer.parseInt(ageStr);
            } catch (NumberFormatException ignored) {}

            // Compared against the loaded email. The email field on currentUser is only set inside
            // saveToFirestore, so an auth failure leaves it unchanged.
            final boolean emailChanged = !newEmail.equals(currentUser.email);

            // Update local object
            currentUser.name = newName;
            currentUser.age = newAge;
            currentUser.utenteNumber = newUtente;
            // The stored picture is replaced only when a new one was picked this session.
            if (tempProfileUri != null) {
                currentUser.profilePictureUri = tempProfileUri.toString();
            }

            // Shared by the email-changed and unchanged paths. set() replaces the user document
            // with all fields of currentUser.
            Runnable saveToFirestore = () -> {
                currentUser.email = newEmail;
                String userId = auth.getCurrentUser().getUid();

                db.collection("utilizadores").document(userId).set(currentUser)
                        .addOnSuccessListener(aVoid -> {
                            // Uses the dialog's context because getContext() may be null once the
                            // fragment has been detached.
                            if (emailChanged) {
                                // Keeps the "user_email" value in the same preferences file in
                                // step with the new auth email, also once the fragment is detached.
                                dialog.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("user_email", newEmail).apply();
                            }
                            if (isAdded()) {
                                // Re-reads the document to refresh the profile header from what
                                // was actually stored.
                                loadUserData();
                                Toast.makeText(getContext(), "Dados atualizados com sucesso!", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                                dialogImageView = null;
                            }
                        })
                        .addOnFailureListener(e -> {
                            if (isAdded()) Toast.makeText(getContext(), "Erro a guardar perfil.", Toast.LENGTH_SHORT).show();
                        });
            };

            // The auth email is updated first, and Firestore is written only if that succeeds. On
            // failure the error text is shown and the dialog stays open.
            if (emailChanged && auth.getCurrentUser() != null) {
                auth.getCurrentUser().updateEmail(newEmail)
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                saveToFirestore.run();
                            } else if (isAdded()) {
                                Toast.makeText(getContext(), "Erro no email: " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
            } else {
                saveToFirestore.run();
            }
        });

        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
            dialogImageView = null;
        });
        dialog.show();
    }

    private void showChangePasswordDialog() {
        // Guarded the same way as editing, even though only auth is used here.
        if (currentUser == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_change_password, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        EditText editNewPassword = dialogView.findViewById(R.id.new_password);
        View btnSave = dialogView.findViewById(R.id.button_save_password);
        View btnCancel = dialogView.findViewById(R.id.button_cancel_password);

        btnSave.setOnClickListener(v -> {
            String newPass = editNewPassword.getText().toString();
            // Only empty input is rejected locally; any other password rule comes from the auth
            // service, whose error message is shown.
            if (newPass.isEmpty()) {
                Toast.makeText(getContext(), "Insira a nova palavra-passe", Toast.LENGTH_SHORT).show();
                return;
            }
            if (auth.getCurrentUser() != null) {
                auth.getCurrentUser().updatePassword(newPass)
                        .addOnCompleteListener(task -> {
                            // The completion can arrive after detachment, when getContext() would
                            // be null.
                            if (!isAdded()) return;
                            if (task.isSuccessful()) {
                                Toast.makeText(getContext(), "Palavra-passe alterada!", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            } else {
                                Toast.makeText(getContext(), "Erro a alterar: " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void exportMonthlyReport() {
        // The report header needs currentUser.name and the queries need the uid, so both must be
        // present.
        if (currentUser == null || auth.getCurrentUser() == null) return;
        String userId = auth.getCurrentUser().getUid();
        Toast.makeText(getContext(), "A gerar relatório...", Toast.LENGTH_SHORT).show();

        // The queries are nested, so appointments are read only after medications succeed. A
        // failure in either produces no PDF and no message beyond the "generating" toast.
        db.collection("medicamentos").whereEqualTo("userId", userId).get()
                .addOnSuccessListener(medSnapshots -> {
                    List<Medication> meds = new ArrayList<>();
                    // Each document is mapped onto the model's public fields by toObject.
                    for (DocumentSnapshot doc : medSnapshots) meds.add(doc.toObject(Medication.class));
                    db.collection("consultas").whereEqualTo("userId", userId).get()
                            .addOnSuccessListener(apptSnapshots -> {
                                List<Appointment> appts = new ArrayList<>();
                                for (DocumentSnapshot doc : apptSnapshots) appts.add(doc.toObject(Appointment.class));
                                generateAndSharePDF(meds, appts);
                            });
                });
    }

    private void generateAndSharePDF(List<Medication> meds, List<Appointment> appts) {
        PdfDocument document = new PdfDocument();
        // 595 by 842 points is A4 size. Only this one page is ever started, so content past the
        // break limits is left out.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        // Text baseline cursor, advanced after every drawn line. With the fixed header it reaches
        // 175 at the first medication line.
        int y = 50;
        paint.setTextSize(24);
        paint.setFakeBoldText(true);
        canvas.drawText("Relatório Mensal de Saúde - Cuida+", 50, y, paint);
        y += 40;
        paint.setTextSize(14);
        paint.setFakeBoldText(false);
        canvas.drawText("Utilizador: " + currentUser.name, 50, y, paint);
        y += 20;
        canvas.drawText("Data: " + DateFormat.getDateTimeInstance().format(new Date()), 50, y, paint);
        y += 40;
        paint.setFakeBoldText(true);
        paint.setTextSize(18);
        canvas.drawText("Medicação Atual:", 50, y, paint);
        y += 25;
        paint.setFakeBoldText(false);
        paint.setTextSize(12);
        // With no medications, the placeholder sits at 175 and y becomes 195, so the appointments
        // heading lands at 215.
        if (meds.isEmpty()) {
            canvas.drawText("Nenhuma medicação registada.", 70, y, paint);
            y += 20;
        } else {
            for (Medication m : meds) {
                canvas.drawText("- " + m.name + " (" + m.dosage + ") - Horários: " + m.time, 70, y, paint);
                y += 20;
                if (m.notes != null && !m.notes.isEmpty()) {
                    paint.setColor(Color.GRAY);
                    canvas.drawText("  Notas: " + m.notes, 70, y, paint);
                    paint.setColor(Color.BLACK);
                    y += 20;
                }
                // With the header, the first medication line sits at y = 175. Each entry uses 20,
                // or 40 with notes. Stopping past 730 leaves room for the appointments heading and
                // the first appointment (65 more) above the 842 page bottom; remaining medications
                // are left out.
                if (y > 730) break;
            }
        }
        // This gap separates the two sections and applies whether or not the medication loop
        // stopped early.
        y += 20;
        paint.setFakeBoldText(true);
        paint.setTextSize(18);
        canvas.drawText("Consultas Agendadas:", 50, y, paint);
        y += 25;
        paint.setFakeBoldText(false);
        paint.setTextSize(12);
        if (appts.isEmpty()) {
            canvas.drawText("Nenhuma consulta registada.", 70, y, paint);
        } else {
            for (Appointment a : appts) {
                canvas.drawText("- " + a.type + " em " + a.date + " às " + a.time, 70, y, paint);
                y += 20;
                canvas.drawText("  Motivo: " + a.reason, 70, y, paint);
                y += 25;
                // Each appointment uses 45 (20 plus 25). With no medications the first starts at
                // 240, so after 13 entries y is 825 and the loop stops, the last reason line drawn
                // at 800.
                if (y > 800) break;
            }
        }
        document.finishPage(page);
        // The name is fixed inside the app cache directory, so each export overwrites the previous
        // report.
        File file = new File(requireContext().getCacheDir(), "Relatorio_Saude_Cuida.pdf");
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                document.writeTo(out);
            }
            // The document is closed on both the success and IOException paths. On success,
            // closing happens before sharing, since the bytes are already on disk.
            document.close();
            shareFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Erro ao gerar PDF", Toast.LENGTH_SHORT).show();
            document.close();
        }
    }

    private void shareFile(File file) {
        // The authority is the package name plus ".fileprovider", and it must match a FileProvider
        // declared for the app that exposes the cache directory; otherwise getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setDataAndType(uri, "application/pdf");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Relatório de Saúde Cuida+");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Grants the receiving app temporary read access to the content URI, which it could not
        // open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Wrapping the intent in a chooser makes the system show its app picker for every export.
        startActivity(Intent.createChooser(intent, "Partilhar Relatório"));
    }
}

/*
 * Reads an email and a password and rejects the attempt locally if either is empty. Otherwise it
 * sends both to Firebase Authentication. On success it starts MainActivity and closes itself; on
 * failure it shows the error message from auth.
 */
package com.example.cuida.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.example.cuida.MainActivity;
import com.example.cuida.R;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Signs the user in with email and password, then opens MainActivity.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        EditText inputEmail = findViewById(R.id.input_email);
        EditText inputPassword = findViewById(R.id.input_password);

        findViewById(R.id.button_login).setOnClickListener(v -> {
            // Only the email is trimmed. The password is sent exactly as typed, so leading or
            // trailing spaces count.
            String email = inputEmail.getText().toString().trim();
            String password = inputPassword.getText().toString();
            if (email.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Preencha o email e a palavra-passe", Toast.LENGTH_SHORT).show();
                return;
            }
            FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            startActivity(new Intent(this, MainActivity.class));
                            // Finishing removes the login screen from the back stack, so pressing
                            // Back on the main screen does not return here.
                            finish();
                        } else {
                            // A failed task carries its exception, and that exception's message is
                            // shown unchanged.
                            Toast.makeText(this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
        });
    }
}

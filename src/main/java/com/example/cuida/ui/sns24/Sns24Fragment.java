/*
 * Offers two paths for unwell users: a button that opens the phone dialer with a fixed number, and
 * an AI triage flow. The triage flow wraps the typed symptoms in a Portuguese prompt, sends it
 * through Gemini, shows the reply, conditionally reveals a nearest-hospital map button and stores
 * the exchange in the Firestore "triagens" collection. Network replies arrive off the UI thread
 * and may outlive the view, so every callback re-checks the binding that onDestroyView clears.
 */
package com.example.cuida.ui.sns24;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.cuida.R;
import com.example.cuida.databinding.FragmentSns24Binding;
import com.example.cuida.services.Gemini;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class Sns24Fragment extends Fragment {

    private FragmentSns24Binding binding;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sns24, container, false);
        binding = FragmentSns24Binding.bind(view);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.buttonCallSns.setOnClickListener(v -> {
            // ACTION_DIAL only fills in the dialer; the user still has to press call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:808242424"));
            startActivity(intent);
        });

        binding.buttonAiTriage.setOnClickListener(v -> {
            String symptoms = binding.inputSymptoms.getText().toString().trim();
            // Input is trimmed first, so whitespace-only text counts as empty and gets the toast.
            if (!symptoms.isEmpty()) {
                analyzeSymptomsWithGemini(symptoms);
            } else {
                Toast.makeText(getContext(), "Por favor, descreva os seus sintomas.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void analyzeSymptomsWithGemini(String symptoms) {
        // The button stays disabled until either callback re-enables it, so only one request runs
        // at a time.
        binding.buttonAiTriage.setEnabled(false);
        binding.textAiResult.setVisibility(View.VISIBLE);
        binding.textAiResult.setText("A contactar a Inteligência Artificial...");
        // Hiding the map button clears any shown by a previous result.
        binding.buttonFindHospital.setVisibility(View.GONE);

        Gemini gemini = new Gemini();
        // The prompt asks the model to put the literal marker [GRAVE] in replies for real
        // emergencies, which onSuccess checks for.
        String prompt = "Atua como um assistente de triagem médica. Analisa os seguintes sintomas de um paciente e dá uma resposta MUITO CURTA e direta (máximo 2 a 3 frases). " +
                        "Tem bom senso e calma na avaliação: não assumas automaticamente que os sintomas são severos sem analisar todo o contexto. " +
                        "Evita ser alarmista desnecessariamente. Apenas se os sintomas indicarem uma situação de verdadeira emergência ou necessidade indiscutível de observação médica urgente, " +
                        "a tua resposta DEVE conter obrigatoriamente a palavra [GRAVE]. " +
                        "Recomenda sempre qual o próximo passo adequado (ex: repouso, farmácia, médico, SNS 24, ou urgências). " +
                        "Sintomas: " + symptoms;

        gemini.fazerPergunta(prompt, new Gemini.GeminiCallback() {
            @Override
            public void onSuccess(String result) {
                // The view may be destroyed while the request is in flight; the check is repeated
                // inside the runnable because that can also happen before it runs.
                if (getActivity() == null || binding == null) return;
                getActivity().runOnUiThread(() -> {
                    if (binding == null) return;
                    
                    // The marker is internal, so it is stripped before being shown or saved.
                    String displayResult = result.replace("[GRAVE]", "").trim();
                    
                    binding.textAiResult.setText(displayResult);
                    binding.buttonAiTriage.setEnabled(true);

                    String resultLower = result.toLowerCase();
                    // Keyword matching on the lowercased reply also triggers the button; a reply
                    // that merely mentions "hospital" without the marker still shows it.
                    if (result.contains("[GRAVE]") || resultLower.contains("grave") || resultLower.contains("urgência") || resultLower.contains("hospital") || resultLower.contains("112")) {
                        binding.buttonFindHospital.setVisibility(View.VISIBLE);
                        // The listener is set again on every qualifying result, replacing the
                        // previous one.
                        binding.buttonFindHospital.setOnClickListener(v -> {
                            Uri gmmIntentUri = Uri.parse("geo:0,0?q=hospital+mais+proximo");
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            mapIntent.setPackage("com.google.android.apps.maps");
                            startActivity(mapIntent);
                        });
                    }

                    saveTriageToHistory(symptoms, displayResult); // save without the internal tag
                });
            }

            @Override
            public void onError(Throwable t) {
                if (getActivity() == null || binding == null) return;
                getActivity().runOnUiThread(() -> {
                    if (binding == null) return;
                    binding.textAiResult.setText("Falha na comunicação com a IA: " + t.getMessage());
                    binding.buttonAiTriage.setEnabled(true);
                });
            }
        });
    }

    private void saveTriageToHistory(String symptoms, String result) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Triage results from signed-out users are shown but never stored.
        if (auth.getCurrentUser() == null) return;

        Map<String, Object> triage = new HashMap<>();
        triage.put("userId", auth.getCurrentUser().getUid());
        triage.put("symptoms", symptoms);
        triage.put("result", result);
        // The timestamp comes from the device clock at save time, not from the server.
        triage.put("timestamp", Timestamp.now());

        FirebaseFirestore.getInstance().collection("triagens").add(triage)
                .addOnSuccessListener(documentReference -> {
                })
                .addOnFailureListener(e -> {
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the binding here is what the null checks in the Gemini callbacks depend on.
        binding = null;
    }
}

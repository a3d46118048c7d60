/*
 * Wraps an SNS 24 root view that the caller has already inflated, and finds its symptom input,
 * result text and three buttons once. Unlike an inflate-based binding, it never creates views
 * itself.
 */
package com.example.cuida.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.cuida.R;

/**
 * View binding for fragment_sns24.xml, written as the view binding generator would.
 */
public final class FragmentSns24Binding {
    private final View rootView;
    public final Button buttonAiTriage;
    public final Button buttonCallSns;
    public final Button buttonFindHospital;
    public final EditText inputSymptoms;
    public final TextView textAiResult;

    private FragmentSns24Binding(View rootView) {
        this.rootView = rootView;
        buttonAiTriage = rootView.findViewById(R.id.button_ai_triage);
        buttonCallSns = rootView.findViewById(R.id.button_call_sns);
        buttonFindHospital = rootView.findViewById(R.id.button_find_hospital);
        inputSymptoms = rootView.findViewById(R.id.input_symptoms);
        textAiResult = rootView.findViewById(R.id.text_ai_result);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * The view must come from fragment_sns24. A view without these ids leaves the matching fields
     * null instead of failing here.
     */
    public static FragmentSns24Binding bind(View rootView) {
        return new FragmentSns24Binding(rootView);
    }
}

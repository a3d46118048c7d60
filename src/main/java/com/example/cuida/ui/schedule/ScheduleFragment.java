/*
 * Builds the booking screen and connects it to ScheduleViewModel, which holds the doctors list,
 * the picked date, the slot list and the save result. The fragment only forwards input to the view
 * model: a picked date, a tapped slot, or confirm with the doctor and reason. It redraws from the
 * LiveData it observes, so the booking rules themselves live outside this class.
 */
package com.example.cuida.ui.schedule;

import android.Manifest;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.example.cuida.R;

import java.util.Calendar;

/**
 * Books an appointment: doctor, date, a free half-hour slot and a reason.
 */
public class ScheduleFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);
        // The view model is scoped to this fragment. It survives configuration changes, but
        // MainActivity makes a new fragment on every navigation click, so each visit starts with a
        // new view model.
        ScheduleViewModel viewModel = new ViewModelProvider(this).get(ScheduleViewModel.class);
        Spinner spinnerDoctor = view.findViewById(R.id.spinner_doctor);
        Button buttonPickDate = view.findViewById(R.id.button_pick_date);
        GridLayout timeSlots = view.findViewById(R.id.time_slots);
        EditText inputReason = view.findViewById(R.id.input_reason);

        // The reminders set on confirmation are notifications, which Android 13 asks the user for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);

        buttonPickDate.setOnClickListener(v -> {
            Calendar today = Calendar.getInstance();
            // The picker opens on today. The month it reports is zero-based, as in Calendar, and
            // is passed to setDate unchanged.
            new DatePickerDialog(requireContext(), (picker, year, month, day) -> viewModel.setDate(year, month, day),
                    today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
        });

        viewModel.getDoctorsList().observe(getViewLifecycleOwner(), doctors -> spinnerDoctor.setAdapter(
                new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, doctors)));
        viewModel.getSelectedDate().observe(getViewLifecycleOwner(), buttonPickDate::setText);
        viewModel.getTimeSlots().observe(getViewLifecycleOwner(), slots -> {
            // Each new slot list clears and rebuilds the whole grid. Buttons from an earlier date
            // or an earlier selection therefore never remain next to the new ones.
            timeSlots.removeAllViews();
            for (TimeSlot slot : slots) {
                Button button = new Button(requireContext());
                button.setText(slot.getTime());
                // Booked slots are greyed out and can't be chosen; the chosen one is filled.
                button.setEnabled(!slot.isBooked());
                button.setSelected(slot.isSelected());
                if (slot.isSelected()) {
                    button.setBackgroundColor(Color.rgb(0, 121, 107));
                    button.setTextColor(Color.WHITE);
                }
                // A tap only reports the slot's time. The button is highlighted only when a later
                // slot list marks it selected, not here.
                button.setOnClickListener(v -> viewModel.setTime(slot.getTime()));
                timeSlots.addView(button);
            }
        });

        // The selected spinner item is cast to String, which matches the String adapter set above.
        // If the spinner has no items, null is passed on as the doctor.
        view.findViewById(R.id.button_confirm).setOnClickListener(v -> viewModel.confirmAppointment(
                (String) spinnerDoctor.getSelectedItem(), inputReason.getText().toString()));
        // Only a true value shows the toast; a false value does nothing here.
        viewModel.getSaveSuccess().observe(getViewLifecycleOwner(), success -> {
            if (success) Toast.makeText(getContext(), "Consulta marcada com sucesso!", Toast.LENGTH_SHORT).show();
        });
        return view;
    }
}

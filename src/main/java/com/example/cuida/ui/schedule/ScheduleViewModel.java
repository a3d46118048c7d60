/*
 * Manages the appointment booking screen's state: the chosen date and time, the half-hour slot
 * grid, the list of doctors and a flag set after a successful save. Doctors load once from the
 * Firestore "medicos" collection when the model is built. Picking a date rebuilds the slot grid at
 * once, then queries the user's "consultas" for that date to mark booked times. Confirming writes
 * an Appointment and schedules up to two local reminders. Date strings are always "dd/MM/yyyy" and
 * times "HH:mm", because slot generation, the booked-time query and reminder parsing all compare
 * or split those exact formats.
 */
package com.example.cuida.ui.schedule;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.example.cuida.data.model.Appointment;
import com.example.cuida.utils.AlarmScheduler;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScheduleViewModel extends AndroidViewModel {

    /**
     * Holds the "dd/MM/yyyy" string built by setDate; loadTimeSlots compares against it to drop
     * stale query results.
     */
    private final MutableLiveData<String> selectedDate = new MutableLiveData<>();
    private final MutableLiveData<String> selectedTime = new MutableLiveData<>();
    /**
     * TimeSlot objects in this list are mutated in place by setTime, so observers get the same
     * list instance back.
     */
    private final MutableLiveData<List<TimeSlot>> timeSlots = new MutableLiveData<>();
    private final MutableLiveData<Boolean> saveSuccess = new MutableLiveData<>();
    private final MutableLiveData<List<String>> doctorsList = new MutableLiveData<>(new ArrayList<>());

    private final FirebaseFirestore db;
    private final FirebaseAuth auth;

    public ScheduleViewModel(@NonNull Application application) {
        super(application);
        db = FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
        fetchDoctors();
    }

    private void fetchDoctors() {
        // The result is a one-shot get, so doctors added later are not seen until a new view model
        // is created.
        db.collection("medicos").get().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                List<String> docs = new ArrayList<>();
                for (QueryDocumentSnapshot document : task.getResult()) {
                    String name = document.getString("nome");
                    String specialty = document.getString("especialidade");
                    String gender = document.getString("genero");
                    if (name != null) {
                        String displayName = name;
                        if (specialty != null && !specialty.isEmpty()) {
                            displayName += " - " + specialty;
                        }
                        // The title check runs after the specialty is appended, so only a stored
                        // name that already begins with "Dr." or "Dra." skips the prefix; a null
                        // or unrecognised gender gets "Dr.".
                        if (!displayName.startsWith("Dr.") && !displayName.startsWith("Dra.")) {
                            if ("Feminino".equalsIgnoreCase(gender)) {
                                displayName = "Dra. " + displayName;
                            } else {
                                displayName = "Dr. " + displayName;
                            }
                        }
                        docs.add(displayName);
                    }
                }
                // postValue is used because this runs in a task callback; on failure the list
                // stays at its initial empty value.
                doctorsList.postValue(docs);
            } else {
                Log.e("ScheduleViewModel", "Error getting doctors", task.getException());
            }
        });
    }

    public void setDate(int year, int month, int dayOfMonth) {
        // The month argument is zero-based, so month 0 with day 5 becomes "05/01/" followed by the
        // four-digit year.
        String date = String.format("%02d/%02d/%04d", dayOfMonth, month + 1, year);
        selectedDate.setValue(date);
        loadTimeSlots(date);
    }

    public LiveData<String> getSelectedDate() {
        return selectedDate;
    }

    public void setTime(String time) {
        selectedTime.setValue(time);
        List<TimeSlot> currentSlots = timeSlots.getValue();
        if (currentSlots != null) {
            for (TimeSlot slot : currentSlots) {
                // Exactly the slot whose time matches is flagged; re-setting the same list
                // afterwards is what notifies observers of the mutation.
                slot.setSelected(slot.getTime().equals(time));
            }
            timeSlots.setValue(currentSlots);
        }
    }

    public LiveData<String> getSelectedTime() { return selectedTime; }
    public LiveData<List<TimeSlot>> getTimeSlots() { return timeSlots; }
    public LiveData<Boolean> getSaveSuccess() { return saveSuccess; }
    public LiveData<List<String>> getDoctorsList() { return doctorsList; }

    private void loadTimeSlots(String date) {
        // Showing an all-free grid immediately lets the UI render while the query runs; the booked
        // marks replace it when the query returns.
        timeSlots.setValue(generateTimeSlots(new ArrayList<>(), date));

        // Signed-out users keep the all-free grid, because no query is made.
        if (auth.getCurrentUser() == null) return;
        String userId = auth.getCurrentUser().getUid();

        db.collection("consultas")
                .whereEqualTo("userId", userId)
                .whereEqualTo("date", date)
                .get()
                .addOnCompleteListener(task -> {
                    // A later date may have been picked meanwhile; its own query fills the slots.
                    if (!date.equals(selectedDate.getValue())) return;
                    if (task.isSuccessful()) {
                        List<String> bookedTimes = new ArrayList<>();
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            Appointment appt = document.toObject(Appointment.class);
                            // Appointments stored without a time cannot block any slot, so they
                            // are skipped.
                            if (appt.time != null) {
                                bookedTimes.add(appt.time);
                            }
                        }
                        List<TimeSlot> slots = generateTimeSlots(bookedTimes, date);
                        timeSlots.setValue(slots);
                    } else {
                        Log.e("ScheduleViewModel", "Error getting booked slots", task.getException());
                    }
                });
    }

    private List<TimeSlot> generateTimeSlots(List<String> bookedTimes, String selectedDateStr) {
        List<TimeSlot> slots = new ArrayList<>();
        int startHour = 8;
        int endHour = 19;

        Calendar now = Calendar.getInstance();
        boolean isToday = false;
        if (selectedDateStr != null) {
            String todayStr = String.format("%02d/%02d/%04d", 
                now.get(Calendar.DAY_OF_MONTH), (now.get(Calendar.MONTH) + 1), now.get(Calendar.YEAR));
                
            if (todayStr.equals(selectedDateStr)) {
                isToday = true;
            }
        }

        int currentHour = now.get(Calendar.HOUR_OF_DAY);
        int currentMinute = now.get(Calendar.MINUTE);

        // Outside today every slot is produced: whole hours 08:00 to 19:00 plus half hours up to
        // 18:30, which is 12 + 11 = 23 slots.
        for (int hour = startHour; hour <= endHour; hour++) {
            if (!isToday || hour > currentHour || (hour == currentHour && 0 > currentMinute)) {
                addSlot(slots, String.format("%02d:00", hour), bookedTimes);
            }
            
            if (hour != endHour) {
                // On today's date only later slots survive; at 10:15, hour 10 gives 10:30 because
                // 30 > 15, and every hour from 11 on is kept.
                if (!isToday || hour > currentHour || (hour == currentHour && 30 > currentMinute)) {
                    addSlot(slots, String.format("%02d:30", hour), bookedTimes);
                }
            }
        }
        return slots;
    }

    private void addSlot(List<TimeSlot> slots, String time, List<String> bookedTimes) {
        boolean isBooked = bookedTimes.contains(time);
        // Selection is recomputed from selectedTime, so a time chosen before switching dates stays
        // highlighted if that slot exists on the new date.
        boolean isSelected = time.equals(selectedTime.getValue());
        slots.add(new TimeSlot(time, isBooked, isSelected));
    }

    public void confirmAppointment(String type, String reason) {
        String date = selectedDate.getValue();
        String time = selectedTime.getValue();
        // A signed-out user or a missing date or time makes the call return without writing or
        // signalling anything.
        if (auth.getCurrentUser() == null) return;
        String userId = auth.getCurrentUser().getUid();

        if (date == null || time == null) return;

        Appointment appointment = new Appointment(type, date, time, reason, false, userId);
        db.collection("consultas").add(appointment)
                .addOnSuccessListener(documentReference -> {
                    // -- SCHEDULE REMINDERS --
                    try {
                        // Splitting relies on setDate's "dd/MM/yyyy" and the slot "HH:mm" formats;
                        // any other shape throws and is caught below.
                        String[] dateParts = date.split("/");
                        int day = Integer.parseInt(dateParts[0]);
                        int month = Integer.parseInt(dateParts[1]) - 1; // 0-indexed
                        int year = Integer.parseInt(dateParts[2]);

                        String[] timeParts = time.split(":");
                        int hour = Integer.parseInt(timeParts[0]);
                        int minute = Integer.parseInt(timeParts[1]);

                        Calendar baseCal = Calendar.getInstance();
                        baseCal.set(year, month, day, hour, minute, 0);

                        // 1) 24h before
                        Calendar cal24h = (Calendar) baseCal.clone();
                        // Reminders are only set for moments still in the future; booking today at
                        // 18:00 when it is 10:00 skips this one but keeps the 17:30 reminder.
                        cal24h.add(Calendar.DAY_OF_YEAR, -1);
                        if (cal24h.getTimeInMillis() > System.currentTimeMillis()) {
                            // The ID is derived from date, time and suffix, so the same date and
                            // time always produce the same ID for each reminder kind.
                            AlarmScheduler.scheduleAlarm(
                                getApplication(), 
                                cal24h.getTimeInMillis(), 
                                "Lembrete de Consulta", 
                                "A sua consulta é amanhã às " + time,
                                (date + time + "24h").hashCode() // Unique ID
                            );
                        }

                        // 2) 30m before
                        Calendar cal30m = (Calendar) baseCal.clone();
                        cal30m.add(Calendar.MINUTE, -30);
                        if (cal30m.getTimeInMillis() > System.currentTimeMillis()) {
                            AlarmScheduler.scheduleAlarm(
                                getApplication(), 
                                cal30m.getTimeInMillis(), 
                                "Lembrete de Consulta", 
                                "A sua consulta é daqui a 30 minutos (" + time + ")",
                                (date + time + "30m").hashCode() // Unique ID
                            );
                        }
                    } catch (Exception e) {
                        // A parsing or scheduling error only loses the reminders; the save is
                        // still reported below.
                        e.printStackTrace();
                    }
                    
                    // Only a successful write sets this flag, and it is never set to false here; a
                    // failed write is only logged.
                    saveSuccess.postValue(true);
                })
                .addOnFailureListener(e -> Log.e("ScheduleViewModel", "Failed to confirm appt", e));
    }
}

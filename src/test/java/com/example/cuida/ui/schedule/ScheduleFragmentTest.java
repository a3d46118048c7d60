/*
 * Tests booking through the schedule screen against Firestore, with a new user signed in for each
 * test instance. openOnDate opens the screen and picks a date in the real DatePickerDialog. slots
 * reads the grid's buttons, and confirm types a reason, presses confirm and returns this user's
 * stored appointments. The tests cover the doctors list, which slots are offered or booked, single
 * selection, the stored appointment with its two reminder alarms and notifications, and the cases
 * with no time or less than a day to go.
 */
package com.example.cuida.ui.schedule;

import static com.example.cuida.TestSupport.idle;
import static com.example.cuida.TestSupport.openScreen;
import static com.example.cuida.TestSupport.signInNewUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.Spinner;

import com.example.cuida.MainActivity;
import com.example.cuida.R;
import com.example.cuida.data.model.Appointment;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScheduleFragmentTest {
    /**
     * Uses the same patterns as the Appointment fields, so test dates compare directly with stored
     * strings.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * The user is signed in while the test instance is built, before any screen opens, so every
     * screen in the test opens for this user.
     */
    private final String uid = signInNewUser();
    private MainActivity activity;

    private void openOnDate(LocalDate date) {
        activity = openScreen(R.id.nav_schedule);
        activity.findViewById(R.id.button_pick_date).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // updateDate takes a zero-based month, so one is subtracted from java.time's one-based
        // month.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // Pressing the positive button delivers the date to the fragment's listener, as a user
        // confirming the dialog would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private List<Button> slots() {
        GridLayout grid = activity.findViewById(R.id.time_slots);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) buttons.add((Button) grid.getChildAt(i));
        return buttons;
    }

    private Button slot(String time) {
        // findFirst().get() throws when no button shows that time, so a missing slot fails the
        // test.
        return slots().stream().filter(b -> b.getText().toString().equals(time)).findFirst().get();
    }

    private List<Appointment> confirm() {
        ((EditText) activity.findViewById(R.id.input_reason)).setText("Dor nas costas");
        activity.findViewById(R.id.button_confirm).performClick();
        idle();
        List<Appointment> stored = new ArrayList<>();
        // Only this user's appointments are read back by userId, so documents from other tests or
        // other users never count.
        for (QueryDocumentSnapshot document : db.collection("consultas").whereEqualTo("userId", uid).get().getResult()) {
            stored.add(document.toObject(Appointment.class));
        }
        return stored;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static long seconds(LocalDateTime time) {
        // Alarm triggers are in epoch milliseconds. Local times are converted through the system
        // zone so both can be compared in whole seconds.
        return time.atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    @Test
    public void doctorsShowTitledNamesAndSkipNamelessDocuments() {
        // Expected: a nome with genero Feminino is titled Dra., a missing genero gives Dr., and a
        // document without nome is left out.
        db.collection("medicos").add(Map.of("nome", "Ana", "especialidade", "Cardiologia", "genero", "Feminino"));
        db.collection("medicos").add(Map.of("nome", "Rui", "especialidade", "Ortopedia"));
        db.collection("medicos").add(Map.of("especialidade", "Pediatria"));
        openOnDate(LocalDate.now());

        Spinner spinner = activity.findViewById(R.id.spinner_doctor);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) shown.add((String) spinner.getAdapter().getItem(i));
        assertTrue(shown.contains("Dra. Ana - Cardiologia"));
        assertTrue(shown.contains("Dr. Rui - Ortopedia"));
        assertTrue(shown.stream().noneMatch(doctor -> doctor.contains("Pediatria")));
    }

    @Test
    public void dateShows23SlotsWithTheUsersOwnBookingsAndTodayOnlyLaterOnes() {
        LocalDate date = LocalDate.now().plusDays(7);
        // This user and another user both book on the same date. Only this user's 10:00 must show
        // as booked.
        db.collection("consultas").add(new Appointment("Dr. Rui", date.format(DAY), "10:00", "", false, uid));
        db.collection("consultas").add(new Appointment("Dr. Rui", date.format(DAY), "11:00", "", false, "outro"));
        openOnDate(date);
        // Half-hour slots from 08:00 to 19:00 inclusive make 23: eleven hours give 22 steps, plus
        // the first slot.
        assertEquals(23, slots().size());
        assertEquals("08:00", slots().get(0).getText().toString());
        assertEquals("19:00", slots().get(22).getText().toString());
        assertFalse(slot("10:00").isEnabled());
        assertTrue(slot("11:00").isEnabled());

        openOnDate(LocalDate.now());
        String now = LocalDateTime.now().format(TIME);
        int later = 0;
        // Walks the same 23 times, using the date only as a source of times. It counts those later
        // than now. Zero-padded HH:mm strings order correctly as text; for example "09:30" sorts
        // before "10:00".
        for (LocalDateTime slot = date.atTime(8, 0); slot.getHour() < 19 || slot.getMinute() == 0; slot = slot.plusMinutes(30)) {
            if (slot.format(TIME).compareTo(now) > 0) later++;
        }
        // Today's grid must hold only the later slots. After 19:00 it holds none.
        assertEquals(later, slots().size());
        for (Button slot : slots()) assertTrue(slot.getText().toString().compareTo(now) > 0);
    }

    @Test
    public void pickingATimeSelectsThatSlotAlone() {
        openOnDate(LocalDate.now().plusDays(2));
        slot("09:30").performClick();
        // The button is looked up again, because the first click may have rebuilt the grid.
        slot("10:00").performClick();
        // Only the last slot clicked may be selected; the earlier choice must be cleared.
        for (Button slot : slots()) assertEquals(slot.getText().toString().equals("10:00"), slot.isSelected());
    }

    @Test
    public void confirmStoresTheAppointmentAndBothRemindersPostTheirNotifications() {
        // The appointment is three days ahead at 09:00, so both the day-before reminder and the
        // 30-minute reminder fall in the future.
        LocalDateTime appointment = LocalDate.now().plusDays(3).atTime(9, 0);
        openOnDate(appointment.toLocalDate());
        slot("09:00").performClick();
        Appointment stored = confirm().get(0);
        assertEquals(appointment.format(DAY) + " 09:00 Dor nas costas", stored.date + " " + stored.time + " " + stored.reason);
        // The stored type must equal the doctor currently selected in the spinner.
        assertEquals(((Spinner) activity.findViewById(R.id.spinner_doctor)).getSelectedItem(), stored.type);

        List<Long> triggers = new ArrayList<>();
        // Records each scheduled alarm's trigger time and fires it, which sends the broadcast to
        // ReminderReceiver.
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            triggers.add(alarm.getTriggerAtMs() / 1000);
            alarms().fireAlarm(alarm);
        }
        // Expected order: the day-before alarm, then the 30-minute one. For 09:00 on day three
        // these are 09:00 on day two and 08:30 on day three.
        assertEquals(List.of(seconds(appointment.minusDays(1)), seconds(appointment.minusMinutes(30))), triggers);
        // Runs the looper so the fired broadcasts reach the receiver and it posts the
        // notifications.
        idle();
        List<String> reminders = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) activity.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            reminders.add(notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        assertTrue(reminders.contains("Lembrete de Consulta: A sua consulta é amanhã às 09:00"));
        assertTrue(reminders.contains("Lembrete de Consulta: A sua consulta é daqui a 30 minutos (09:00)"));
    }

    @Test
    public void noTimeStoresNothingAndLessThanADayAheadGetsOnlyThe30MinuteReminder() {
        openOnDate(LocalDate.now().plusDays(3));
        // With no time picked, confirm must store nothing.
        assertTrue(confirm().isEmpty());

        // The first slot more than 30 minutes away is always less than a day away.
        LocalDateTime soon = LocalDateTime.now().plusMinutes(31);
        // Starts at 08:00 on soon's day and steps half an hour until it reaches a slot after soon
        // within 08:00 to 19:00. For example, at 10:05 soon is 10:36 and the slot is 11:00. After
        // 19:00 the steps continue to 08:00 the next day.
        LocalDateTime appointment = soon.toLocalDate().atTime(8, 0);
        while (!appointment.isAfter(soon) || appointment.getHour() < 8 || appointment.format(TIME).compareTo("19:00") > 0) {
            appointment = appointment.plusMinutes(30);
        }
        openOnDate(appointment.toLocalDate());
        slot(appointment.format(TIME)).performClick();
        assertEquals(1, confirm().size());
        // Only the 30-minute alarm is expected, since the day-before time is already past.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(seconds(appointment.minusMinutes(30)), alarms().getScheduledAlarms().get(0).getTriggerAtMs() / 1000);
    }
}

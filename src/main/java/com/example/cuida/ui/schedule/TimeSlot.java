/*
 * One bookable time in the schedule grid: the time and its booked state are fixed, and a selection
 * flag can change.
 */
package com.example.cuida.ui.schedule;

/**
 * One half-hour slot of the booking screen, "HH:mm".
 */
public class TimeSlot {
    private final String time;
    private final boolean booked;
    /**
     * This is the only mutable field, so selection can move between existing slots without
     * creating new ones.
     */
    private boolean selected;

    public TimeSlot(String time, boolean booked, boolean selected) {
        this.time = time;
        this.booked = booked;
        this.selected = selected;
    }

    public String getTime() { return time; }
    public boolean isBooked() { return booked; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}

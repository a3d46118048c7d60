package com.example.cuida.data.model;

/**
 * A document of the "consultas" collection. Dates are "dd/MM/yyyy" and times "HH:mm".
 */
public class Appointment {
    public String type;
    public String date;
    public String time;
    public String reason;
    public boolean completed;
    public String userId;

    public Appointment() {
    }

    public Appointment(String type, String date, String time, String reason, boolean completed, String userId) {
        this.type = type;
        this.date = date;
        this.time = time;
        this.reason = reason;
        this.completed = completed;
        this.userId = userId;
    }
}

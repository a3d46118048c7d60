package com.example.cuida.data.model;

/**
 * A document of the "medicamentos" collection.
 */
public class Medication {
    public String name;
    public String dosage;
    public String time;
    public String notes;
    public String userId;
}

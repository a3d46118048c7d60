package com.example.cuida.data.model;

/**
 * A document of the "utilizadores" collection, keyed by the user's auth id.
 */
public class User {
    public String id;
    public String name;
    public String email;
    public String utenteNumber;
    public String profilePictureUri;
    public int age;
}

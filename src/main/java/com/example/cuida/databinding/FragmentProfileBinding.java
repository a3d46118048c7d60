/*
 * Finds the profile layout's views once, when the binding is built, and exposes them as fields.
 * inflate creates the layout and its binding together, and getRoot returns the inflated view for a
 * fragment to hand back.
 */
package com.example.cuida.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.example.cuida.R;

/**
 * View binding for fragment_profile.xml, written as the view binding generator would.
 */
public final class FragmentProfileBinding {
    private final View rootView;
    public final Button buttonEditProfile;
    public final Button buttonExportReport;
    public final Button buttonLogout;
    public final TextView profileAge;
    public final TextView profileEmail;
    public final TextView profileName;
    public final TextView profileUtente;

    private FragmentProfileBinding(View rootView) {
        this.rootView = rootView;
        buttonEditProfile = rootView.findViewById(R.id.button_edit_profile);
        buttonExportReport = rootView.findViewById(R.id.button_export_report);
        buttonLogout = rootView.findViewById(R.id.button_logout);
        profileAge = rootView.findViewById(R.id.profile_age);
        profileEmail = rootView.findViewById(R.id.profile_email);
        profileName = rootView.findViewById(R.id.profile_name);
        profileUtente = rootView.findViewById(R.id.profile_utente);
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentProfileBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is inflated with its parent but never attached there, so the parent still
        // supplies the root's layout params. It is added by hand only when asked; in that case
        // parent must not be null.
        View root = inflater.inflate(R.layout.fragment_profile, parent, false);
        if (attachToParent) parent.addView(root);
        return new FragmentProfileBinding(root);
    }
}

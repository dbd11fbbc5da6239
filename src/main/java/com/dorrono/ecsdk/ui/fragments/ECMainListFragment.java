/*
 * Fragment for one main-screen section that, when attached, reports its section number to a host
 * implementing OnFragmentInteractionListener.
 */
package com.dorrono.ecsdk.ui.fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * A section of the main screen; it tells its host which section attached.
 */
public class ECMainListFragment extends Fragment {
    public static final String ARG_SECTION_NUMBER = "section_number";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts without the listener are skipped; missing arguments report section 0.
        if (context instanceof OnFragmentInteractionListener) {
            ((OnFragmentInteractionListener) context).onMainListFragmentAttach(getArguments() != null ? getArguments().getInt(ARG_SECTION_NUMBER) : 0);
        }
    }

    public interface OnFragmentInteractionListener {
        void onMainListFragmentAttach(int sectionNumber);
    }
}

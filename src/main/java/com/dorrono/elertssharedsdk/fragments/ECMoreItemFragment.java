/*
 * Shows the host's More rows in a vertical RecyclerView. onAttach requires the host to implement
 * the listener, onCreateView asks it for the rows and hands it to the adapter for taps, and
 * onDetach drops the reference.
 */
package com.dorrono.elertssharedsdk.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrono.ecsdk.ui.model.ECUIMoreItem;
import com.dorrono.elertssharedsdk.adapters.ECMoreItemRecyclerViewAdapter;

import java.util.List;

/**
 * The list of the More screen. Its host supplies the rows and performs the tapped one.
 */
public class ECMoreItemFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null whenever onCreateView runs.
     */
    private OnListFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnListFragmentInteractionListener)) {
            // Fails at attach time, naming the host, rather than with a ClassCastException later.
            throw new RuntimeException(context + " must implement OnListFragmentInteractionListener");
        }
        mListener = (OnListFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // Rows are read once per view; a changed list shows only after the view is rebuilt.
        list.setAdapter(new ECMoreItemRecyclerViewAdapter(mListener.getMoreItems(), mListener));
        return list;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ECUIMoreItem item);

        List<ECUIMoreItem> getMoreItems();
    }
}

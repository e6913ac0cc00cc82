package com.branotix.fenvazo.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;

/**
 * The remote-care pairing wizard's second page: how the carer enters the pairing key shown on the
 * first page.
 */
public class InstructionFragment extends Fragment {

    public static InstructionFragment newInstance() {
        return new InstructionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_care_instruction, container, false);
    }
}

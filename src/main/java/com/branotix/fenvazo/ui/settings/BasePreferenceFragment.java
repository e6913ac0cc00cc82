package com.branotix.fenvazo.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * An androidx Fragment that shows android.preference rows from an XML resource in a list, as the
 * platform's PreferenceFragment does, so that it can live in a FragmentActivity's fragments.
 */
public class BasePreferenceFragment extends Fragment {

    private static final int FIRST_REQUEST_CODE = 100;
    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            java.lang.reflect.Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(android.app.Activity.class, int.class);
            constructor.setAccessible(true);
            preferenceManager = constructor.newInstance(requireActivity(), FIRST_REQUEST_CODE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate(savedInstanceState);
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    /** Inflates the preferences of the XML resource into this fragment's screen. */
    public void addPreferencesFromResource(int resId) {
        preferenceScreen = preferenceManager.inflateFromResource(requireActivity(), resId, preferenceScreen);
        // the rows find each other through the manager, as in the platform's PreferenceFragment
        // (which calls the manager's package-private setPreferences)
        try {
            java.lang.reflect.Method setPreferences = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
            setPreferences.setAccessible(true);
            setPreferences.invoke(preferenceManager, preferenceScreen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (listView != null) bindList();
    }

    /** Binds the rows to the list; a tap on a nested screen tells onPreferenceScreenOpened first. */
    private void bindList() {
        preferenceScreen.bind(listView);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Object item = parent.getItemAtPosition(position);
            if (item instanceof PreferenceScreen) onPreferenceScreenOpened((PreferenceScreen) item);
            preferenceScreen.onItemClick(parent, view, position, id);
        });
    }

    /** A nested screen of these preferences opens. */
    public boolean onPreferenceScreenOpened(PreferenceScreen screen) {
        return false;
    }

    /** The drawer is about to open entry position instead of this screen; false holds it back. */
    public boolean onNavigationRequest(int position) {
        return true;
    }

    public Preference findPreference(CharSequence key) {
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(requireContext());
        listView.setId(android.R.id.list);
        if (preferenceScreen != null) bindList();
        return listView;
    }

    /** A subclass's own layout holds the rows' list as android.R.id.list, as PreferenceFragment's does. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (listView == null && view.findViewById(android.R.id.list) instanceof ListView) {
            listView = (ListView) view.findViewById(android.R.id.list);
            if (preferenceScreen != null) bindList();
        }
    }

    @Override
    public void onDestroyView() {
        listView = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Shows the screens as a plain list built from the settings text in the arguments, and reorders
 * the same ProfileSettings object in place, redrawing the list and reporting to the parent after
 * each move.
 */
package ui.remotedisplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.fitness.ItemState;
import app.fitness.ProfileSettings;

import com.branotix.fenvazo.R;

/**
 * The remote display's screens in their order, for reordering: tapping a screen moves it one
 * place up. The parent fragment (a SettingsListener) hears of each move; getSettings gives the
 * order as it now is.
 */
public class DetailFragment extends Fragment {

    public interface SettingsListener {
        /** The order changed. */
        void onSettingsUpdated(ProfileSettings settings);

        void onSettingsEdited(ProfileSettings settings);
    }

    private ProfileSettings settings;
    private ListView listView;

    /**
     * The settings travel as text in the arguments, so onCreateView can parse them again for a
     * recreated fragment.
     */
    public static DetailFragment newInstance(String settings) {
        DetailFragment fragment = new DetailFragment();
        Bundle args = new Bundle();
        args.putString("settings", settings);
        fragment.setArguments(args);
        return fragment;
    }

    public ProfileSettings getSettings() {
        return settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Parsing only when null keeps the moved order while this fragment instance lives; a new
        // view would otherwise restore the order from the arguments.
        if (settings == null) {
            settings = ProfileSettings.fromString(getContext(), requireArguments().getString("settings"));
        }
        listView = new ListView(getContext());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The top row has nowhere to go, so tapping it changes nothing and tells no one.
                if (position == 0) {
                    return;
                }
                // Removing and reinserting one place earlier swaps it with the row above: with A,
                // B, C, tapping position 2 gives A, C, B.
                ItemState moved = settings.items.remove(position);
                settings.items.add(position - 1, moved);
                fill();
                if (getParentFragment() instanceof SettingsListener) {
                    ((SettingsListener) getParentFragment()).onSettingsUpdated(settings);
                }
            }
        });
        fill();
        return listView;
    }

    private void fill() {
        String[] names = new String[settings.size()];
        for (int i = 0; i < names.length; i++) {
            // The label is formatted with iconIndex + 1, so iconIndex 0 shows as 1.
            names[i] = getString(R.string.rds_screen_name, settings.getItem(i).iconIndex + 1);
        }
        // A new adapter is set on each fill, so the rows always follow the current order.
        listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
    }
}

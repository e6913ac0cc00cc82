package ui.remotedisplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.fitness.ProfileSettings;

import com.branotix.fenvazo.R;

/**
 * The remote display's screens as a list, one row each, checked while the band shows the screen.
 * Tapping a row switches it here and tells the parent fragment (an ItemListener), which keeps the
 * settings; a long press selects the row.
 */
public class ItemFragment extends Fragment {

    /** What the list reports to its parent, by the row's index in the settings. */
    public interface ItemListener {
        void onToggleItem(int index);

        void onTapItem(int index);

        void onSelectItem(int index);
    }

    private ProfileSettings settings;
    private ListView listView;

    public static ItemFragment newInstance(String settings) {
        ItemFragment fragment = new ItemFragment();
        Bundle args = new Bundle();
        args.putString("settings", settings);
        fragment.setArguments(args);
        return fragment;
    }

    /** Shows other settings in place (their text, as ProfileSettings.toString writes it). */
    public void update(String settingsText) {
        settings = ProfileSettings.fromString(getContext(), settingsText);
        if (listView != null) {
            fill();
        }
    }

    private ItemListener getListener() {
        return getParentFragment() instanceof ItemListener ? (ItemListener) getParentFragment() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (settings == null) {
            settings = ProfileSettings.fromString(getContext(), requireArguments().getString("settings"));
        }
        listView = new ListView(getContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                settings.getItem(position).state = listView.isItemChecked(position) ? 1 : 0;
                ItemListener listener = getListener();
                if (listener != null) {
                    listener.onToggleItem(position);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ItemListener listener = getListener();
                if (listener != null) {
                    listener.onSelectItem(position);
                }
                return true;
            }
        });
        fill();
        return listView;
    }

    private void fill() {
        String[] names = new String[settings.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = getString(R.string.rds_screen_name, settings.getItem(i).iconIndex + 1);
        }
        listView.setAdapter(new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < names.length; i++) {
            listView.setItemChecked(i, settings.getItem(i).state >= 1);
        }
    }
}

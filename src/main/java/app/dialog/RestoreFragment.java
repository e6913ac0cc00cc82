/*
 * Shows a multiple-choice list of restorable items and restores the checked ones; the titles and
 * ids arrive as parallel arrays in the arguments. The restore button needs at least one checked
 * item and an available network, then asks for confirmation. Confirming opens a ConnectingDialog.
 * Its onConnectionChanged callback either shows a waiting message or starts a BackupRestoreDialog
 * with the checked ids. That dialog reports back through onResult, which dismisses it and shows an
 * error for two known codes.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.heartrate.MessageDialog;
import logging.Logger;
import util.NetworkUtils;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.MainActivity;

import java.util.ArrayList;

public class RestoreFragment extends Fragment implements
        BackupRestoreDialog.ResultListener,
        ConnectingDialog.ConnectionListener
{
    private static final String TAG = RestoreFragment.class.getSimpleName();
    private View rootView;
    private ListView listView;
    /**
     * Ids parallel to titleList: idArray[i] belongs to list row i.
     */
    private String[] idArray;
    private ArrayAdapter<String> adapter;
    /**
     * Check state per row, updated by the item click listener and read when collecting ids. It is
     * allocated only when titles and ids have equal length.
     */
    private boolean checked[];

    private BackupRestoreDialog restoreDialog;
    private ArrayList<String> titleList=new ArrayList<String>();

    /**
     * Called from a dialog button, so it first checks that the fragment is still shown. The tag
     * lookup keeps repeated clicks from stacking a second ConnectingDialog.
     */
    private void showWaitSyncDialog() {
        Logger.d(TAG, "Check sync");
        if(!isReady()) {
            return;
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.findFragmentByTag("DIALOG_WAIT_SYNC") == null) {
            ConnectingDialog.newInstance(1).show(fragmentManager, "DIALOG_WAIT_SYNC");
        }
    }

    /**
     * True only while the fragment is attached, not being removed and has a view, which is what
     * using the child fragment manager needs.
     */
    private boolean isReady() {
        return (!isRemoving() && getActivity() != null && !isDetached() &&
                isAdded() && getView() != null);
    }

    /**
     * Titles and ids must be in the same order and of equal length; onCreateView reads them back
     * under these same keys.
     */
    public static RestoreFragment newInstance(ArrayList<String> titles, String[] ids) {
        RestoreFragment fragment = new RestoreFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("titleList", titles);
        args.putStringArray("idArray", ids);
        fragment.setArguments(args);
        return fragment;
    }

    private void showErrorDialog(int message)
    {
        // A single OK button with no action; message is a string resource id.
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.restore_title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    private void showRestoreConfirm()
    {
        Logger.d(TAG, "showRestoreMessage()");
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.restore_title)
            .setMessage(R.string.restore_message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Logger.f(TAG, "clickOK!");
                        showWaitSyncDialog();
                    }
                })
            .setNegativeButton(android.R.string.cancel, null)
            .create();

        // Tapping outside does not close the dialog, so the user must answer with a button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;

        dialog.show();
    }

    /**
     * Collects the ids of checked rows in row order. Example: checked {true, false, true} with ids
     * {a, b, c} gives [a, c]. setCancelable(false) keeps back presses and outside taps from
     * dismissing the dialog. This fragment dismisses it itself in onResult and onDestroyView.
     */
    private void showRestoreProgress()
    {
        Logger.d(TAG, "showRestoreProgress()");
        ArrayList<String> idList = new ArrayList<String>();
        for(int i=0;i<checked.length;i++){
            if(checked[i]){
                idList.add(idArray[i]);
            }
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        restoreDialog = BackupRestoreDialog.newInstanceWithDriveIds(2, idList);
        restoreDialog.setCancelable(false);
        restoreDialog.show(fragmentManager, "DIALOG_RESTORE");
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onConnectionChanged(boolean connected, int mode)
    {
        Logger.d(TAG, "Syncing = " + connected);
        // connected true shows the sync-waiting message, unless it is already showing; false goes
        // straight to the restore with the current selection.
        if (connected) {
            String message = getActivity().getString(R.string.sync_waiting).concat("\n");
            FragmentManager fragmentManager = getChildFragmentManager();
            MessageDialog md = (MessageDialog)fragmentManager.findFragmentByTag("DIALOG_SYNC");
            if (md == null) {
                md = MessageDialog.newInstance(
                        2,
                        0,
                        getString(R.string.restore_title),
                        message,
                        getString(android.R.string.ok), null);
                md.show(fragmentManager, "DIALOG_SYNC");
            }
        }
        else {
            showRestoreProgress();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        // Loads the transition resource itself only when the superclass returned none. The
        // attached listener does nothing on any event.
        if (animation == null && nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
            }
        }
        return animation;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu,inflater);
        // Hides the save action when the menu contains it; a menu without it is left alone.
        MenuItem menuItem = menu.findItem(R.id.actionbar_save);
        if(menuItem != null)
        {
            menuItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Arguments replace the field defaults. Without arguments, titleList stays the empty list
        // and idArray stays null.
        Bundle args = getArguments();
        if(args != null){
            titleList = args.getStringArrayList("titleList");
            idArray = args.getStringArray("idArray");
        }

        // checked is allocated only when every title has an id.
        if(titleList != null && titleList.size() == idArray.length) {
            checked = new boolean[titleList.size()];
        }

        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.f_restore, container, false);

        // Gives the root view focus so key events reach it.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        LinearLayout parentScroll = (LinearLayout)rootView.findViewById(R.id.listParent_restore);
        Button button = (Button)rootView.findViewById(R.id.restore_restore);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Logger.d(TAG,"onClickRestore");
                // Nothing checked means the restore does not start, and a hint toast shows
                // instead.
                boolean anyChecked = false;
                for(int i=0;i<checked.length;i++){
                    if(checked[i]){
                        anyChecked = true;
                        break;
                    }
                }
                if(!anyChecked){
                    Logger.d(TAG,"No select item!");
                    // The message resource is formatted with the value 1.
                    String msg = String.format(getActivity().getString(R.string.restore_mes),1);
                    Toast toast = Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                // The network check runs before the confirmation dialog, so this button never
                // starts the restore chain while offline.
                if(NetworkUtils.isNetworkAvailable(getActivity())) {
                    showRestoreConfirm();
                }else{
                    Logger.d(TAG,"No network!");
                    Toast toast = Toast.makeText(getActivity(),R.string.no_network,Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        listView = (ListView)rootView.findViewById(R.id.restore_list);
        // A null title list, from arguments without that key, replaces the list with a no-data
        // text. The button is recolored and made unclickable.
        if(titleList == null) {
            parentScroll.removeView(listView);
            TextView tv = new TextView(getActivity());
            tv.setText(R.string.restore_no_data);
            tv.setTextSize(20);
            parentScroll.addView(tv);
            int uselessColor = getActivity().getResources().getColor(R.color.useless);
            button.setClickable(false);
            button.setBackgroundColor(uselessColor);
        }else{
            // The adapter keeps the title order, so a row position indexes titleList, idArray and
            // checked alike.
            adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, titleList);
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // In multiple choice mode, the row is toggled before this listener runs, so
                    // the view already holds the new state.
                    if(checked.length > 0) {
                        checked[position] = ((CheckedTextView) view).isChecked();
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.r(TAG,"onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.r(TAG,"onDestroyView");
        super.onDestroyView();
        // Dismisses the restore dialog along with the view; the reference is cleared either way.
        if(restoreDialog != null) {
            restoreDialog.dismissDialog();
        }
        restoreDialog = null;
    }

    @Override
    public void onResult(int result)
    {
        // Any result closes the restore dialog, whatever its value.
        if(restoreDialog != null) {
            restoreDialog.dismissDialog();
        }
        restoreDialog = null;
        String errorMes;
        // Only -4 and 1008 show an error dialog; any other value just closes the restore dialog.
        switch(result) {
            case -4:
                errorMes = "Restore Failed!";
                Logger.d(TAG,errorMes);
                showErrorDialog(R.string.restore_failed_cancel);
                break;
            case 1008:
                errorMes = "Service Busy!";
                Logger.d(TAG,errorMes);
                showErrorDialog(R.string.service_busy_message);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume()
    {
        // Puts the restore title on the action bar of the host activity, which must be a
        // MainActivity for the cast to succeed.
        String actionBarString = getActivity().getResources().getString(R.string.restore_title);
        ((MainActivity) getActivity()).applyActionBarMode(true, actionBarString);
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }
}

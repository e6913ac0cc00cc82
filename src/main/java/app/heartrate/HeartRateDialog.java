/*
 * Shows a dialog fragment with a live heart-rate readout. newInstance packs a user id and a title,
 * onCreateDialog picks a layout from the device model and sensor settings, and the positive button
 * passes the user id to a UserSelectListener found in onAttach. Except with the simple layout, it
 * also runs two animations. One is a ripple that a Timer triggers every five seconds through the
 * handler. The other is a heart scale pulse that an animator listener restarts after each cycle.
 * updateHeartRate shows the reading and retunes the pulse to the measured rate, and onDestroyView
 * stops the timer and the pulse and drops them so that a new view builds them afresh.
 */
package app.heartrate;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ble.BleUuids;

import com.fenvazo.ui.workout.LocationRippleView;
import com.fenvazo.ui.workout.WorkoutFormatter;

import app.fitness.AppSettings;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import app.picker.SyncPreferences;

import app.util.AppUtils2;

public class HeartRateDialog extends DialogFragment {
    private static final String TAG = HeartRateDialog.class.getSimpleName();
    /**
     * Read from the "uUid" argument in onCreateDialog and sent back through the listener.
     */
    private int userId;
    private Context context;
    private WorkoutFormatter formatter;
    private AlertDialog dialog;
    /**
     * Layout inflated by onCreateDialog; updateHeartRate looks up the readout in it, so it must be
     * set before any update.
     */
    private View contentView;
    /**
     * Null while no ripple schedule exists; startRippleTimer uses this to schedule only once until
     * onDestroyView cancels and clears it.
     */
    private Timer timer;
    private LocationRippleView rippleView;
    private ObjectAnimator scaleUpAnimator;
    private ObjectAnimator scaleDownAnimator;
    /**
     * Current pulse cycle; the end listener replaces it with a new set after each completed cycle.
     */
    private AnimatorSet animatorSet;
    private ImageView heartImage;
    private DialogInterface dialogInterface = null;
    /**
     * Set only by inflateCompactLayout; startRipple reads it to pick the ripple centre fractions.
     */
    private boolean compact = false;
    /**
     * Acts as the loop's switch: the same listener is attached to every new set, and the field is
     * cleared on cancel or in onDestroyView.
     */
    private android.animation.Animator.AnimatorListener animatorListener = null;
    /**
     * Resolved in onAttach from the host activity or the parent fragment. It stays null if neither
     * implements the interface, and the positive button then only dismisses.
     */
    private HeartRateDialog.UserSelectListener listener = null;

    public HeartRateDialog() {
    }

    private boolean hasPulseSensor() {
        boolean inUse = false;
        // True only when the device model is 17 and the pulse sensor preference is enabled; any
        // other model gives false whatever the preference says.
        if (17 == AppSettings.getInstance(this.getContext()).getDeviceModel()) {
            SyncPreferences synchPrefs = SyncPreferences.getInstance(this.getActivity());
            if (synchPrefs.pulseSensorEnabled) {
                inUse = true;
            }
        }

        return inUse;
    }

    private boolean isSensorTypeOne() {
        // Compares the saved device's UUID with four vendor characteristic constants; missing
        // device info counts as no match.
        AppSettings.DeviceInfo info = AppSettings.getInstance(this.getActivity()).getDeviceInfo();
        if (info != null) {
            UUID uuid = info.uuid;
            if (BleUuids.VENDOR_CHARACTERISTIC_0X1066.equals(uuid) ||
                    BleUuids.VENDOR_CHARACTERISTIC_0X1068.equals(uuid) ||
                    BleUuids.VENDOR_CHARACTERISTIC_0X1069.equals(uuid) ||
                    BleUuids.VENDOR_CHARACTERISTIC_0X1080.equals(uuid)) {
                return true;
            }
        }

        return false;
    }

    private boolean isSensorTypeTwo() {
        // Same pattern with two other constants. inflateSensorLayout tests the groups in the order
        // one, two, three, so the first group that matches decides.
        AppSettings.DeviceInfo info = AppSettings.getInstance(this.getActivity()).getDeviceInfo();
        if (info != null) {
            UUID uuid = info.uuid;
            if (BleUuids.VENDOR_CHARACTERISTIC_0X1082.equals(uuid) ||
                    BleUuids.VENDOR_CHARACTERISTIC_0X3082.equals(uuid)) {
                return true;
            }
        }

        return false;
    }

    private boolean isSensorTypeThree() {
        // Third group, again two constants and false when device info is missing.
        AppSettings.DeviceInfo info = AppSettings.getInstance(this.getActivity()).getDeviceInfo();
        if (info != null) {
            UUID uuid = info.uuid;
            if (BleUuids.VENDOR_CHARACTERISTIC_0X1090.equals(uuid) ||
                    BleUuids.VENDOR_CHARACTERISTIC_0X3090.equals(uuid)) {
                return true;
            }
        }

        return false;
    }

    public static HeartRateDialog newInstance(int userId, String title) {
        HeartRateDialog frag = new HeartRateDialog();
        Bundle args = new Bundle();
        // onCreateDialog reads these keys back through getArguments, so the fragment must be
        // created here; the no-argument constructor sets no arguments.
        args.putInt("uUid", userId);
        args.putString("sTitle", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        try {
            // A host activity that does not implement the interface throws ClassCastException
            // here. The lookup then falls back to the parent fragment, which is taken only if it
            // implements the interface.
            this.listener = (UserSelectListener)activity;
        } catch (Exception e) {
            try {
                Fragment fragment = this.getParentFragment();
                if (fragment instanceof UserSelectListener) {
                    this.listener = (UserSelectListener)this.getParentFragment();
                }
            } catch (Exception e2) {
                this.listener = null;
                e2.printStackTrace();
            }
        }

        super.onAttach(activity);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        boolean useSimpleLayout = false;
        this.formatter = new WorkoutFormatter(this.getActivity());
        this.context = this.getActivity();
        this.userId = this.getArguments().getInt("uUid");
        String title = this.getArguments().getString("sTitle");
        AlertDialog dialog = (new AlertDialog.Builder(this.context)).setTitle(title).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (HeartRateDialog.this.listener != null) {
                    HeartRateDialog.this.listener.onUserSelected(HeartRateDialog.this.userId);
                }

                HeartRateDialog.this.dismiss();
            }
        }).create();
        dialog.requestWindowFeature(1);
        int sensor;
        // With feature set A, models 17, 18 and 19 each get their own layout and any other model
        // gets the simple one. Without it, the compact layout appears only when hasPulseSensor is
        // true.
        if (AppUtils2.hasFeatureSetA(this.getContext())) {
            sensor = AppSettings.getInstance(this.getContext()).getDeviceModel();
            switch(sensor) {
                case 17:
                    this.inflateCompactLayout();
                    break;
                case 18:
                    this.inflateAltLayout();
                    break;
                case 19:
                    this.inflateSensorLayout();
                    break;
                default:
                    this.contentView = this.getActivity().getLayoutInflater().inflate(2131427421, (ViewGroup)null);
                    useSimpleLayout = true;
            }
        } else if (!this.hasPulseSensor()) {
            this.contentView = this.getActivity().getLayoutInflater().inflate(2131427421, (ViewGroup)null);
            useSimpleLayout = true;
        } else {
            this.inflateCompactLayout();
        }

        this.dialog = dialog;
        dialog.getWindow().getAttributes().windowAnimations = 2131624121;
        this.dialog.setView(this.contentView);
        this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });
        // The simple layout returns here, leaving rippleView, heartImage and both animators null,
        // so the ripple timer never starts and updateHeartRate only sets the text.
        if (useSimpleLayout) {
            return dialog;
        } else {
            this.rippleView = (LocationRippleView)this.contentView.findViewById(2131231906);
            // Waits for the first layout pass so that startRipple sees non-zero view sizes; the
            // listener removes itself, so it schedules the timer once per view.
            this.rippleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    HeartRateDialog.this.rippleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    HeartRateDialog.this.startRippleTimer();
                }
            });
            this.heartImage = (ImageView)this.contentView.findViewById(2131231484);
            if (this.animatorListener == null) {
                // replays the heartbeat scale animation until it gets cancelled
                this.animatorListener = new android.animation.Animator.AnimatorListener() {
                    // Android calls onAnimationEnd after onAnimationCancel as well, so this flag
                    // is what stops the restart in that case.
                    private boolean cancelled = false;

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        this.cancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (this.cancelled) {
                            // This listener instance stays marked cancelled, so clearing the field
                            // lets a later onCreateDialog build a fresh one.
                            HeartRateDialog.this.animatorListener = null;
                        } else {
                            // Each cycle gets a new set that reuses the same two animators, so a
                            // duration set by updateHeartRate takes effect when a later cycle
                            // starts.
                            HeartRateDialog.this.animatorSet = new AnimatorSet();
                            HeartRateDialog.this.animatorSet.addListener(HeartRateDialog.this.animatorListener);
                            HeartRateDialog.this.animatorSet.play(HeartRateDialog.this.scaleDownAnimator).after(HeartRateDialog.this.scaleUpAnimator);
                            HeartRateDialog.this.animatorSet.start();
                        }

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                    }
                };
            }

            if (this.scaleUpAnimator == null) {
                // Single-value holders animate from the view's current scale; this one scales up
                // to 1.15 in 50 ms.
                this.scaleUpAnimator = ObjectAnimator.ofPropertyValuesHolder(this.heartImage, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("scaleX", new float[]{1.15F}), PropertyValuesHolder.ofFloat("scaleY", new float[]{1.15F})});
                this.scaleUpAnimator.setDuration(50L);
            }

            if (this.scaleDownAnimator == null) {
                this.scaleDownAnimator = ObjectAnimator.ofPropertyValuesHolder(this.heartImage, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("scaleX", new float[]{1.0F}), PropertyValuesHolder.ofFloat("scaleY", new float[]{1.0F})});
            }

            // Initial beat: 50 ms up plus 600 - 50 = 550 ms down gives a 600 ms cycle, 100 beats
            // per minute, until updateHeartRate applies the measured rate.
            this.scaleDownAnimator.setDuration((long)600.0F - 50L);
            // Starts only when no set exists yet, so a repeated onCreateDialog before
            // onDestroyView does not start a second loop.
            if (this.animatorSet == null) {
                this.animatorSet = new AnimatorSet();
                this.animatorSet.addListener(this.animatorListener);
                this.animatorSet.play(this.scaleDownAnimator).after(this.scaleUpAnimator);
                this.animatorSet.start();
            }

            return dialog;
        }
    }

    private void startRippleTimer() {
        if (this.timer == null) {
            this.timer = new Timer();
            // The task runs on the Timer's own thread, so it only posts message 0, and the view
            // work happens on the handler's thread.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (HeartRateDialog.this.handler != null) {
                        HeartRateDialog.this.handler.sendEmptyMessage(0);
                    }

                }
            };
            // First ripple after 1000 ms, then one every 5000 ms until onDestroyView cancels the
            // timer.
            this.timer.schedule(timerTask, 1000L, 5000L);
        }

    }

    private void startRipple() {
        float scaleX;
        float scaleY;
        // relative position of the ripple centre within the layout
        if (!this.compact) {
            scaleX = 0.34552845F;
            scaleY = 0.472103F;
        } else {
            scaleX = 0.4512195F;
            scaleY = 0.6781116F;
        }

        // Example: for a 400 x 300 view the default fractions give 400 * 0.3455 = 138.2 and 300 *
        // 0.4721 = 141.6, truncated to the centre (138, 141); the compact fractions give (180,
        // 203).
        int x = (int)((float)this.rippleView.getWidth() * scaleX);
        int y = (int)((float)this.rippleView.getHeight() * scaleY);
        this.rippleView.setRippleStyle(Color.parseColor("#FF27CF59"), 1.0F, Color.parseColor("#FF000080"));
        this.rippleView.setMinRadius(2);
        this.rippleView.startRipple(x, y, 200);
    }

    private void inflateSensorLayout() {
        this.contentView = this.getActivity().getLayoutInflater().inflate(2131427422, (ViewGroup)null);
        ImageView iconView = (ImageView)this.contentView.findViewById(2131231474);
        ImageView bleView = (ImageView)this.contentView.findViewById(2131231481);
        // Sets the icon and the label for the first sensor group that matches. Group one leaves
        // bleView as inflated, and with no match every view keeps its inflated default.
        if (this.isSensorTypeOne()) {
            iconView.setImageResource(2131165570);
            ((TextView)this.contentView.findViewById(2131232284)).setText(2131558874);
        } else if (this.isSensorTypeTwo()) {
            iconView.setImageResource(2131165572);
            ((TextView)this.contentView.findViewById(2131232284)).setText(2131558875);
            bleView.setImageResource(2131166009);
        } else if (this.isSensorTypeThree()) {
            iconView.setImageResource(2131165573);
            ((TextView)this.contentView.findViewById(2131232284)).setText(2131558875);
            bleView.setImageResource(2131166010);
        }

        ((TextView)this.contentView.findViewById(2131232373)).setText(String.format("%s %s\u2192%s\u2192%s", this.getString(2131558797), this.getString(2131558962), this.getString(2131558490), this.getString(2131559038)));
    }

    private void inflateCompactLayout() {
        // Same four-part text as the other layouts, joined as "a b→c→d", with a different last
        // string; this is the only layout that sets compact, which moves the ripple centre.
        this.contentView = this.getActivity().getLayoutInflater().inflate(2131427420, (ViewGroup)null);
        ((TextView)this.contentView.findViewById(2131232373)).setText(String.format("%s %s\u2192%s\u2192%s", this.getString(2131558797), this.getString(2131558962), this.getString(2131558490), this.getString(2131558860)));
        this.compact = true;
    }

    private void inflateAltLayout() {
        // Reuses the sensor layout resource with a fixed icon and no sensor-type lookup; compact
        // stays false.
        this.contentView = this.getActivity().getLayoutInflater().inflate(2131427422, (ViewGroup)null);
        ((ImageView)this.contentView.findViewById(2131231474)).setImageResource(2131165569);
        ((TextView)this.contentView.findViewById(2131232373)).setText(String.format("%s %s\u2192%s\u2192%s", this.getString(2131558797), this.getString(2131558962), this.getString(2131558490), this.getString(2131559038)));
    }

    public void updateHeartRate(int pct, int bpm) {
        String strBpm;
        // A bpm of -1 shows a placeholder string and keeps the current beat timing.
        if (bpm == -1L) {
            strBpm = this.getString(2131558708);
        } else {
            // The formatter's pattern 8 receives pct first, then bpm.
            strBpm = String.format(this.formatter.getFormatPattern(8), pct, bpm);
            if (this.scaleDownAnimator != null) {
                // one beat period in ms, minus the scale-up part
                long interval = (long)(1000.0F / ((float)bpm / 60.0F)) - 50L;
                // Example: 75 bpm gives 1000 / 1.25 = 800 ms per beat, so the scale-down lasts 750
                // ms; 60 bpm gives 950 ms.
                this.scaleDownAnimator.setDuration(interval);
            }
        }

        // Looked up on each call; contentView must already have been set by onCreateDialog.
        TextView tvBpm = (TextView)this.contentView.findViewById(2131232207);
        if (tvBpm != null) {
            tvBpm.setText(strBpm);
        }

    }

    @Override
    public void onDestroyView() {
        // Cancelling stops further ripple messages, and the null lets startRippleTimer schedule
        // again for a new view.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        if (this.animatorSet != null) {
            // Cancel marks the listener as cancelled, so its onAnimationEnd clears
            // animatorListener instead of starting another cycle.
            this.animatorSet.cancel();
        }

        // With these four nulled, the next onCreateDialog builds the listener, animators and set
        // afresh for the new heart image.
        this.animatorSet = null;
        this.animatorListener = null;
        this.scaleUpAnimator = null;
        this.scaleDownAnimator = null;
        super.onDestroyView();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // message 0 comes from the ripple timer
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Other message codes are ignored.
            switch(msg.what) {
                case 0:
                    HeartRateDialog.this.startRipple();
                    break;
                default:
            }

        }
    };

    /**
     * Implemented by the host activity or the parent fragment to receive the user id when the
     * positive button is pressed.
     */
    public interface UserSelectListener {
        void onUserSelected(int userId);
    }
}

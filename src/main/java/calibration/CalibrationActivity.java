package calibration;

import androidx.fragment.app.FragmentActivity;

/**
 * The band's sensor calibration screen. MainActivity only asks whether it is running (so that it
 * does not reconnect the band meanwhile); nothing in this program opens it.
 */
public class CalibrationActivity extends FragmentActivity {
}

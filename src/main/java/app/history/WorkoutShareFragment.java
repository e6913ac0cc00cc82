/*
 * Builds a square share picture for one workout and hands it to a share chooser. The background is
 * a 1024×1024 bitmap that starts as a bundled default photo and can be replaced by a cropped
 * camera or gallery picture, or by a snapshot of a map that shows the workout route. Two
 * statistics of the workout, one per slot, are drawn across the bottom in a colour picked on a
 * gradient seek bar. A single OptionMenuDialog reports back through onOptionSelected, and its
 * purpose number (0 for the picture menu, 1 for the statistics menu) decides the handling. The map
 * path runs onResume, ensureMapFragment, onMapReady, setupMap, the route loader, and
 * onLoadFinished. The photo path runs launchCamera or pickImage, onActivityResult, startCrop, and
 * back to onActivityResult, with photoPath, cropPath and photoBitmap shared among these steps.
 */
package app.history;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.OptionMenuDialog;
import com.branotix.fenvazo.ui.history.WorkoutShareActivity;
import com.branotix.fenvazo.ui.pals.FitnessPalsSettingsFragment;
import com.branotix.fenvazo.ui.pals.PalsHelper;
import com.fenvazo.ui.workout.RouteMapFragment;
import com.fenvazo.ui.workout.WorkoutFormatter;

import display.DisplayUtils;
import app.fitness.AppSettings;
import app.heartrate.MessageDialog;
import logging.Logger;
import app.training.DataManager;
import app.training.SportWaypoint;
import app.training.WorkoutSummary2;
import app.util.AppUtils2;
import app.util.MapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class WorkoutShareFragment  extends Fragment implements MessageDialog.MessageDialogListener, OptionMenuDialog.OptionSelectListener, OnMapReadyCallback, LoaderManager.LoaderCallbacks<ArrayList<LatLng>> {

    private static final String TAG = WorkoutShareFragment.class.getSimpleName();

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * SELECT_PHOTO_CROP is also passed directly by startCrop's fallback.
     */
    private static final int SELECT_PHOTO_CAMERA = 302;
    private static final int SELECT_PHOTO_GALLERY = 303;
    private static final int SELECT_PHOTO_CROP = 304;

    /**
     * Temporary file used in turn as the camera's output file and then as the rendered JPEG in
     * shareImage; it is deleted when replaced, when a request is cancelled, and in onDestroy.
     */
    private String photoPath = "";
    /**
     * Output file that the crop activity writes to (or that the fallback copy fills);
     * onActivityResult decodes it and then deletes it.
     */
    private String cropPath = "";
    /**
     * The clean 1024×1024 background; drawLabels draws on a copy, so labels can be redrawn with
     * other choices without stacking on earlier ones.
     */
    private Bitmap photoBitmap = null;
    /**
     * Decides whether the map layout or the photo layout is shown at start and which picture menu
     * arrays showUnitMenu loads; set from map availability and the workout's waypoint count.
     */
    private Boolean metricUnits;

    /**
     * Read from the "workout_id" argument or restored from saved state; -1 stays only when no
     * arguments and no saved state exist.
     */
    private long workoutId = -1L;
    /**
     * Dereferenced in onCreateView and formatInfo without a null check, so a summary must be found
     * for workoutId.
     */
    private WorkoutSummary2 workoutData = null;

    private GoogleMap map;
    private Polyline route;
    /**
     * Kept so the camera-change listener can remove and re-add the polyline with a width fitted to
     * the new zoom.
     */
    private PolylineOptions routeOptions;

    /**
     * Slot that the statistics menu will fill: 0 is left, anything else is right (see
     * setInfoSlot).
     */
    private int selectedInfoSlot = 0;
    /**
     * Indexes into formatInfo and into the workout_stats and workout_stats_icons arrays, which
     * must share the order 0 to 4; both are saved and restored with the instance state.
     */
    private int leftInfoIndex = 0;
    private int rightInfoIndex = 0;
    /**
     * Colour used both for the on-screen value text and for the labels drawn into the shared
     * bitmap.
     */
    private int textColor = Color.parseColor("#FF000000");

    private View rootView;
    private TextView titleView;
    private ViewGroup photoContainer;
    /**
     * Screen bounds read once in the first layout pass; its width sizes the square picture frame.
     */
    private Rect screenRect;
    private TextView leftValueView;
    private TextView rightValueView;
    private TextView leftLabelView;
    private TextView rightLabelView;
    private ImageView photoView;
    private Button shareButton;
    private Button resetButton;
    private Button saveButton;
    private TextView leftInfoView;
    private TextView rightInfoView;
    private ImageView leftIconView;
    private ImageView rightIconView;

    private WorkoutFormatter formatter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Falls back to loading nextAnim itself only when the superclass gives no animation and a
        // resource id was supplied.
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

        if ((anim == null) && (nextAnim != 0)) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            if (anim != null) {
                 anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
            }
        }
        return anim;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Assigned here so the cleanup in onActivityResult and onDestroy has a path to test even
        // if no crop was ever started.
        cropPath = PalsHelper.tempPathWithFlag(getActivity(), "png", Build.VERSION.SDK_INT  < Build.VERSION_CODES.M);

        Bundle args = getArguments();
        if ( args != null) {
            // Arguments that exist but lack the id end the host activity; missing arguments leave
            // workoutId at -1.
            if (!args.containsKey("workout_id")) {
                getActivity().finish();
                return;
            }
            workoutId = args.getLong("workout_id");
        }

        // Saved state comes after the arguments, so its values win on recreation.
        if (savedInstanceState != null) {  // Restore value of members from saved state
            workoutId = savedInstanceState.getLong("m_workoutID");
            selectedInfoSlot = savedInstanceState.getInt("m_nSelect");
            leftInfoIndex = savedInstanceState.getInt("m_nLeftInfo");
            rightInfoIndex = savedInstanceState.getInt("m_nRightInfo");
            textColor = savedInstanceState.getInt("m_nTxtColor");
        }

        formatter = new WorkoutFormatter(getContext());

        DataManager manger = new DataManager(getActivity());

        // Loads the summary that every statistic is formatted from.
        workoutData = manger.getCachedDayEntry(workoutId);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,  Bundle savedInstanceState) {

        // Needed for onCreateOptionsMenu to add the OK item that triggers sharing.
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.screen_workoutshare, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        photoContainer = (ViewGroup)rootView.findViewById(R.id.imageContainer);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Removed at once so the sizing below runs only after the first layout pass, when
                // the screen size can be read.
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                screenRect = DisplayUtils.getScreenRect(getActivity());

                // Make the picture frame square, as wide as the screen
                LinearLayout vwParent = (LinearLayout)rootView.findViewById(R.id.frameParent);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)vwParent.getLayoutParams();

                // Width and height both take the screen width, which keeps the frame square like
                // the 1024×1024 picture.
                layoutParams.height = screenRect.width();
                layoutParams.width = screenRect.width();
                vwParent.setLayoutParams(layoutParams);

                int densityDpi = getResources().getDisplayMetrics().densityDpi;

                final SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.colourSelect);
                seekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        seekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int nWidth = seekBar.getWidth();
                        int nHeight = seekBar.getHeight();
                    }
                });
            }
        });
        titleView = (TextView)rootView.findViewById(R.id.title);
        titleView.setText(String.format("%s / %s", getString(R.string.activitySharePicture), getString(R.string.btnProperties)));

        photoView = (ImageView)rootView.findViewById(R.id.resultImage);
        photoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                showUnitMenu();
            }
        });

        leftValueView = (TextView)rootView.findViewById(R.id.leftStatistics);
        rightValueView = (TextView)rootView.findViewById(R.id.rightStatistics);

        AppSettings settings = AppSettings.getInstance( getContext());
        double distance = workoutData.getDistance()/1000.0;

        if(! settings.isMetric()) {
            AppUtils2.kmToMiles(distance);
        }

        // Without saved state, the view starts with duration on the left and distance on the right.
        if (savedInstanceState == null) {
            leftInfoIndex = 0;
            rightInfoIndex = 1;
        }
        // Formatted with the indexes chosen above, so a restored instance shows the slots it had
        // before.
        leftValueView.setText(formatInfo(leftInfoIndex));

        rightValueView.setText(formatInfo(rightInfoIndex));

        leftLabelView = (TextView)rootView.findViewById(R.id.leftLabel);
        leftLabelView.setText(getInfoLabel(leftInfoIndex));

        leftInfoView = (TextView)rootView.findViewById(R.id.leftInfoText);
        leftInfoView.setText(formatInfo(leftInfoIndex));

        rightLabelView = (TextView)rootView.findViewById(R.id.rightLabel);
        rightLabelView.setText(getInfoLabel(rightInfoIndex));

        rightInfoView = (TextView)rootView.findViewById(R.id.rightInfoText);
        rightInfoView.setText(formatInfo(rightInfoIndex));

        leftIconView=(ImageView)rootView.findViewById(R.id.leftIcon);
        leftIconView.setImageResource(getInfoIconRes(leftInfoIndex));

        rightIconView=(ImageView)rootView.findViewById(R.id.rightIcon);
        rightIconView.setImageResource(getInfoIconRes(rightInfoIndex));

        ViewGroup leftLayout = (ViewGroup)rootView.findViewById(R.id.leftLayout);
        // The shared touch listener clears the pressed look of the other controls on touch down
        // and lets the click listener still run.
        leftLayout.setOnTouchListener(touchListener);
        leftLayout.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                selectedInfoSlot = 0;
                showInfoMenu();
            }
        });

        ViewGroup rightLayout = (ViewGroup)rootView.findViewById(R.id.rightLayout);
        rightLayout.setOnTouchListener(touchListener);
        rightLayout.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                selectedInfoSlot = 1;
                showInfoMenu();
            }
        });

        shareButton = (Button)rootView.findViewById(R.id.shareButton);
        shareButton.setOnTouchListener(touchListener);
        shareButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                showUnitMenu();
            }
        });

        resetButton = (Button)rootView.findViewById(R.id.resetButton);
        resetButton.setOnTouchListener(touchListener);
        resetButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Opens the statistics menu for the left slot, as tapping the left panel does.
                selectedInfoSlot = 0;
                showInfoMenu();
            }
        });

        saveButton = (Button)rootView.findViewById(R.id.saveButton);
        saveButton.setOnTouchListener(touchListener);
        saveButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Opens the statistics menu for the right slot, as tapping the right panel does.
                selectedInfoSlot = 1;
                showInfoMenu();
            }
        });

        Resources res = getResources();
        Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.default_share_photo_landscape);
        // Scaled to 1024×1024 because drawLabels places text at fixed coordinates within that
        // size.
        photoBitmap = Bitmap.createScaledBitmap(bm, 1024, 1024, true);

        // The map layout is used only when maps are available and the workout has at least two
        // waypoints; with zero or one the photo layout is shown.
        metricUnits = MapUtils.checkMapAvailable(getActivity(), false, 0);
        DataManager manager = new DataManager(getActivity());
        ArrayList<SportWaypoint> list = manager.getItemsForDay(workoutId);

        if ((list == null) || (list.size() <= 1)) {
            metricUnits = false;
        }

        ViewGroup metricLayout = (ViewGroup)rootView.findViewById(R.id.metricLayout);
        metricLayout.setVisibility(metricUnits?View.VISIBLE:View.INVISIBLE);
        ViewGroup nonmetricLayout = (ViewGroup)rootView.findViewById(R.id.nonmetricLayout);
        nonmetricLayout.setVisibility(metricUnits?View.INVISIBLE:View.VISIBLE);
        if (metricUnits) {
            // Puts a RouteMapFragment into the my_map container; ensureMapFragment later finds it
            // by that id and asks it for the GoogleMap.
            FragmentTransaction trans = getChildFragmentManager().beginTransaction();

            if (MapUtils.checkMapAvailable(getActivity(), false, 0)) {
                RouteMapFragment map = new RouteMapFragment();
                trans.replace(R.id.my_map, map);
                trans.commit();
            }
        }

        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {

            @Override
            public Shader resize(int width, int height) {

                // Draws the eight colour stops evenly across the bar's width; the
                // progress-to-colour mapping below follows the same seven ramps between these
                // stops.
                LinearGradient nclGradient = new LinearGradient(
                        (float)0.0, (float)0.0, (float)width, (float)0.0,
                        new int[] { Color.BLACK, Color.BLUE, Color.GREEN, Color.CYAN, Color.RED, Color.MAGENTA, Color.YELLOW, Color.WHITE }, null,
                        Shader.TileMode.CLAMP );

                return nclGradient;
            }
        };

        PaintDrawable drawable = new PaintDrawable();
        drawable.setShape(new RectShape());
        drawable.setShaderFactory(sf);
        drawable.setCornerRadius(10.0f);

        final SeekBar seekBar = (SeekBar)rootView.findViewById(R.id.colourSelect);
        // Seven ramps of 256 steps give 1792 positions, 0 to 1791, so every progress value falls
        // into one of the branches below.
        seekBar.setMax(1791);
        seekBar.setProgressDrawable(drawable);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags change the colour; progress set from code is ignored.
                if (fromUser) {

                    int nRed = 0;
                    int nGreen = 0;
                    int nBlue = 0;

                    // Each block of 256 steps is one colour ramp of the gradient
                    if (progress >= 256) {
                        // Worked example: progress 300 falls in the second block, so green is 300
                        // % 256 = 44, blue is 255 − 44 = 211 and red stays 0; progress 900 gives
                        // red 132 with green and blue both 123.
                        if (progress < 512) {
                            nGreen = progress % 256;
                            nBlue = 255 - nGreen;
                        } else if (progress < 768) {
                            nGreen = 255;
                            nBlue = progress % 256;
                        } else if (progress < 1024) {
                            nRed = progress % 256;
                            nGreen = 255 - nRed;
                            nBlue = nGreen;
                        } else if (progress < 1280) {
                            nRed = 255;
                            nBlue = progress % 256;
                        } else if (progress < 1536) {
                            nRed = 255;
                            nGreen = progress % 256;
                            nBlue = 255 - nGreen;
                        } else if (progress < 1792) {
                            nRed = 255;
                            nGreen = 255;
                            nBlue = progress % 256;
                        }
                    }
                    else {
                        // First block, black to blue: progress 100 gives pure blue at level 100.
                        nBlue = progress;
                    }
                    // Alpha is fixed at 255, so the picked colour is always opaque.
                    textColor = Color.argb(255,nRed,nGreen,nBlue);

                    // Only the two value views take the new colour on screen; the shared picture
                    // picks it up later because drawLabels reads textColor.
                    leftValueView.setTextColor(textColor);
                    rightValueView.setTextColor(textColor);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        return( rootView);
    }

    public static WorkoutShareFragment newInstance(long workoutID) {
        // The argument key must match the one read in onCreate.
        WorkoutShareFragment sectionFragment = new WorkoutShareFragment();
        Bundle args = new Bundle();
        args.putLong("workout_id", workoutID);
        sectionFragment.setArguments(args);
        return sectionFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        // Keys must match those read back in onCreate; the colour and both slot choices survive
        // recreation this way.
        savedInstanceState.putLong("m_workoutID", workoutId);
        savedInstanceState.putInt("m_nSelect", selectedInfoSlot);
        savedInstanceState.putInt("m_nLeftInfo", leftInfoIndex);
        savedInstanceState.putInt("m_nRightInfo", rightInfoIndex);
        savedInstanceState.putInt("m_nTxtColor", textColor);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    private void showInfoMenu() {

        // Item order here must match the formatInfo indexes, because the chosen position comes
        // back as choiceType and goes to setInfoSlot unchanged.
        String[] popupItems = getResources().getStringArray(R.array.workout_stats);
        TypedArray imgs = getResources().obtainTypedArray(R.array.workout_stats_icons);
        int[] ids = new int[imgs.length()];

        for (int i = 0; i < imgs.length(); i++)
            ids[i] = imgs.getResourceId(i, 0);
        imgs.recycle();

        FragmentManager fragmentManager = getChildFragmentManager();
        // A dialog already shown under this tag makes the call a no-op, so quick repeated taps
        // open only one menu.
        if (fragmentManager.findFragmentByTag("OPTION_MENU") != null) {
            return;
        }

        // Purpose 1 marks this as the statistics menu for onOptionSelected.
        OptionMenuDialog menu = OptionMenuDialog.newInstance(1, null, popupItems, ids, false);
        menu.show(fragmentManager, "OPTION_MENU");
    }

    private void showUnitMenu() {

        // Which arrays are used depends on metricUnits; onOptionSelected treats position 0 as
        // camera, 1 as gallery and 2 as switching to the map layout.
        String[] popupItems = getResources().getStringArray(metricUnits?R.array.share_images_metric:R.array.share_images_nonmetric);
        TypedArray imgs = getResources().obtainTypedArray(metricUnits?R.array.share_images_metric_icons:R.array.share_images_nonmetric_icons);
        int[] ids = new int[imgs.length()];

        for (int i = 0; i < imgs.length(); i++)
            ids[i] = imgs.getResourceId(i, 0);
        imgs.recycle();

        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.findFragmentByTag("OPTION_MENU") != null) {
            return;
        }

        // Purpose 0 marks this as the picture menu for onOptionSelected.
        OptionMenuDialog menu = OptionMenuDialog.newInstance(0, null, popupItems, ids, false);
        menu.show(fragmentManager, "OPTION_MENU");
    }

    private void startCrop(Uri  imageUri) throws IOException {

        // Asks an external crop activity for a square (1:1) cut of imageUri, written to a file
        // given through EXTRA_OUTPUT rather than returned as data.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);

        // A fresh temporary path for every crop; onActivityResult reads this same field when the
        // crop result arrives.
        cropPath =  PalsHelper.tempPathWithFlag(getActivity(), "png", Build.VERSION.SDK_INT  < Build.VERSION_CODES.M);

        Uri uri = null;
        File f = new File(cropPath);

        // From Android M on, the output is shared as a content URI from the app's FileProvider;
        // older versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uri = FileProvider.getUriForFile(getActivity(),"com.branotix.fenvazo.provider", f);
        }
        else {
            uri = Uri.fromFile(f);
        }

        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each activity that can handle the crop intent is granted read and write on the
            // output URI, since the cropper writes into a file owned by this app.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        // EXTRA_OUTPUT is set after the URI is chosen, so the cropper writes directly into
        // cropPath.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        try {
            // Only this start is guarded. Errors while building the URI above, or while reading
            // the picture below, propagate to the caller.
            startActivityForResult(intent, SELECT_PHOTO_CROP);
        }
        catch (Exception any) {
            // No crop activity available; the chosen picture goes uncropped to cropPath and is
            // taken as the crop's result
            try (InputStream in = getActivity().getContentResolver().openInputStream(imageUri);
                 OutputStream out = new FileOutputStream(f)) {
                // Copies in 8 KB chunks until read returns no more bytes, leaving an uncropped
                // copy of the picture at cropPath.
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            // Calls the result handler directly, so the fallback reuses the same
            // decode-and-display code as a real crop.
            onActivityResult(SELECT_PHOTO_CROP, Activity.RESULT_OK, null);
        }
    }

    private void pickImage() {

        try {

            // The chosen image comes back as the result intent's data URI under
            // SELECT_PHOTO_GALLERY.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, SELECT_PHOTO_GALLERY);
        }
        catch (Exception any) {
            Toast.makeText(getActivity(), getString(R.string.err_share_pics), Toast.LENGTH_LONG).show();
        }
    }

    private void launchCamera() {

        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The capture goes to a new temporary file; onActivityResult reads photoPath again to
            // find it.
            photoPath = PalsHelper.tempPathWithFlag(getActivity(), "png", Build.VERSION.SDK_INT  < Build.VERSION_CODES.M);

            File f = new File(photoPath);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.branotix.fenvazo.provider", f);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

                // Grants write access on the content URI to every activity that can take the
                // picture, so the camera app can store into the file.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
            else {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
            }
            // Any failure from building the URI to starting the activity ends in the toast below.
            startActivityForResult(takePictureIntent, SELECT_PHOTO_CAMERA);
        }
        catch (Exception any) {
            Toast.makeText(getActivity(), getString(R.string.err_share_pics), Toast.LENGTH_LONG).show();
        }
    }


    private void shareImage() {

        PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Removes the previous temporary file (a camera capture or an earlier share) before a new
        // path is taken, so only one such file is kept.
        if (!photoPath.isEmpty()) {
            new File(photoPath).delete();
        }
        // Unlike the other temp paths, this one always passes true as the flag, whatever the
        // Android version.
        photoPath = PalsHelper.tempPathWithFlag(getActivity(), "png", true);
        // Draws the two current statistics over a copy of the background; photoBitmap itself is
        // left unchanged.
        Bitmap processedPhoto = drawLabels(photoBitmap);
        AppUtils2.saveBitmapAsJpeg(photoPath, processedPhoto);

        File imageFileToShare = new File(photoPath);

        // If no file was written, sharing stops without a message.
        if (!imageFileToShare.exists()) {
            return;
        }
        Intent shareIntent = new Intent();

        // The share target reads the JPEG through a FileProvider content URI, with the read and
        // write grant flags added below.
        Uri uri = FileProvider.getUriForFile(requireContext(), "com.branotix.fenvazo.provider", imageFileToShare);

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {

            // Extra activity intents from the helper are added as EXTRA_INITIAL_INTENTS, so they
            // appear in the chooser next to the normal ACTION_SEND targets.
            ArrayList<Intent> targetedShareIntents = AppUtils2.queryExternalActivities(getContext(), shareIntent);

            Intent chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_image));
            Parcelable[] array = new Parcelable[targetedShareIntents.size()];
            targetedShareIntents.toArray(array);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, array);
            startActivity(chooserIntent);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public Bitmap drawLabels(Bitmap source) {

        // Strings are formatted before the null check; with the default slots 0 and 1 they are the
        // duration and the distance.
        String leftInfo = formatInfo(leftInfoIndex);
        String rightInfo = formatInfo(rightInfoIndex);

        if (source == null) {
            return null;
        }
        try {
            Bitmap.Config config = source.getConfig();
            // Copies into a mutable bitmap because a Canvas can only draw on mutable bitmaps; a
            // source with no known config is copied as ARGB_8888.
            Bitmap bitmap = source.copy((config != null)?config:Bitmap.Config.ARGB_8888, true);

            Canvas canvas = new Canvas(bitmap);
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(textColor);
            textPaint.setTextAlign(Paint.Align.LEFT);
            Typeface type = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
            textPaint.setTypeface(type);
            // Text size is in bitmap pixels, so it fits the 1024-pixel canvas only as long as the
            // background keeps that size.
            textPaint.setTextSize(64);

            Rect boundsBottomLeft = new Rect();
            // The bottom 140 pixels (884 to 1024) are split into a left half 0–512 and a right
            // half 512–1024, one statistic centred in each.
            boundsBottomLeft.set(0, 884, 512, 1024);
            Rect boundsBottomRight = new Rect();
            boundsBottomRight.set(512, 884, 1024, 1024);

            textPaint.setColor(textColor);
            Rect r = new Rect(boundsBottomLeft);
            // right and bottom are reused to hold the text width and the line height before left
            // and top are centred in the box.
            r.right = (int)textPaint.measureText(leftInfo, 0, leftInfo.length());
            r.bottom = (int)(textPaint.descent() - textPaint.ascent());
            // Worked example: text 300 px wide and 75 px high gives left 0 + (512 − 300) / 2 = 106
            // and top 884 + (140 − 75) / 2 = 916, truncated to int by the compound assignment.
            r.left += (boundsBottomLeft.width() - r.right) / 2.0f;
            r.top += (boundsBottomLeft.height() - r.bottom) / 2.0f;
            // drawText takes a baseline, so subtracting the negative ascent moves the baseline
            // below the top of the centred box.
            canvas.drawText(leftInfo, r.left, r.top - textPaint.ascent(), textPaint);

            // Same centring in the right box; a 300 px text starts at 512 + 106 = 618.
            r = new Rect(boundsBottomRight);
            r.right = (int)textPaint.measureText(rightInfo, 0, rightInfo.length());
            r.bottom = (int)(textPaint.descent() - textPaint.ascent());
            r.left += (boundsBottomRight.width() - r.right) / 2.0f;
            r.top += (boundsBottomRight.height() - r.bottom) / 2.0f;
            textPaint.setColor(textColor);
            canvas.drawText(rightInfo, r.left, r.top - textPaint.ascent(), textPaint);

            return bitmap;
        } catch (Exception exception) {
            // Any drawing failure gives null, which shareImage passes on to the JPEG save.
            return null;
        }
    }

    private String formatInfo(int info) {

        // Index 0 is duration, 1 distance, 2 average pace, 3 steps with the cadence unit and 4 the
        // time value divided by 1000; any other index gives an empty string.
        return info == 0 ? formatter.formatDurationSymbols((int) workoutData.getDuration()) :
                info == 1 ? formatter.formatDistanceWithUnit((long) workoutData.getDistance()) :
                info == 2 ? formatter.formatPace(workoutData.getAvgPace()) :
                info == 3 ? String.format("%d %s", workoutData.getSteps(), getString(R.string.cadency_units)) :
                info == 4 ? formatter.formatCountWithUnit(workoutData.getTime() / 1000L) :
                "";
    }

    private int getInfoIconRes(int info) {

        // Reads the icon array on every call and recycles the TypedArray once the ids are copied
        // out.
        TypedArray icons = getResources().obtainTypedArray(R.array.workout_stats_icons);

        int[] iconsIds = new int[icons.length()];
        for (int i = 0; i < icons.length(); i++) {
            iconsIds[i] = icons.getResourceId(i, 0);
        }
        icons.recycle();

        // An index past the end of the array throws, so info must stay in the range of
        // workout_stats_icons.
        return iconsIds[info];
    }

    private String getInfoLabel(int info) {

        String[] labels = getResources().getStringArray(R.array.workout_stats);

        // Same index range rule as getInfoIconRes; an out-of-range index throws.
        return labels[info];
    }

    /**
     * Shared by the two statistic panels and the three buttons; it only resets the look of other
     * controls and does not consume the event.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

         @Override
         public boolean onTouch(View view, MotionEvent event) {
            // Controls whose pressed state is cleared; ids not found in the layout give null and
            // are skipped.
            int[] ids = {R.id.resultImage,R.id.leftLayout,R.id.rightLayout,R.id.resetButton,R.id.saveButton,R.id.shareButton};

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Clear the pressed state of every other control
                    for (int i=0; i<ids.length; i++) {
                        View v = rootView.findViewById(ids[i]);
                        if ((v == view) || (v == null)) {
                            continue;
                        }
                        DisplayUtils.resetView(v);
                    }
                    break;
            }
            // Returning false lets the view's own click handling run after this listener.
            return false;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_save_item_tag:
                ViewGroup metricLayout = (ViewGroup)rootView.findViewById(R.id.metricLayout);

                // isShown also needs every ancestor visible, so map mode shares a fresh map
                // snapshot while photo mode shares the current background.
                if (metricLayout.isShown()) {
                    takeMapSnapshot();
                }
                else {
                    shareImage();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onMenuClosed(int menuID) {
    }

    @Override
    public void onOptionCanceled(int index, String option) {

    }

    private void ensureMapFragment() {

        // Once a map is held, later resumes do nothing more here.
        if (map != null) {
            return;
        }

        // The cast means the fragment in my_map must be the RouteMapFragment added in
        // onCreateView; if none is there yet, the call ends.
        SupportMapFragment mapFrag =  (RouteMapFragment)getChildFragmentManager().findFragmentById(R.id.my_map);
        if (mapFrag == null) {
            return;
        }
        // The map comes back asynchronously in onMapReady.
        mapFrag.getMapAsync(this);
    }


    private float computeRouteWidth() {

        if (map == null) {
            return 0.0f;
        }

        float[] distance = new float[1];
        // Returns 0 when no map is held; otherwise the width is clamped to 10–20 screen pixels
        // below.
        float routeWidth = 10.0f;
        Projection proj = map.getProjection();

        // Metres covered by one screen pixel
        LatLng v1 = proj.fromScreenLocation(new Point(0,0));
        LatLng v2 = proj.fromScreenLocation(new Point(1,0));

        Location.distanceBetween(
                v1.latitude,
                v1.longitude,
                v2.latitude,
                v2.longitude, distance);

        // Worked example: 0.5 m per pixel gives 6 / 0.5 = 12 px; 0.2 m gives 30, clamped to 20; 2
        // m gives 3, raised to 10; 6 m or more keeps the start value 10.
        if (distance[0] < 6.0f) {
            routeWidth = 6.0f / distance[0];
        }

        if (routeWidth < 10.0f) {
            routeWidth = 10.0f;
        }
        if (routeWidth > 20.0f) {
            routeWidth = 20.0f;
        }
        return routeWidth;
    }


    private void setupMap() {
        if (map == null) {
            return;
        }
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Keeps the 40-pixel padding free of map content, including the route bounds framed in
        // onLoadFinished.
        map.setPadding(40, 40, 40, 40);

        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition position) {

                // Zoom is capped at three levels under the map's maximum; a closer camera is moved
                // back to that level at the same target.
                float maxZoom = map.getMaxZoomLevel() - 3.0f;
                if (position.zoom > maxZoom) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(position.target, maxZoom));
                }

                if (route != null) {

                    // Polyline width is set on the options, so the line is removed and added again
                    // to take the width for the new zoom.
                    route.remove();
                    routeOptions.width(computeRouteWidth());
                    route = map.addPolyline(routeOptions);
                }
            }
        });

        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

                // Start a loader for the route locations of this workout
                Bundle locationsBundle = new Bundle();
                locationsBundle.putLong("workoutId", workoutId);
                // The route loads only after the map has loaded; initLoader uses loader id 602 on
                // the activity's loader manager, which reuses an existing loader with that id.
                getActivity().getSupportLoaderManager().initLoader(602, locationsBundle, WorkoutShareFragment.this);
            }
        });

        map.setOnCameraIdleListener( new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        String errMsg;
        String combinedErrMsg;
        Uri targetUri = null;
        String filePath;

        // Each successful branch returns early and skips the superclass call at the end; failures
        // and other codes reach it.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case SELECT_PHOTO_CAMERA:
                    // The capture was written to photoPath by the camera, so it is reopened from
                    // there rather than from the result intent.
                    File f = new File(photoPath);
                    Uri uri = null;

                    if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        uri = FileProvider.getUriForFile(getActivity(),
                                "com.branotix.fenvazo.provider",
                                f);

                    }
                    else {
                        uri = Uri.fromFile(f);
                    }
                    try {
                        // Cropping continues from the capture; on success the crop result arrives
                        // later under SELECT_PHOTO_CROP.
                        startCrop(uri);
                        return;
                    }
                    catch (Exception any) {
                        errMsg = "Failed to create photo sticker.\n" + any.toString();
                        Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case SELECT_PHOTO_GALLERY:
                    if (imageReturnedIntent == null || imageReturnedIntent.getData() == null) {
                        break;
                    }
                    targetUri = imageReturnedIntent.getData();

                    // Tries to read a file path from the media DATA column; a missing column, an
                    // empty cursor or a null cursor leave filePath null.
                    String[] columns = {MediaStore.Images.Media.DATA};

                    Cursor cursor = null;
                    cursor = getActivity().getContentResolver().query(targetUri, columns, null, null, null);
                    filePath = null;
                    if (cursor != null) {
                        try {
                            int columnIndex = cursor.getColumnIndex(columns[0]);
                            if (cursor.moveToFirst() && columnIndex >= 0) {
                                filePath = cursor.getString(columnIndex);
                            }
                        } finally {
                            cursor.close();
                        }
                    }

                    // With a known file path, a FileProvider or file URI is built for the crop;
                    // without one, the picked content URI is passed as it is.
                    if (!TextUtils.isEmpty(filePath)) {
                        File file = new File(filePath);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            targetUri = FileProvider.getUriForFile(getActivity(), "com.branotix.fenvazo.provider", file);
                        }
                        else {
                            targetUri = Uri.fromFile(file);
                        }
                    }
                    try {
                        startCrop(targetUri);
                        return;
                    }
                    catch (Exception any) {
                        combinedErrMsg = String.format("%s", getActivity().getString(R.string.err_share_pics)) + "(" + any.toString() + ")";
                        Toast.makeText(getActivity(), combinedErrMsg, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case SELECT_PHOTO_CROP:
                    try {
                        // Decoded straight from cropPath at 1024×1024, which drawLabels needs for
                        // its fixed text positions.
                        photoBitmap = AppUtils2.decodeRotatedBitmap(cropPath, 1024, 1024);

                        // The crop file is removed once decoded; the bitmap now holds the picture.
                        File croppedPhoto = new File(cropPath);
                        if (croppedPhoto.exists()) {
                            croppedPhoto.delete();
                        }
                        photoView.setImageBitmap(photoBitmap);
                        photoView.setAlpha(1.0f);

                        // A new picture switches the screen to the photo layout, so the next share
                        // uses this picture instead of a map snapshot.
                        ViewGroup metricLayout = (ViewGroup)rootView.findViewById(R.id.metricLayout);
                        metricLayout.setVisibility(View.INVISIBLE);
                        ViewGroup nonmetricLayout = (ViewGroup)rootView.findViewById(R.id.nonmetricLayout);
                        nonmetricLayout.setVisibility(View.VISIBLE);

                    }
                    catch (Exception any) {
                        // Ignored: the previous picture stays
                    }
                    // Returns even after a failure, so the superclass does not see crop results.
                    return;

                default:
                    break;
            }

        }
        else {

            // On a cancelled or failed request, any temporary capture or crop file is deleted,
            // with errors ignored.
            if (!photoPath.isEmpty()) {
                try {
                    File photo = new File(photoPath);
                    if (photo.exists()) {
                        photo.delete();
                    }
                } catch (Exception anyError) {
                }
            }
            if (!cropPath.isEmpty()) {
                try {
                    File crop = new File(cropPath);
                    if (crop.exists()) {
                        crop.delete();
                    }
                } catch (Exception anyError) {
                }
            }
        }
        // Reached for non-OK results, unknown request codes and failed camera or gallery steps.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    @Override
    public void onDestroy() {

        Logger.debug(TAG, "onDestroy");
        super.onDestroy();

        // Final cleanup of both temporary files, with errors ignored.
        if (!photoPath.isEmpty()) {
            try {
                File photo = new File(photoPath);
                if (photo.exists()) {
                    photo.delete();
                }
            } catch (Exception anyError) {
            }
        }
        if (!cropPath.isEmpty()) {
            try {
                File crop = new File(cropPath);
                if (crop.exists()) {
                    crop.delete();
                }
            } catch (Exception anyError) {
            }
        }
    }


    /**
     * The host activity is cast to WorkoutShareActivity, so this fragment can only run inside that
     * activity; the map fragment is requested again on every resume until a map is held.
     */
    @Override
    public void onResume() {

        ((WorkoutShareActivity)getActivity()).setCustomTitle(true, getString(R.string.share_image));

         if (MapUtils.checkMapAvailable(getActivity(), false, 0)) {
            ensureMapFragment();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map must be set before setupMap, which returns at once without it.
        map = googleMap;
        setupMap();
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<LatLng>> loader, ArrayList<LatLng> latLngs) {
        // Results that arrive with no map are dropped.
        if (map == null) {
            return;
        }
        // An empty route draws nothing, and route stays null so camera changes do not redraw it.
        if (latLngs.size() > 0) {
            routeOptions = new PolylineOptions();
            routeOptions.color(Color.parseColor("#00A2E8"));

            routeOptions.width(computeRouteWidth());
            routeOptions.geodesic(true);

            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            for (int i = 0; i < latLngs.size(); i++) {
                LatLng point = latLngs.get(i);
                boundsBuilder.include(point);
                routeOptions.add(point);
            }

            LatLng start = latLngs.get(0);
            // Start and end markers use the first and last points; with a single point both
            // markers are placed at the same spot.
            MarkerOptions markerOptions = MapUtils.createMarkerOptions(getActivity(), start, R.drawable.start_bitmap_marker, 50, 50, 0.104166664f, 0.9375f, 0.8f);
            map.addMarker(markerOptions);

            LatLng end = latLngs.get(latLngs.size() - 1);
            markerOptions = MapUtils.createMarkerOptions(getActivity(), end, R.drawable.end_bitmap_marker, 50, 50, 0.104166664f, 0.9375f, 0.8f);
            map.addMarker(markerOptions);

            LatLngBounds bounds = boundsBuilder.build();
            // Frames every route point with no extra inset; the map's 40-pixel padding supplies
            // the margin.
            CameraUpdate cameraPosition = CameraUpdateFactory.newLatLngBounds(bounds, 0);
            map.moveCamera(cameraPosition);

            // The route is stored last, so the camera-change listener rebuilds it on later camera
            // moves.
            route = map.addPolyline(routeOptions);
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<LatLng>> loader) {
    }


    @Override
    public Loader<ArrayList<LatLng>> onCreateLoader(int id, Bundle args) {

        // Reads the key written in onMapLoaded, not the field of the same name.
        long workoutId = args.getLong("workoutId");
        return new RouteLoader(getActivity(), workoutId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.workout_share_menu, menu);
        MenuItem item;

        // The edit item is hidden when the menu has it; the save item is shown as a text OK that
        // starts sharing in onOptionsItemSelected.
        if ((item = menu.findItem(R.id.action_edit_item_tag)) != null) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.action_save_item_tag);
        item.setIcon(null);
        item.setTitle(android.R.string.ok);
    }

    @Override
    public void onOptionSelected(int permissionType, int choiceType, String tag) {
        // permissionType carries the dialog's purpose: 0 is the picture menu from showUnitMenu and
        // 1 the statistics menu from showInfoMenu.
        if (permissionType == 0) {
            if (choiceType == 0) {
                // Launch the camera and take a photo.
                if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_GRANTED)) {
                    // The answer comes back to onRequestPermissionsResult with code 110, which
                    // launches the camera once granted.
                    getActivity().requestPermissions(new String[] {Manifest.permission.CAMERA}, 110);
                }
                else {
                    launchCamera();
                }

            }
            else if (1 == choiceType) {
                // Launch the gallery and choose a photo
                if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Android 13 (TIRAMISU) and later use the media image permission; older
                    // versions ask for external storage read, and code 107 leads to pickImage once
                    // granted.
                    String permissionName = (Build.VERSION.SDK_INT  < Build.VERSION_CODES.TIRAMISU) ?
                            Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_IMAGES;

                    if  (PermissionChecker.checkSelfPermission(getActivity(), permissionName) != PermissionChecker.PERMISSION_GRANTED) {
                        getActivity().requestPermissions(new String[]{permissionName}, 107);
                        return;
                    }
                }
                pickImage();
            }

            else if (2 == choiceType) {

                // Switches back to the map layout, so the next share takes a map snapshot.
                ViewGroup metricLayout = (ViewGroup)rootView.findViewById(R.id.metricLayout);
                metricLayout.setVisibility(View.VISIBLE);
                ViewGroup nonmetricLayout = (ViewGroup)rootView.findViewById(R.id.nonmetricLayout);
                nonmetricLayout.setVisibility(View.INVISIBLE);

            }
        }

        else if (permissionType == 1) {

            // Fills the slot remembered when the menu was opened; choiceType is the menu position,
            // used as the statistic index.
            setInfoSlot(selectedInfoSlot, choiceType);
        }
    }

    private void setInfoSlot(int slot, int info) {

        // The same formatted text goes to both the value view and the info view of the slot.
        String infoData = formatInfo(info);

        // Only 0 selects the left slot; any other value updates the right one.
        if (slot == 0) {

            leftInfoIndex = info;

            leftValueView.setText(infoData);
            leftLabelView.setText(getInfoLabel(info));
            leftIconView.setImageResource(getInfoIconRes(info));
            leftInfoView.setText(infoData);

        }
        else {

            rightInfoIndex = info;

            rightValueView.setText(infoData);
            rightLabelView.setText(getInfoLabel(info));
            rightIconView.setImageResource(getInfoIconRes(info));
            rightInfoView.setText(infoData);
        }
    }

    @Override
    public void onDialogDismissed(int purpose) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty result array, as on a cancelled request, is ignored.
        if (grantResults.length <= 0) {
            return;
        }

        if (requestCode == 110) {

            if (grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            }
            else {
                // After a denial this returns false when the system will no longer prompt, and the
                // rationale dialog is shown in that case.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    FitnessPalsSettingsFragment.PermissionRationaleDialog dialog = new FitnessPalsSettingsFragment.PermissionRationaleDialog();
                    dialog.show(getChildFragmentManager(), "ASK_PERMISSION");
                }
            }
        }
        else if (requestCode == 107) {

            if (grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
                pickImage();
            }
            else {

                String permissionName = (Build.VERSION.SDK_INT  < Build.VERSION_CODES.TIRAMISU) ?
                        Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_IMAGES;

                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionName)) {
                    FitnessPalsSettingsFragment.PermissionRationaleDialog dialog = new FitnessPalsSettingsFragment.PermissionRationaleDialog();
                    dialog.show(getChildFragmentManager(), "ASK_PERMISSION");
                }
            }
        }
        else if (requestCode == 106) {
            // Code 106 covers storage write access and shares the picture once granted.
            if (grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
                shareImage();
            }
            else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    FitnessPalsSettingsFragment.PermissionRationaleDialog dialog = new FitnessPalsSettingsFragment.PermissionRationaleDialog();
                    dialog.show(getChildFragmentManager(), "ASK_PERMISSION");
                }
            }
        }
    }

    private void takeMapSnapshot() {

        // Snapshots arrive asynchronously; a null snapshot leaves photoBitmap as it was and shares
        // nothing.
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            Bitmap bitmap;

            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                bitmap = snapshot;
                if (bitmap != null) {
                    // Scaled to the fixed 1024×1024 size that drawLabels expects, replacing the
                    // photo background before sharing.
                    photoBitmap = Bitmap.createScaledBitmap(snapshot, 1024, 1024, true);
                    shareImage();
                }
            }
        };
        // Without a map nothing is shared.
        if (map == null) {
            return;
        }
        map.snapshot(callback);
    }

}

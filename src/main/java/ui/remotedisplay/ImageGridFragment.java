/*
 * Shows the second editing step: a row of square images built from a layout drawable chosen by the
 * step-one index, with item icons painted onto fixed slot positions in each image. The profile's
 * item list is spread across the images in order, and each image takes as many items as its layout
 * has slots. A toggle button swaps a child fragment between an item view and a detail view, and
 * both are built from the serialized settings. Item taps and toggles go to the host's listener
 * when there is one and otherwise flip flags locally, then the images are recounted and redrawn.
 * Settings changes made in the child fragments replace the settings object held here and in the
 * host.
 */
package ui.remotedisplay;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import display.DisplayUtils;
import app.fitness.ItemState;
import app.fitness.ProfileSettings;
import app.util.AppUtils2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImageGridFragment extends StepHostFragment.StepFragment
                               implements ItemFragment.ItemListener, DetailFragment.SettingsListener {
    private int stepIndex;
    private int[] iconIds;
    private ViewGroup container;
    private List<ImageView> views = new ArrayList<>();
    /**
     * Slot centres in the layout drawable's raw, unscaled pixels; drawIcons scales them to the
     * decoded bitmap.
     */
    private ArrayMap<Integer, List<Point>> pointsByIcon = new ArrayMap<>();
    private ProfileSettings settings;
    private Button toggleButton;
    private boolean flipped;

    /**
     * Builds three slot layouts with 3, 4 and 6 slots; each of the last three ids reuses one of
     * these lists instead of copying it.
     */
    public ImageGridFragment() {
        // Icon slot centres, keyed by the layout background drawable
        List<Point> points = new ArrayList<>();

        points.add(new Point(132, 110));
        points.add(new Point(132, 158));
        points.add(new Point(132, 206));
        pointsByIcon.put(2131165854, points);

        points = new ArrayList<>();
        points.add(new Point(132, 110));
        points.add(new Point(92, 158));
        points.add(new Point(176, 158));
        points.add(new Point(132, 206));
        pointsByIcon.put(2131165858, points);

        points = new ArrayList<>();
        points.add(new Point(132, 110));
        points.add(new Point(92, 141));
        points.add(new Point(172, 141));
        points.add(new Point(92, 173));
        points.add(new Point(172, 173));
        points.add(new Point(132, 206));
        pointsByIcon.put(2131165862, points);

        pointsByIcon.put(2131165855, pointsByIcon.get(2131165854));
        pointsByIcon.put(2131165859, pointsByIcon.get(2131165858));
        pointsByIcon.put(2131165863, pointsByIcon.get(2131165862));
    }

    private void refreshViews() {
        setViewCount(settings.getViewCount());
    }

    /**
     * Changes the number of views by adding or removing at the end. For example, with 3 views and
     * a count of 1 it removes the last two, then redraws every remaining view.
     */
    private void setViewCount(int count) {
        int dc = count - views.size();
        if (dc > 0)
            addViews(dc, false);
        else if (dc < 0) {
            do {
                View v = views.remove(views.size() - 1);
                container.removeView(v);
                dc++;
            } while (dc < 0);
        }
        drawIcons();
    }

    /**
     * Drops every view and builds the full count again, unlike setViewCount, which keeps the views
     * already there.
     */
    private void rebuildViews() {
        addViews(settings.getViewCount(), true);
        drawIcons();
    }

    private void addViews(int dc, boolean rebuild) {
        // Same lookup drawIcons uses, so the base image and the slot table always come from the
        // same drawable id.
        int resId = AppUtils2.getResourceIdAt(getActivity(),
                                              2130837567, getStepHost().userId, false, stepIndex - 1);

        if (rebuild) {
            views.clear();
            container.removeAllViews();
        }

        int width = (int) DisplayUtils.dpToPx(130.0F, getActivity());

        for (int i = 0; i < dc; i++) {
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width, width);
            // The first view in the list gets no end margin; every later one gets 10dp.
            if (views.size() != 0)
                llp.setMarginEnd((int) DisplayUtils.dpToPx(10.0F, getActivity()));
            ImageView view = new ImageView(getActivity());
            view.setLayoutParams(llp);
            view.setImageResource(resId);
            views.add(view);
            container.addView(view);
        }
    }

    static ImageGridFragment newInstance() {
        ImageGridFragment frag = new ImageGridFragment();
        Bundle bundle = new Bundle();
        frag.initArgs(bundle, 2);
        return frag;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        StepHostFragment host = getStepHost();
        // Step index is the one-based choice made in the first step, so stepIndex - 1 is the
        // zero-based resource position.
        stepIndex = (settings = host.settings).getStepIndex();

        Resources res = getActivity().getResources();
        TypedArray typedArray = res.obtainTypedArray(
                AppUtils2.isExtendedTypeStrict(getContext()) ? 2130837569 : 2130837568);
        iconIds = new int[typedArray.length()];
        for (int i = 0; i < iconIds.length; i++)
            iconIds[i] = typedArray.getResourceId(i, 0);
        typedArray.recycle();

        container = (ViewGroup) view.findViewById(2131231685);

        toggleButton = (Button) view.findViewById(2131231003);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button label names the view a further tap would switch to, and flips
                // together with the flag.
                flipped = !flipped;
                toggleButton.setText(flipped ? 2131558729 : 2131559219);
                FragmentManager fragmentManager = getChildFragmentManager();

                Fragment currentFrag = getChildFragmentManager().findFragmentById(2131231362);
                Fragment newFrag = null;
                // Replaces the child only when the shown fragment is not already the requested
                // type, so repeated taps don't stack duplicates.
                if (flipped) {
                    if (!(currentFrag instanceof DetailFragment))
                        newFrag = DetailFragment.newInstance(settings.toString());
                } else {
                    if (!(currentFrag instanceof ItemFragment))
                        newFrag = ItemFragment.newInstance(settings.toString());
                }
                if (newFrag != null)
                    fragmentManager.beginTransaction().replace(2131231362, newFrag).commit();
            }
        });

        // Builds the views before any child fragment reports back, because callbacks from the
        // child redraw these views.
        rebuildViews();

        host.setCancelEnabled(true);
        host.updateNextLabel(true);

        FragmentManager fragmentManager = getChildFragmentManager();
        ItemFragment fragment = ItemFragment.newInstance(settings.toString());
        // Starts in the item view, which matches flipped being false.
        fragmentManager.beginTransaction().replace(2131231362, fragment).commit();
    }

    @Override
    public View onCreateView(LayoutInflater lf, ViewGroup parent, Bundle bundle) {
        return lf.inflate(2131427569, parent, false);
    }

    // Draws the item icons onto the slots of each view's layout image, consuming the items in order
    private void drawIcons() {
        // Returns at once when there are no items, so the views keep the plain layout image set in
        // addViews.
        List<ItemState> states = settings.getItems();
        // Each drawn item is removed through the iterator, so the next view carries on from the
        // first item not yet drawn. With a 4-slot layout, 6 items and 2 views, the first view
        // draws items 0–3 and the second draws items 4–5.
        Iterator<ItemState> iter = states.iterator();
        if (!iter.hasNext())
            return;

        int iconId = AppUtils2.getResourceIdAt(getActivity(), 2130837567,
                                               getStepHost().userId, false, stepIndex - 1);
        List<Point> points = pointsByIcon.get(iconId);
        if (points == null)
            return;
        Resources res = getActivity().getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only reads the raw pixel size; the second decode below is
        // density-scaled, and the ratio between them scales the slot coordinates.
        options.inJustDecodeBounds = true;
        options.inScaled = false;
        BitmapFactory.decodeResource(res, iconId, options);
        Bitmap baseBitmap = BitmapFactory.decodeResource(res, iconId);

        for (ImageView view : views) {
            Bitmap bitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), baseBitmap.getConfig());
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(baseBitmap, new Matrix(), null);

            float scaleX = 1, scaleY = 1;
            if (options.outWidth > 0)
                scaleX = (float) canvas.getWidth() / options.outWidth;
            if (options.outHeight > 0)
                scaleY = (float) canvas.getHeight() / options.outHeight;
            // Icons are 24 raw pixels square after scaling. For example, a raw width of 264
            // decoded at 528 gives scaleX 2, icons 48 wide, and the slot at x 132 starts at 264 -
            // 24 = 240.
            int w = (int) (24 * scaleX);
            int h = (int) (24 * scaleY);

            for (Point point : points) {
                // Views after the items run out still get a fresh copy of the base image with no
                // icons on it.
                if (!iter.hasNext())
                    break;
                ItemState state = iter.next();
                iter.remove();
                // state.iconIndex has to lie within the typed array read in onViewCreated.
                int iconResId = iconIds[state.iconIndex];
                Bitmap icon = BitmapFactory.decodeResource(res, iconResId);
                int left = (int) (point.x * scaleX) - w / 2;
                int top = (int) (point.y * scaleY) - h / 2;

                canvas.drawBitmap(icon, null, new Rect(left, top, left + w, top + h), null);
            }
            view.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onToggleItem(int index) {
        ItemFragment.ItemListener listener = getStepHost().listener;
        if (listener != null)
            listener.onToggleItem(index);
        else
            toggleFlag(index);
        // Recounts and redraws after the change, whether the host listener or toggleFlag handled
        // it.
        refreshViews();
    }

    private void toggleFlag(int index) {
        ItemState state = settings.getItem(index);
        int flags = state.flags;
        // If every mask bit is already set, it clears them all; otherwise it sets them all. So a
        // two-bit mask with only one bit set ends with both bits set.
        state.flags = (flags & ItemState.flagMask) == ItemState.flagMask ?
                flags & ~ItemState.flagMask : flags | ItemState.flagMask;
    }

    @Override
    public void onDestroyView() {
        // The ImageViews go away with the destroyed view hierarchy, so the list is emptied to
        // match.
        views.clear();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTapItem(int index) {
        ItemFragment.ItemListener listener = getStepHost().listener;
        if (listener != null)
            listener.onTapItem(index);
        else
            toggleFlag(index);
        refreshViews();
    }

    /**
     * Only forwarded: with no host listener a selection changes nothing here and nothing is
     * redrawn.
     */
    @Override
    public void onSelectItem(int index) {
        ItemFragment.ItemListener listener = getStepHost().listener;
        if (listener != null)
            listener.onSelectItem(index);
    }

    @Override
    public void onSettingsUpdated(ProfileSettings settings) {
        this.settings = settings;
        StepHostFragment host = getStepHost();
        host.settings = settings;
        if (host.listener != null)
            host.listener.onSettingsChanged(settings);
        drawIcons();
    }

    @Override
    public void onSettingsEdited(ProfileSettings settings) {
        this.settings = settings;
        StepHostFragment host = getStepHost();
        host.settings = settings;
        if (host.listener != null)
            host.listener.onSettingsChanged(settings);
    }
}

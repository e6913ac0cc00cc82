package display;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

/** Screen sizes, dp conversion and view state helpers. */
public class DisplayUtils {

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float pxToDp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /** The window's visible area. */
    public static Rect getScreenRect(Activity activity) {
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        if (rect.isEmpty()) {
            rect.set(0, 0, activity.getResources().getDisplayMetrics().widthPixels,
                    activity.getResources().getDisplayMetrics().heightPixels);
        }
        return rect;
    }

    public static int getScreenHeight(Activity activity) {
        return getScreenRect(activity).height();
    }

    /**
     * The largest text size (px) at which text fits the view's inner width, capped at maxSize
     * when maxSize is positive.
     */
    public static float getTextSize(TextView view, String text, float maxSize) {
        Paint paint = new Paint(view.getPaint());
        float width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        float measured = paint.measureText(text);
        float size = measured > 0 ? paint.getTextSize() * width / measured : paint.getTextSize();
        return maxSize > 0 ? Math.min(size, maxSize) : size;
    }

    /** Takes the pressed look off a view when another one is touched. */
    public static void resetView(View view) {
        view.setPressed(false);
    }

    /** Takes the pressed look off every row of a list. */
    public static void clearListFocus(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).setPressed(false);
        }
    }

    /** Draws the view into a PNG file; false when it has no size or the file can't be written. */
    public static boolean saveViewAsImage(ViewGroup view, String path) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        } finally {
            bitmap.recycle();
        }
    }
}

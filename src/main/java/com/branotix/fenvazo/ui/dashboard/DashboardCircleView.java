/*
 * A circular dashboard gauge: a shaded outer ring, a filled inner circle split into an upper and a
 * lower half, and a progress arc. The constructor reads icons and a text from styled attributes
 * and computes every layout rectangle once, from fixed dp sizes rather than from the view's
 * measured size. onDraw picks what to show by priority. A center icon replaces both halves.
 * Otherwise topText or the upper icon goes on top, and middleText, the bottom icon or the
 * percentage goes below a divider. The setters only store values that the next onDraw reads.
 */
package com.branotix.fenvazo.ui.dashboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.branotix.fenvazo.R;

import display.DisplayUtils;

//
// 上段・下段にアイコンやテキストを表示する円形の進捗ビュー
//
public class DashboardCircleView extends View {

	private final static String TAG = DashboardCircleView.class.getSimpleName();

	/**
	 * Width of the outer shaded ring; each shading layer is drawn one pixel narrower than the one
	 * before.
	 */
	private int ringWidth;
	private final Paint arcPaint;

	/**
	 * All of these rectangles are fixed in the constructor and never resized, so the drawing keeps
	 * its dp size whatever the view's bounds are.
	 */
	private final RectF arcRect;
	private final RectF innerRect;
	private final RectF upperRect;
	private final RectF lowerRect;
	private final RectF iconRect;
	private final RectF lowerTextRect;
	private final RectF upperTextRect;
	private final RectF textRectBackup;

	/**
	 * Sweep of the progress arc in degrees, measured clockwise from the top of the circle.
	 */
	private float angle;
	/**
	 * One ring layer per entry; the array length also sets how much narrower the final white ring
	 * is.
	 */
	private int[] shadeColors;

	private final static int CIRCLE_FILL_COLOR = Color.parseColor("#FF69CD37");
	private final static int ARC_COLOR = Color.parseColor("#FF5BC7F8");

	private String topText = null;
	private String middleText = null;
	/**
	 * Drawn in the lower half only when there is no center icon, no middleText and no bottom icon.
	 */
	private String percentageText = "0%";

	private Drawable upperIcon;
	private Drawable centerIcon;
	private Drawable bottomIcon;

	public DashboardCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.idList32);


		// Each attribute is read in its own try, so a failure leaves only that field null. The
		// indices are 3 for upper, 2 for center, 0 for bottom and 1 for the middle text.
		try {
			upperIcon = array.getDrawable(3);
		} catch (Exception e) {

		}

		try {
			centerIcon = array.getDrawable(2);
		} catch (Exception e) {

		}

		try {
			bottomIcon = array.getDrawable(0);
		} catch (Exception e) {

		}

		try {
			// getText returns null for an absent attribute, and the resulting exception is
			// swallowed, so middleText stays null.
			middleText = array.getText(1).toString();
		} catch (Exception e) {

		}

		// The arc stroke width doubles as the padding of arcRect, so the stroke is not clipped at
		// the view edge.
		int backgroundArcWidth = (int) DisplayUtils.dpToPx(10, getContext());
		ringWidth = (int) DisplayUtils.dpToPx(12, getContext());

		// 進捗の弧を描くペイント
		arcPaint = new Paint();
		arcPaint.setAntiAlias(true);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(backgroundArcWidth);

		shadeColors = new int[] { Color.parseColor("#C0C0C0"),
				Color.parseColor("#D0D0D0"),
				Color.parseColor("#DDDDDD"),
				Color.parseColor("#E0E0E0"),
				Color.parseColor("#EAEAEA"),
				Color.parseColor("#ECECEC"),
				Color.parseColor("#ECECEC"),
				Color.parseColor("#EFEFEF"),
				Color.parseColor("#EFEFEF"),
				Color.parseColor("#F3F3F3"),
				Color.parseColor("#F0F0F0"),
				Color.parseColor("#F6F6F6"),
				Color.parseColor("#F8F8F8"),
				Color.parseColor("#F8F8F8")};

		arcPaint.setColor(ARC_COLOR);

		// 基本矩形
		float baseSize = DisplayUtils.dpToPx(140, getContext());
		float arcPadding = backgroundArcWidth;
		float arcsize = baseSize - arcPadding;
		// In dp, the base of 140 and padding of 10 give an arcRect from 10 to 130, 120 wide.
		arcRect = new RectF(arcPadding, arcPadding, arcsize, arcsize);

		// インナ
		innerRect = new RectF(arcRect);
		float insetSize = DisplayUtils.dpToPx(16, getContext());
		// With the 16 dp inset, the inner circle's box runs from 26 to 114 dp: 88 wide, centered
		// at 70.
		innerRect.inset(insetSize, insetSize);

		// アッパ
		upperRect = new RectF(innerRect);
		// Example in dp: the inset is 88/4 + 8 = 30, giving a 28-wide square from 56 to 84. It is
		// then shifted up by 88/4 = 22, so it spans 34 to 62 vertically.
		insetSize = (upperRect.width() / 4) + DisplayUtils.dpToPx(8, getContext());
		upperRect.inset(insetSize, insetSize);
		upperRect.offset(0, -(innerRect.height() / 4));

		// ロウアー
		lowerRect = new RectF(innerRect);
		insetSize = (lowerRect.width() / 4) + DisplayUtils.dpToPx(8, getContext());
		lowerRect.inset(insetSize, insetSize);
		// Mirror of upperRect, shifted down by 22 dp, so vertically it spans 78 to 106.
		lowerRect.offset(0, (innerRect.height() / 4));

		// アイコン用矩形
		float iconPadding = DisplayUtils.dpToPx(20, getContext());
		iconRect = new RectF(innerRect);
		// In dp: 26 + 20 = 46 to 114 - 20 = 94, a 48-wide square centered in the inner circle.
		iconRect.inset(iconPadding, iconPadding);

		// テキスト
		lowerTextRect = new RectF(innerRect);
		lowerTextRect.top = innerRect.centerY();                            //  内接矩形の中央 y から下側を使う。
		iconPadding = DisplayUtils.dpToPx(16, getContext());
		// In dp the result spans 42 to 98 horizontally (56 wide) and 73 to 106 vertically, after
		// the 5 dp lift below.
		lowerTextRect.inset(iconPadding, DisplayUtils.dpToPx(3, getContext()));
		lowerTextRect.bottom = lowerTextRect.bottom - DisplayUtils.dpToPx(5, getContext());         //　描写域の下端を少し上げる
		// A copy taken after all adjustments, so its width equals lowerTextRect's; middleText is
		// fitted to this width.
		textRectBackup = new RectF(lowerTextRect);

		upperTextRect = new RectF(innerRect);
		upperTextRect.bottom = innerRect.centerY();                            //  内接矩形の中央 y から上側を使う。
		iconPadding = DisplayUtils.dpToPx(16, getContext());
		upperTextRect.inset(iconPadding, DisplayUtils.dpToPx(3, getContext()));
		// In dp, the result spans 42 to 98 horizontally and 34 to 67 vertically.
		upperTextRect.top = upperTextRect.top + DisplayUtils.dpToPx(5, getContext());         // 上矩形には描写域を少し下げる。

		angle = 0;

		// TypedArrayの解放
		array.recycle();
	}

	// ペイントの準備。ストローク設定の簡易版
	private Paint createStrokePaint(int argb, int width) {
		// A new Paint for each call, so settings changed by one drawing step never leak into the
		// next.
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		paint.setColor(argb);
		return paint;
	}

	/**
	 * テキストの描画エリア幅にテキストを収めるようにテキストサイズ変更。
	 */
	private static void fitTextSize(Paint paint, float width, String text) {
		// テキストサイズのとりあえずの設定
		paint.setTextSize(70);

		// 設定後の、テキストの幅を取得
		Rect textBounds = new Rect();
		// Measures at size 70, then scales linearly. Example: bounds 112 px wide at size 70 with a
		// target width of 56 give size 35. The text must measure wider than zero, because its
		// width is the divisor.
		paint.getTextBounds(text, 0, text.length(), textBounds);

		// テキストサイズを描写領域に収めるようにする。
		paint.setTextSize(width * 70 / textBounds.width());

	}

	public float getAngle() {
		return angle;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 外枠の描写
		for (int i = 0; i < shadeColors.length; i++) {
			// Layer i is a full circle of width ringWidth - i with a radial gradient from white to
			// shade i. Each narrower layer is drawn over the wider one, leaving a stepped edge of
			// shades.
			Paint paint = createStrokePaint(Color.parseColor("#FFFFFF"), ringWidth - i);
			paint.setShader(new RadialGradient(arcRect.centerX(), arcRect.centerY(), 360, Color.WHITE, shadeColors[i], Shader.TileMode.CLAMP));
			canvas.drawArc(arcRect, 270, 360, false, paint);
		}
		// After the 14 shades, this final white ring is ringWidth minus 14 pixels wide.
		Paint paint = createStrokePaint(Color.parseColor("#FFFFFF"), ringWidth - shadeColors.length);
		canvas.drawArc(arcRect, 270, 360, false, paint);


		// 内側の円
		paint = createStrokePaint(CIRCLE_FILL_COLOR, 12);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(innerRect.centerX(), innerRect.centerY(), innerRect.width() / 2, paint);

		// Priority for the upper area: the center icon first, then topText, then the upper icon.
		if (centerIcon != null) {

			centerIcon.setBounds((int) iconRect.left, (int) iconRect.top, (int) iconRect.right, (int) iconRect.bottom);
			centerIcon.draw(canvas);

		} else if (topText != null) {

			paint = createStrokePaint(Color.WHITE, 10);
			paint.setStyle(Paint.Style.FILL);
			// Sized from the fixed sample "999%" rather than from topText, so the text size does
			// not change with the content.
			fitTextSize(paint, upperTextRect.width(), "999%");

			Rect textBounds = new Rect();
			paint.getTextBounds(topText, 0, topText.length(), textBounds);
			// drawText takes a baseline position; subtracting the text bounds' exact center puts
			// the text's visual center on the rectangle's center.
			canvas.drawText(topText, upperTextRect.centerX() - textBounds.exactCenterX(), upperTextRect.centerY() - textBounds.exactCenterY(), paint);

		} else {
			if (upperIcon != null) {
				upperIcon.setBounds((int) upperRect.left, (int) upperRect.top, (int) upperRect.right, (int) upperRect.bottom);
				upperIcon.draw(canvas);
			}
		}

		// The lower half and its divider appear only without a center icon, which takes the middle
		// of the circle.
		if (centerIcon == null) {
			// 内側矩形の中央に区切り線を引く(太さ３)
			paint = createStrokePaint(Color.WHITE, 3);
			float verticalIndent = DisplayUtils.dpToPx(10, getContext());
			canvas.drawLine(innerRect.left + verticalIndent, innerRect.centerY(), innerRect.right - verticalIndent, innerRect.centerY(), paint);

			if (middleText != null) {
				paint = createStrokePaint(Color.WHITE, 10);
				paint.setStyle(Paint.Style.FILL);
				// Unlike the percentage, middleText is fitted to its own measured width, so its
				// size depends on its length.
				fitTextSize(paint, textRectBackup.width(), middleText);

				Rect textBounds = new Rect();
				paint.getTextBounds(middleText, 0, middleText.length(), textBounds);
				canvas.drawText(middleText, lowerTextRect.centerX() - textBounds.exactCenterX(), lowerTextRect.centerY() - textBounds.exactCenterY(), paint);
			}

			else if (bottomIcon != null) {
				bottomIcon.setBounds((int) lowerRect.left, (int) lowerRect.top, (int) lowerRect.right, (int) lowerRect.bottom);
				bottomIcon.draw(canvas);
			} else {
				paint = createStrokePaint(Color.WHITE, 10);
				paint.setStyle(Paint.Style.FILL);
				fitTextSize(paint, lowerTextRect.width(), "999%");

				Rect textBounds = new Rect();
				paint.getTextBounds(percentageText, 0, percentageText.length(), textBounds);
				canvas.drawText(percentageText, lowerTextRect.centerX() - textBounds.exactCenterX(), lowerTextRect.centerY() - textBounds.exactCenterY(), paint);
			}

		}

		// 弧を引く
		canvas.drawArc(arcRect, 270, angle, false, arcPaint);
	}

	public void setAngle(float angle) {

		this.angle = angle;
	}

	public void setBottomIcon(int resId) {
		try {
			// If loading fails, the previous bottom icon is kept.
			bottomIcon = getContext().getResources().getDrawable(resId);

		} catch (Exception e) {

		}
	}

	public void setPercentage(int p) {

		// For example, 42 becomes "42%".
		percentageText = String.format("%d%%", p);
	}

	public void setTopText(String text) {
		// Shown above the divider unless a center icon is set; it takes precedence over the upper
		// icon.
		this.topText = text;
	}
}

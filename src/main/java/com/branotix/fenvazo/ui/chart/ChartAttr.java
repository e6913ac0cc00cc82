/*
 * Describes one chart's configuration: a split type (distance or time) and a data type (speed,
 * pace, heart rate, altitude) are combined by toChartType into a ChartType. Each per-chart lookup
 * (axis types, draw style, chart code, auto-scaling, loss strategy, unit conversion) recomputes
 * that ChartType from the two fields on every call, so nothing goes stale when they change. Axis
 * labels are built from those axis types, with precision and units chosen from the inherited
 * metricUnits flag and the visible range. Setting the data or split type rebuilds the title.
 * Parcelling keeps only split type, elapsed, data type and value.
 */
package com.branotix.fenvazo.ui.chart;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.inspect.InspectUtils;

import java.util.List;

import app.training.WorkoutSample;
import logging.Logger;

/**
 * The String.format calls below use the device's default locale, so decimal separators in labels
 * follow it; the annotation silences lint's warning about that.
 */
@SuppressLint("DefaultLocale")
public class ChartAttr extends InspectUtils implements Parcelable {
	private static final String TAG = ChartAttr.class.getSimpleName();
	private static final ChartType DEFAULT_CHART_TYPE = ChartType.SPEED_VS_DISTANCE;
	static final int LINE_COLORS[] = {
	    Color.argb(255, 231,117,99), // red
	    Color.argb(255, 239,195,107), // yellow
	    Color.argb(255, 173,203,115), // green
	    Color.argb(255, 173,203,214), // light blue
	    Color.argb(255, 206,203,206), // gray
	};
	
	/**
	 * Both step tables are in ascending order; TIME_STEPS runs from one second to thirty days.
	 */
	static final double SMALL_STEPS[] = { 1, 2, 3, 4, 5 };
	// Times are in seconds
	static final double TIME_STEPS[] = {
		1 /* sec */, 2, 5, 10, 20, 30, 60 /* 1min */, 120, 300, 600, 15*60, 20*60, 30*60,
		60*60 /* 1hr */, 2*60*60, 5*60*60, 10*60*60, 20*60*60, 24*60*60 /* 1day */ ,2*24*60*60,
		5*24*60*60, 10*24*60*60, 20*24*60*60, 30*24*60*60 };
	
	/**
	 * Seven entries: white first, then the same hues as LINE_COLORS in reverse order, ending in a
	 * darker red.
	 */
	static final int GRADIENT_COLORS[] = {
		Color.WHITE,
		Color.argb(255, 206,203,206), // gray
		Color.argb(255, 173,203,214), // light blue
		Color.argb(255, 173,203,115), // green
		Color.argb(255, 239,195,107), // yellow
		Color.argb(255, 231,117,99), // red
		Color.rgb(220, 85, 68), // dark red
	};

	protected boolean enabled;
	private SplitType splitType;
	String title;
	long elapsed;
	double value;
	private DataType dataType;
	protected boolean needsRedraw;
	protected BaseCanvasView.ValueRange renderMode;
	/**
	 * -1 marks that no update time has been recorded yet.
	 */
	private long lastUpdateTime = -1;
	protected int count;
	List<WorkoutSample> dataPoints;
	protected int offset = 0;
	/**
	 * These static fields are shared by every ChartAttr instance, not held per chart.
	 */
	static long sampleTime;
	
	static double scale;
	static boolean hasUnits;
	static boolean showGrid;
	static boolean metric = false;
	
	/**
	 * Carries a chart value in WorkoutSample's X and Y slots as truncated longs, keeping the exact
	 * doubles in value and nullableValue.
	 */
	public static class DataPoint extends WorkoutSample {
		public double value;
		public Double nullableValue;
		boolean flagged;
		boolean hidden;
		
		public DataPoint(double value, Double nullableValue) {
			super();
			this.setValue(value);
			this.setNullableValue(nullableValue);
		}
		
		
		@Override
		protected DataPoint clone() {
			// The constructor re-derives X and Y from value and nullableValue, but it does not set
			// the two flags, so they are copied by hand.
			DataPoint copy = new DataPoint(this.value, this.nullableValue);
			copy.flagged = flagged;
			copy.hidden = hidden;
			return copy;
		}
		
		void setValue(double value) {
			this.value = value;
			// The cast truncates toward zero, so 12.9 becomes X 12 and -3.7 becomes -3.
			this.setX((long) value);
		}
		
		// A missing value is stored as -10000
		void setNullableValue(Double nullableValue) {
			this.nullableValue = nullableValue;
			// A present value is truncated as well, so 72.6 is stored as Y 72.
			this.setY((nullableValue != null) ? (long) nullableValue.doubleValue() : -10000l);
		}
	}
	
	ChartAttr() {		
	}
	
	// Maps a chart type to its numeric chart code
	static Integer getChartCode(ChartType cType) {
		switch (cType) {
		case ALT_VS_DISTANCE: return 1202;
		case ALT_VS_TIME: return 1102;
		case HRM_VS_DISTANCE: return 1203;
		case HRM_VS_TIME: return 1103;
		case HRM_ZONE: return 0;
		case PACE_VS_DISTANCE: return 1201;
		case PACE_VS_TIME: return 1101;
		case SPEED_VS_DISTANCE: return 1200;
		case SPEED_VS_TIME: return 1100;
		default:
			return null;
		}
	}
	
	// Altitude and heart rate charts are not auto-scaled
	static boolean isAutoScaled(ChartType cType) {
		switch (cType) {
		case ALT_VS_DISTANCE: return false;
		case ALT_VS_TIME: return false;
		case HRM_VS_DISTANCE: return false;
		case HRM_VS_TIME: return false;
		case HRM_ZONE: return true;
		case PACE_VS_DISTANCE: return true;
		case PACE_VS_TIME: return true;
		case SPEED_VS_DISTANCE: return true;
		case SPEED_VS_TIME: return true;
		default:
			return true;
		}		
	}
	
	// Maps a chart type to the style it is drawn with
	static DrawStyle getDrawStyle(ChartType cType) {
		switch (cType) {
		case ALT_VS_DISTANCE:
		case ALT_VS_TIME:
		case HRM_VS_DISTANCE:
		case HRM_VS_TIME:
		case PACE_VS_DISTANCE:
		case PACE_VS_TIME:
		case SPEED_VS_DISTANCE:
		case SPEED_VS_TIME:
			return DrawStyle.POLY_LINE;
		case HRM_ZONE:
			return DrawStyle.VBAR;
		case RUN_CADENCE_VS_TIME:
		case JUMP_ALT_VS_TIME:
		case CYCLING_CADENCE_VS_TIME:
		case RUN_CADENCE_VS_DISTANCE:
		case JUMP_ALT_VS_DISTANCE:
		case CYCLING_CADENCE_VS_DISTANCE:
			return DrawStyle.VPOLY_BAR;
		default:
			return null;
		}
	}
	
	public enum SplitType {
		DISTANCE,
		TIME,
	}
	
	public enum DataType {
		SPEED,
		PACE,
		HEART_RATE,
		ALTITUDE,
		INVALID
	}
	enum ChartType {
		HRM_VS_TIME,
		PACE_VS_TIME,
		SPEED_VS_TIME,
		ALT_VS_TIME,
		RUN_CADENCE_VS_TIME,
		CYCLING_CADENCE_VS_TIME,
		JUMP_ALT_VS_TIME,
		HRM_VS_DISTANCE,
		PACE_VS_DISTANCE,
		SPEED_VS_DISTANCE,
		ALT_VS_DISTANCE,
		RUN_CADENCE_VS_DISTANCE,
		CYCLING_CADENCE_VS_DISTANCE,
		JUMP_ALT_VS_DISTANCE,
		HRM_ZONE,
		INVALID,
	}
	enum ColorScheme {
		FIRST,
		SECOND,
		RAINBOW,
		BACKGROUND,
	}
	static class LabelRange {
		int startIndex;
		int endIndex;
		String startLabel;
		String endLabel;
	}
	
	public enum DrawStyle {
    	POLY_LINE,
    	HBAR,
    	VBAR,
    	VPOLY_BAR,
    	VPOLY_BAR2,
	}
	
	/**
	 * Looks up a label string by resource id.
	 */
	static String getLabel(int stringId) {
		// Delegates to the inherited getStringById.
		return getStringById(stringId);
	}
	
	/**
	 * Picks between the metric and imperial pace-unit strings; buildYLabel uses it for PACE
	 * labels. Returns an empty string when there is no app context.
	 */
	static String getSpeedUnit() {
		if (appContext == null) return "";
        return metricUnits ? appContext.getString(R.string.pace_unit_metric) : appContext.getString(R.string.pace_unit_imperial);
	}
	
	/**
	 * Minutes are not folded into hours, so 3725 seconds gives "62:05".
	 */
	static String formatTime(long s) {
		long m = s/60;
		long rem = s%60;
		return String.format("%02d:%02d", m, rem);
	}
	
	/**
	 * Joins the given unit string and the unit_singular string with a slash.
	 */
	static String formatPerUnit(int stringId) {
		return String.format("%s/%s", appContext.getString(stringId),
				appContext.getString(R.string.unit_singular));
	}
	
	/**
	 * Formats an elapsed time label
	 * @param seconds elapsed time in seconds
	 */
	static String formatDuration(long seconds, double range) {
        long minutes = (seconds / 60) % 60;
        long hours = seconds / 3600;
        String result = "";
        if (hours > 0) {
        	// Hours, minutes
            result = String.format("%d:%02d", hours, minutes);
        } else {
        	// minutes
            result = String.format("%02d", minutes);
        }
        return result;
    }
	
	static String getPercentLabel(double value) {
		if (appContext == null) return "";
		return appContext.getString(R.string.percent);
	}
	
	
	/**
	 * The title depends only on the data type. It is empty when there is no context, when the type
	 * is null, or when it is INVALID.
	 */
	String buildTitle() {
		if (appContext == null) return "";
		DataType dt = getDataType();
		Logger.debug(TAG, "dev bug#69396, getTitle:type=" + dt);
		if (dt == null) return "";
		int resId = 0;
		switch (dt) {
		case ALTITUDE:
			resId = R.string.altitude;
			break;
		case HEART_RATE:
			resId = R.string.heart_rate;
			break;
		 case PACE:
			resId = R.string.pace;
			break;
		case SPEED:
			resId = R.string.speed;
			break;
		default:
			resId =0;
		}
		return (resId != 0) ? appContext.getString(resId) : "";
	}
	
	///////////////////////////////////////////
	// Units conversions
	//
	
	// Available X axes
	enum XAxisType {
		TIME,
		DISTANCE,
		ZONE,
	};
	// Values axes
	enum ValueType {
		SPEED,
		ALTITUDE,
		PACE,
		HRM,
		PERCENTAGE,
		RUN_CADENCE,
		JUMP_ALT,
		CYCLING_CADENCE,
	};
	
	enum LossStrategy {
		CONNECT_LOSS_DATA,
		CONNECT_LOSS_DATA_TO_INFINITE,
		DROP_TO_ZERO,
		KEEP_LOSS,
	};
	
	/**
	 * Every *_VS_DISTANCE type maps to a DISTANCE axis, every *_VS_TIME type to TIME, and HRM_ZONE
	 * to ZONE; INVALID gives null.
	 */
	XAxisType getXType() {
		ChartType cType = getChartType();
		Logger.debug(TAG, "dev, get_xType:cType=" + cType);
		XAxisType result;
		switch (cType) {
		case ALT_VS_DISTANCE:
		case HRM_VS_DISTANCE:
		case PACE_VS_DISTANCE:
		case SPEED_VS_DISTANCE:
		case RUN_CADENCE_VS_DISTANCE:
		case JUMP_ALT_VS_DISTANCE:
		case CYCLING_CADENCE_VS_DISTANCE:
			result = XAxisType.DISTANCE;
			break;
		case ALT_VS_TIME:
		case HRM_VS_TIME:
		case PACE_VS_TIME:
		case SPEED_VS_TIME:
		case RUN_CADENCE_VS_TIME:
		case JUMP_ALT_VS_TIME:
		case CYCLING_CADENCE_VS_TIME:
			result = XAxisType.TIME;
			break;
		case HRM_ZONE: 
			result = XAxisType.ZONE;
			break;
		default:
			result = null;
			break;		
		}
		return result;
	}
	
	/**
	 * Distance values are metres on the metric path (times 0.001 for km) and feet on the imperial
	 * path (divided by 5280 for miles). The range, not the value, sets the precision so that all
	 * ticks on one axis share a format.
	 */
	LabelInfo buildXLabel(long value, double range) {
		String text, unit;
		switch (getXType()) {
		case DISTANCE:
			if (metricUnits) {
				// Example: for a value of 2500, a range of 5000 gives "3", a range of 500 gives
				// "2.5", a range of 50 gives "2.50", and a range of 5 gives "2500" m.
				if (range >= 1000.0) {
					text = String.format("%.0f", value * 0.001);
					unit = getStringById(R.string.km);
				} else if (range >= 100.0) {
					text = String.format("%.1f", value * 0.001);
					unit = getStringById(R.string.km);
				} else if (range >= 10.0) {
					text = String.format("%.2f", value * 0.001);
					unit = getStringById(R.string.km);
				} else {
					text = Long.toString(value);
					unit = getStringById(R.string.m);
				}
			} else {
				// A 1.5 mile split (7920 ft) puts ticks on half miles, which need the decimal.
				if (range >= 5280.0 && range != 7920.0) {
					// Integer division truncates, so a value of 7920 prints "1". With a range of
					// exactly 7920 the next branch prints "1.5" instead.
					text = String.format("%d", value / 5280);
					unit = getStringById(R.string.miles);
				} else if (range >= 528.0) {
					text = String.format("%.1f",  value / 5280.0);
					unit = getStringById(R.string.miles);
				} else if (range >= 52.8) {
					text = String.format("%.2f", value / 5280.0);
					unit = getStringById(R.string.miles);
				} else {
					text = Long.toString(value);
					unit = getStringById(R.string.feet);
				}
			}
			break;
		case TIME:
			text = formatDuration(value, range);
			unit = getStringById(R.string.unit_min);
			break;
		case ZONE:
			text = Long.toString(value);
			unit = "";
			break;
		default:
			text = "not set";
			unit = null;
			break;
		}
		LabelInfo result = new LabelInfo();
		result.unit = unit;
		result.value = text;
		return result;
	}
	
	ValueType getYType() {
		ValueType result;
		ChartType cType = getChartType();
		switch (cType) {
		case ALT_VS_DISTANCE:
		case ALT_VS_TIME:
			result = ValueType.ALTITUDE;
			break;
		case HRM_VS_DISTANCE:
		case HRM_VS_TIME:
			result = ValueType.HRM;
			break;		
		case HRM_ZONE: 
			result = ValueType.PERCENTAGE;
			break;
		case PACE_VS_DISTANCE:
		case PACE_VS_TIME:
			result = ValueType.PACE;
			break;
		case SPEED_VS_DISTANCE:
		case SPEED_VS_TIME:
			result = ValueType.SPEED;
			break;
		case RUN_CADENCE_VS_TIME:
		case RUN_CADENCE_VS_DISTANCE:
			result = ValueType.RUN_CADENCE;
			break;
		case JUMP_ALT_VS_TIME:
		case JUMP_ALT_VS_DISTANCE:
			result = ValueType.JUMP_ALT;
			break;
		case CYCLING_CADENCE_VS_TIME:
		case CYCLING_CADENCE_VS_DISTANCE:
			result = ValueType.CYCLING_CADENCE;
			break;
		default:
			result = null;
		}
		return result;
	}
	
	/**
	 * The range picks decimal places the same way as buildXLabel. Missing values produce no label
	 * at all.
	 */
	LabelInfo buildYLabel(double value, double range) {
		String text = null, unit;
	        // -10000 marks a missing value
	        if (value == (double) -10000) {
		        return null;
		}
		switch  (getYType()) {
		case ALTITUDE:
			text = Long.toString((long)value);
			unit = getLabel(metricUnits ? R.string.m : R.string.feet);
			break;
		case PERCENTAGE:
			// Shown in tenths, truncated, so a value of 853 gives "85".
			text = Long.toString((long)(value/10));
			unit = appContext.getString(R.string.bpm_zone_fmt);
			break;	
		case HRM:
			text = Long.toString((long)value);
			unit = appContext.getString(R.string.bpm);
			break;
		case PACE: 
			// The value is read as seconds, so 330 prints "05:30".
			text = formatTime((long)value);
			unit = getSpeedUnit();
			break;
		case SPEED:
			if (metricUnits) {
				if (range >= 1000.0) {
					text = String.format("%.0f", value * 0.001);
					unit = formatPerUnit(R.string.km);
				} else if (range >= 100.0) {
					text = String.format("%.1f", value * 0.001);
					unit = formatPerUnit(R.string.km);
				} else if (range >= 10.0) {
					text = String.format("%.2f", value * 0.001);
					unit = formatPerUnit(R.string.km);
				} else {
					text = Long.toString((long) value);
					unit = formatPerUnit(R.string.m);
				}
			} else {
				if (range >= 5280.0) {
					// Truncates with no 7920 exception, unlike the X label, so 7920 prints "1".
					text = Long.toString((long) (value / 5280.0));
					unit = formatPerUnit(R.string.miles);
				} else if (range >= 528.0) {
					text = String.format("%.1f",  value / 5280.0);
					unit = formatPerUnit(R.string.miles);
				} else if (range >= 52.8) {
					text = String.format("%.2f", value / 5280.0);
					unit = formatPerUnit(R.string.miles);
				} else {
					text = Long.toString((long) value);
					unit = formatPerUnit(R.string.feet);
				}
			}
			break;
		case RUN_CADENCE:
			text = Long.toString((long)value);
			unit = appContext.getString(R.string.spm);
			break;	
		case JUMP_ALT:
			if (metricUnits) {
				text = Long.toString((long)value);
				unit = appContext.getString(R.string.milimeter);
			} else {
				text = Long.toString((long)value);
				unit = appContext.getString(R.string.inch);
			}
			break;	
		case CYCLING_CADENCE:
			text = Long.toString((long)value);
			unit = appContext.getString(R.string.rpm);
			break;	
		default:
			// The text stays null on this path, and only the unit is set.
			unit = "not set";
			break;
		}
		LabelInfo result = new LabelInfo();
		result.unit = unit;
		result.value = text;
		return result;	
	}
	
	
	/**
	 * Recomputed and logged on every call, so later changes to dataType or splitType take effect
	 * at once.
	 */
	ChartAttr.ChartType getChartType() {
		Logger.debug(TAG,"dev, chartType:mDataType=" + dataType + ",mSplitType=" + splitType);
		return toChartType(splitType, dataType);
	}
	
	ChartAttr.DrawStyle getCurrentDrawStyle() {
		return getDrawStyle(getChartType());
	}
	
	Integer getCurrentChartCode() {
		return getChartCode(getChartType());
	}
	
	boolean isCurrentAutoScaled() {
		return isAutoScaled(getChartType());
	}
	
	/**
	 * Returns INVALID when either argument is null or the data type is INVALID; otherwise each
	 * data type is paired with the split to give one of eight chart types.
	 */
	static ChartType toChartType(SplitType sType, DataType dType) {
		if (dType == null || sType == null) {
			return ChartType.INVALID;
		}
		ChartType result = null;
		switch (dType) {
		case ALTITUDE:
			switch (sType) {
			case DISTANCE:
				result = ChartType.ALT_VS_DISTANCE;
				break;
			case TIME:
				result = ChartType.ALT_VS_TIME;
				break;
			}
			break;
		case HEART_RATE:
			switch (sType) {
			case DISTANCE:
				result = ChartType.HRM_VS_DISTANCE;
				break;
			case TIME:
				result = ChartType.HRM_VS_TIME;
				break;
			}
			break;
		case PACE:
			switch (sType) {
			case DISTANCE:
				result = ChartType.PACE_VS_DISTANCE;
				break;
			case TIME:
				result = ChartType.PACE_VS_TIME;
				break;
			}
			break;
		case SPEED:
			switch (sType) {
			case DISTANCE:
				result = ChartType.SPEED_VS_DISTANCE;
				break;
			case TIME:
				result = ChartType.SPEED_VS_TIME;
				break;
			}
			break;
		case INVALID:
			result = ChartType.INVALID;
			break;
		default:
			result = null;
		}
		return result;
	}
	/**
	 * Always rebuilds the title, even when the type is unchanged.
	 */
	void setDataType(DataType dt) {
		dataType = dt;
		this.title = buildTitle();
	}
	/**
	 * Returns true only when the split type actually changed; setting the same value leaves the
	 * title alone.
	 */
	boolean setSplitType(SplitType st) {
		if (splitType != st) {
			splitType = st;
			this.title = buildTitle();
			return true;
		} else {
			return false;
		}
	}
	DataType getDataType() {
		return dataType;
	}
	/**
	 * Opaque ARGB colour per data type. A null or INVALID type gives 0, which is fully transparent
	 * as an Android colour int.
	 */
	int getDataColor() {
		DataType dt = getDataType();
		if (dt == null) return 0;
		switch (dt) {
		case ALTITUDE:
			return 0xFFFF8A00;
		case HEART_RATE:
			return 0xFFEA4CBF;
		case PACE:
			return 0xFF009DD4;
		case SPEED:
			return 0xFF39B54A;
		default:
			return 0;
		}
	}
	
	/**
	 * Altitude charts use CONNECT_LOSS_DATA, pace and speed use CONNECT_LOSS_DATA_TO_INFINITE, and
	 * all other types, heart rate and INVALID included, keep the loss.
	 */
	LossStrategy getLossStrategy() {
		LossStrategy result;
		ChartType cType = getChartType();
		switch (cType) {
		case ALT_VS_DISTANCE:
		case ALT_VS_TIME:
			result = LossStrategy.CONNECT_LOSS_DATA;
			break;
		case PACE_VS_DISTANCE:
		case PACE_VS_TIME:
		case SPEED_VS_DISTANCE:
		case SPEED_VS_TIME:
			result = LossStrategy.CONNECT_LOSS_DATA_TO_INFINITE;
			break;
		default:
			result = LossStrategy.KEEP_LOSS;
			break;
		}
		return result;
	}
	
	/**
	 * Metric returns the factors 1 and 1. Imperial factors are feet per metre (3.2808399) for
	 * distance axes, speed and altitude; kilometres per mile (1.609344) for pace; and inches per
	 * millimetre (0.0393700787) for jump altitude. Example: 1000 × 3.2808399 ≈ 3280.8.
	 */
	UnitConversion getUnitConversion() {
		if (metricUnits) {
			UnitConversion uc = new UnitConversion();
			uc.distance = 1.0;
			uc.value = 1.0;
			return uc;
		}
		double distance, value;
		switch (getXType()) {
		case DISTANCE:
			distance = 3.2808399;
			break;
		case TIME:
		case ZONE:
			distance = 1.0;
			break;
		default:
			distance = 0.0;
			break;
		}
		switch (getYType()) {
		case SPEED: 
		case ALTITUDE:
			value = 3.2808399;
			break;
		case PACE:
			value = 1.609344;
			break;
		case HRM: 
		case PERCENTAGE:
		case RUN_CADENCE:
		case CYCLING_CADENCE:
			value = 1.0;
			break;
		case JUMP_ALT:
			value = 0.0393700787;
			break;
		default:
			value = 0.0;
			break;
		}
		UnitConversion result = new UnitConversion();
		result.distance = distance;
		result.value = value;
		return result;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Everything else, including
	 * title and dataPoints, keeps its default, so title is null until setDataType runs.
	 */
	private ChartAttr(Parcel in) {
		splitType = (SplitType) in.readSerializable();
		elapsed = in.readLong();
		dataType = (DataType) in.readSerializable();
		value = in.readDouble();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {		
		// The write order must stay in step with the Parcel constructor, or fields will be read
		// back into the wrong slots.
		out.writeSerializable(splitType);
		out.writeLong(elapsed);
		out.writeSerializable(dataType);
		out.writeDouble(value);
	}

	/**
	 * Android locates this public static field by the name CREATOR when it recreates ChartAttr
	 * objects from a Parcel.
	 */
	public static final Parcelable.Creator<ChartAttr> CREATOR = new Parcelable.Creator<ChartAttr>() {
		@Override
		public ChartAttr createFromParcel(Parcel in) {
			return new ChartAttr(in);
		}

		@Override
		public ChartAttr[] newArray(int size) {
			return new ChartAttr[size];
		}
	};
	
	SplitType getSplitType() {
		return splitType;
	}
}

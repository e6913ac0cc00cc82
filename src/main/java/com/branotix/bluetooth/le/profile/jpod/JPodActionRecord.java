package com.branotix.bluetooth.le.profile.jpod;

import ble.BtUtils;
import java.util.ArrayList;
import java.util.List;
import logging.Logger;

/**
 * Action record holding a series of actions such as steps and jumps.
 */
public class JPodActionRecord extends JPodRecord {
	private static final String TAG = JPodActionRecord.class.getSimpleName();
	
	JPodActionRecord(HeadInfo hi) {
		super(hi);
	}
	
	/**
	 * Each action has at least a type and clock time offset relative to the
	 * action record head.
	 *
	 */
	public static class Action {
		public final int type;
		public final long clockUs;
		public final int value;
		public final int arg;
		Action(int type, long clockUs, int value, int arg) {
			this.type = type;
			this.clockUs = clockUs;
			this.value = value;
			// A jump argument of 65535 is stored as -1, so getJumpSteps then returns -1.
			if (type != 3 || arg != 65535) {
				this.arg = arg;
			} else {
				this.arg = -1;
			}
		}
		public int getJumpSteps() {
			return (type == 3) ? toJumpSteps(arg) : -1;
		}
		public int getGotoTarget() {
			return (type == 5) ? arg : -1;
		}
	}
	
	// actions parsed from the record
	private List<Action> actions = new ArrayList<Action>();

	// steps counted per step action; 0 counts as 2
	public final int stepFactor = 0;
	
	/**
	 * Below 20 gives 0 and negative gives -1. Example: 100 gives (int)(1.225 + 0.5) + 3 = 4, and
	 * 20 gives 3.
	 */
	static int toJumpSteps(int jump) {
		int steps;
		if (jump >= 0) {
			if (jump < 20) {
				steps = 0;
			} else {
				float f = (float) jump;

				steps = (int) (0.0001225f * f * f + 0.5);
				steps+=3;
			}
		} else {
			steps = -1;
		}
		return steps;
	}

	public final int getStepCount() {
		int factor = stepFactor;
		if (factor==0) factor = 2;
		return factor * countActionsOfType(2);
	}
	
	/**
	 * Validity depends only on parsed actions, not on the head id.
	 */
	@Override
	public boolean isInvalid() {
		return actions.isEmpty();
	}
	
	@Override
	public String toString() {
		return "{" + super.toString() + ", actions=" + getActionCount() +
				", steps=" + getStepCount() + ", jumps=" + countJumps() + "}";
	}
	
	public Action getAction(int index) {
		if (index>=0 && index<actions.size()) {
			return actions.get(index);
		}
		return null;
	}
	
	/**
	 * Action clocks are offsets from the record head's clock.
	 */
	public final long getActionClockUs(Action a) {
		return getClockUs() + a.clockUs;
	}
	
	public int getActionCount() {
		return actions.size();
	}
	
	public int countActionsOfType(int type) {
		int n = 0;
		for (Action action : actions) {
			if (action.type == type) ++n;
		}
		return n;
	}
	
	public final long getActionAdjustedClockUs(Action a) {
		return convertClock(getActionClockUs(a));
	}

	/**
	 * Returns the number of jump actions.
	 * @return the number of jumps, same as <code>countActionsOfType(3)</code>.
	 */
	public final int countJumps() {
		return countActionsOfType(3);
	}
	
/**
 * Parses the action bytes that follow the 8-byte head and loads up to
 * 120 bytes of them as payload.
 * @return the record, or null if head is not an action record or data is too short.
 */
static JPodActionRecord parseActions(HeadInfo head, byte[] data) {
	if (head == null || head.getType()!=4 ||
			data==null || data.length < 8) {
		return null;
	}

	// Example: 200 bytes of data give 128, and 50 bytes give 50.
	int section = 8 + Math.min(data.length - 8, 120);  // end of saved section

	JPodActionRecord ar = new JPodActionRecord(head);
	ar.loadPayload(data);

	int i = 8;
	long actime = 0;
	// The parameter is at most 255, so the divisor is at least 245. Param 0 gives a tick of 20000.
	long tick = (long) (10000000+0.5) / (500-head.getParam());
	int atype = 2;	// type of the next action
	int atag = -1;	// argument of the next action
	while (i < section) {
		int analog = BtUtils.readUint8(data, i++);
		// Values 1..250 are intervals themselves. 0 is skipped.
		if (analog < 1 || analog > 250) {
			switch (analog) {
				case 251: { // 24-bit interval
						int left = section - i;
						if (left < 3) {
							Logger.warn(TAG, "Parsing Action record error! BAD CA_T24BITS length=" + left);
							// A truncated extension ends parsing and keeps the actions read so
							// far.
							return ar;
						}
						int low = BtUtils.readUint8(data, i++);
						int high = BtUtils.readUint16(data, i);
						i += 2;
						analog = low | high << 8;
					}
					break;
				// 252, 253 and 254 only set the type (and argument) for the next interval. They
				// add no action themselves.
				case 252:
					atype = 4;
					continue;
				case 253:
				case 254: {
						atype = (analog == 253) ? 3 : 5;
						int left = section - i;
						if (left < 2) {
							Logger.warn(TAG, "Parsing Action record error! BAD action tpye=" + atype + " length=" + left);
							return ar;
						}
						atag = BtUtils.readUint16(data, i);
						i += 2;
					}
					continue;
				case 255: // skips two bytes
					i += 2;
					continue;
				default:
					continue;
			}
		}

		// Clocks accumulate, e.g. intervals 10 then 5 with a tick of 20000 give 200000 and 300000.
		actime += analog * tick;
		ar.actions.add(new Action(atype, actime, analog, atag));
		// Type and argument revert to a plain step, so a modifier applies to one action only.
		atype = 2;
		atag = -1;
	}
	return ar;
}

}

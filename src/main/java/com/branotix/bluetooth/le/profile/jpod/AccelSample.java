package com.branotix.bluetooth.le.profile.jpod;

public class AccelSample {
	
	public long rtcClock; // RTC counter time
	public long hostTime;
	public final int[] axes = new int[3]; // signed short axis values

	// Validation
	
	public boolean isValid() {
		// -32768 (0x8000) on any axis marks the sample invalid. So does rtcClock 0, which
		// parseAccel always sets.
		boolean valid = true;
		// x, y, z are invalid if any of values is 0x8000 as signed short
		valid = axes[0] != -32768 && axes[1] != -32768 && axes[2] != -32768; 
		return rtcClock != 0 && valid;
	}

	// Construction/support

	public AccelSample() {}

	public AccelSample(AccelSample another) {
		rtcClock = another.rtcClock;
		hostTime = another.hostTime;
		System.arraycopy(another.axes, 0, axes, 0, axes.length);
	}

	// Equality
	
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		
		if (this == o)
			return true;
		
		if (!(o instanceof AccelSample))
			return false;
		
		AccelSample a = (AccelSample) o;
		if (a.rtcClock != rtcClock)
			return false;
		
		return a.axes[0] == axes[0] && 
				a.axes[1] == axes[1] &&
				a.axes[2] == axes[2];
	}
}

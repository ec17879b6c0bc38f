package com.solrator.identityGuard.mobilesc.sdk.model;

public class RssiThresholdTracker {
	private int belowThresholdCount;
	private int lastValue;
	private int rssiThreshold;

	public RssiThresholdTracker() {
		// -100 is the lowest threshold setRssiThreshold accepts.
		setRssiThreshold(-100);
	}
	
	public RssiThresholdTracker(int threshold) {
		setRssiThreshold(threshold);
	}

	public synchronized int getRssiThreshold() {
		return rssiThreshold;
	}

	public synchronized void setRssiThreshold(int threshold) {
		// An out-of-range threshold is ignored and keeps the previous value and counters. A valid
		// one resets both counters.
		boolean isInvalid = threshold < -100 || threshold > 0;
		if (isInvalid) {
			// invalid so do not set
			return;
		}

		rssiThreshold = threshold;
		// MAX_VALUE marks "no reading yet" for getLastValue.
		lastValue = Integer.MAX_VALUE;
		belowThresholdCount = 0;
	}

	/**
	 * Clamps the reading to -100..0, so -120 becomes -100. Returns true on the third consecutive
	 * reading below the threshold and on each one after. A reading at or above the threshold
	 * resets the count.
	 */
	public synchronized boolean recordValue(short value) {
		value = value < -100 ? -100 : value;	// make sure it is not too small
		value = value > 0 ? 0 : value;			// make sure it is not too large

		lastValue = value;

		if (value < rssiThreshold) {
			++belowThresholdCount;
		}
		else {
			belowThresholdCount = 0;
		}

		return belowThresholdCount >= 3;
	}

	/**
	 * Counts another reading below the threshold if the last value is below it.
	 *
	 * @return true once the count reaches 4, after which the last value is set to -100
	 */
	public synchronized boolean isSustainedDrop() {
		// Shares the counter with recordValue, so calls add onto readings already counted there.
		boolean isBelowThreshold = lastValue < rssiThreshold;

		if (isBelowThreshold) {
			++belowThresholdCount;

			boolean isBiggestDrop = belowThresholdCount >= 4;
			if (isBiggestDrop) {
				// -100 keeps the last value below any threshold except -100 itself.
				lastValue = -100;
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	public synchronized int getLastValue() throws IllegalStateException {
		if (lastValue == Integer.MAX_VALUE) {
			throw new IllegalStateException("No value yet");
		}

		return lastValue;
	}

}

// Stand-in for the device's FM tuner (com.fmtuner.FmTuner): a present tuner that powers on at a
// frequency in the FM band and plays to the headphones or the speaker.
package com.fmtuner;

import android.content.Context;

public class FmTuner {

	// The FM broadcast band, in Hz.
	private static final int BAND_LOW = 87500000;
	private static final int BAND_HIGH = 108000000;

	private static FmTuner sInstance;

	private boolean mPoweredOn;
	private int mFrequency;
	private boolean mSpeakerOutput;

	private FmTuner() {
	}

	public static synchronized FmTuner getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FmTuner();
		}
		return sInstance;
	}

	public boolean isPresent() {
		return true;
	}

	public synchronized boolean powerOn(int frequencyHz) {
		if (frequencyHz < BAND_LOW || frequencyHz > BAND_HIGH) {
			System.out.println("FmTuner: " + frequencyHz + " Hz is outside the FM band");
			return false;
		}
		mPoweredOn = true;
		mFrequency = frequencyHz;
		System.out.println("FmTuner: on at " + frequencyHz + " Hz to the " + (mSpeakerOutput ? "speaker" : "headphones"));
		return true;
	}

	public synchronized void powerOff() {
		mPoweredOn = false;
		System.out.println("FmTuner: off");
	}

	public synchronized boolean isPoweredOn() {
		return mPoweredOn;
	}

	public synchronized int getFrequency() {
		return mFrequency;
	}

	public synchronized void setSpeakerOutput(boolean speaker) {
		mSpeakerOutput = speaker;
		System.out.println("FmTuner: output to the " + (speaker ? "speaker" : "headphones"));
	}

	public synchronized boolean isSpeakerOutput() {
		return mSpeakerOutput;
	}
}

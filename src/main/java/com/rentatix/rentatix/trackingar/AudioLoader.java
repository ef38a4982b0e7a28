/*
 * Declares audio track setup and playback, decode thread start and stop, pointer swapping and
 * sample writing.
 */
package com.rentatix.rentatix.trackingar;

public interface AudioLoader {
	public void initializeAudioTrack (int sampleRateInHz, int nbChannels, String augId);
	public void startAudioTrackPlaying();
	public void startDecodeThread();
	public void stopAndCloseDecodeThread();
	public void swapPointersThreadsafe();
	public int writeSamples(short[] buffer);
	
}

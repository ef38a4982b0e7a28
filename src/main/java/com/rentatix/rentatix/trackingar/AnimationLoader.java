/*
 * Declares what an animation loader exposes: audio track setup, starting and stopping worker
 * threads, playback control, marking the end, waiting for frames, state queries and writing audio
 * samples.
 */
package com.rentatix.rentatix.trackingar;

public interface AnimationLoader {
	public abstract void initializeAudioTrack(boolean hasAudio,
			int sampleRateInHz, int nbChannels);

	public abstract void startThreads();

	public abstract void stop();

	public abstract void startPlaying();

	public abstract void pause();

	public abstract void setEndReached();

	public abstract void doDecoding();

	public abstract void waitForFrames();

	public abstract boolean isPlayingAudio();

	public abstract boolean isDecoding();

	public abstract int writeSamples(short[] buffer);

}

/*
 * Plays streamed 16-bit PCM audio for one augmentation through an AudioTrack, while an
 * AVDecodeThread keeps calling the tracker's decodeAV for the same id. initializeAudioTrack must
 * run first, since it stores the id and creates the track that every later method uses.
 * writeSamples feeds the track and reports its playback head position. swapPointersThreadsafe
 * pauses decoding while the tracker's swapVectorPointers runs with that position. Focus is
 * requested before play and abandoned on close, and focus changes mute, restore or duck the
 * volume.
 */
package com.rentatix.rentatix.trackingar;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;

public class AudioLoaderImpl implements AudioLoader, AudioManager.OnAudioFocusChangeListener{

	private final AudioManager audioManager;

	private static final ALog log = new ALog("audLoad");
	private static final int MUSIC_STREAM = AudioManager.STREAM_MUSIC;

	private AudioTrack audioTrack;
	private AVDecodeThread avDecodeThread;
	
	/**
	 * Set in initializeAudioTrack and null until then, so starting the decode thread earlier would
	 * hand the thread a null id.
	 */
	private String augId;

	public AudioLoaderImpl() {
		log.debug("Into AudioLoaderImpl constructor");
		this.audioManager = ((AudioManager) (AppContext.getAppContext().getSystemService(Context.AUDIO_SERVICE)));
	}

	public void initializeAudioTrack(int sampleRateInHz, int nbChannels,
			String augmentationId) {
		this.augId = augmentationId;

		// Maps the channel count to an output mask: 1 mono, 2 stereo, 4 quad, 5 or 6 to 5.1, and 7
		// or 8 to 7.1. Any other count, such as 3, keeps the default mask.
		int channelConfig = AudioFormat.CHANNEL_OUT_DEFAULT;
		if (nbChannels == 1)
			channelConfig = AudioFormat.CHANNEL_OUT_MONO;
		else if (nbChannels == 2)
			channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
		else if (nbChannels == 4)
			channelConfig = AudioFormat.CHANNEL_OUT_QUAD;
		else if ((nbChannels == 5) || (nbChannels == 6))
			channelConfig = AudioFormat.CHANNEL_OUT_5POINT1;
		else if ((nbChannels == 7) || (nbChannels == 8))
			channelConfig = AudioFormat.CHANNEL_OUT_7POINT1;

		// The buffer is exactly the platform minimum, in bytes, with no extra headroom.
		int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz,
				channelConfig, AudioFormat.ENCODING_PCM_16BIT);

		log.info("Values for input for AudioTrack = (streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode) are "
				+ MUSIC_STREAM
				+ " "
				+ sampleRateInHz
				+ " "
				+ channelConfig
				+ " "
				+ AudioFormat.ENCODING_PCM_16BIT
				+ " " + bufferSize + " " + AudioTrack.MODE_STREAM);

		// In stream mode the samples arrive through repeated write calls rather than one preloaded
		// buffer.
		this.audioTrack = new AudioTrack(MUSIC_STREAM, sampleRateInHz,
				channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
				AudioTrack.MODE_STREAM);

	}

	public void startAudioTrackPlaying() {
		// try to acquire the audio focus for music.
		int res = this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		// When focus is denied the track is muted but still played, so its playback head keeps
		// advancing.
		if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			// could not get audio focus so don't play.
			// muting works just as good as not playing since we would not
			// have the privilege to overrule an active recording stream.
			log.info("request focus failed. Playing silently");
			this.audioTrack.setStereoVolume(0, 0);
		}
		this.audioTrack.play();
	}

	/**
	 * Each call creates and starts a new thread and overwrites the previous reference.
	 */
	public void startDecodeThread () {
		log.debug("In startDecodeThread for AudioLoaderImpl java");
		this.avDecodeThread = new AVDecodeThread(this.augId);
		this.avDecodeThread.start();
	}

	/**
	 * Order matters: set the stop flag, then join so no decodeAV call is still running, then stop
	 * and release the track and give up focus. Any exception from join is swallowed, so the
	 * release still happens.
	 */
	public void stopAndCloseDecodeThread() {
		log
				.debug("In stopAndCloseDecodeThread for AudioLoaderImpl java");
		this.avDecodeThread.stopThread();
		try {
			this.avDecodeThread.join();
		} catch (Exception e) {
			// do nothing
		}
		this.audioTrack.stop();
		this.audioTrack.release();
		this.audioManager.abandonAudioFocus(this);
		log
				.debug("In stopAndCloseDecodeThread: Stopped thread");
	}

	/**
	 * Stops and joins the current thread so no decodeAV call overlaps swapVectorPointers, then
	 * resumes decoding with a new thread.
	 */
	public void swapPointersThreadsafe() {
		log.debug("In swapPointersThreadsafe for AudioLoaderImpl java");

		this.avDecodeThread.stopThread();
		try {
			// wait for the thread to complete so we know it won't be writing
			// any videodata any more
			this.avDecodeThread.join();
		} catch (InterruptedException e) {
			// If interrupted, the swap still proceeds even though the thread may not have ended.
			log.error("Thrown an audio loader exception, ", e);
		}
		log.debug("Suspended avDecodeThread");

		// Passes the track's current playback head position, measured in frames, together with the
		// id.
		AppContext.getAppContext().getTracker()
				.swapVectorPointers(this.audioTrack.getPlaybackHeadPosition(), this.augId);

		log
				.debug("Swapped VectorPointers");
		
		// A fresh instance is needed because a Thread that has finished cannot be started again.
		this.avDecodeThread = new AVDecodeThread(this.augId);
		this.avDecodeThread.start();
		
		log
				.debug("Resumed avDecodeThread");
		
	}

	/**
	 * Error codes from write are only logged, not thrown. The value returned is the playback head
	 * position in frames, not the count written. For example, a stereo buffer of 1024 shorts adds
	 * 512 frames.
	 */
	public int writeSamples(short[] buffer) {
		int retVal = audioTrack.write(buffer, 0, buffer.length);
		if (retVal == AudioTrack.ERROR_INVALID_OPERATION) {
			log.error("Invalid operation, audioTrack not properly initialised");
		} else if (retVal == AudioTrack.ERROR_BAD_VALUE) {
			log.error("Bad value, audioTrack parameters don't resolve to valid data and indexes");
		}
		return this.audioTrack.getPlaybackHeadPosition();
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Each case first checks that the track exists and is initialized. Full and transient loss
		// both mute, gain restores full volume, and a duckable loss lowers both channels to 0.1.
		// Any other code is ignored.
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_LOSS:
			// someone else wants to access the audio device, mute
			if (this.audioTrack != null && this.audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				this.audioTrack.setStereoVolume(0, 0);
			}
			break;
		case AudioManager.AUDIOFOCUS_GAIN:
			// someone else just stopped using the audio device
			if (this.audioTrack != null && this.audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				this.audioTrack.setStereoVolume(1, 1);
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			// for a transient loss we mute
			if (this.audioTrack != null && this.audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				this.audioTrack.setStereoVolume(0, 0);
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			// Lost focus for a short time, but we may keep playing
			// with a lowered volume
			if (this.audioTrack != null && this.audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				this.audioTrack.setStereoVolume(0.1f, 0.1f);
			}
			break;
		default:
			break;
		}
	}
}

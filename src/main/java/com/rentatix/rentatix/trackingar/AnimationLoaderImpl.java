package com.rentatix.rentatix.trackingar;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.interfaces.TrackerInterface;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Decoding and frame loading synchronize on this object, so the tracker's animation calls never
 * run at the same time; audioTrack state is guarded separately by audioTrackLock.
 */
public class AnimationLoaderImpl implements AnimationLoader, AudioManager.OnAudioFocusChangeListener {

	private final AudioManager audioManager;

	private static final ALog log = new ALog("animLoad");
	private static final int MUSIC_STREAM = AudioManager.STREAM_MUSIC;

	private AudioTrack audioTrack;
	private ScheduledExecutorService executor;
	private Thread animDecodeThread;

	// if true, the decoding and frame loading threads finish their work.
	private boolean shouldStop = false;

	// if true, isDecoding is true -> decoding in progress
	private boolean decoding = false;

	// After we reached the end of the video an object will return without
	// decoding of new frames.
	private boolean reachedEnd = false;

	// if hasAudio is false, no audio will be played.
	private boolean hasAudio = false;

	// counts how many audio frames have been written to the audiotrack since
	// it was created.
	private int framesAddedBeforePlay = 0;

	private final Object isDecodingLock = new Object();
	private final Object audioTrackLock = new Object();

	public AnimationLoaderImpl() {
		log.debug("Into AnimationLoaderImpl constructor");
		this.audioManager = ((AudioManager) (AppContext.getAppContext().getSystemService(Context.AUDIO_SERVICE)));
	}

	/**
	 * Initializes the audio framework. If you don't want to play audio, you can
	 * call it with <code>hasAudio = false</code> and the other arguments can
	 * have any vallue.
	 * 
	 * @param hasAudio
	 *            If true, audio will be played.
	 * @param sampleRateInHz
	 *            Sample rate in Hertz.
	 * @param nbChannels
	 *            Number of channels in stream.
	 */
	public void initializeAudioTrack(boolean hasAudio, int sampleRateInHz, int nbChannels) {
		log.debug("Into AnimationLoaderImpl initializeAudioTrack, hasAudio: " + hasAudio);
		this.hasAudio = hasAudio;
		// With hasAudio false no track is built, so isPlayingAudio stays false and the audio
		// methods do nothing, except writeSamples, which has no such check.
		if (hasAudio) {
			int channelConfig = AudioFormat.CHANNEL_OUT_DEFAULT;
			// Any other channel count, such as 3 or more than 8, keeps CHANNEL_OUT_DEFAULT.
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

			// Twenty times the minimum buffer lets many frames be written before play() starts,
			// e.g. a 4096-byte minimum gives 81920 bytes.
			int bufferSize = 20 * AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

			log.info("Values for input for AudioTrack = (streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode) are "
					+ MUSIC_STREAM
					+ " "
					+ sampleRateInHz
					+ " "
					+ channelConfig
					+ " "
					+ AudioFormat.ENCODING_PCM_16BIT
					+ " " + bufferSize + " " + AudioTrack.MODE_STREAM);

			// writeSamples may be running on another thread, so the counter reset and the new
			// track are swapped in under the same lock.
			synchronized (audioTrackLock) {
				framesAddedBeforePlay = 0;
				audioTrack = new AudioTrack(MUSIC_STREAM, sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
						bufferSize, AudioTrack.MODE_STREAM);
			}
		}
	}

	/**
	 * Starts the threads that decode the audio and video. Before the content
	 * is ready to be played, you still need to wait for the frames to be
	 * loaded. To do this after calling this method, call <code>waitForFrames()</code>.
	 * Afterwards call <code>startPlaying()</code> so that the audio playback
	 * starts.
	 */
	public void startThreads() {

		// Clears the flags left by an earlier stop() or end of video so the same instance can be
		// started again.
		synchronized (this) {
			this.shouldStop = false;
			this.reachedEnd = false;
		}

		this.animDecodeThread = new Thread() {
			public void run() {
				doDecoding();
			}
		};

		this.animDecodeThread.start();

		// also start the thread that will check for new video and audio
		// frames...
		this.executor = Executors.newSingleThreadScheduledExecutor();
		Runnable loadFramesIntoAug = new Runnable() {
			public void run() {
				TrackerInterface tracker = AppContext.getAppContext().getTracker();
				// Holding this lock keeps frame insertion from running while the decoder or stop()
				// works on the tracker.
				synchronized (AnimationLoaderImpl.this) {

					if (shouldStop) {
						return;
					} else {
						// The result of this check is ignored; the call is made only for its side
						// effect of inserting frames.
						if (tracker.insertAnimFramesIntoAug() && !reachedEnd)
							;
					}
				}
			}

		};

		// start immediately and check for videoframes every 250ms
		this.executor.scheduleAtFixedRate(loadFramesIntoAug, 0, 250, TimeUnit.MILLISECONDS);
	}

	/**
	 * Stops the decoding, releases the animation resources and stops the
	 * audio. Will only work if threads spawned by <code>startThreads()</code>
	 * were started.
	 */
	public void stop() {
		// Requires startThreads() first; otherwise executor is null and this throws.
		log.info("Into AnimationLoaderImpl stop");
		this.executor.shutdown();

		// The flag is set under the lock so the decoder sees it at its next loop turn.
		synchronized (this) {
			this.shouldStop = true;
		}

		// busy waiting until the decoding has finished
		while (true) {
			TrackerInterface tracker = AppContext.getAppContext().getTracker();
			synchronized (this) {
				log.info("Into AnimationLoaderImpl stop clearUp");
				if (!isDecoding()) {
					// Done while holding the lock, so a scheduled frame load still running cannot
					// touch the resources being released.
					tracker.releaseAnimationResources();
					break;
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// nothing to be done
			}
		}

		synchronized (audioTrackLock) {
			log.info("Into AnimationLoaderImpl audio stop");
			// Audio focus is released only when a track was in use; the track reference is cleared
			// after release().
			if (isPlayingAudio()) {
				audioTrack.stop();
				audioTrack.flush();
				audioTrack.release();
				audioTrack = null;

				// stop audio
				this.audioManager.abandonAudioFocus(this);
				this.framesAddedBeforePlay = 0;
			}
		}
	}

	/**
	 * Starts the audio playback.
	 */
	public void startPlaying() {
		synchronized (audioTrackLock) {
			log.info("Into AnimationLoaderImpl startPlaying sync, framesAddedBeforePlay: " + framesAddedBeforePlay);
			if (isPlayingAudio()) {

				// try to acquire the audio focus for music.
				int res = this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);

				// On refusal the track still plays, muted, so the playback head keeps moving and
				// frames stay in time with it.
				if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				{
					log.info("request focus failed. Playing silently");
					// could not get audio focus so don't play.
					// muting works just as good as not playing since we would
					// not
					// have the privilege to overrule an active recording stream.
					this.audioTrack.setStereoVolume(0, 0);
				}

				this.audioTrack.play();
			}
		}
	}

	/**
	 * Pauses the audio playback.
	 */
	public void pause() {
		synchronized (audioTrackLock) {
			if (isPlayingAudio()) {
				audioTrack.pause();
			}
		}
	}

	/**
	 * Sets the reachedEnd flag. Make sure that <code>waitForFrames()</code> is 
	 * called after a call of this method. Otherwise it is not guaranteed that
	 * all frames will be played.
	 */
	public void setEndReached() {
		synchronized (this) {
			this.reachedEnd = true;
		}
	}

	/**
	 * This method is called automatically in a thread spawned by
	 * <code>startThreads()</code>. If for whatever reason one want to either
	 * not use the <code>startThreads()</code> method, or in cases where one
	 * wants to control the order in which the threads are started
	 * <code>doDecoding()</code> can be called directly.
	 */
	public void doDecoding() {
		// Set before the loop so stop() waits even if it is called right after this thread starts.
		synchronized (isDecodingLock) {
			this.decoding = true;
		}
		while (true) {
			TrackerInterface tracker = AppContext.getAppContext().getTracker();
			int timeToSleep;
			synchronized (this) {
				if (this.shouldStop) {
					synchronized (isDecodingLock) {
						this.decoding = false;
					}
					return;
				}
				// Asks for up to 3 frames; the returned value is the number of milliseconds to
				// sleep, and 0 means loop again at once.
				timeToSleep = tracker.decodeNextAnimFramesIfNeeded(3);
				// End of video is checked after the last decode, so the frames decoded then are
				// kept for stop() to release.
				if (this.reachedEnd) {
					// return, the resources are released by stop()...
					synchronized (isDecodingLock) {
						this.decoding = false;
					}
					return;
				}
			}
			// sleep outside the synchronized block...
			if (timeToSleep != 0) {
				try {
					Thread.sleep(timeToSleep);
				} catch (InterruptedException e) {
					// nothing to be done...
				}
			}
		}
	}

	/**
	 * Blocks until the needed amount of frames is decoded.
	 */
	public void waitForFrames() {
		while (true) {
			TrackerInterface tracker = AppContext.getAppContext().getTracker();
			synchronized (this) {
				// reachedEnd is passed on so the tracker can accept fewer frames near the end of
				// the video.
				if (tracker.haveGotEnoughAnimFrames(this.reachedEnd)) {
					break;
				}
			}
			// Polls every 100ms with no timeout; returns only once the tracker reports enough
			// frames.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// nothing to be done
			}
		}
	}

	/**
	 * Returns true if an audio track exists and audio is to be played.
	 */
	public boolean isPlayingAudio() {
		// This is false after stop(), since the released track reference is cleared.
		return this.audioTrack != null && this.hasAudio;
	}

	/**
	 * Returns true if decoding of audio and video is in process.
	 */
	public boolean isDecoding() {
		synchronized (this.isDecodingLock) {
			return this.decoding;
		}
	}

	/**
	 * Writes an audio frame to the audio track.
	 * 
	 * @param audioFrame
	 *            The data of the audio frame.
	 * @return The playback head position of the audio track.
	 */
	public int writeSamples(short[] audioFrame) {
		synchronized (audioTrackLock) {
			// count the new frame
			this.framesAddedBeforePlay += 1;
			// Needs an audio track; with hasAudio false audioTrack is null and this throws.
			int retVal = audioTrack.write(audioFrame, 0, audioFrame.length);
			if (retVal == AudioTrack.ERROR_INVALID_OPERATION) {
				log.error("Invalid operation, audioTrack not properly initialised");
			} else if (retVal == AudioTrack.ERROR_BAD_VALUE) {
				log.error("Bad value, audioTrack parameters don't resolve to valid data and indexes");
			}
			return audioTrack.getPlaybackHeadPosition();
		}
	}

	/**
	 * Runs on the audio manager's callback thread without audioTrackLock; the state check skips
	 * tracks that failed to initialize.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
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
				// Ducking lowers the volume to one tenth instead of muting.
				this.audioTrack.setStereoVolume(0.1f, 0.1f);
			}
			break;
		default:
			break;
		}
	}
}

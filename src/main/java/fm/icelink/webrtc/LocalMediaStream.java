package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.Delegate;
import fm.Log;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;

public class LocalMediaStream extends MediaStream {

	private boolean _initialized = false;

	private SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider> _createAudioRenderProvider;
	private SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> _createVideoRenderProvider;
	private SingleAction<AudioDeviceNumberChangedArgs> _onAudioDeviceNumberChanged;
	private SingleAction<AudioCaptureLevelArgs> _onAudioLevel;
	private SingleAction<LocalMediaStream> _onAudioPaused;
	private SingleAction<LocalMediaStream> _onAudioResumed;
	private SingleAction<VideoDeviceNumberChangedArgs> _onVideoDeviceNumberChanged;
	private SingleAction<LocalMediaStream> _onVideoPaused;
	private SingleAction<LocalMediaStream> _onVideoPreviewMuted;
	private SingleAction<LocalMediaStream> _onVideoPreviewUnmuted;
	private SingleAction<LocalMediaStream> _onVideoResumed;

	private VideoSource _defaultVideoSource;
	private LayoutScale _defaultVideoScale;
	private LayoutScale _defaultVideoPreviewScale;

	/**
	 * Gets or sets the audio capture provider.
	 *
	 * @param value The new audio capture provider.
	 */
	private AudioCaptureProvider __audioCaptureProvider;
	public AudioCaptureProvider getAudioCaptureProvider() {
		return __audioCaptureProvider;
	}

	/**
	 * The old provider is detached before the field changes, so it no longer forwards level or
	 * device events into this stream. Null is accepted and simply leaves no provider attached.
	 */
	public void setAudioCaptureProvider(AudioCaptureProvider value) {
		detachAudioEvents(__audioCaptureProvider);
		__audioCaptureProvider = value;
		attachAudioEvents(__audioCaptureProvider);
	}

	/**
	 * Gets or sets the video capture provider.
	 *
	 * @param value The new video capture provider.
	 */
	private VideoCaptureProvider __videoCaptureProvider;
	public VideoCaptureProvider getVideoCaptureProvider() {
		return __videoCaptureProvider;
	}

	/**
	 * The video provider is swapped the same way as the audio one: detach the old, then attach the
	 * new. Only device-number events are forwarded for video.
	 */
	public void setVideoCaptureProvider(VideoCaptureProvider value) {
		detachVideoEvents(__videoCaptureProvider);
		__videoCaptureProvider = value;
		attachVideoEvents(__videoCaptureProvider);
	}

	/**
	 * Gets or sets the delegate responsible for creating audio rendering providers per remote media stream
	 * track.
	 *
	 * @param value The audio render provider creation delegate.
	 */
	public SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider> getCreateAudioRenderProvider() {
		return _createAudioRenderProvider;
	}

	public void setCreateAudioRenderProvider(SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider> value) {
		_createAudioRenderProvider = value;
	}

	/**
	 * Gets or sets the delegate responsible for creating video rendering providers per remote media stream
	 * track.
	 *
	 * @param value The video render provider creation delegate.
	 */
	public SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> getCreateVideoRenderProvider() {
		return _createVideoRenderProvider;
	}

	public void setCreateVideoRenderProvider(SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> value) {
		_createVideoRenderProvider = value;
	}

	/**
	 * Default video source for the default render provider rendering video for this
	 * stream.
	 */
	public VideoSource getDefaultVideoSource() {
		return _defaultVideoSource;
	}

	public void setDefaultVideoSource(VideoSource value) {
		_defaultVideoSource = value;
	}

	/**
	 * Default scaling mode for the default render provider for this video stream.
	 */
	public LayoutScale getDefaultVideoScale() {
		return _defaultVideoScale;
	}

	public void setDefaultVideoScale(LayoutScale value) {
		_defaultVideoScale = value;
	}

	/**
	 * Default scaling mode for the default render provider when rendering a video preview
	 * of this video stream.
	 */
	public LayoutScale getDefaultVideoPreviewScale() {
		return _defaultVideoPreviewScale;
	}

	public void setDefaultVideoPreviewScale(LayoutScale value) {
		_defaultVideoPreviewScale = value;
	}

	/**
	 * Occurs when audio device number has changed.
	 *
	 * @param value The event listener to add.
	 * @return The event listener that was added.
	 */
	public SingleAction<AudioDeviceNumberChangedArgs> addOnAudioDeviceNumberChanged(SingleAction<AudioDeviceNumberChangedArgs> value) {
		_onAudioDeviceNumberChanged = Delegate.combine(_onAudioDeviceNumberChanged, value);
		return value;
	}

	/**
	 * Occurs when an audio level is available.
	 *
	 * @param value The event listener to add.
	 * @return The event listener that was added.
	 */
	public SingleAction<AudioCaptureLevelArgs> addOnAudioLevel(SingleAction<AudioCaptureLevelArgs> value) {
		_onAudioLevel = Delegate.combine(_onAudioLevel, value);
		return value;
	}

	/**
	 * Occurs when the audio capture provider has paused.
	 *
	 * @param value The event listener to add.
	 * @return The event listener that was added.
	 */
	public SingleAction<LocalMediaStream> addOnAudioPaused(SingleAction<LocalMediaStream> value) {
		_onAudioPaused = Delegate.combine(_onAudioPaused, value);
		return value;
	}

	/**
	 * Occurs when the audio capture provider has resumed.
	 *
	 * @param value The event listener to add.
	 * @return The event listener that was added.
	 */
	public SingleAction<LocalMediaStream> addOnAudioResumed(SingleAction<LocalMediaStream> value) {
		_onAudioResumed = Delegate.combine(_onAudioResumed, value);
		return value;
	}

	/**
	 * Occurs when video device number has changed.
	 *
	 * @param value The event listener to add.
	 * @return The event listener that was added.
	 */
	public SingleAction<VideoDeviceNumberChangedArgs> addOnVideoDeviceNumberChanged(SingleAction<VideoDeviceNumberChangedArgs> value) {
		_onVideoDeviceNumberChanged = Delegate.combine(_onVideoDeviceNumberChanged, value);
		return value;
	}

	/**
	 * Occurs when the video capture provider has paused.
	 *
	 * @param value The event listener to add.
	 * @return The event listener that was added.
	 */
	public SingleAction<LocalMediaStream> addOnVideoPaused(SingleAction<LocalMediaStream> value) {
		_onVideoPaused = Delegate.combine(_onVideoPaused, value);
		return value;
	}

	/**
	 * Occurs when the video capture provider has muted its preview.
	 *
	 * @param value The event listener to add.
	 * @return The event listener that was added.
	 */
	public SingleAction<LocalMediaStream> addOnVideoPreviewMuted(SingleAction<LocalMediaStream> value) {
		_onVideoPreviewMuted = Delegate.combine(_onVideoPreviewMuted, value);
		return value;
	}

	/**
	 * Occurs when the video capture provider has unmuted its preview.
	 *
	 * @param value The event listener to add.
	 * @return The event listener that was added.
	 */
	public SingleAction<LocalMediaStream> addOnVideoPreviewUnmuted(SingleAction<LocalMediaStream> value) {
		_onVideoPreviewUnmuted = Delegate.combine(_onVideoPreviewUnmuted, value);
		return value;
	}

	/**
	 * Occurs when the video capture provider has resumed.
	 *
	 * @param value The event listener to add.
	 * @return The event listener that was added.
	 */
	public SingleAction<LocalMediaStream> addOnVideoResumed(SingleAction<LocalMediaStream> value) {
		_onVideoResumed = Delegate.combine(_onVideoResumed, value);
		return value;
	}

	/**
	 * Exceptions thrown by this stream's listeners are swallowed here so they never propagate back
	 * into the capture provider that raised the event.
	 */
	private SingleAction<AudioCaptureLevelArgs> _raiseOnAudioLevelEvent = new SingleAction<AudioCaptureLevelArgs>() {
		public void invoke(AudioCaptureLevelArgs e) {
			try {
				raiseOnAudioLevel(e);
			}
			catch (java.lang.Exception ex) { }
		}
	};

	/**
	 * Listener exceptions are swallowed so that a failing listener cannot disturb the audio
	 * provider's device-change handling.
	 */
	private SingleAction<AudioDeviceNumberChangedArgs> _raiseOnAudioDeviceNumberChangedEvent = new SingleAction<AudioDeviceNumberChangedArgs>() {
		public void invoke(AudioDeviceNumberChangedArgs e) {
			try {
				raiseOnAudioDeviceNumberChanged(e);
			}
			catch (java.lang.Exception ex) { }
		}
	};

	/**
	 * Listener exceptions are swallowed so that a failing listener cannot disturb the video
	 * provider's device-change handling.
	 */
	private SingleAction<VideoDeviceNumberChangedArgs> _raiseOnVideoDeviceNumberChangedEvent = new SingleAction<VideoDeviceNumberChangedArgs>() {
		public void invoke(VideoDeviceNumberChangedArgs e) {
			try {
				raiseOnVideoDeviceNumberChanged(e);
			}
			catch (java.lang.Exception ex) { }
		}
	};

	/**
	 * The handler is removed before it is added so that attaching the same provider again does not
	 * subscribe this stream twice.
	 */
	private void attachAudioEvents(AudioCaptureProvider provider) {
		if (provider != null) {
			provider.removeOnLevel(_raiseOnAudioLevelEvent);
			provider.addOnLevel(_raiseOnAudioLevelEvent);
			provider.removeOnDeviceNumberChanged(_raiseOnAudioDeviceNumberChangedEvent);
			provider.addOnDeviceNumberChanged(_raiseOnAudioDeviceNumberChangedEvent);
		}
	}

	private void attachVideoEvents(VideoCaptureProvider provider) {
		if (provider != null) {
			provider.removeOnDeviceNumberChanged(_raiseOnVideoDeviceNumberChangedEvent);
			provider.addOnDeviceNumberChanged(_raiseOnVideoDeviceNumberChangedEvent);
		}
	}

	private void detachAudioEvents(AudioCaptureProvider provider) {
		if (provider != null) {
			provider.removeOnLevel(_raiseOnAudioLevelEvent);
			provider.removeOnDeviceNumberChanged(_raiseOnAudioDeviceNumberChangedEvent);
		}
	}

	private void detachVideoEvents(VideoCaptureProvider provider) {
		if (provider != null) {
			provider.removeOnDeviceNumberChanged(_raiseOnVideoDeviceNumberChangedEvent);
		}
	}

	/**
	 * Initializes the local media stream.
	 */
	public void initialize() {
		initialize(null);
	}

	/**
	 * Initializes the local media stream with the specified callback.
	 *
	 * @param callback The callback to invoke when initialization has completed.
	 */
	public void initialize(SingleAction<LocalMediaStream> callback) {

		// The flag is set before the callback runs, so the callback may call start() or stop()
		// directly.
		_initialized = true;

		if (callback != null) {
			callback.invoke(this);
		}

	}

	/**
	 * Gets the current audio capture device names. Returns an empty array
	 * if the stream does not have an audio capture provider. You can use this
	 * list to show a menu of available devices.
	 *
	 * @return The current audio capture device names.
	 */
	public String[] getAudioDeviceNames() {
		AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
		// A new empty array is returned rather than null, so callers can take its length without a
		// null check.
		return audioCaptureProvider == null ? new String[0] : audioCaptureProvider.getDeviceNames();
	}

	/**
	 * Gets the current audio capture device number. Returns 0 if the stream
	 * does not have an audio capture provider.
	 *
	 * @return The current audio capture device number.
	 */
	public int getAudioDeviceNumber() {
		AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
		// 0 is returned with no provider, which is indistinguishable from device 0 on a real
		// provider.
		return audioCaptureProvider == null ? 0 : audioCaptureProvider.getDeviceNumber();
	}

	/**
	 * Gets a value which indicates if the local media stream audio source has been paused.
	 *
	 * @return A value which indicates if the local media stream audio source has been paused.
	 */
	public boolean getAudioIsPaused() {
		AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
		// With no provider, this reports not paused, so pause and resume both do nothing and
		// return false.
		return (audioCaptureProvider != null && !audioCaptureProvider.getIsRunning());
	}

	/**
	 * Gets the current front-facing video capture device number.
	 *
	 * @return The current front-facing video capture device number.
	 */
	public int getFrontVideoDeviceNumber() {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		return videoCaptureProvider == null ? 0 : videoCaptureProvider.getFrontDeviceNumber();
	}

	/**
	 * Gets the video capture preview frame which will display when the video source is muted.
	 *
	 * @return The video capture preview frame which will display when the video source is muted.
	 */
	public VideoBuffer getMutedVideoFrame() {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		return videoCaptureProvider == null ? null : videoCaptureProvider.getMutedFrame();
	}

	/**
	 * Gets the current rear-facing video capture device number.
	 *
	 * @return The current rear-facing video capture device number.
	 */
	public int getRearVideoDeviceNumber() {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		return videoCaptureProvider == null ? 0 : videoCaptureProvider.getRearDeviceNumber();
	}

	/**
	 * Gets the video capture device names. Returns an empty array if the
	 * stream does not have an video capture provider. You can use this list to
	 * show a menu of available devices.
	 *
	 * @return The video capture device names.
	 */
	public String[] getVideoDeviceNames() {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		return videoCaptureProvider == null ? new String[0] : videoCaptureProvider.getDeviceNames();
	}

	/**
	 * Gets the current video capture device number. Returns 0 if the
	 * stream does not have a video capture provider.
	 *
	 * @return The video capture device number.
	 */
	public int getVideoDeviceNumber() {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		return videoCaptureProvider == null ? 0 : videoCaptureProvider.getDeviceNumber();
	}

	/**
	 * Gets a value which indicates if the local media stream video source has been paused.
	 *
	 * @return A value which indicates if the local media stream video source has been paused.
	 */
	public boolean getVideoIsPaused() {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		// With no provider, this reports not paused, so pauseVideo and resumeVideo return false
		// without acting.
		return (videoCaptureProvider != null && !videoCaptureProvider.getIsRunning());
	}

	/**
	 * Gets a value which indicates if the local media stream video source has been muted.
	 *
	 * @return A value which indicates if the local media stream video source has been muted.
	 */
	public boolean getVideoPreviewIsMuted() {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		// With no provider, this reports not muted, so a toggle attempts muteVideoPreview, which
		// returns false.
		return (videoCaptureProvider != null && videoCaptureProvider.getIsPreviewMuted());
	}

	/**
	 * Mutes the local video preview.
	 *
	 * @return A value which indicates if the local video source preview has been muted.
	 */
	public boolean muteVideoPreview() {

		// attempt to mute preview
		boolean previewMuted = false;
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider != null) {
			// The muted event fires only if the provider reports that the mute succeeded.
			previewMuted = videoCaptureProvider.mutePreview();
		}

		// invoke event if successfully muted
		if (previewMuted) {
			if (_onVideoPreviewMuted != null) {
				_onVideoPreviewMuted.invoke(this);
			}
		}

		// return mute state
		return previewMuted;

	}

	/**
	 * Pause local media stream audio source.
	 *
	 * @return A value indicating if the local media audio source was paused.
	 */
	public boolean pauseAudio() {
		boolean paused = false;

		// get capture provider
		AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();

		// attempt to pause capture
		if (audioCaptureProvider != null && !getAudioIsPaused()) {
			try {
				paused = audioCaptureProvider.stopInternal();
			}
			catch (java.lang.Exception stopInternalException) {
				Log.error("Could not pause audio.", stopInternalException);
			}

			// invoke event if successfully paused
			if (paused) {

				// invoke event
				if (_onAudioPaused != null) {
					_onAudioPaused.invoke(this);
				}

			}
		}

		// return paused state
		return paused;

	}

	/**
	 * Pause local media stream video source.
	 *
	 * @return A value indicating if the local media video source was paused.
	 */
	public boolean pauseVideo() {
		boolean paused = false;

		// get capture provider
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();

		// attempt to pause capture
		if (videoCaptureProvider != null && !getVideoIsPaused()) {
			try {
				paused = videoCaptureProvider.stopInternal();
			}
			catch (java.lang.Exception stopInternalException) {
				Log.error("Could not pause video.", stopInternalException);
			}

			// invoke event if successfully paused
			if (paused) {

				// invoke event
				if (_onVideoPaused != null) {
					_onVideoPaused.invoke(this);
				}

			}
		}

		// return paused state
		return paused;

	}

	final void raiseOnAudioDeviceNumberChanged(AudioDeviceNumberChangedArgs args) {

		if (_onAudioDeviceNumberChanged != null) {
			_onAudioDeviceNumberChanged.invoke(args);
		}

	}

	final void raiseOnAudioLevel(AudioCaptureLevelArgs args) {

		if (_onAudioLevel != null) {
			_onAudioLevel.invoke(args);
		}

	}

	final void raiseOnVideoDeviceNumberChanged(VideoDeviceNumberChangedArgs args) {

		if (_onVideoDeviceNumberChanged != null) {
			_onVideoDeviceNumberChanged.invoke(args);
		}

	}

	/**
	 * The request values are copied into fresh failure args, with this stream and the cause added.
	 * Nothing happens if no failure callback was given.
	 */
	private void raiseStartFailure(LocalStartArgs args, java.lang.Exception exception) {

		// invoke event if specified
		SingleAction<LocalStartFailureArgs> onFailure = args.getOnFailure();
		if (onFailure != null) {

			// create the failure information
			LocalStartFailureArgs failureArgs = new LocalStartFailureArgs();
			failureArgs.setAudio(args.getAudio());
			failureArgs.setAudioDeviceNumber(args.getAudioDeviceNumber());
			failureArgs.setVideo(args.getVideo());
			failureArgs.setVideoDeviceNumber(args.getVideoDeviceNumber());
			failureArgs.setVideoWidth(args.getVideoWidth());
			failureArgs.setVideoHeight(args.getVideoHeight());
			failureArgs.setVideoFrameRate(args.getVideoFrameRate());
			failureArgs.setLocalStream(this);
			failureArgs.setException(exception);

			// invoke callback
			onFailure.invoke(failureArgs);

		}

	}

	/**
	 * The request values are copied into fresh success args, with this stream added. Nothing
	 * happens if no success callback was given.
	 */
	private void raiseStartSuccess(LocalStartArgs args) {

		// invoke event if specified
		SingleAction<LocalStartSuccessArgs> onSuccess = args.getOnSuccess();
		if (onSuccess != null) {

			// create the success information
			LocalStartSuccessArgs successArgs = new LocalStartSuccessArgs();
			successArgs.setAudio(args.getAudio());
			successArgs.setAudioDeviceNumber(args.getAudioDeviceNumber());
			successArgs.setVideo(args.getVideo());
			successArgs.setVideoDeviceNumber(args.getVideoDeviceNumber());
			successArgs.setVideoWidth(args.getVideoWidth());
			successArgs.setVideoHeight(args.getVideoHeight());
			successArgs.setVideoFrameRate(args.getVideoFrameRate());
			successArgs.setLocalStream(this);

			// invoke callback
			onSuccess.invoke(successArgs);

		}

	}

	public void removeOnAudioDeviceNumberChanged(SingleAction<AudioDeviceNumberChangedArgs> value) {
		_onAudioDeviceNumberChanged = Delegate.remove(_onAudioDeviceNumberChanged, value);
	}

	public void removeOnAudioLevel(SingleAction<AudioCaptureLevelArgs> value) {
		_onAudioLevel = Delegate.remove(_onAudioLevel, value);
	}

	public void removeOnAudioPaused(SingleAction<LocalMediaStream> value) {
		_onAudioPaused = Delegate.remove(_onAudioPaused, value);
	}

	public void removeOnAudioResumed(SingleAction<LocalMediaStream> value) {
		_onAudioResumed = Delegate.remove(_onAudioResumed, value);
	}

	public void removeOnVideoDeviceNumberChanged(SingleAction<VideoDeviceNumberChangedArgs> value) {
		_onVideoDeviceNumberChanged = Delegate.remove(_onVideoDeviceNumberChanged, value);
	}

	public void removeOnVideoPaused(SingleAction<LocalMediaStream> value) {
		_onVideoPaused = Delegate.remove(_onVideoPaused, value);
	}

	public void removeOnVideoPreviewMuted(SingleAction<LocalMediaStream> value) {
		_onVideoPreviewMuted = Delegate.remove(_onVideoPreviewMuted, value);
	}

	public void removeOnVideoPreviewUnmuted(SingleAction<LocalMediaStream> value) {
		_onVideoPreviewUnmuted = Delegate.remove(_onVideoPreviewUnmuted, value);
	}

	public void removeOnVideoResumed(SingleAction<LocalMediaStream> value) {
		_onVideoResumed = Delegate.remove(_onVideoResumed, value);
	}

	/**
	 * Resume local media stream audio source.
	 *
	 * @return A value indicating if the local media audio source was resumed.
	 */
	public boolean resumeAudio() {
		boolean resumed = false;

		// get capture provider
		AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();

		// attempt to resume
		if (audioCaptureProvider != null && getAudioIsPaused()) {
			try {
				resumed = audioCaptureProvider.startInternal();
			}
			catch (java.lang.Exception startInternalException) {
				Log.error("Could not resume audio.", startInternalException);
			}

			// invoke event if successfully resumed
			if (resumed) {

				// invoke when started
				if (_onAudioResumed != null) {
					_onAudioResumed.invoke(this);
				}

			}
		}

		// return resumed state
		return resumed;

	}

	/**
	 * Resume local media stream video source.
	 *
	 * @return A value indicating if the local media video source was resumed.
	 */
	public boolean resumeVideo() {
		boolean resumed = false;

		// get capture provider
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();

		// attempt to resume
		if (videoCaptureProvider != null && getVideoIsPaused()) {
			try {
				resumed = videoCaptureProvider.startInternal();
			}
			catch (java.lang.Exception startInternalException) {
				Log.error("Could not resume video.", startInternalException);
			}

			// invoke event if successfully resumed
			if (resumed) {

				// invoke when started
				if (_onVideoResumed != null) {
					_onVideoResumed.invoke(this);
				}

			}
		}

		// return resumed state
		return resumed;

	}

	/**
	 * Sets the audio capture device number.
	 *
	 * @param value The new audio capture device number.
	 *
	 */
	public void setAudioDeviceNumber(int value) {

		// get capture provider
		AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();

		// switch audio capture device
		if (audioCaptureProvider != null) {
			audioCaptureProvider.switchToDeviceNumber(value);
		}

	}

	/**
	 * Sets the muted video capture preview frame.
	 *
	 * @param value The muted video capture preview frame.
	 */
	public void setMutedVideoFrame(VideoBuffer value) {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider != null) {
			videoCaptureProvider.setMutedFrame(value);
		}
	}

	/**
	 * Sets the video capture device number.
	 *
	 * @param value The new video capture device number.
	 */
	public void setVideoDeviceNumber(int value) {

		// get capture provider
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();

		// switch video capture device
		if (videoCaptureProvider != null) {
			videoCaptureProvider.switchToDeviceNumber(value);
		}

	}

	/**
	 * Sets the video parameters on the video capture provider. The
	 * video device must support the specified width and height. A frame
	 * rate of 0 is passed to the capture provider.
	 *
	 * @param width The new video width.
	 *
	 * @param height The new video height.
	 */
	public void setVideoParameters(int width, int height) {
		// A frame rate of 0 is passed through unchanged; how the provider treats 0 is left to the
		// provider.
		setVideoParameters(width, height, 0);
	}

	/**
	 * Sets the video parameters on the video capture provider. The
	 * video device must support the specified width, height and frameRate.
	 *
	 * @param width The new video width.
	 *
	 * @param height The new video height.
	 *
	 * @param frameRate The new video frame rate.
	 */
	public void setVideoParameters(int width, int height, int frameRate) {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider != null) {
			videoCaptureProvider.switchParameters(width, height, frameRate);
		}
	}

	/**
	 * Starts the local media stream.
	 *
	 * @param args The arguments which describe how to start the local media stream.
	 */
	public void start(LocalStartArgs args) throws java.lang.Exception {

		// ensure stream has been initialized
		if (!_initialized) {
			throw new java.lang.Exception("Local media stream must be initialized using Initialize before calling Start.");
		}

		// start audio if necessary
		if (args.getAudio()) {
			startAudio(args);
		} else if (args.getVideo()) {
			startVideo(args);
		} else {
			raiseStartSuccess(args);
		}

	}

	/**
	 * Audio is always started before video: start() enters here whenever audio is requested, and
	 * video is started from startAudioSuccess only after audio capture is running. An audio
	 * failure therefore means video is never attempted, and the caller gets a single failure
	 * callback rather than one per device.
	 */
	private void startAudio(LocalStartArgs args) {
		try {

			// initialize capture
			AudioCaptureInitializeArgs initializeArgs = new AudioCaptureInitializeArgs();
			initializeArgs.setLocalStream(this);
			initializeArgs.setVideo(args.getVideo());
			initializeArgs.setVideoDeviceNumber(args.getVideoDeviceNumber());
			initializeArgs.setVideoWidth(args.getVideoWidth());
			initializeArgs.setVideoHeight(args.getVideoHeight());
			initializeArgs.setVideoFrameRate(args.getVideoFrameRate());
			initializeArgs.setDeviceNumber(args.getAudioDeviceNumber());
			initializeArgs.setClockRate(AudioCodec.getCaptureClockRate());
			initializeArgs.setChannels(AudioCodec.getCaptureChannels());
			// The provider must have been set before start(); if it is null, the resulting
			// exception is caught below and reported as an audio start failure instead of escaping
			// start().
			getAudioCaptureProvider().initializeInternal(initializeArgs);

			// add new track
			super.addAudioTrack(MediaStreamTrack.fromAudioCapture(getAudioCaptureProvider(), true));

			// attempt to start
			if (getAudioCaptureProvider().startInternal()) {
				startAudioSuccess(args);
			} else {
				startAudioFailure(args, new java.lang.Exception("Audio device is unavailable."));
			}

		} catch (java.lang.Exception ex) {
			startAudioFailure(args, ex);
		}
	}

	/**
	 * Any failure, whether thrown or reported by startInternal returning false, tears the stream
	 * down through stop(). Exceptions from stop() are discarded so that the failure callback
	 * always runs and carries the original cause.
	 */
	private void startAudioFailure(LocalStartArgs args, java.lang.Exception ex) {

		// stop local media stream
		try {
			stop();
		} catch (java.lang.Exception stopException) { }

		// raise failure
		raiseStartFailure(args, new java.lang.Exception(StringExtensions.format("Could not access audio device. {0}", ex.getMessage()), ex));

	}

	/**
	 * With both media requested, the success callback is raised only once, from startVideoSuccess
	 * after video has also started. Raising it here too would report success twice.
	 */
	private void startAudioSuccess(LocalStartArgs args) {

		// start video
		if (args.getVideo()) {
			startVideo(args);
		}

		// raise success
		else {
			raiseStartSuccess(args);
		}

	}

	/**
	 * This is reached either directly from start() (video only) or after audio has started. The
	 * audio fields are copied into the init args so the video provider can see the full request.
	 */
	private void startVideo(LocalStartArgs args) {
		try {

			// initialize capture
			VideoCaptureInitializeArgs initializeArgs = new VideoCaptureInitializeArgs();
			initializeArgs.setLocalStream(this);
			initializeArgs.setAudio(args.getAudio());
			initializeArgs.setAudioDeviceNumber(args.getAudioDeviceNumber());
			initializeArgs.setDeviceNumber(args.getVideoDeviceNumber());
			initializeArgs.setWidth(args.getVideoWidth());
			initializeArgs.setHeight(args.getVideoHeight());
			initializeArgs.setFrameRate(args.getVideoFrameRate());
			initializeArgs.setClockRate(VideoCodec.getCaptureClockRate());
			// As with audio, a null video provider throws here and is reported through
			// startVideoFailure rather than to the caller of start().
			getVideoCaptureProvider().initializeInternal(initializeArgs);

			// add new track
			super.addVideoTrack(MediaStreamTrack.fromVideoCapture(getVideoCaptureProvider(), true));

			// attempt to start
			if (getVideoCaptureProvider().startInternal()) {
				startVideoSuccess(args);
			} else {
				startVideoFailure(args, new java.lang.Exception("Video device is unavailable."));
			}

		} catch (java.lang.Exception ex) {
			startVideoFailure(args, ex);
		}
	}

	/**
	 * stop() here also releases the audio provider, so a video failure after audio has started
	 * leaves neither device running.
	 */
	private void startVideoFailure(LocalStartArgs args, java.lang.Exception ex) {

		// stop local media stream
		try {
			stop();
		} catch (java.lang.Exception stopException) { }

		// raise failure
		raiseStartFailure(args, new java.lang.Exception(StringExtensions.format("Could not access video device. {0}", ex.getMessage()), ex));

	}

	private void startVideoSuccess(LocalStartArgs args) {

		// raise success
		raiseStartSuccess(args);

	}

	/**
	 * Stops the local media stream and releases its capture providers, render provider
	 * factories and device change listeners.
	 */
	public void stop() throws java.lang.Exception {

		// ensure stream has been initialized
		if (!_initialized) {
			throw new java.lang.Exception("Local media stream must be initialized using Initialize before calling Stop.");
		}

		// end the stream
		super.end();

		// release capture providers and events
		setAudioCaptureProvider(null);
		setVideoCaptureProvider(null);
		setCreateAudioRenderProvider(null);
		setCreateVideoRenderProvider(null);
		// After this, these two handlers are gone. A provider attached later would be given null
		// for device-number events.
		_raiseOnAudioDeviceNumberChangedEvent = null;
		_raiseOnVideoDeviceNumberChangedEvent = null;

	}

	/**
	 * Toggles audio pause for the local media stream. Will pause if not currently paused, or will resume if currently paused.
	 *
	 * @return A value which indicates if the local media stream audio source has been paused or not.
	 */
	public boolean toggleAudioPause() {
		// This returns the result of whichever operation ran; true means that resume or that pause
		// succeeded.
		return getAudioIsPaused() ? resumeAudio() : pauseAudio();
	}

	/**
	 * Toggles video pause for the local media stream. Will pause if not currently paused, or will resume if currently paused.
	 *
	 * @return A value which indicates if the local media stream video source has been paused or not.
	 */
	public boolean toggleVideoPause() {
		return getVideoIsPaused() ? resumeVideo() : pauseVideo();
	}

	/**
	 * Toggles video preview mute for the local media stream. Will mute if not currently muted, or will unmute if currently muted.
	 *
	 * @return A value which indicates if the mute or unmute of the local video preview succeeded.
	 */
	public boolean toggleVideoPreviewMute() {
		return (getVideoPreviewIsMuted() ? unmuteVideoPreview() : muteVideoPreview());
	}

	/**
	 * Unmutes the local video preview.
	 *
	 * @return A value which indicates if the local video source preview has been unmuted.
	 */
	public boolean unmuteVideoPreview() {

		// attempt to unmute preview
		boolean previewUnmuted = false;
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider != null) {
			// The unmuted event fires only if the provider reports that the unmute succeeded.
			previewUnmuted = videoCaptureProvider.unmutePreview();
		}

		// invoke event if successfully unmuted
		if (previewUnmuted) {
			if (_onVideoPreviewUnmuted != null) {
				_onVideoPreviewUnmuted.invoke(this);
			}
		}

		// return unmute state
		return previewUnmuted;

	}

	/**
	 * Sets the video capture device to a front-facing camera (if available).
	 */
	public void useFrontVideoDevice() {
		// This uses whatever number the provider reports as front-facing; with no provider, the
		// number is 0 and the switch is a no-op.
		setVideoDeviceNumber(getFrontVideoDeviceNumber());
	}

	/**
	 * Sets the audio capture device to the next available audio capture device.
	 */
	public void useNextAudioDevice() {
		// The next device wraps to 0 at the end of the list. For example, with 3 devices and
		// current device 2, 3 is not less than 3, so device 0 is chosen. With no provider, the
		// count is 0, so 0 is passed and ignored.
		int deviceCount = ArrayExtensions.getLength(getAudioDeviceNames());
		int deviceNumber = getAudioDeviceNumber() + 1;
		setAudioDeviceNumber(deviceNumber < deviceCount ? deviceNumber : 0);
	}

	/**
	 * Sets the video capture device to the next available video capture device.
	 */
	public void useNextVideoDevice() {
		// The same wraparound applies: with 2 cameras and current device 1, the next is 0.
		int deviceCount = ArrayExtensions.getLength(getVideoDeviceNames());
		int deviceNumber = getVideoDeviceNumber() + 1;
		setVideoDeviceNumber(deviceNumber < deviceCount ? deviceNumber : 0);
	}

	/**
	 * Sets the video capture device to the rear-facing camera (if available).
	 */
	public void useRearVideoDevice() {
		// This uses whatever number the provider reports as rear-facing; with no provider, nothing
		// switches.
		setVideoDeviceNumber(getRearVideoDeviceNumber());
	}

}

package fm.icelink.webrtc;

import fm.Delegate;
import fm.DoubleAction;
import fm.Dynamic;
import fm.SingleAction;

import java.util.ArrayList;

/**
 * Represents a stream of media.
 */
public class MediaStream extends Dynamic
{
    private ArrayList<MediaStreamTrack> __audioTracks;
    private String _label;
    private SingleAction<MediaStream> _onAudioMuted;
    private SingleAction<MediaStream> _onAudioUnmuted;
    private SingleAction<MediaStreamTrack> _onAddAudioTrack;
    private DoubleAction<MediaStream, AudioFrameCapturedArgs> _onAudioCaptured;
    private DoubleAction<MediaStream, AudioFrameEncodedArgs> _onAudioEncoded;
    private SingleAction<MediaStreamTrack> _onRemoveAudioTrack;
    private SingleAction<MediaStream> _onEnded;
    private SingleAction<MediaStreamTrack> _onAddVideoTrack;
    private DoubleAction<MediaStream, VideoFrameCapturedArgs> _onVideoCaptured;
    private DoubleAction<MediaStream, VideoFrameEncodedArgs> _onVideoEncoded;
    private SingleAction<MediaStream> _onVideoMuted;
    private SingleAction<MediaStream> _onVideoUnmuted;
    private SingleAction<MediaStreamTrack> _onRemoveVideoTrack;
    private ArrayList<MediaStreamTrack> __videoTracks;
    private Object _tracksLock;
    private String _peerId;
    private Object _peerState;
    private SingleAction<MediaStreamTrack> _onAudioEndedEvent;
    private SingleAction<MediaStreamTrack> _onVideoEndedEvent;
    private boolean _ended;
    private DoubleAction<MediaStreamTrack, AudioFrameCapturedArgs> _onAudioFrameCapturedEvent;
    private DoubleAction<MediaStreamTrack, VideoFrameCapturedArgs> _onVideoFrameCapturedEvent;
    private DoubleAction<MediaStreamTrack, AudioFrameEncodedArgs> _onAudioFrameEncodedEvent;
    private DoubleAction<MediaStreamTrack, VideoFrameEncodedArgs> _onVideoFrameEncodedEvent;

    protected MediaStream() {
        this(null, null);
    }

    public MediaStream(String peerId, Object peerState) {
        __audioTracks = new ArrayList<MediaStreamTrack>();
        __videoTracks = new ArrayList<MediaStreamTrack>();
        _tracksLock = new Object();
        setPeerId(peerId);
        setPeerState(peerState);
        // Each stream gets a fresh GUID label. The label has no public setter, so it never changes
        // after construction.
        setLabel(fm.Guid.newGuid().toString());
        // Each handler wraps its dispatch in a try block that swallows exceptions. A listener that
        // throws therefore never propagates back into the track that raised the event.
        _onAudioEndedEvent = new SingleAction<MediaStreamTrack>() {
            @Override
            public void invoke(final MediaStreamTrack track) {
                try {
                    onAudioEnded(track);
                }
                catch (Exception ex) {
                }
            }
        };

        _onVideoEndedEvent = new SingleAction<MediaStreamTrack>() {
            @Override
            public void invoke(final MediaStreamTrack track) {
                try {
                    onVideoEnded(track);
                }
                catch (Exception ex) {
                }
            }
        };

        _onAudioFrameCapturedEvent = new DoubleAction<MediaStreamTrack, AudioFrameCapturedArgs>() {
            @Override
            public void invoke(final MediaStreamTrack track, final AudioFrameCapturedArgs args) {
                try {
                    onAudioFrameCaptured(track, args);
                }
                catch (Exception ex) {
                }
            }
        };

        _onVideoFrameCapturedEvent = new DoubleAction<MediaStreamTrack, VideoFrameCapturedArgs>() {
            @Override
            public void invoke(final MediaStreamTrack track, final VideoFrameCapturedArgs args) {
                try {
                    onVideoFrameCaptured(track, args);
                }
                catch (Exception ex) {
                }
            }
        };

        _onAudioFrameEncodedEvent = new DoubleAction<MediaStreamTrack, AudioFrameEncodedArgs>() {
            @Override
            public void invoke(final MediaStreamTrack track, final AudioFrameEncodedArgs args) {
                try {
                    onAudioFrameEncoded(track, args);
                }
                catch (Exception ex) {
                }
            }
        };

        _onVideoFrameEncodedEvent = new DoubleAction<MediaStreamTrack, VideoFrameEncodedArgs>() {
            @Override
            public void invoke(final MediaStreamTrack track, final VideoFrameEncodedArgs args) {
                try {
                    onVideoFrameEncoded(track, args);
                }
                catch (Exception ex) {
                }
            }
        };
    }

    /**
     * Adds the specified track.
     *
     * @param track The track to add.
     * @return {@code true} if the track was added.
     */
    public boolean addAudioTrack(MediaStreamTrack track) {
        boolean added = false;

        if (fm.Global.equals(track.getKind(), MediaStreamTrackKind.Audio)) {
            synchronized (_tracksLock) {
                if (!__audioTracks.contains(track)) {
                    __audioTracks.add(track);
                    // Any earlier copy of these handlers is removed before adding, so the stream
                    // is never subscribed twice to the same track's events, even when the track
                    // was added and then removed before.
                    track.removeOnEnded(_onAudioEndedEvent);
                    track.removeOnAudioCaptured(_onAudioFrameCapturedEvent);
                    track.removeOnAudioEncoded(_onAudioFrameEncodedEvent);
                    // Events are subscribed inside the lock, so no other thread sees the track in
                    // the list without its handlers or the handlers without the track.
                    track.addOnEnded(_onAudioEndedEvent);
                    track.addOnAudioCaptured(_onAudioFrameCapturedEvent);
                    track.addOnAudioEncoded(_onAudioFrameEncodedEvent);

                    added = true;
                }
                else {
                    // A track already in the list returns false at once and the add event does not
                    // fire.
                    return false;
                }
            }

            {
                // The add event fires outside the lock, so a listener may call back into this
                // stream, for example to read its tracks, without deadlocking. The field is read
                // once into a local so that a concurrent add or remove of a listener cannot swap
                // it between the null check and the call.
                SingleAction<MediaStreamTrack> l = _onAddAudioTrack;
                if (l != null) {
                    l.invoke(track);
                }
            }
        }

        // This is false when the track's kind is not Audio; in that case no lock is taken and no
        // event fires. A null track throws on getKind().
        return added;
    }

    /**
     * See {@link MediaStream#_onAddAudioTrack}.
     * Adds the specified listener.
     *
     * @param listener The listener to add.
     * @return The listener added.
     */
    public SingleAction<MediaStreamTrack> addOnAddAudioTrack(SingleAction<MediaStreamTrack> listener) {
        _onAddAudioTrack = Delegate.combine(_onAddAudioTrack, listener);
        return listener;
    }

    /**
     * See {@link MediaStream#_onAddVideoTrack}.
     * Adds the specified listener.
     *
     * @param listener The listener to add.
     * @return The listener added.
     */
    public SingleAction<MediaStreamTrack> addOnAddVideoTrack(SingleAction<MediaStreamTrack> listener) {
        _onAddVideoTrack = Delegate.combine(_onAddVideoTrack, listener);
        return listener;
    }

    /**
     * See {@link MediaStream#_onAudioCaptured}.
     * Adds the specified listener.
     *
     * @param listener The listener to add.
     * @return The listener added.
     */
    public DoubleAction<MediaStream, AudioFrameCapturedArgs> addOnAudioCaptured(DoubleAction<MediaStream, AudioFrameCapturedArgs> listener) {
        _onAudioCaptured = Delegate.combine(_onAudioCaptured, listener);
        return listener;
    }

    /**
     * See {@link MediaStream#_onAudioEncoded}.
     * Adds the specified listener.
     *
     * @param listener The listener to add.
     * @return The listener added.
     */
    public DoubleAction<MediaStream, AudioFrameEncodedArgs> addOnAudioEncoded(DoubleAction<MediaStream, AudioFrameEncodedArgs> listener) {
        _onAudioEncoded = Delegate.combine(_onAudioEncoded, listener);
        return listener;
    }

    /**
     * See {@link MediaStream#_onAudioMuted}.
     * Adds the specified listener.
     *
     * @param listener The listener to add.
     * @return The listener added.
     */
    public SingleAction<MediaStream> addOnAudioMuted(SingleAction<MediaStream> listener) {
        _onAudioMuted = Delegate.combine(_onAudioMuted, listener);
        return listener;
    }

    /**
     * See {@link MediaStream#_onAudioUnmuted}.
     * Adds the specified listener.
     *
     * @param listener The listener to add.
     * @return The listener added.
     */
    public SingleAction<MediaStream> addOnAudioUnmuted(SingleAction<MediaStream> listener) {
        _onAudioUnmuted = Delegate.combine(_onAudioUnmuted, listener);
        return listener;
    }

    /**
     * See {@link MediaStream#_onEnded}.
     * Adds the specified listener.
     *
     * @param listener The listener to add.
     * @return The listener added.
     */
    public SingleAction<MediaStream> addOnEnded(SingleAction<MediaStream> listener) {
        _onEnded = Delegate.combine(_onEnded, listener);
        return listener;
    }

    /**
     * See {@link MediaStream#_onRemoveAudioTrack}.
     * Adds the specified listener.
     *
     * @param listener The listener to add.
     * @return The listener added.
     */
    public SingleAction<MediaStreamTrack> addOnRemoveAudioTrack(SingleAction<MediaStreamTrack> listener) {
        _onRemoveAudioTrack = Delegate.combine(_onRemoveAudioTrack, listener);
        return listener;
    }

    /**
     * See {@link MediaStream#_onRemoveVideoTrack}.
     * Adds the specified listener.
     *
     * @param listener The listener to add.
     * @return The listener added.
     */
    public SingleAction<MediaStreamTrack> addOnRemoveVideoTrack(SingleAction<MediaStreamTrack> listener) {
        _onRemoveVideoTrack = Delegate.combine(_onRemoveVideoTrack, listener);
        return listener;
    }

    /**
     * See {@link MediaStream#_onVideoCaptured}.
     * Adds the specified listener.
     *
     * @param listener The listener to add.
     * @return The listener added.
     */
    public DoubleAction<MediaStream, VideoFrameCapturedArgs> addOnVideoCaptured(DoubleAction<MediaStream, VideoFrameCapturedArgs> listener) {
        _onVideoCaptured = Delegate.combine(_onVideoCaptured, listener);
        return listener;
    }

    /**
     * See {@link MediaStream#_onVideoEncoded}.
     * Adds the specified listener.
     *
     * @param listener The listener to add.
     * @return The listener added.
     */
    public DoubleAction<MediaStream, VideoFrameEncodedArgs> addOnVideoEncoded(DoubleAction<MediaStream, VideoFrameEncodedArgs> listener) {
        _onVideoEncoded = Delegate.combine(_onVideoEncoded, listener);
        return listener;
    }

    /**
     * See {@link MediaStream#_onVideoMuted}.
     * Adds the specified listener.
     *
     * @param listener The listener to add.
     * @return The listener added.
     */
    public SingleAction<MediaStream> addOnVideoMuted(SingleAction<MediaStream> listener) {
        _onVideoMuted = Delegate.combine(_onVideoMuted, listener);
        return listener;
    }

    /**
     * See {@link MediaStream#_onVideoUnmuted}.
     * Adds the specified listener.
     *
     * @param listener The listener to add.
     * @return The listener added.
     */
    public SingleAction<MediaStream> addOnVideoUnmuted(SingleAction<MediaStream> listener) {
        _onVideoUnmuted = Delegate.combine(_onVideoUnmuted, listener);
        return listener;
    }

    /**
     * Adds the specified track.
     *
     * @param track The track to add.
     * @return {@code true} if the track was added.
     */
    public boolean addVideoTrack(MediaStreamTrack track) {
        boolean added = false;

        if (fm.Global.equals(track.getKind(), MediaStreamTrackKind.Video)) {
            synchronized (_tracksLock) {
                // Duplicates are rejected, so each video track appears once and its handlers are
                // attached once.
                if (!__videoTracks.contains(track)) {
                    __videoTracks.add(track);
                    // The handlers are removed before they are added, for the same reason as on
                    // the audio path: re-adding a track never leaves double subscriptions behind.
                    track.removeOnEnded(_onVideoEndedEvent);
                    track.removeOnVideoCaptured(_onVideoFrameCapturedEvent);
                    track.removeOnVideoEncoded(_onVideoFrameEncodedEvent);
                    track.addOnEnded(_onVideoEndedEvent);
                    track.addOnVideoCaptured(_onVideoFrameCapturedEvent);
                    track.addOnVideoEncoded(_onVideoFrameEncodedEvent);
                    added = true;
                }
                else {
                    return false;
                }
            }

            {
                // The event fires outside the lock so that listeners may call back into the
                // stream.
                SingleAction<MediaStreamTrack> l = _onAddVideoTrack;
                if (l != null) {
                    l.invoke(track);
                }
            }
        }

        // This is false for a track whose kind is not Video.
        return added;
    }

    /**
     * This marks the stream ended only once, when every remaining audio and video track reports
     * ended. It returns true only on the call that makes the change. The ended flag is checked and
     * set under the track lock, so two tracks ending at the same time cannot both fire the ended
     * event.
     */
    private boolean checkForEnd() {
        synchronized (_tracksLock) {
            if (getEnded()) {
                return false;
            }
            // Tracks normally remove themselves before this runs, so the lists may already be
            // empty. With empty lists the stream counts as ended.
            for (MediaStreamTrack at : __audioTracks) {
                if (!at.getEnded()) {
                    return false;
                }
            }
            for (MediaStreamTrack vt : __videoTracks) {
                if (!vt.getEnded()) {
                    return false;
                }
            }
            setEnded(true);
        }

        {
            // The ended event is raised outside the lock, and only after the flag is set, so a
            // listener sees getEnded() return true.
            SingleAction<MediaStream> l = _onEnded;
            if (l != null) {
                l.invoke(this);
            }
        }

        return true;
    }

    /**
     * End the stream.
     */
    void end() {
        // Each track is ended from a snapshot array. Ending a track fires its ended handler, which
        // removes the track from the live list, and the snapshot keeps that from disturbing this
        // loop.
        for (MediaStreamTrack t : getAudioTracks()) {
            t.end();
        }
        for (MediaStreamTrack t : getVideoTracks()) {
            t.end();
        }
        // The handler fields are cleared only after every track has been ended, so the removals
        // triggered above still find the handler instances that were attached. Once cleared, later
        // add or remove calls pass null handlers to the tracks.
        _onAudioEndedEvent = null;
        _onVideoEndedEvent = null;
        _onAudioFrameCapturedEvent = null;
        _onVideoFrameCapturedEvent = null;
        _onAudioFrameEncodedEvent = null;
        _onVideoFrameEncodedEvent = null;
    }

    /**
     * This is true when no audio track reports an unmuted capture. An empty stream counts as
     * muted.
     */
    private boolean getAudioCaptureIsMuted() {
        for (MediaStreamTrack at : getAudioTracks()) {
            if (!at.getIsCaptureMuted()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets a value indicating whether the audio is muted.
     *
     * @return {@code true} if the audio is muted.
     */
    public boolean getAudioIsMuted() {
        // A local stream reports the mute state of capture. Any other stream reports the mute
        // state of render.
        return this instanceof LocalMediaStream ? getAudioCaptureIsMuted() : getAudioRenderIsMuted();
    }

    private boolean getAudioRenderIsMuted() {
        for (MediaStreamTrack at : getAudioTracks()) {
            if (!at.getIsRenderMuted()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the stream's audio track.
     *
     * @return The stream's audio track.
     */
    public MediaStreamTrack getAudioTrack() {
        synchronized (_tracksLock) {
            // The first track in insertion order is returned, or null when the list is empty. The
            // read happens under the lock, so the count and the item stay consistent.
            return fm.ArrayListExtensions.getCount(__audioTracks) == 0 ? null : fm.ArrayListExtensions.getItem(__audioTracks).get(0);
        }
    }

    /**
     * Gets the stream's audio tracks.
     *
     * @return The stream's audio tracks.
     */
    public MediaStreamTrack[] getAudioTracks() {
        synchronized (_tracksLock) {
            // A copy is returned, so callers can iterate it while tracks are added or removed
            // concurrently.
            return __audioTracks.toArray(new MediaStreamTrack[] {});
        }
    }

    /**
     * Get the current volume of the first audio track.
     *
     * @return The current volume of the first audio track.
     */
    public float getAudioVolume() {
        // The default is 1.0 when there is no audio track. Otherwise only the first track is read,
        // through the break at index 1. Capture volume is used for local streams and render volume
        // for all others.
        float volume = 1.0f;
        if (this instanceof LocalMediaStream) {
            MediaStreamTrack[] audioTracks = getAudioTracks();
            for (int i = 0, l = fm.ArrayExtensions.getLength(audioTracks); i < l; i++) {
                if (i >= 1) break;
                volume = audioTracks[i].getCaptureVolume();
            }
        }
        else {
            MediaStreamTrack[] audioTracks = getAudioTracks();
            for (int i = 0, l = fm.ArrayExtensions.getLength(audioTracks); i < l; i++) {
                if (i >= 1) break;
                volume = audioTracks[i].getRenderVolume();
            }
        }
        return volume;
    }

    /**
     * Gets a value indicating whether any audio track has PLC disabled.
     *
     * @return {@code true} if any audio track has PLC disabled.
     */
    public boolean getDisablePLC() {
        boolean disable = false;
        // This stops at the first track with PLC disabled. An empty stream returns false.
        for (MediaStreamTrack at : getAudioTracks()) {
            if (at.getDisablePLC()) {
                disable = true;
                break;
            }
        }
        return disable;
    }

    /**
     * Gets a value indicating whether any video track has PLI disabled.
     *
     * @return {@code true} if any video track has PLI disabled.
     */
    public boolean getDisablePLI() {
        boolean disable = false;
        // This stops at the first track with PLI disabled. An empty stream returns false.
        for (MediaStreamTrack vt : getVideoTracks()) {
            if (vt.getDisablePLI()) {
                disable = true;
                break;
            }
        }

        return disable;
    }

    /**
     * Gets a value indicating whether media can no longer be sent or received.
     *
     * @return {@code true} if media can no longer be sent or received.
     */
    public boolean getEnded() {
        return _ended;
    }

    /**
     * Gets the media stream's label.
     *
     * @return The media stream's label.
     */
    public String getLabel() {
        return _label;
    }

    /**
     * Gets the peer ID associated with the media stream.
     *
     * @return The peer ID associated with the media stream.
     */
    public String getPeerId() {
        return _peerId;
    }

    /**
     * Gets the state of the remote peer.
     *
     * @return The state of the remote peer.
     */
    public Object getPeerState() {
        return _peerState;
    }

    private boolean getVideoCaptureIsMuted() {
        for (MediaStreamTrack vt : getVideoTracks()) {
            if (!vt.getIsCaptureMuted()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the height of the first video track.
     *
     * @return The height of the first video track.
     */
    public int getVideoHeight() {
        // This returns 0 when there is no video track. Otherwise it returns the first track's
        // height.
        int height = 0;
        MediaStreamTrack[] videoTracks = getVideoTracks();
        for (int i = 0, l = fm.ArrayExtensions.getLength(videoTracks); i < l; i++) {
            if (i >= 1) break;
            height = videoTracks[i].getVideoHeight();
        }
        return height;
    }

    /**
     * Gets a value indicating whether the video is muted.
     *
     * @return {@code true} if the video is muted.
     */
    public boolean getVideoIsMuted() {
        return this instanceof LocalMediaStream ? getVideoCaptureIsMuted() : getVideoRenderIsMuted();
    }

    private boolean getVideoRenderIsMuted() {
        for (MediaStreamTrack vt : getVideoTracks()) {
            if (!vt.getIsRenderMuted()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the stream's video track.
     *
     * @return The stream's video track.
     */
    public MediaStreamTrack getVideoTrack() {
        synchronized (_tracksLock) {
            return fm.ArrayListExtensions.getCount(__videoTracks) == 0 ? null : fm.ArrayListExtensions.getItem(__videoTracks).get(0);
        }
    }

    /**
     * Gets the stream's video tracks.
     *
     * @return The stream's video tracks.
     */
    public MediaStreamTrack[] getVideoTracks() {
        synchronized (_tracksLock) {
            return __videoTracks.toArray(new MediaStreamTrack[] {});
        }
    }

    /**
     * Get the width of the first video track.
     *
     * @return The width of the first video track.
     */
    public int getVideoWidth() {
        // This returns 0 when there is no video track. Otherwise it returns the first track's
        // width.
        int width = 0;
        MediaStreamTrack[] videoTracks = getVideoTracks();
        for (int i = 0, l = fm.ArrayExtensions.getLength(videoTracks); i < l; i++) {
            if (i >= 1) break;
            width = videoTracks[i].getVideoWidth();
        }
        return width;
    }

    /**
     * Mute the audio.
     * @return {@code true} if all audio tracks were muted.
     */
    public boolean muteAudio() {
        // The muted event fires only when every track reports success. A stream with no audio
        // tracks counts as muted and still fires the event.
        boolean muted = this instanceof LocalMediaStream ? muteAudioCapture() : muteAudioRender();
        if (muted) {
            SingleAction<MediaStream> l = _onAudioMuted;
            if (l != null) {
                l.invoke(this);
            }
        }
        return muted;
    }

    /**
     * Once one track fails, the && short-circuits, so later tracks are not asked to mute and the
     * result stays false. For example, with tracks A, B and C, if B fails then C is left as it
     * was.
     */
    private boolean muteAudioCapture() {
        boolean muted = true;
        for (MediaStreamTrack t : getAudioTracks()) {
            if (muted && t.muteCapture()) {
                muted = true;
            }
            else {
                muted = false;
            }
        }
        return muted;
    }

    /**
     * This follows the same rule as capture: stop calling tracks after the first failure, and
     * report true for an empty list.
     */
    private boolean muteAudioRender() {
        boolean muted = true;
        for (MediaStreamTrack t : getAudioTracks()) {
            if (muted && t.muteRender()) {
                muted = true;
            }
            else {
                muted = false;
            }
        }
        return muted;
    }

    /**
     * Mute the video.
     * @return {@code true} if all video tracks were muted.
     */
    public boolean muteVideo() {
        // The video muted event fires only when every video track mutes. An empty list also fires
        // it.
        boolean muted = this instanceof LocalMediaStream ? muteVideoCapture() : muteVideoRender();
        if (muted) {
            SingleAction<MediaStream> l = _onVideoMuted;
            if (l != null) {
                l.invoke(this);
            }
        }
        return muted;
    }

    /**
     * After the first failure the remaining tracks are skipped because of the short-circuit.
     */
    private boolean muteVideoCapture() {
        boolean muted = true;
        for (MediaStreamTrack t : getVideoTracks()) {
            if (muted && t.muteCapture()) {
                muted = true;
            }
            else {
                muted = false;
            }
        }
        return muted;
    }

    /**
     * After the first failure the remaining tracks are skipped because of the short-circuit.
     */
    private boolean muteVideoRender() {
        boolean muted = true;
        for (MediaStreamTrack t : getVideoTracks()) {
            if (muted && t.muteRender()) {
                muted = true;
            }
            else {
                muted = false;
            }
        }
        return muted;
    }

    /**
     * The end check runs only when this stream really held the track. An ended event from a track
     * that is not in the list does not end the stream.
     */
    final void onAudioEnded(MediaStreamTrack track) {
        if (removeAudioTrack(track)) {
            checkForEnd();
        }
    }

    /**
     * The stream re-raises the event with itself as the sender, so the source track is dropped
     * from the arguments.
     */
    final void onAudioFrameCaptured(MediaStreamTrack track, AudioFrameCapturedArgs args) {
        DoubleAction<MediaStream, AudioFrameCapturedArgs> l = _onAudioCaptured;
        if (l != null) {
            l.invoke(this, args);
        }
    }

    final void onAudioFrameEncoded(MediaStreamTrack track, AudioFrameEncodedArgs args) {
        DoubleAction<MediaStream, AudioFrameEncodedArgs> l = _onAudioEncoded;
        if (l != null) {
            l.invoke(this, args);
        }
    }

    /**
     * The end check runs only when the video track was actually removed.
     */
    final void onVideoEnded(MediaStreamTrack track) {
        if (removeVideoTrack(track)) {
            checkForEnd();
        }
    }

    /**
     * The event is re-raised with the stream as the sender.
     */
    final void onVideoFrameCaptured(MediaStreamTrack track, VideoFrameCapturedArgs args) {
        DoubleAction<MediaStream, VideoFrameCapturedArgs> l = _onVideoCaptured;
        if (l != null) {
            l.invoke(this, args);
        }
    }

    final void onVideoFrameEncoded(MediaStreamTrack track, VideoFrameEncodedArgs args) {
        DoubleAction<MediaStream, VideoFrameEncodedArgs> l = _onVideoEncoded;
        if (l != null) {
            l.invoke(this, args);
        }
    }

    /**
     * Removes the specified track.
     *
     * @param track The track to remove.
     * @return {@code true} if the track was removed.
     */
    public boolean removeAudioTrack(MediaStreamTrack track) {
        boolean removed = false;

        if (fm.Global.equals(track.getKind(), MediaStreamTrackKind.Audio)) {
            synchronized (_tracksLock) {
                // The handlers are detached under the lock, together with removing the track from
                // the list. A track that is not present returns false and no event fires.
                if (__audioTracks.contains(track)) {
                    track.removeOnAudioEncoded(_onAudioFrameEncodedEvent);
                    track.removeOnAudioCaptured(_onAudioFrameCapturedEvent);
                    track.removeOnEnded(_onAudioEndedEvent);
                    __audioTracks.remove(track);
                    removed = true;
                }
                else {
                    return false;
                }
            }

            {
                // The remove event fires outside the lock, after the track is detached.
                SingleAction<MediaStreamTrack> l = _onRemoveAudioTrack;
                if (l != null) {
                    l.invoke(track);
                }
            }
        }

        // This is false for a non-audio track, without locking or raising an event.
        return removed;
    }

    /**
     * See {@link MediaStream#_onAddAudioTrack}.
     * Removes the specified listener.
     *
     * @param listener The listener to remove.
     */
    public void removeOnAddAudioTrack(SingleAction<MediaStreamTrack> listener) {
        _onAddAudioTrack = Delegate.remove(_onAddAudioTrack, listener);
    }

    /**
     * See {@link MediaStream#_onAddVideoTrack}.
     * Removes the specified listener.
     *
     * @param listener The listener to remove.
     */
    public void removeOnAddVideoTrack(SingleAction<MediaStreamTrack> listener) {
        _onAddVideoTrack = Delegate.remove(_onAddVideoTrack, listener);
    }

    /**
     * See {@link MediaStream#_onAudioCaptured}.
     * Removes the specified listener.
     *
     * @param listener The listener to remove.
     */
    public void removeOnAudioCaptured(DoubleAction<MediaStream, AudioFrameCapturedArgs> listener) {
        _onAudioCaptured = Delegate.remove(_onAudioCaptured, listener);
    }

    /**
     * See {@link MediaStream#_onAudioEncoded}.
     * Removes the specified listener.
     *
     * @param listener The listener to remove.
     */
    public void removeOnAudioEncoded(DoubleAction<MediaStream, AudioFrameEncodedArgs> listener) {
        _onAudioEncoded = Delegate.remove(_onAudioEncoded, listener);
    }

    /**
     * See {@link MediaStream#_onAudioMuted}.
     * Removes the specified listener.
     *
     * @param listener The listener to remove.
     */
    public void removeOnAudioMuted(SingleAction<MediaStream> listener) {
        _onAudioMuted = Delegate.remove(_onAudioMuted, listener);
    }

    /**
     * See {@link MediaStream#_onAudioUnmuted}.
     * Removes the specified listener.
     *
     * @param listener The listener to remove.
     */
    public void removeOnAudioUnmuted(SingleAction<MediaStream> listener) {
        _onAudioUnmuted = Delegate.remove(_onAudioUnmuted, listener);
    }

    /**
     * See {@link MediaStream#_onEnded}.
     * Removes the specified listener.
     *
     * @param listener The listener to remove.
     */
    public void removeOnEnded(SingleAction<MediaStream> listener) {
        _onEnded = Delegate.remove(_onEnded, listener);
    }

    /**
     * See {@link MediaStream#_onRemoveAudioTrack}.
     * Removes the specified listener.
     *
     * @param listener The listener to remove.
     */
    public void removeOnRemoveAudioTrack(SingleAction<MediaStreamTrack> listener) {
        _onRemoveAudioTrack = Delegate.remove(_onRemoveAudioTrack, listener);
    }

    /**
     * See {@link MediaStream#_onRemoveVideoTrack}.
     * Removes the specified listener.
     *
     * @param listener The listener to remove.
     */
    public void removeOnRemoveVideoTrack(SingleAction<MediaStreamTrack> listener) {
        _onRemoveVideoTrack = Delegate.remove(_onRemoveVideoTrack, listener);
    }

    /**
     * See {@link MediaStream#_onVideoCaptured}.
     * Removes the specified listener.
     *
     * @param listener The listener to remove.
     */
    public void removeOnVideoCaptured(DoubleAction<MediaStream, VideoFrameCapturedArgs> listener) {
        _onVideoCaptured = Delegate.remove(_onVideoCaptured, listener);
    }

    /**
     * See {@link MediaStream#_onVideoEncoded}.
     * Removes the specified listener.
     *
     * @param listener The listener to remove.
     */
    public void removeOnVideoEncoded(DoubleAction<MediaStream, VideoFrameEncodedArgs> listener) {
        _onVideoEncoded = Delegate.remove(_onVideoEncoded, listener);
    }

    /**
     * See {@link MediaStream#_onVideoMuted}.
     * Removes the specified listener.
     *
     * @param listener The listener to remove.
     */
    public void removeOnVideoMuted(SingleAction<MediaStream> listener) {
        _onVideoMuted = Delegate.remove(_onVideoMuted, listener);
    }

    /**
     * See {@link MediaStream#_onVideoUnmuted}.
     * Removes the specified listener.
     *
     * @param listener The listener to remove.
     */
    public void removeOnVideoUnmuted(SingleAction<MediaStream> listener) {
        _onVideoUnmuted = Delegate.remove(_onVideoUnmuted, listener);
    }

    /**
     * Removes the specified track.
     *
     * @param track The track to remove.
     * @return {@code true} if the track was removed.
     */
    public boolean removeVideoTrack(MediaStreamTrack track) {
        boolean removed = false;

        if (fm.Global.equals(track.getKind(), MediaStreamTrackKind.Video)) {
            synchronized (_tracksLock) {
                // A video track that is not present returns false at once and the remove event
                // does not fire.
                if (__videoTracks.contains(track)) {
                    track.removeOnVideoEncoded(_onVideoFrameEncodedEvent);
                    track.removeOnVideoCaptured(_onVideoFrameCapturedEvent);
                    track.removeOnEnded(_onVideoEndedEvent);
                    __videoTracks.remove(track);
                    removed = true;
                }
                else {
                    return false;
                }
            }

            {
                // The remove event is raised outside the lock, after the track's handlers are
                // detached.
                SingleAction<MediaStreamTrack> l = _onRemoveVideoTrack;
                if (l != null) {
                    l.invoke(track);
                }
            }
        }

        return removed;
    }

    /**
     * Renders the audio buffer frame.
     * @param buffer The audio buffer frame.
     */
    public void renderAudio(AudioBuffer buffer) {
        for (MediaStreamTrack at : getAudioTracks()) {
            at.renderAudio(buffer);
        }
    }

    /**
     * Renders the video buffer frame.
     * @param buffer The video buffer frame.
     */
    public void renderVideo(VideoBuffer buffer) {
        for (MediaStreamTrack vt : getVideoTracks()) {
            vt.renderVideo(buffer);
        }
    }

    /**
     * Set the volume of all audio tracks.
     *
     * @param volume The new volume.
     */
    public void setAudioVolume(float volume) {
        // Local streams set capture volume and all other streams set render volume. Every audio
        // track gets the same value.
        if (this instanceof LocalMediaStream) {
            for (MediaStreamTrack at : getAudioTracks()) {
                at.setCaptureVolume(volume);
            }
        }
        else {
            for (MediaStreamTrack at : getAudioTracks()) {
                at.setRenderVolume(volume);
            }
        }
    }

    /**
     * Sets a value indicating whether to disable PLC.
     *
     * @param value {@code true} to disable PLC.
     */
    public void setDisablePLC(boolean value) {
        for (MediaStreamTrack at : getAudioTracks()) {
            at.setDisablePLC(value);
        }
    }

    /**
     * Sets a value indicating whether to disable PLI.
     *
     * @param value {@code true} to disable PLI.
     */
    public void setDisablePLI(boolean value) {
        for (MediaStreamTrack vt : getVideoTracks()) {
            vt.setDisablePLI(value);
        }
    }

    private void setEnded(boolean value) {
        _ended = value;
    }

    private void setLabel(String value) {
        _label = value;
    }

    /**
     * Sets the peer ID.
     *
     * @param value The peer ID.
     */
    public void setPeerId(String value) {
        _peerId = value;
    }

    /**
     * Sets the peer state.
     *
     * @param value The peer state.
     */
    public void setPeerState(Object value) {
        _peerState = value;
    }

    /**
     * Toggle between muting the audio and unmuting the audio.
     * @return The result of the mute or unmute operation.
     */
    public boolean toggleAudioMute() {
        // The toggle is decided by the aggregate state, which is muted only if all tracks are
        // muted. A partly muted stream is therefore muted, not unmuted.
        return getAudioIsMuted() ? unmuteAudio() : muteAudio();
    }

    /**
     * Toggle between muting the video and unmuting the video.
     * @return The result of the mute or unmute operation.
     */
    public boolean toggleVideoMute() {
        return getVideoIsMuted() ? unmuteVideo() : muteVideo();
    }

    /**
     * Unmute the audio.
     * @return {@code true} if all audio tracks were unmuted.
     */
    public boolean unmuteAudio() {
        // The unmuted event fires only when every track unmutes. An empty stream also fires it.
        boolean unmuted = this instanceof LocalMediaStream ? unmuteAudioCapture() : unmuteAudioRender();
        if (unmuted) {
            SingleAction<MediaStream> l = _onAudioUnmuted;
            if (l != null) {
                l.invoke(this);
            }
        }
        return unmuted;
    }

    /**
     * After one track fails, later tracks are not asked to unmute.
     */
    private boolean unmuteAudioCapture() {
        boolean unmuted = true;
        for (MediaStreamTrack t : getAudioTracks()) {
            if (unmuted && t.unmuteCapture()) {
                unmuted = true;
            }
            else {
                unmuted = false;
            }
        }
        return unmuted;
    }

    /**
     * After one track fails, later tracks are not asked to unmute.
     */
    private boolean unmuteAudioRender() {
        boolean unmuted = true;
        for (MediaStreamTrack t : getAudioTracks()) {
            if (unmuted && t.unmuteRender()) {
                unmuted = true;
            }
            else {
                unmuted = false;
            }
        }
        return unmuted;
    }

    /**
     * Unmute the video.
     * @return {@code true} if all video tracks were unmuted.
     */
    public boolean unmuteVideo() {
        // The video unmuted event fires only on full success, or when there are no video tracks.
        boolean unmuted = this instanceof LocalMediaStream ? unmuteVideoCapture() : unmuteVideoRender();
        if (unmuted) {
            SingleAction<MediaStream> l = _onVideoUnmuted;
            if (l != null) {
                l.invoke(this);
            }
        }
        return unmuted;
    }

    /**
     * Unmuting stops at the first capture failure.
     */
    private boolean unmuteVideoCapture() {
        boolean unmuted = true;
        for (MediaStreamTrack t : getVideoTracks()) {
            if (unmuted && t.unmuteCapture()) {
                unmuted = true;
            }
            else {
                unmuted = false;
            }
        }
        return unmuted;
    }

    /**
     * Unmuting stops at the first render failure.
     */
    private boolean unmuteVideoRender() {
        boolean unmuted = true;
        for (MediaStreamTrack t : getVideoTracks()) {
            if (unmuted && t.unmuteRender()) {
                unmuted = true;
            }
            else {
                unmuted = false;
            }
        }
        return unmuted;
    }

}

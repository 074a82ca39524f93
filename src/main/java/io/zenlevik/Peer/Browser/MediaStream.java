package io.zenlevik.Peer.Browser;

import android.util.SparseArray;

import io.zenlevik.Peer.Peer;

import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * ユーザーに渡すMediaStreamクラス.
 */
public final class MediaStream {
    private static final String TAG = "ZenleVikAndroid_" + MediaStream.class.getSimpleName();
    /**
     * Set before nativeInitialize runs in the constructor.
     */
    private volatile long nativeContext;
    private Peer provider;
    private EglBase localEglbase;
    private EglBase remoteEglbase;

    /**
     * Maps a track id to the canvases attached to it. Empty lists are removed, so every entry has
     * at least one canvas.
     */
    private final SparseArray<LinkedList<Canvas>> videoRenderers = new SparseArray<>();
    private VideoCapturer videoCapturer;
    private boolean isRemote = false;

    @SuppressWarnings("unused")
    private MediaStream() {
    }

    /**
     * videoCapturer is null for streams without a capturer; switchCamera then returns false.
     */
    public MediaStream(Peer peer, long native_object, VideoCapturer videoCapturer, boolean isRemote) {
        provider = peer;
        nativeContext = native_object;
        this.isRemote = isRemote;

        nativeInitialize();

        this.videoCapturer = videoCapturer;
    }

    MediaStream(Peer peer, long native_object, boolean isRemote) {
        this(peer, native_object, null, isRemote);
    }

    /**
     * close runs dispose before nativeFinalize. If the stream was already closed, this is a second
     * dispose pass. Any Throwable from super.finalize is dropped.
     */
    @Override
    public void finalize() {
        close();
        nativeFinalize();

        try {
            super.finalize();
        } catch (Throwable throwable) {
        }
    }

    @SuppressWarnings("Duplicates")
    void dispose() {
        int size = videoRenderers.size();
        for (int i = 0; i < size; i++) {
            int trackId = videoRenderers.keyAt(i);
            LinkedList<Canvas> list = videoRenderers.get(trackId);
            if (list == null)
                continue;

            for (Canvas canvas : list) {
                if (canvas == null)
                    continue;

                // Each renderer is detached natively before stopRendering disposes its Java side. The
                // canvas is then released too, so it must go through addVideoRenderer again before reuse.
                VideoRenderer videoRenderer = canvas.getVideoRenderer();
                if (videoRenderer != null) {
                    nativeRemoveVideoRenderer(videoRenderer, trackId);
                }
                canvas.stopRendering();
                canvas.dispose();
            }
            list.clear();
        }
        videoRenderers.clear();

        // Capture is stopped before the capturer is disposed. An interrupt is ignored, and
        // disposal goes on.
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }

        nativeClose();
        nativeDispose();

        // addVideoRenderer reads provider, so it cannot be used once the stream is closed.
        provider = null;
    }

    /**
     * close MediaStream
     */
    public void close() {
        dispose();
    }

    /**
     * get MediaStream Label
     *
     * @return Label String
     */
    public String getLabel() {
        return nativeGetLabel();
    }

    /**
     * get PeerID
     *
     * @return PeerID String
     */
    public String getPeerId() {
        return nativeGetPeerId();
    }

    /**
     * get Video Track Length
     *
     * @return video track length
     */
    public int getVideoTracks() {
        return nativeGetVideoTracks();
    }

    /**
     * Set Video Track On/Off
     *
     * @param track_id video track position
     * @param enabled enable or disable video track
     */
    public void setEnableVideoTrack(final int track_id, final boolean enabled) {
        nativeSetEnableVideoTrack(track_id, enabled);
    }

    /**
     * get Video Track On/Off
     *
     * @param track_id video track position
     * @return video track enable or disable
     */
    public boolean getEnableVideoTrack(final int track_id) {
        return nativeGetEnableVideoTrack(track_id);
    }

    /**
     * get Audio Track Length
     *
     * @return audio track length
     */
    public int getAudioTracks() {
        return nativeGetAudioTracks();
    }

    /**
     * Set Audio Track On/Off
     *
     * @param track_id audio track position
     * @param enabled enable or disable audio track
     */
    public void setEnableAudioTrack(final int track_id, final boolean enabled) {
        nativeSetEnableAudioTrack(track_id, enabled);
    }

    /**
     * get Audio Track On/Off
     *
     * @param track_id audio track position
     * @return audio track enable or disable
     */
    public boolean getEnableAudioTrack(final int track_id) {
        return nativeGetEnableAudioTrack(track_id);
    }

    /**
     * カメラを切り替える
     * @return true: カメラ切替成功 / false: カメラ切替失敗
     */
    public boolean switchCamera() {
        // AtomicBoolean and the latch carry the result back from the callback thread. The wait
        // lasts up to 10 s, long enough for a camera to close and open. A switch that finishes
        // later returns false, even though the camera still switches.
        final AtomicBoolean result = new AtomicBoolean(false);
        if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
            final CountDownLatch latch = new CountDownLatch(1);
            ((CameraVideoCapturer)videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    result.set(true);
                    latch.countDown();
                }

                @Override
                public void onCameraSwitchError(String errorDescription) {
                    latch.countDown();
                }
            });

            try {
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }
        return result.get();
    }

    /**
     * add VideoRenderer
     *
     * @param canvas Canvasオブジェクト
     * @param track_id track id
     */
    public void addVideoRenderer(Canvas canvas, int track_id) {
        if (canvas == null)
            return;

        // Ids at or above the track count are ignored. Negative ids pass this check.
        if (getVideoTracks() <= track_id)
            return;

        // The EglBase depends on whether the stream is remote. If it is missing, the canvas is
        // neither initialised nor registered.
        if(!isRemote) {
            localEglbase = provider.getLocalEglBase();
            if (localEglbase == null)
                return;
            canvas.init(localEglbase.getEglBaseContext());
        } else {
            remoteEglbase = provider.getRemoteEglbase();
            if (remoteEglbase == null)
                return;
            canvas.init(remoteEglbase.getEglBaseContext());
        }

        // The canvas is registered natively before it is recorded in videoRenderers. The native
        // result is ignored.
        nativeAddVideoRenderer(canvas.startRendering(), track_id);

        LinkedList<Canvas> list = videoRenderers.get(track_id);
        if (list == null) {
            list = new LinkedList<>();
            videoRenderers.append(track_id, list);
        }
        list.add(canvas);
    }

    /**
     * remove VideoRenderer
     *
     * @param canvas Canvasオブジェクト
     * @param track_id track id
     */
    public void removeVideoRenderer(Canvas canvas, int track_id) {
        if (canvas == null)
            return;

        // There is no track-id bounds check here, unlike in addVideoRenderer.
        getVideoTracks();
        nativeRemoveVideoRenderer(canvas.getVideoRenderer(), track_id);
        canvas.stopRendering();
        canvas.dispose();

        // Both references are cleared whichever kind of stream this is. The next addVideoRenderer
        // fetches them from provider again.
        localEglbase = null;
        remoteEglbase = null;

        LinkedList<Canvas> list = videoRenderers.get(track_id);
        if (list != null) {
            list.remove(canvas);
            if (list.isEmpty()) {
                videoRenderers.remove(track_id);
            }
        }
    }

    /**
     * add video track to MediaStream
     * @deprecated 非対応です。常にRuntimeExceptionを投げます。
     *
     * @param videoTrack
     */
    public boolean addVideoTrack(VideoTrack videoTrack) {
        throw new RuntimeException("This method is obsoleted.");
    }

    /**
     * remove video track to MediaStream
     * @deprecated 非対応です。常にRuntimeExceptionを投げます。
     *
     * @param videoTrack
     */
    public boolean removeVideoTrack(VideoTrack videoTrack) {
        throw new RuntimeException("This method is obsoleted.");
    }

    /**
     * add audio track to MediaStream
     * @deprecated 非対応です。常にRuntimeExceptionを投げます。
     *
     * @param audioTrack
     */
    public boolean addAudioTrack(AudioTrack audioTrack) {
        throw new RuntimeException("This method is obsoleted.");
    }

    /**
     * remove audio track to MediaStream
     * @deprecated 非対応です。常にRuntimeExceptionを投げます。
     *
     * @param audioTrack
     */
    public boolean removeAudioTrack(AudioTrack audioTrack) {
        throw new RuntimeException("This method is obsoleted.");
    }

    /**
     * set VideoCapture object
     * @deprecated 非対応です。常にRuntimeExceptionを投げます。
     *
     * @param capture VideoCaptureオブジェクト
     */
    public boolean setVideoCapture(Object capture) {
        throw new RuntimeException("This method is obsoleted.");
    }

    /**
     * set VideoSource object
     * @deprecated 非対応です。常にRuntimeExceptionを投げます。
     *
     * @param source VideoSourceオブジェクト
     */
    public boolean setVideoSource(VideoSource source) {
        throw new RuntimeException("This method is obsoleted.");
    }

    /**
     * set AudioSource object
     * @deprecated 非対応です。常にRuntimeExceptionを投げます。
     *
     * @param source AudioSourceオブジェクト
     */
    public boolean setAudioSource(AudioSource source) {
        throw new RuntimeException("This method is obsoleted.");
    }

    private native boolean nativeAddVideoRenderer(VideoRenderer renderer, int track_id);
    private native boolean nativeRemoveVideoRenderer(VideoRenderer renderer, int track_id);
    private native void    nativeInitialize();
    private native void    nativeDispose();
    private native void    nativeFinalize();
    private native void    nativeClose();
    private native String  nativeGetLabel();
    private native String  nativeGetPeerId();
    private native int     nativeGetVideoTracks();
    private native void    nativeSetEnableVideoTrack(int id, boolean enabled);
    private native boolean nativeGetEnableVideoTrack(int id);
    private native int     nativeGetAudioTracks();
    private native void    nativeSetEnableAudioTrack(int id, boolean enabled);
    private native boolean nativeGetEnableAudioTrack(int id);
}

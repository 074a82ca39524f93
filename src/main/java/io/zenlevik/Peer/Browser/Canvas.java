/*
 * Hosts a WebRTC SurfaceViewRenderer inside a FrameLayout so that one video track can be drawn
 * into an ordinary Android view. addSrc and removeSrc hand the Canvas to MediaStream. On the add
 * path, MediaStream calls init with a shared EGL context and then startRendering to get the
 * VideoRenderer it attaches natively. On the remove path, it calls stopRendering and then dispose.
 * The mirror and scaling fields are only read inside startRendering, so changes made after
 * rendering starts take effect at the next add.
 */
package io.zenlevik.Peer.Browser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

/**
 * ユーザーに渡すCanvasクラス. 映像レンダリングを管理する.
 */
public class Canvas extends FrameLayout implements RendererCommon.RendererEvents {
    private static final String TAG = "ZenleVikAndroid_" + Canvas.class.getSimpleName();
    private EglBase eglBase;
    private SurfaceViewRenderer viewRenderer;
    private VideoRenderer videoRenderer;

    /**
     * Applied only when startRendering runs, so set it before addSrc.
     */
    public boolean mirror;

    public enum ScalingEnum {
        ASPECT_FIT,
        ASPECT_FILL,
        FILL
    }
    /**
     * Like mirror, this is copied into the renderer only by startRendering.
     */
    public ScalingEnum scaling;

    /**
     * Canvas class constructor
     *
     * @param context Context
     */
    public Canvas(Context context) {
        super(context);
        initDefaults();
    }

    /**
     * Canvas class constructor
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public Canvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    /**
     * Canvas class constructor
     *
     * @param context      Context
     * @param attrs        AttributeSet
     * @param defStyleAttr Optional default style resource
     */
    public Canvas(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDefaults();
    }

    /**
     * All three constructors call this, so every Canvas starts unmirrored with ASPECT_FIT scaling.
     */
    private void initDefaults() {
        mirror = false;
        scaling = ScalingEnum.ASPECT_FIT;
    }

    /**
     * Must run before startRendering, which wraps viewRenderer. Each call builds a new
     * SurfaceViewRenderer and EglBase, and dispose releases both.
     */
    void init(EglBase.Context context) {
        viewRenderer = new SurfaceViewRenderer(getContext());

        // 渡された共有コンテキストから、このCanvas専用のEglBaseを生成する
        eglBase = EglBase.create(context);

        // Passing this registers the Canvas for the RendererEvents callbacks below.
        viewRenderer.init(eglBase.getEglBaseContext(), this);

        // MATCH_PARENT makes the video surface fill the whole Canvas.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addView(viewRenderer, params);
        viewRenderer.requestLayout();
    }

    /**
     * Detaches and releases the surface first, then the VideoRenderer wrapper, then the EglBase.
     * The null checks make a second call do nothing.
     */
    void dispose() {
        if (viewRenderer != null) {
            removeView(viewRenderer);
            viewRenderer.release();
            viewRenderer = null;
        }
        if (videoRenderer != null) {
            videoRenderer.dispose();
            videoRenderer = null;
        }
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }

    /**
     * レンダリング開始
     *
     * @param stream_object
     * @param track_id
     */
    public void addSrc(final MediaStream stream_object, final int track_id) {
        stream_object.addVideoRenderer(this, track_id);
    }

    /**
     * レンダリング終了
     *
     * @param stream_object
     * @param track_id
     */
    public void removeSrc(final MediaStream stream_object, final int track_id) {
        stream_object.removeVideoRenderer(this, track_id);
    }

    /**
     * Does nothing before init or after dispose, because viewRenderer is null then.
     */
    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        if (viewRenderer == null) {
            return;
        }
        viewRenderer.setZOrderMediaOverlay(isMediaOverlay);
    }

    public void setZOrderOnTop(boolean onTop) {
        if (viewRenderer == null) {
            return;
        }
        viewRenderer.setZOrderOnTop(onTop);
    }

    /**
     * Maps the public enum to WebRTC's types. FILL maps to SCALE_ASPECT_BALANCED, not to a
     * stretch, and the default case falls back to fit.
     */
    private RendererCommon.ScalingType getScalingType(ScalingEnum scaling) {
        switch (scaling) {
        case ASPECT_FIT:
            return RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        case ASPECT_FILL:
            return RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        case FILL:
            return RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
        default:
            return RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        }
    }

    VideoRenderer getVideoRenderer() {
        return videoRenderer;
    }

    /**
     * Any earlier wrapper is disposed before a new one wraps the same surface, so only one
     * VideoRenderer is held at a time.
     */
    VideoRenderer startRendering() {
        if (videoRenderer != null) {
            videoRenderer.dispose();
        }
        videoRenderer = new VideoRenderer(viewRenderer);

        viewRenderer.setScalingType(getScalingType(scaling));
        viewRenderer.setMirror(mirror);
        return videoRenderer;
    }

    /**
     * Frees only the wrapper and leaves the surface and EglBase for dispose.
     */
    void stopRendering() {
        if (videoRenderer != null) {
            videoRenderer.dispose();
            videoRenderer = null;
        }
    }

    /**
     * Both renderer events are accepted and ignored.
     */
    @Override
    public void onFirstFrameRendered() {
    }

    @Override
    public void onFrameResolutionChanged(final int videoWidth, final int videoHeight, final int rotation) {
    }
}

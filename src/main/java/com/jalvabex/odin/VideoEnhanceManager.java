package com.jalvabex.odin;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * VideoEnhanceManager owns the video-enhancement lifecycle:
 *  - Mode state (off / upscale / stabilise / both)
 *  - Strength levels (per function)
 *  - SurfaceTexture / GLSurfaceView management
 *  - Fallback to direct rendering on pipeline failure
 *
 * Callers are notified of fallback through the FallbackListener interface.
 */
public class VideoEnhanceManager {

    private static final String TAG = "odin-vid-enhance";

    // ── Fallback listener ─────────────────────────────────────────────────────

    /** Called when the enhancement pipeline needs to revert to direct render. */
    public interface FallbackListener {
        void onFallbackRequired(String reason);
    }

    // ── State ─────────────────────────────────────────────────────────────────

    private VideoEnhanceConfig.Mode mode = VideoEnhanceConfig.Mode.UPSCALE_STABILISE;
    private VideoEnhanceConfig.Strength enhStrength  = VideoEnhanceConfig.Strength.LOW;
    private VideoEnhanceConfig.Strength stabStrength = VideoEnhanceConfig.Strength.LOW;
    private int targetWidth  = VideoEnhanceConfig.DEFAULT_TARGET_WIDTH;
    private int targetHeight = VideoEnhanceConfig.DEFAULT_TARGET_HEIGHT;

    /**
     * No code in this class resets fallbackActive. Once set, it stays set for the life of this
     * manager, including after release().
     */
    private final AtomicBoolean fallbackActive    = new AtomicBoolean(false);
    private final AtomicBoolean enhancerReady     = new AtomicBoolean(false);
    private final AtomicLong    droppedEstimate   = new AtomicLong(0);
    /**
     * Volatile, so a count written by the decoder's thread is seen by readers on other threads.
     */
    private volatile long       externalDecodedFrames = 0;
    private FallbackListener    fallbackListener;

    // ── Rendering objects ─────────────────────────────────────────────────────

    private GLSurfaceView        glView         = null;
    private VideoEnhanceRenderer renderer       = null;
    private Surface              decodeSurface  = null;
    private SurfaceTexture       surfaceTexture = null;

    // ── Configuration setters ─────────────────────────────────────────────────

    public void setMode(VideoEnhanceConfig.Mode m) {
        // Before createGlView, the mode is only stored. createGlView copies it into the new
        // renderer.
        this.mode = m;
        if (renderer != null) renderer.setMode(m);
        logModeChange();
    }

    public VideoEnhanceConfig.Mode getMode() { return mode; }

    public void setEnhancementStrength(VideoEnhanceConfig.Strength s) {
        this.enhStrength = s;
        if (renderer != null) renderer.setEnhancementStrength(s);
    }

    public void setStabilisationStrength(VideoEnhanceConfig.Strength s) {
        this.stabStrength = s;
        if (renderer != null) renderer.setStabilisationStrength(s);
    }

    public void setTargetResolution(int w, int h) {
        this.targetWidth  = w;
        this.targetHeight = h;
        if (renderer != null) renderer.setTargetResolution(w, h);
    }

    public void setFallbackListener(FallbackListener l) { this.fallbackListener = l; }

    /**
     * Forward zoom/pan state to the GL renderer and request a redraw.
     */
    public void setZoom(float scale, float panX, float panY) {
        if (renderer != null) renderer.setZoom(scale, panX, panY);
        // A redraw is requested because the view renders only when directed. Without it, a zoom
        // would not show until the next decoded frame.
        if (glView   != null) glView.requestRender();
        Log.d(TAG, "VIDEO_ZOOM_APPLIED_TO_RENDERER zoom=" + scale
                + " panX=" + panX + " panY=" + panY);
    }

    /** Clears the enhancer-ready flag. */
    public void resetEnhancerReady() {
        enhancerReady.set(false);
        Log.d(TAG, "VIDEO_ENHANCE_ENHANCER_READY_RESET");
    }

    /**
     * Cycle to the next enhancement mode.
     * Sequence: OFF → UPSCALE → STABILISE → UPSCALE_STABILISE → OFF
     */
    public VideoEnhanceConfig.Mode cycleMode() {
        VideoEnhanceConfig.Mode[] values = VideoEnhanceConfig.Mode.values();
        // Wraps past the last ordinal. UPSCALE_STABILISE (3) + 1 = 4, and 4 % 4 = 0 gives OFF.
        int next = (mode.ordinal() + 1) % values.length;
        setMode(values[next]);
        Log.i(TAG, "VIDEO_ENHANCE_TOGGLE mode=" + mode.name());
        return mode;
    }

    // ── GL view lifecycle ─────────────────────────────────────────────────────

    /** Create and configure the GLSurfaceView; returns the existing one if already created. */
    public GLSurfaceView createGlView(Context context) {
        // A repeat call ignores the new context and keeps the existing renderer and view.
        if (glView != null) return glView;

        // Setters called before this point only stored their values. The new renderer is seeded
        // here with all of them.
        renderer = new VideoEnhanceRenderer();
        renderer.setMode(mode);
        renderer.setEnhancementStrength(enhStrength);
        renderer.setStabilisationStrength(stabStrength);
        renderer.setTargetResolution(targetWidth, targetHeight);

        // Runs when the renderer hands over its texture. If the decode surface cannot be built,
        // the pipeline falls back and enhancerReady stays false.
        renderer.setSurfaceTextureReadyListener((st) -> {
            surfaceTexture = st;
            try {
                decodeSurface = new Surface(st);
                // Set only after the decode surface was created successfully.
                enhancerReady.set(true);
                logActiveMode();
            } catch (Exception e) {
                Log.e(TAG, "VIDEO_ENHANCE_FALLBACK_DIRECT reason=surface_from_texture_failed: " + e.getMessage());
                triggerFallback("surface_from_texture_failed");
            }
        });

        glView = new GLSurfaceView(context);
        // Requests an OpenGL ES 2.0 context.
        glView.setEGLContextClientVersion(2);
        // 8 bits each for red, green, blue and alpha, a 16-bit depth buffer, and no stencil. The
        // chooser must be set before setRenderer.
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glView.setRenderer(renderer);
        // RENDERMODE_WHEN_DIRTY: render driven by OnFrameAvailableListener (see connectFrameListener).
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        return glView;
    }

    /**
     * Wire SurfaceTexture.OnFrameAvailableListener → GLSurfaceView.requestRender().
     * Does nothing until surfaceTexture is non-null (i.e. after the renderer callback fires).
     */
    public void connectFrameListener() {
        // Returns silently if called before the texture-ready callback or after release(). It must
        // then be called again later.
        if (surfaceTexture == null || glView == null) return;
        surfaceTexture.setOnFrameAvailableListener((st) -> {
            // Checked again because release() nulls glView while this listener can still fire.
            if (glView != null) glView.requestRender();
        });
    }

    /** Surface for the decoder to render into. Null until the GL pipeline is ready. */
    public Surface getDecodeSurface() { return decodeSurface; }

    /** True once the OpenGL pipeline is ready and no fallback is active. */
    public boolean isEnhancerReady() { return enhancerReady.get() && !fallbackActive.get(); }

    /** True once fallback to direct rendering has been triggered. */
    public boolean isFallbackActive() { return fallbackActive.get(); }

    /**
     * Called once the source resolution is known.
     * Propagates to the renderer and logs whether upscaling is needed.
     *
     * @param width  source video frame width in pixels
     * @param height source video frame height in pixels
     */
    public void onSourceResolutionChanged(int width, int height) {
        if (renderer != null) renderer.setSourceResolution(width, height);
        // Only an exact match counts as at target. Any other size, larger ones included, logs as
        // upscaling.
        boolean atTarget = (width == targetWidth && height == targetHeight);
        if (atTarget) {
            Log.i(TAG, "VIDEO_UPSCALE_BYPASS_SOURCE_ALREADY_1080");
        } else {
            Log.i(TAG, "VIDEO_UPSCALE_ACTIVE source=" + width + "x" + height
                    + " target=" + targetWidth + "x" + targetHeight);
        }
    }

    /** Rendered frame count from the GL renderer, or 0 without one. */
    public long getRenderedFrameCount() {
        // Returns 0 both before createGlView and after release().
        return renderer != null ? renderer.getRenderedFrameCount() : 0;
    }

    /** Stores the decoder's decoded-frame counter. */
    public void setDecodedFrameCount(long n) { this.externalDecodedFrames = n; }

    /** Last decoded-frame count set via setDecodedFrameCount. */
    public long getDecodedFrameCount() { return externalDecodedFrames; }

    /** True when any enhancement is currently active (upscale or stabilise). */
    public boolean isEnhancementActive()  { return !fallbackActive.get() && mode != VideoEnhanceConfig.Mode.OFF; }

    /** True when stabilisation is active in the current mode. */
    public boolean isStabilisationActive() { return !fallbackActive.get() && mode.includesStabilise(); }

    // ── Fallback ──────────────────────────────────────────────────────────────

    private void triggerFallback(String reason) {
        // compareAndSet lets only the first failure log and notify. Later or concurrent failures
        // do nothing.
        if (fallbackActive.compareAndSet(false, true)) {
            Log.e(TAG, "VIDEO_ENHANCE_FALLBACK_DIRECT reason=" + reason);
            Log.w(TAG, "VIDEO_ENHANCE_DISABLED_DUE_TO_ERROR");
            Log.i(TAG, "VIDEO_ENHANCE_DIRECT_FALLBACK_ACTIVE");
            // Called on whichever thread hit the failure, for example the renderer's texture
            // callback.
            if (fallbackListener != null) fallbackListener.onFallbackRequired(reason);
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    public void onResume() {
        // GLSurfaceView must receive the host's pause and resume. Both calls do nothing before
        // createGlView or after release().
        if (glView != null) glView.onResume();
    }

    public void onPause() {
        if (glView != null) glView.onPause();
        // The pause ends the GL context and its texture; the next texture-ready callback (on resume)
        // brings a new decode surface and makes the enhancer ready again.
        enhancerReady.set(false);
    }

    public void release() {
        // Each release is guarded so one failure does not skip the rest. The fields are nulled, so
        // calling release() twice does nothing.
        if (surfaceTexture != null) {
            try { surfaceTexture.release(); } catch (Exception ignored) {}
            surfaceTexture = null;
        }
        if (decodeSurface != null) {
            try { decodeSurface.release(); } catch (Exception ignored) {}
            decodeSurface = null;
        }
        // fallbackActive is left as it was. After a fallback, a later createGlView still reports
        // not ready.
        enhancerReady.set(false);
        // Nulling these lets the next createGlView build a fresh view and renderer.
        glView = null;
        renderer = null;
    }

    // ── Logging helpers ───────────────────────────────────────────────────────

    private void logModeChange() {
        switch (mode) {
            case OFF:               Log.i(TAG, "VIDEO_ENHANCE_MODE_OFF_DIRECT_RENDER"); break;
            case UPSCALE:           Log.i(TAG, "VIDEO_ENHANCE_MODE_UPSCALE"); break;
            case STABILISE:         Log.i(TAG, "VIDEO_ENHANCE_MODE_STABILISE"); break;
            case UPSCALE_STABILISE: Log.i(TAG, "VIDEO_ENHANCE_MODE_UPSCALE_STABILISE"); break;
            default:                break;
        }
    }

    /**
     * Called from the texture-ready callback, so it logs the mode in effect when the pipeline
     * became ready.
     */
    private void logActiveMode() {
        logModeChange();
        if (mode.includesUpscale()) {
            Log.i(TAG, "VIDEO_ENHANCE_SHADER_ACTIVE strength=" + enhStrength.name());
        }
        if (mode.includesStabilise()) {
            Log.i(TAG, "VIDEO_STABILISE_ACTIVE strength=" + stabStrength.name()
                    + " crop=" + VideoEnhanceConfig.DEFAULT_STABILISE_CROP_PERCENT);
        }
    }
}

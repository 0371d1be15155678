/*
 * Draws decoded video frames from an external OES texture onto a GLSurfaceView in one shader pass
 * that can sharpen, raise contrast, crop, zoom and pan. Setters store settings from any thread in
 * volatile fields. onDrawFrame runs on the GL thread, reads those settings, builds the visible
 * texture window and sets the uniforms before drawing a full-screen quad. In stabilise modes each
 * drawn frame is read back in a small centre patch, and measureShift compares that patch with the
 * previous one to update the crop offset for the next frame. onSurfaceCreated must run before any
 * draw, because it creates the program, texture and SurfaceTexture.
 */
package com.jalvabex.odin;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLES 2.0 renderer behind VideoEnhanceManager. On surface creation it makes an external OES
 * texture and its SurfaceTexture (the decoder's output) and hands it to the listener. Each frame
 * it updates the texture and draws it with one shader:
 * - upscale modes: 3×3 unsharp mask (sharpenAmount) stepping one source texel, and contrast
 *   (contrastAmount);
 * - stabilise modes: a crop window with DEFAULT_STABILISE_CROP_PERCENT margin on each side, moved
 *   against the frame's global shift, measured from a small read-back of each drawn frame and
 *   smoothed with stabiliseAlpha;
 * - zoom/pan scale and move the texture coordinates; OFF draws the frame as it is.
 */
public class VideoEnhanceRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "odin-vid-renderer";
    /**
     * Side of the square read back from the view's centre on each stabilised frame; probe holds
     * its 32 × 32 × 4 RGBA bytes.
     */
    private static final int PROBE_SIZE = 32;   // read-back window, pixels
    /**
     * bestShift tries offsets -4..4, so it reports at most 4 pixels of motion per frame on each
     * axis.
     */
    private static final int MAX_SHIFT = 4;     // search range of the shift measure, pixels

    /**
     * Called on the GL thread from onSurfaceCreated; a listener set after that call gets nothing
     * until the surface is created again.
     */
    public interface SurfaceTextureReadyListener {
        void onSurfaceTextureReady(SurfaceTexture surfaceTexture);
    }

    /**
     * Maps each quad corner from clip space -1..1 to 0..1, scales it by the window size, adds the
     * window offset and applies the SurfaceTexture transform. With uWindow (0.9, 0.9, 0.05, 0.05)
     * the corners sample 0.05..0.95 of the frame.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 aPos;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "uniform vec4 uWindow;\n" // scale.xy, offset.xy in texture space
            + "varying vec2 vUv;\n"
            + "void main() {\n"
            + "  gl_Position = vec4(aPos, 0.0, 1.0);\n"
            + "  vec2 uv = (aPos + 1.0) * 0.5 * uWindow.xy + uWindow.zw;\n"
            + "  vUv = (uTexMatrix * vec4(uv, 0.0, 1.0)).xy;\n"
            + "}\n";

    /**
     * Unsharp mask: the pixel plus uSharpen times its difference from the 3×3 mean, which includes
     * the pixel itself; contrast then stretches around mid-grey. With c 0.6, mean 0.5, uSharpen
     * 0.5 and uContrast 1.2, c becomes 0.65 and then 0.68; alpha is always written as 1.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES uTex;\n"
            + "uniform vec2 uTexel;\n"
            + "uniform float uSharpen;\n"
            + "uniform float uContrast;\n"
            + "varying vec2 vUv;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(uTex, vUv);\n"
            + "  if (uSharpen > 0.0) {\n"
            + "    vec4 sum = vec4(0.0);\n"
            + "    for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++)\n"
            + "      sum += texture2D(uTex, vUv + vec2(float(dx), float(dy)) * uTexel);\n"
            + "    c = c + uSharpen * (c - sum / 9.0);\n"
            + "  }\n"
            + "  c.rgb = (c.rgb - 0.5) * uContrast + 0.5;\n"
            + "  gl_FragColor = vec4(clamp(c.rgb, 0.0, 1.0), 1.0);\n"
            + "}\n";

    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /**
     * The setters write these from any thread and the GL thread reads them, which is why they are
     * volatile.
     */
    private volatile VideoEnhanceConfig.Mode mode = VideoEnhanceConfig.Mode.OFF;
    private volatile VideoEnhanceConfig.Strength enhancementStrength = VideoEnhanceConfig.Strength.LOW;
    private volatile VideoEnhanceConfig.Strength stabilisationStrength = VideoEnhanceConfig.Strength.LOW;
    private volatile int targetWidth = VideoEnhanceConfig.DEFAULT_TARGET_WIDTH;
    private volatile int targetHeight = VideoEnhanceConfig.DEFAULT_TARGET_HEIGHT;
    private volatile int sourceWidth, sourceHeight;
    private volatile float zoom = 1f, panX, panY;
    private volatile SurfaceTextureReadyListener surfaceTextureReadyListener;
    private final AtomicLong renderedFrames = new AtomicLong();

    private SurfaceTexture surfaceTexture;
    private int program, texture;
    private int aPos, uTexMatrix, uWindow, uTexel, uSharpen, uContrast;
    private final float[] texMatrix = new float[16];
    /**
     * A direct buffer in native order, as glVertexAttribPointer needs. put() leaves the position
     * at the end, so onDrawFrame rewinds it before each draw.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    private int viewWidth, viewHeight;

    // Stabilisation: the camera's path (sum of measured shifts) and its smoothed copy, in pixels
    private final ByteBuffer probe = ByteBuffer.allocateDirect(PROBE_SIZE * PROBE_SIZE * 4);
    /**
     * Row and column brightness sums of the previous probe; null until the first stabilised frame,
     * which only records them.
     */
    private float[] lastRows, lastCols;
    /**
     * All in view pixels. correction is the offset the frame just drawn used, and lastCorrection
     * is the offset of the frame before it.
     */
    private float pathX, pathY, smoothX, smoothY, correctionX, correctionY, lastCorrectionX, lastCorrectionY;

    public void setMode(VideoEnhanceConfig.Mode mode) { this.mode = mode; }

    public void setEnhancementStrength(VideoEnhanceConfig.Strength s) { enhancementStrength = s; }

    public void setStabilisationStrength(VideoEnhanceConfig.Strength s) { stabilisationStrength = s; }

    public void setTargetResolution(int w, int h) {
        targetWidth = w;
        targetHeight = h;
    }

    public void setSourceResolution(int w, int h) {
        sourceWidth = w;
        sourceHeight = h;
    }

    public void setZoom(float scale, float panX, float panY) {
        // A scale below 1 would make the window larger than the visible frame, so it is raised to
        // 1; pan of 1 or -1 moves the window to one edge of the slack.
        this.zoom = Math.max(1f, scale);
        this.panX = panX;
        this.panY = panY;
    }

    public void setSurfaceTextureReadyListener(SurfaceTextureReadyListener l) { surfaceTextureReadyListener = l; }

    public long getRenderedFrameCount() { return renderedFrames.get(); }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Built on the GL thread with its context current; the locations are looked up once here
        // and reused on every frame.
        program = link(compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER), compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        aPos = GLES20.glGetAttribLocation(program, "aPos");
        uTexMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix");
        uWindow = GLES20.glGetUniformLocation(program, "uWindow");
        uTexel = GLES20.glGetUniformLocation(program, "uTexel");
        uSharpen = GLES20.glGetUniformLocation(program, "uSharpen");
        uContrast = GLES20.glGetUniformLocation(program, "uContrast");

        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        texture = ids[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        // Linear filtering lets fractional window offsets and the one-texel sharpen taps sample
        // between texels; clamping keeps edge taps from wrapping around.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The decoder renders into this SurfaceTexture, and its frames land in the texture above.
        surfaceTexture = new SurfaceTexture(texture);
        SurfaceTextureReadyListener l = surfaceTextureReadyListener;
        if (l != null) l.onSurfaceTextureReady(surfaceTexture);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Latches the newest decoder frame; the transform is read after it because it can change
        // from one frame to the next.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        // Mode is read once so the window, the uniforms and the measurement all follow the same
        // mode within this frame.
        VideoEnhanceConfig.Mode m = mode;

        // The visible window of the frame in texture space: stabilise crop, then zoom and pan
        float margin = VideoEnhanceConfig.DEFAULT_STABILISE_CROP_PERCENT / 100f;
        // scale is the part of the frame left after cropping margin from each side, and zoomed is
        // that divided by zoom. With a 5 percent margin and zoom 2, scale is 0.9 and zoomed is
        // 0.45.
        float scale = m.includesStabilise() ? 1f - 2f * margin : 1f, offX = 0f, offY = 0f;
        float zoomed = scale / zoom;
        if (m.includesStabilise()) {
            // The view spans the visible window, so a view pixel is zoomed / viewWidth of the texture
            offX = margin + clamp(correctionX * zoomed / Math.max(1, viewWidth), -margin, margin);
            // Clamping the correction to ±margin keeps the offset in 0..2·margin, so a window
            // scale wide stays inside 0..1. A 20-pixel correction with zoomed 0.9 on an 1800-pixel
            // view moves the window by 0.01.
            offY = margin + clamp(correctionY * zoomed / Math.max(1, viewHeight), -margin, margin);
        }
        // Centres the zoomed window inside the crop window, and pan slides it through the slack.
        // With scale 0.9, zoomed 0.45 and pan 0 this adds 0.225; pan 1 adds 0.45 and reaches the
        // edge of the crop.
        offX += (scale - zoomed) / 2f + panX * (scale - zoomed) / 2f;
        offY += (scale - zoomed) / 2f + panY * (scale - zoomed) / 2f;

        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glUniformMatrix4fv(uTexMatrix, 1, false, texMatrix, 0);
        GLES20.glUniform4f(uWindow, zoomed, zoomed, offX, offY);
        // Upscale modes sample neighbours one source texel apart, with amounts set by the
        // strength. Other modes send sharpen 0 and contrast 1, which leave colours unchanged.
        if (m.includesUpscale()) {
            GLES20.glUniform2f(uTexel, 1f / Math.max(1, sourceWidth), 1f / Math.max(1, sourceHeight));
            GLES20.glUniform1f(uSharpen, VideoEnhanceConfig.sharpenAmount(enhancementStrength));
            GLES20.glUniform1f(uContrast, VideoEnhanceConfig.contrastAmount(enhancementStrength));
        } else {
            GLES20.glUniform2f(uTexel, 0f, 0f);
            GLES20.glUniform1f(uSharpen, 0f);
            GLES20.glUniform1f(uContrast, 1f);
        }
        quad.position(0);
        GLES20.glEnableVertexAttribArray(aPos);
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPos);

        // Measured after drawing so the read-back sees this frame; the correction it sets applies
        // from the next frame.
        if (m.includesStabilise()) measureShift();
        renderedFrames.incrementAndGet();
    }

    /**
     * Reads back a small window at the centre of the drawn frame, finds its shift against the last
     * one from row and column brightness profiles, and moves the crop window against the shake.
     */
    private void measureShift() {
        probe.position(0);
        // glReadPixels counts from the bottom-left, so this window sits at the view's centre;
        // probe is rewound first because it is the destination.
        GLES20.glReadPixels((viewWidth - PROBE_SIZE) / 2, (viewHeight - PROBE_SIZE) / 2, PROBE_SIZE, PROBE_SIZE,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, probe);
        float[] rows = new float[PROBE_SIZE], cols = new float[PROBE_SIZE];
        for (int y = 0; y < PROBE_SIZE; y++) {
            for (int x = 0; x < PROBE_SIZE; x++) {
                int i = (y * PROBE_SIZE + x) * 4;
                // Brightness is the plain sum R+G+B, 0..765; alpha is skipped.
                float luma = (probe.get(i) & 0xFF) + (probe.get(i + 1) & 0xFF) + (probe.get(i + 2) & 0xFF);
                rows[y] += luma;
                cols[x] += luma;
            }
        }
        // The first stabilised frame has nothing to compare with, so it only keeps its profiles.
        if (lastRows != null) {
            // The drawn window moved by the frame's motion less the change of the correction
            pathX += bestShift(lastCols, cols) + correctionX - lastCorrectionX;
            pathY += bestShift(lastRows, rows) + correctionY - lastCorrectionY;
            // A higher alpha makes smooth follow the path more slowly. With alpha 0.9, a path step
            // from 0 to 10 moves smooth to 1 and the correction to 9; if the path then holds at
            // 10, the next frame gives 1.9 and 8.1, so the correction fades.
            float alpha = VideoEnhanceConfig.stabiliseAlpha(stabilisationStrength);
            smoothX = alpha * smoothX + (1f - alpha) * pathX;
            smoothY = alpha * smoothY + (1f - alpha) * pathY;
            // Saved before the correction changes: it is the offset the measured frame was drawn
            // with, which the next measurement needs.
            lastCorrectionX = correctionX;
            lastCorrectionY = correctionY;
            // The window follows the shake (the path less its smoothed course)
            correctionX = pathX - smoothX;
            correctionY = pathY - smoothY;
        }
        lastRows = rows;
        lastCols = cols;
    }

    private static int bestShift(float[] previous, float[] current) {
        // For each trial shift s, sums |current[i] − previous[i − s]| for i from 4 to 27 so that i
        // − s stays inside the array. The s with the smallest sum wins, and ties keep the most
        // negative s. A bump at index 10 before and 12 now matches at s = 2.
        int best = 0;
        float bestError = Float.MAX_VALUE;
        for (int s = -MAX_SHIFT; s <= MAX_SHIFT; s++) {
            float error = 0f;
            for (int i = MAX_SHIFT; i < previous.length - MAX_SHIFT; i++) {
                error += Math.abs(current[i] - previous[i - s]);
            }
            if (error < bestError) {
                bestError = error;
                best = s;
            }
        }
        return best;
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0);
        // A failed compile is logged with the driver's info log, and the handle is returned either
        // way.
        if (ok[0] == 0) Log.e(TAG, "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    private static int link(int vertex, int fragment) {
        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, vertex);
        GLES20.glAttachShader(p, fragment);
        GLES20.glLinkProgram(p);
        return p;
    }
}

package com.jalvabex.odin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * Round artificial-horizon attitude indicator.
 *
 *    • The sky/ground split rotates with ROLL and shifts with PITCH.
 *    • A tick arc outside the bezel shows roll angles, with a pointer at the
 *      current bank angle.
 *    • A fixed centre reticle (wings + dot) marks the aircraft reference.
 *    • Roll and pitch values are printed below the dial.
 *
 *   attitudeView.setAttitude(rollDeg, pitchDeg, yawDeg);  // normal update
 *   attitudeView.setNoData();                             // no data available
 */
public class AttitudeHorizonView extends View {

    // ─── Colour palette  ──────────────────────────────────────────────────────
    private static final int SKY_COLOR         = Color.argb(70,  0,  40, 90);
    private static final int GROUND_COLOR      = Color.argb(70, 60,  35,  5);
    private static final int HORIZON_COLOR     = Color.argb(200,229,241,216);
    private static final int ACCENT_COLOR      = Color.argb(204,255,215,  0);

    // ─── Sensitivity constants ─────────────────────────────────────────────────
    private static final float MAJOR_TICK_DEG  = 30f;   // degrees between major roll ticks

    // ─── State ────────────────────────────────────────────────────────────────
    private float rollDeg    = 0f;
    private float pitchDeg   = 0f;
    private float yawDeg     = 0f;
    private boolean hasData  = false;

    // ─── Paints ───────────────────────────────────────────────────────────────
    private final Paint skyPaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint groundPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint horizonPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint reticlePaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint noDataPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);

    // ─── Reusable geometry (avoids per-frame allocation) ──────────────────────
    private final Path clipPath        = new Path();
    private final Path arrowPath       = new Path();
    private final RectF arcOval        = new RectF();

    // ─── Roll tick angles drawn on the arc (degrees, positive = right bank) ───
    private static final float[] ROLL_TICK_ANGLES =
            { -60, -45, -30, -20, -10, +10, +20, +30, +45, +60 };

    // ═════════════════════════════════════════════════════════════════════════
    // Construction
    // ═════════════════════════════════════════════════════════════════════════
    public AttitudeHorizonView(Context c) { super(c); init(); }

    public AttitudeHorizonView(Context c, AttributeSet a) { super(c, a); init(); }

    public AttitudeHorizonView(Context c, AttributeSet a, int d) {
        super(c, a, d); init();
    }

    private void init() {
        setBackgroundColor(Color.TRANSPARENT);

        skyPaint.setStyle(Paint.Style.FILL);
        skyPaint.setColor(SKY_COLOR);

        groundPaint.setStyle(Paint.Style.FILL);
        groundPaint.setColor(GROUND_COLOR);

        horizonPaint.setStyle(Paint.Style.STROKE);
        horizonPaint.setColor(HORIZON_COLOR);
        horizonPaint.setStrokeWidth(3f);

        reticlePaint.setStyle(Paint.Style.STROKE);
        reticlePaint.setColor(ACCENT_COLOR);
        reticlePaint.setStrokeWidth(3f);

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(Color.argb(160, 229, 241, 216));
        arcPaint.setStrokeWidth(2f);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.argb(200, 229, 241, 216));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(22f);

        noDataPaint.setStyle(Paint.Style.FILL);
        noDataPaint.setColor(Color.argb(150, 229, 241, 216));
        noDataPaint.setTextAlign(Paint.Align.CENTER);
        noDataPaint.setTextSize(24f);
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Public API
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Feed live attitude data.  Calls invalidate(), so call it on the UI thread.
     *
     * @param rollDeg  Bank angle in degrees.
     * @param pitchDeg Pitch angle in degrees.
     * @param yawDeg   Heading in degrees.
     */
    public void setAttitude(float rollDeg, float pitchDeg, float yawDeg) {
        this.rollDeg  = rollDeg;
        this.pitchDeg = pitchDeg;
        this.yawDeg   = yawDeg;
        // hasData stays true until setNoData() is called.
        this.hasData  = true;
        invalidate();
    }

    /** Show a "NO ATT" overlay until new attitude data is set. */
    public void setNoData() {
        this.hasData = false;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always false, so touches pass through to whatever lies under the dial.
        return false;
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Drawing
    // ═════════════════════════════════════════════════════════════════════════
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int W = getWidth();
        int H = getHeight();
        // Before the first layout the size is 0, and the radius below would be 0 too, so nothing
        // is drawn until the view has a size.
        if (W == 0 || H == 0) return;

        float cx     = W / 2f;
        float cy     = H / 2f;

        // Radius is 40% of the shorter side, e.g. 400×300 gives 120 px. That leaves room for the
        // roll arc at r+14 and the labels at r+28 inside the view.
        float radius = Math.min(W, H) * 0.40f;   // fits comfortably inside panel

        // The no-data path draws only the faint bezel and text; the horizon, roll arc, reticle and
        // labels are all skipped.
        if (!hasData) { drawNoData(canvas, cx, cy, radius); return; }

        // Order matters: the horizon fills go first so the arc, the fixed reticle and the labels
        // paint over them.
        drawHorizon(canvas, cx, cy, radius);
        drawRollArc(canvas, cx, cy, radius);
        drawCentreReticle(canvas, cx, cy, radius);
        drawLabels(canvas, cx, cy, radius);
    }

    // ─── Sky / Ground + horizon ────────────────────────────────────────────────
    private void drawHorizon(Canvas canvas, float cx, float cy, float r) {
        // Clip to the aircraft circle
        clipPath.reset();
        clipPath.addCircle(cx, cy, r, Path.Direction.CW);
        // save() comes before the clip, translate and rotate so that restore() undoes all three;
        // the bezel is then drawn in plain screen coordinates.
        canvas.save();
        canvas.clipPath(clipPath);

        // Rotate canvas by roll (pivot = centre)
        canvas.translate(cx, cy);
        // Pitch uses r/30 px per degree, e.g. r = 120 gives 4 px/deg, so 30° moves the horizon by
        // one radius. The ±3r fills cover the whole circle up to |pitch| = 60°.
        canvas.rotate(rollDeg);   // positive = clockwise when looking at screen

        // Pitch shifts the horizon line up/down
        float pitchPx = -pitchDeg * (r / MAJOR_TICK_DEG);   // pitch_deg * px_per_deg

        // Sky rectangle (top half relative to rotated horizon)
        canvas.drawRect(-r * 3, -r * 3 + pitchPx, r * 3, pitchPx, skyPaint);

        // Ground rectangle (bottom half)
        canvas.drawRect(-r * 3, pitchPx, r * 3, r * 3 + pitchPx, groundPaint);

        // Horizon line
        canvas.drawLine(-r * 1.5f, pitchPx, r * 1.5f, pitchPx, horizonPaint);

        canvas.restore();   // pop clip + rotation

        // Outer bezel ring
        Paint bezelPaint = new Paint(horizonPaint);
        // Uses a copy so this alpha change never touches horizonPaint, which still strokes the
        // horizon line at full alpha.
        bezelPaint.setAlpha(120);
        canvas.drawCircle(cx, cy, r, bezelPaint);
    }

    // ─── Roll arc + bank pointer ───────────────────────────────────────────────
    private void drawRollArc(Canvas canvas, float cx, float cy, float r) {
        float arcR = r + 14f;   // just outside the bezel
        arcOval.set(cx - arcR, cy - arcR, cx + arcR, cy + arcR);

        // Background arc
        arcPaint.setAlpha(80);
        // drawArc angles are clockwise from 3 o'clock, so straight up is -90.
        canvas.drawArc(arcOval, -150, 60, false, arcPaint);
        canvas.drawArc(arcOval, -90, 60, false, arcPaint);

        // Tick marks (longer at multiples of 30 deg)
        arcPaint.setAlpha(160);
        for (float tickDeg : ROLL_TICK_ANGLES) {
            // Only ±30 and ±60 get the 16 px tick; ±10, ±20 and ±45 get 9 px.
            drawRollTick(canvas, cx, cy, arcR, tickDeg, Math.abs(tickDeg) % 30 == 0 ? 16 : 9);
        }

        // Current roll pointer (rotates with aircraft)
        float ptrAngleAndroid = (-90f + rollDeg);   // 0 deg = top
        // Subtracting 90 makes roll 0 point straight up; roll +30 becomes -60 here.
        double rad = Math.toRadians(ptrAngleAndroid);

        float tipX   = cx + (float) Math.cos(rad) * arcR;
        float tipY   = cy + (float) Math.sin(rad) * arcR;

        // Perpendicular direction for the arrowhead base
        float perpX  = -(float) Math.sin(rad);
        // perp is the arc tangent at the tip, and back is the unit vector toward the centre.
        float perpY  =  (float) Math.cos(rad);
        // Backward direction (pointing inward)
        float backX  = -(float) Math.cos(rad);
        float backY  = -(float) Math.sin(rad);

        float aLen = 14f;
        float aW   = 7f;

        arrowPath.reset();
        // Triangle apex sits 14 px inward from the arc; its base is 14 px wide (2 × 7) across the
        // arc line.
        arrowPath.moveTo(tipX + backX * aLen, tipY + backY * aLen);
        arrowPath.lineTo(tipX + perpX * aW,   tipY + perpY * aW);
        arrowPath.lineTo(tipX - perpX * aW,   tipY - perpY * aW);
        arrowPath.close();

        // reticlePaint is shared with the centre reticle, so its style goes back to STROKE after
        // the fill; otherwise the wings would be drawn with FILL_AND_STROKE.
        reticlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(arrowPath, reticlePaint);
        reticlePaint.setStyle(Paint.Style.STROKE);
    }

    // angleDeg is measured from the top of the circle
    private void drawRollTick(Canvas canvas, float cx, float cy,
                              float arcR, float angleDeg, float length) {
        // Subtracting 90 turns "0 = top" into Android's "0 = 3 o'clock"; the tick runs from arcR
        // inward by length.
        double rad = Math.toRadians(angleDeg - 90.0);
        float outerX = cx + (float) Math.cos(rad) * arcR;
        float outerY = cy + (float) Math.sin(rad) * arcR;
        float innerX = cx + (float) Math.cos(rad) * (arcR - length);
        float innerY = cy + (float) Math.sin(rad) * (arcR - length);
        canvas.drawLine(outerX, outerY, innerX, innerY, arcPaint);
    }

    // ─── Fixed centre reticle (wings + dot) ───────────────────────────────────
    private void drawCentreReticle(Canvas canvas, float cx, float cy, float r) {
        // With r = 120, each wing is 54 px long and starts 14.4 px from the centre.
        float wingLen = r * 0.45f;
        float gap     = r * 0.12f;

        // Left wing
        canvas.drawLine(cx - gap - wingLen, cy, cx - gap, cy, reticlePaint);
        // Right wing
        canvas.drawLine(cx + gap, cy, cx + gap + wingLen, cy, reticlePaint);
        // Centre dot
        reticlePaint.setStyle(Paint.Style.FILL);
        // The dot is filled, then the style returns to STROKE so later reticle lines stay lines.
        canvas.drawCircle(cx, cy, 5f, reticlePaint);
        reticlePaint.setStyle(Paint.Style.STROKE);
    }

    // ─── Numeric labels ────────────────────────────────────────────────────────
    private void drawLabels(Canvas canvas, float cx, float cy, float r) {
        // textPaint is centre-aligned, so each label is centred at r/2 left or right of the dial
        // centre, 28 px below its edge.
        float labelY = cy + r + 28f;
        float labelX = 0.5f * r;

        // Roll label
        String rollStr  = String.format(Locale.US, "R %.1f\u00b0", rollDeg);
        // Locale.US keeps a '.' decimal separator whatever the device locale.
        canvas.drawText(rollStr,  cx - labelX, labelY, textPaint);

        // Pitch label
        String pitchStr = String.format(Locale.US, "P %.1f\u00b0", pitchDeg);
        canvas.drawText(pitchStr, cx + labelX, labelY, textPaint);
    }

    // ─── No-data overlay ──────────────────────────────────────────────────────
    private void drawNoData(Canvas canvas, float cx, float cy, float r) {
        // Copied so the lower alpha stays out of arcPaint. drawRollArc sets its own alpha again on
        // every frame anyway.
        Paint bezelPaint = new Paint(arcPaint);
        bezelPaint.setAlpha(60);
        canvas.drawCircle(cx, cy, r, bezelPaint);

        // Shifting the baseline down by a third of the text size roughly centres the caps on the
        // dial centre.
        canvas.drawText("NO ATT", cx, cy + noDataPaint.getTextSize() / 3f, noDataPaint);
    }
}

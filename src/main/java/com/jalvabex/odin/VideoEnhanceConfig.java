package com.jalvabex.odin;

/**
 * Compile-time defaults and enumerations for the video enhancement pipeline.
 */
public final class VideoEnhanceConfig {

    // ── Mode ──────────────────────────────────────────────────────────────────

    /**
     * Active processing mode.
     *
     * OFF                 — direct rendering, no enhancement.
     * UPSCALE             — upscale to target resolution.
     * STABILISE           — stabilisation.
     * UPSCALE_STABILISE   — upscale and stabilise.
     */
    public enum Mode {
        /**
         * Declaration order sets the ordinals that VideoEnhanceManager.cycleMode steps through.
         * Reordering or inserting constants changes the toggle sequence.
         */
        OFF, UPSCALE, STABILISE, UPSCALE_STABILISE;

        /** HUD short-label for overlay chip display */
        public String hudLabel() {
            switch (this) {
                case OFF:               return "ENH OFF";
                case UPSCALE:           return "UP";
                case STABILISE:         return "STAB";
                case UPSCALE_STABILISE: return "UP+STAB";
                // Unreachable for the current constants. A constant added without a case shows
                // "?".
                default:                return "?";
            }
        }

        /** Label for the settings page (e.g. "OFF", "UPSCALE") */
        public String displayName() {
            switch (this) {
                case OFF:               return "OFF";
                case UPSCALE:           return "UPSCALE";
                case STABILISE:         return "STABILISE";
                case UPSCALE_STABILISE: return "UPSCALE_STABILISE";
                // Unreachable for the current constants. Falling back to "OFF" keeps an added
                // constant parseable, as OFF.
                default:                return "OFF";
            }
        }

        /** Parse a display name back to enum value. Falls back to OFF for unknown strings. */
        public static Mode fromDisplayName(String name) {
            // Matching trims and ignores case, so " upscale " gives UPSCALE. HUD labels such as
            // "UP+STAB" do not match and give OFF.
            if (name == null) return OFF;
            for (Mode m : values()) {
                if (m.displayName().equalsIgnoreCase(name.trim())) return m;
            }
            return OFF;
        }

        public boolean includesUpscale()   { return this == UPSCALE || this == UPSCALE_STABILISE; }
        public boolean includesStabilise() { return this == STABILISE || this == UPSCALE_STABILISE; }
    }

    // ── Strength levels ───────────────────────────────────────────────────────

    /**
     * Applies to both stabilisation and enhancement strength.
     * Unknown or null names fall back to LOW.
     */
    public enum Strength {
        LOW, MEDIUM, HIGH;

        /**
         * Never throws on bad input. Null, empty or unknown names give LOW.
         */
        public static Strength fromName(String name) {
            if (name == null) return LOW;
            try {
                // The name is upper-cased and trimmed before lookup, so " high " parses as HIGH.
                return Strength.valueOf(name.toUpperCase().trim());
            } catch (IllegalArgumentException e) {
                return LOW;
            }
        }
    }

    // ── Target resolution ─────────────────────────────────────────────────────

    /** Default output resolution — 1080p landscape. */
    public static final int DEFAULT_TARGET_WIDTH  = 1920;
    public static final int DEFAULT_TARGET_HEIGHT = 1080;

    // ── GPU fallback ──────────────────────────────────────────────────────────

    /** FPS threshold for falling back to direct rendering. */
    public static final int PERF_DROP_FALLBACK_THRESHOLD = 60;  // FPS

    // ── Stabilisation alpha values ────────────────────────────────────────────

    /** Stabilisation alpha per strength level; lower alpha for stronger stabilisation. */
    public static final float STABILISE_ALPHA_LOW    = 0.80f;
    /**
     * Alphas must fall as strength rises. LOW 0.80, MEDIUM 0.60 and HIGH 0.40 give progressively
     * stronger stabilisation.
     */
    public static final float STABILISE_ALPHA_MEDIUM = 0.60f;
    public static final float STABILISE_ALPHA_HIGH   = 0.40f;

    // ── Crop percent ──────────────────────────────────────────────────────────

    /** Stabilisation crop buffer, in percent. */
    public static final float DEFAULT_STABILISE_CROP_PERCENT = 5.0f;

    // ── Enhancement shader parameters ─────────────────────────────────────────

    /** Sharpening strength per level. */
    public static final float SHARPEN_LOW    = 0.2f;
    /**
     * Sharpening rises with level: 0.2, then 0.5, then 0.9.
     */
    public static final float SHARPEN_MEDIUM = 0.5f;
    public static final float SHARPEN_HIGH   = 0.9f;

    /**
     * Contrast boost multiplier.
     * 1.0 = no change; >1.0 adds contrast.
     */
    public static final float CONTRAST_LOW    = 1.04f;
    /**
     * 1.08 is an 8% contrast boost. All levels stay above 1.0, so even LOW adds some contrast.
     */
    public static final float CONTRAST_MEDIUM = 1.08f;
    public static final float CONTRAST_HIGH   = 1.14f;

    // ── Static helpers ────────────────────────────────────────────────────────

    public static float stabiliseAlpha(Strength s) {
        // LOW and any other value take the default branch. A null strength throws
        // NullPointerException at the switch.
        switch (s) {
            case MEDIUM: return STABILISE_ALPHA_MEDIUM;
            case HIGH:   return STABILISE_ALPHA_HIGH;
            default:     return STABILISE_ALPHA_LOW;
        }
    }

    public static float sharpenAmount(Strength s) {
        switch (s) {
            case MEDIUM: return SHARPEN_MEDIUM;
            case HIGH:   return SHARPEN_HIGH;
            default:     return SHARPEN_LOW;
        }
    }

    public static float contrastAmount(Strength s) {
        switch (s) {
            case MEDIUM: return CONTRAST_MEDIUM;
            case HIGH:   return CONTRAST_HIGH;
            default:     return CONTRAST_LOW;
        }
    }

    /**
     * Holds constants and static helpers only.
     */
    private VideoEnhanceConfig() { /* no instances */ }
}

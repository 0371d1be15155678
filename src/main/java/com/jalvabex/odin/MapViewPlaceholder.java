/*
 * Draws a dark panel with four stacked text lines: map status, marker summary, map source and
 * offline map state. render and setMapSourceStatus update these lines and substitute default text
 * for null arguments. prepareForRealMap hides all four lines and clears the background.
 */
package com.jalvabex.odin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

public class MapViewPlaceholder extends FrameLayout {
    private final TextView mapStatusView;
    private final TextView markerStatusView;
    private final TextView mapSourceStatusView;
    private final TextView offlineMapStatusView;

    public MapViewPlaceholder(Context context) {
        this(context, null);
    }

    public MapViewPlaceholder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapViewPlaceholder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(0xFF111A17);
        setPadding(dp(12), dp(12), dp(12), dp(12));

        mapStatusView = new TextView(context);
        mapStatusView.setTextColor(0xFFF3F7EE);
        mapStatusView.setTextSize(15f);
        mapStatusView.setText("MAP READY");
        addView(mapStatusView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        markerStatusView = new TextView(context);
        markerStatusView.setTextColor(0xFF9CB38F);
        markerStatusView.setTextSize(12f);
        LayoutParams markerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Lines are stacked by top margin alone, at 0, 28, 48 and 68 dp, because FrameLayout
        // overlaps its children; changing a text size may require new margins.
        markerParams.topMargin = dp(28);
        addView(markerStatusView, markerParams);

        mapSourceStatusView = new TextView(context);
        mapSourceStatusView.setTextColor(0xFF9CB38F);
        mapSourceStatusView.setTextSize(12f);
        LayoutParams sourceParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sourceParams.topMargin = dp(48);
        addView(mapSourceStatusView, sourceParams);

        offlineMapStatusView = new TextView(context);
        offlineMapStatusView.setTextColor(0xFFF3F7EE);
        offlineMapStatusView.setTextSize(12f);
        LayoutParams offlineParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        offlineParams.topMargin = dp(68);
        addView(offlineMapStatusView, offlineParams);
    }

    public void render(String centerLabel, String markerSummary) {
        mapStatusView.setText(centerLabel != null ? centerLabel : "MAP READY");
        markerStatusView.setText(markerSummary != null ? markerSummary : "");
    }

    public void setMapSourceStatus(String mapSourceLabel, String offlineMapStatusLabel) {
        mapSourceStatusView.setText(mapSourceLabel != null ? mapSourceLabel : "MAP SOURCE: ONLINE");
        offlineMapStatusView.setText(offlineMapStatusLabel != null
                ? offlineMapStatusLabel
                : "OFFLINE MAP ACTIVE: none");
    }

    public void prepareForRealMap() {
        // Hides all four lines and makes the background transparent, so whatever is drawn behind
        // or inside this layout shows through.
        mapStatusView.setVisibility(View.GONE);
        markerStatusView.setVisibility(View.GONE);
        mapSourceStatusView.setVisibility(View.GONE);
        offlineMapStatusView.setVisibility(View.GONE);
        setBackgroundColor(0x00000000);
    }

    /**
     * Converts dp to pixels by truncation. At density 1.33, 12 dp gives 15.96, which becomes 15
     * px; at density 2, 28 dp gives 56 px.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density);
    }

    /**
     * Locale.US keeps a dot as the decimal separator under any device locale. Values are rounded
     * to six decimals, so 48.1234567 and 11.5 become "48.123457, 11.500000".
     */
    public static String formatLatLon(double lat, double lon) {
        return String.format(Locale.US, "%.6f, %.6f", lat, lon);
    }
}

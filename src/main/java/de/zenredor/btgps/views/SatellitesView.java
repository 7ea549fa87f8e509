/*
 * Draws a rolling log of the most recent text lines at the top of the view and, below it, one bar
 * per satellite in ascending PRN order. setSatelliteData and addLogLine store new data and call
 * invalidate, and onDraw reads both on the next pass. Bars share the height left under the log,
 * and satellites listed in usedInFix are filled in a different colour from the grey of the others.
 */
package de.zenredor.btgps.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Shows a bar per satellite, its height from the SNR and labelled with its PRN (those used in the
 * fix in another colour), under the last ten NMEA sentences.
 */
public class SatellitesView extends View {

    /**
     * Capacity of the log; once this many lines are held, addLogLine drops the oldest before
     * adding.
     */
    private static final int LOG_LINES = 10;
    /**
     * The SNR that fills the full bar height; higher values are clamped to it.
     */
    private static final float MAX_SNR = 50f;

    private final List<String> logLines = new ArrayList<String>(LOG_LINES);
    /**
     * Maps PRN to SNR; as a TreeMap it hands the keys back in ascending order, which fixes the
     * bars left to right.
     */
    private TreeMap<Integer, Integer> snrs = new TreeMap<Integer, Integer>();
    private int[] usedInFix = new int[0];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SatellitesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSatelliteData(HashMap<Integer, Integer> data, int[] usedInFix) {
        // Copying into a new TreeMap sorts the PRNs and keeps later changes to the caller's map
        // out of the drawing.
        snrs = new TreeMap<Integer, Integer>(data);
        // A null array means no satellite is in the fix, so isUsed can loop without a null check.
        this.usedInFix = usedInFix != null ? usedInFix : new int[0];
        invalidate();
    }

    public void addLogLine(String line) {
        if (logLines.size() == LOG_LINES) {
            logLines.remove(0);
        }
        logLines.add(line);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Text is 10 density-independent pixels; at density 2 that is 20 px, and each log line
        // moves y down by 24 px.
        float textSize = 10 * getResources().getDisplayMetrics().density;
        paint.setTextSize(textSize);
        paint.setColor(Color.DKGRAY);
        float y = textSize;
        for (String line : logLines) {
            canvas.drawText(line, 0, y, paint);
            y += textSize * 1.2f;
        }
        if (snrs.isEmpty()) {
            return;
        }
        // The bar baseline sits 1.5 text heights above the bottom, leaving a strip for the PRN
        // labels.
        float bottom = getHeight() - textSize * 1.5f;
        // Each satellite gets an equal slice of the width; e.g. 4 satellites on 400 px get 100 px
        // each, and the bar fills 15 to 85 px of its slice.
        float barSpace = (float) getWidth() / snrs.size();
        // Bars may reach up to the bottom of the last log line; if the log fills the view, this is
        // zero or negative.
        float maxHeight = bottom - y;
        int i = 0;
        for (Integer prn : snrs.keySet()) {
            float left = i++ * barSpace;
            // An SNR of 25 draws half of maxHeight; 60 is clamped to 50 and draws the full height.
            float height = Math.min(snrs.get(prn), MAX_SNR) / MAX_SNR * maxHeight;
            paint.setColor(isUsed(prn) ? Color.rgb(0x2E, 0x7D, 0x32) : Color.GRAY);
            canvas.drawRect(left + barSpace * 0.15f, bottom - height, left + barSpace * 0.85f, bottom, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(String.valueOf(prn), left + barSpace * 0.15f, getHeight() - textSize * 0.3f, paint);
        }
    }

    /**
     * Linear search of usedInFix; an empty array gives false.
     */
    private boolean isUsed(int prn) {
        for (int used : usedInFix) {
            if (used == prn) {
                return true;
            }
        }
        return false;
    }
}

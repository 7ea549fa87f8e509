package de.zenredor.btgps;

import android.app.Activity;

/**
 * Null-Implementation for old versions up to API 11 (Honeycomb)
 */
public class ActionBarCompatNullImpl implements ActionBarCompat {
    /**
     * Does nothing, so callers need no platform version check.
     */
    @Override
    public void setHome(Activity activity) {
    }
}

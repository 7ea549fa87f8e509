/*
 * Lazily creates and caches one ActionBarCompat chosen by the device SDK level.
 */
package de.zenredor.btgps;

import android.os.Build;

public class ActionBarCompatFactory {
    private static ActionBarCompat instance;

    private ActionBarCompatFactory() {
    }

    public synchronized static ActionBarCompat getInstance() {
        if (instance == null) {
            // Strictly above 11: level 11 itself gets the null implementation.
            if (Build.VERSION.SDK_INT > 11) {
                instance = new ActionBarCompatV11();
            } else {
                instance = new ActionBarCompatNullImpl();
            }
        }
        return instance;
    }
}

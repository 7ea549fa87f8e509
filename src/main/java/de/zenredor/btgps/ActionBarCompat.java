/*
 * Declares one home-setup call per activity, with implementations chosen per Android version.
 */
package de.zenredor.btgps;

import android.app.Activity;

public interface ActionBarCompat {
    void setHome(Activity activity);
}

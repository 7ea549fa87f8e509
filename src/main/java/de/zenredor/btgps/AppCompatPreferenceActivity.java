/*
 * Gives a PreferenceActivity the AppCompat support action bar by passing its lifecycle callbacks,
 * content view and action bar requests to one AppCompatDelegate. The delegate is created lazily on
 * first use and then kept, so every hook reaches the same instance.
 */
package de.zenredor.btgps;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

/**
 * A PreferenceActivity that hosts an AppCompatDelegate, so that it gets the AppCompat action bar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory has to be installed, and the delegate created, before super.onCreate
        // inflates anything, or the AppCompat views and action bar are not set up.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void setContentView(int layoutResID) {
        // The delegate inflates the layout into its own decor, which is where the support action
        // bar lives.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // The delegate is created once per activity, with no callback.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}

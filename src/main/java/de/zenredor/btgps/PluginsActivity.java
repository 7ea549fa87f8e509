/*
 * Shows every installed plugin with a checkbox, keeps the user's choices in an in-memory set and
 * applies them when the screen pauses. The plugin list is loaded on a background task and handed
 * to a ListView adapter once it returns. On pause the set is written to the shared preference and
 * the application's plugin connections are rebuilt from it through PluginHelper.
 */
package de.zenredor.btgps;

import static de.zenredor.btgps.PluginHelper.ACTIVATED_PLUGINS;
import static de.zenredor.btgps.PluginHelper.getAllPlugins;
import static de.zenredor.btgps.PluginHelper.getPlugings;
import static de.zenredor.btgps.PluginHelper.shutdownUnusedPlugins;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.zenredor.btgps.PluginHelper.PluginData;
import de.zenredor.btgps.PluginHelper.PluginServiceConnection;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PluginsActivity extends AppCompatActivity {

    /**
     * Package names currently ticked; seeded from the preference and changed only by the checkbox
     * listeners.
     */
    private Set<String> activated;
    /**
     * Set in onDestroy so the background task's result is dropped when it arrives after the
     * activity is gone.
     */
    boolean isDestroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
    	}
		setContentView(R.layout.plugins_activity);

		activated = new HashSet<String>();
		activated.addAll(Arrays.asList(
				PreferenceManager.getDefaultSharedPreferences(this).getString(ACTIVATED_PLUGINS, "").split(",")));

		// Querying labels and icons runs in the background; onPostExecute runs on the main thread,
		// where views may be touched.
		new AsyncTask<Void, Void, List<PluginData>>() {
			@Override
			protected List<PluginData> doInBackground(Void... params) {
				return getAllPlugins(PluginsActivity.this);
			}

			@Override
			protected void onPostExecute(final List<PluginData> result) {
				ListView list = (ListView) findViewById(R.id.list);
				if (isFinishing() || isDestroyed) {
					return;
				}

				list.setAdapter(new BaseAdapter() {

					@Override
					public int getCount() {
						return result.size();
					}

					@Override
					public Object getItem(int position) {
						return result.get(position);
					}

					@Override
					public long getItemId(int position) {
						// Rows are identified by position since the result list does not change
						// after loading.
						return position;
					}

					@Override public View getView(int position, View v, ViewGroup parent) {
						ViewHolder vh;
						// Inflate and cache child views only for a new row; a recycled row reuses
						// the holder stored in its tag.
						if (v == null) {
							v = getLayoutInflater().inflate(R.layout.plugin_item, parent, false);
							vh = new ViewHolder();
							vh.cb = (CheckBox) v.findViewById(R.id.plugin_enabled);
							vh.iv = (ImageView) v.findViewById(R.id.icon);
							vh.tv = (TextView) v.findViewById(R.id.name);
							v.setTag(vh);
						} else {
							vh = (ViewHolder) v.getTag();
						}
						final PluginData pd = (PluginData) getItem(position);
						vh.iv.setImageDrawable(pd.icon);
						vh.tv.setText(pd.name);
						// Drop the listener of a recycled row so it doesn't react to the state set below
						vh.cb.setOnCheckedChangeListener(null);
						if (activated.contains(pd.packageName)) {
							vh.cb.setChecked(true);
						} else {
							vh.cb.setChecked(false);
						}
						// Toggling only changes the in-memory set; nothing is saved or bound until
						// onPause.
						vh.cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									activated.add(pd.packageName);
								} else {
									activated.remove(pd.packageName);
								}
							}
						});
						// Tapping a row opens the plugin's own launch activity; for a package
						// without one the intent is null and nothing happens.
						v.setOnClickListener(new View.OnClickListener() {
							@Override public void onClick(View v) {
								Intent intent = getPackageManager().getLaunchIntentForPackage(pd.packageName);
								if (intent != null) {
									startActivity(intent);
								}
							}
						});
						return v;
					}

					class ViewHolder {
						public CheckBox cb;
						public ImageView iv;
						public TextView tv;
					}
				});
			}
		}.execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Joined back with commas, e.g. {a.b, c.d} becomes "a.b,c.d"; apply writes to disk later
		// but updates the in-memory preferences at once, so the calls below already read the new
		// value.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString(ACTIVATED_PLUGINS, TextUtils.join(",", activated)).apply();
		List<PluginServiceConnection> oldPlugins = ((App) getApplication()).plugins;
		// Unbind the plugins that are no longer activated
		shutdownUnusedPlugins(getApplicationContext(), oldPlugins);
		// Recreate the plugin connections after the activation changed
		((App) getApplication()).plugins = getPlugings(getApplicationContext());
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isDestroyed = true;
	}
}

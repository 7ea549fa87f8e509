/*
 * Lists the bonded Bluetooth devices as rows of name and address. When a row is tapped, it stores
 * that device's address in the default shared preferences under btGpsDevice and closes the screen.
 * Two lists are filled in the same loop, so a list position indexes both the row that is shown and
 * the stored address. Without a Bluetooth adapter the list stays empty.
 */
package de.zenredor.btgps;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices. The tapped one is saved as btGpsDevice (its address).
 */
public class ChooseGPSDevice extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // addresses and rows grow together, so index i of one matches index i of the other, and
        // onItemClick relies on this to turn the tapped position into an address.
        final List<String> addresses = new ArrayList<String>();
        List<String> rows = new ArrayList<String>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                addresses.add(device.getAddress());
                // Each row holds the name, a newline and then the address, e.g. "GPS 10" on the
                // first line and the address on the second.
                rows.add(device.getName() + "\n" + device.getAddress());
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so finish can follow straight away.
                PreferenceManager.getDefaultSharedPreferences(ChooseGPSDevice.this).edit()
                        .putString("btGpsDevice", addresses.get(position)).apply();
                finish();
            }
        });
        setContentView(list);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen, and the event is still handed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Starts a backend on port 8089, opens MainActivity, waits for the address and the nearby places
 * list to load, then prints the title, address, ride buttons with their visibility, the places and
 * the search text to standard output. A timeout is swallowed so that whatever did load still gets
 * printed.
 */
package com.valrorex.valrorex_customer;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorex.valrorex_customer.Activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.backend.Backend;

/**
 * The README's start command: the backend stand-in on 127.0.0.1:8089, then the launcher screen with
 * the device's location, printing what the first screen shows. It asserts nothing.
 */
public class StartApp extends AppTestBase {

    @Before
    @Override
    public void startBackendAndDevice() {
        // The backend is started only while the field is still null, so one that is already
        // running is reused before the base setup runs.
        if (backend == null) {
            backend = Backend.start(8089);
        }
        super.startBackendAndDevice();
    }

    @Test
    public void start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView address = (TextView) main.findViewById(R.id.tv_add);
        ListView places = (ListView) main.findViewById(R.id.list);
        try {
            waitUntil(() -> !address.getText().toString().equals(main.getString(R.string.tv_AddressisLoading))
                    && places.getCount() > 0);
        } catch (AssertionError timedOut) {
            // print whatever is there
        }
        System.out.println("== " + main.getTitle());
        System.out.println("Address: " + address.getText());
        for (int id : new int[] {R.id.btn_economy, R.id.btn_business, R.id.btn_suv, R.id.btn_ridenow, R.id.btn_ridelater}) {
            Button b = (Button) main.findViewById(id);
            // Buttons that are not visible are printed with a "(hidden)" mark instead of being
            // skipped.
            System.out.println("[" + b.getText() + "]" + (b.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }
        System.out.println("Places near: ");
        for (int i = 0; i < places.getCount(); i++) {
            System.out.println("  " + places.getItemAtPosition(i));
        }
        System.out.println("Search: " + ((TextView) main.findViewById(R.id.tv_search)).getText());
    }
}

package com.jalvabex.odin;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;

/** Base of the tests that run the app: the started host, closed after each test, and view helpers. */
abstract class AppTestBase {

    protected OdinHost host;

    @After
    public void stopApp() {
        if (host != null) host.stop();
    }

    protected String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    protected void select(int spinnerId, String value) {
        Spinner spinner = host.activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(value)) spinner.setSelection(i);
        }
    }

    protected String selected(int spinnerId) {
        return ((Spinner) host.activity.findViewById(spinnerId)).getSelectedItem().toString();
    }
}

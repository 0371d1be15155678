package com.jalvabex.odin;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialog click listener. It passes the activity's six EditText values, in constructor order,
 * together with the dialog and the clicked button, to the MainActivity method
 * onDownloadMapAreaConfirmed.
 */
public final class MapDownloadAreaStartListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText nameField;
    public final EditText latField;
    public final EditText lonField;
    public final EditText radiusField;
    public final EditText minZoomField;
    public final EditText maxZoomField;

    public MapDownloadAreaStartListener(MainActivity activity, EditText nameField, EditText latField, EditText lonField, EditText radiusField, EditText minZoomField, EditText maxZoomField) {
        this.activity = activity;
        this.nameField = nameField;
        this.latField = latField;
        this.lonField = lonField;
        this.radiusField = radiusField;
        this.minZoomField = minZoomField;
        this.maxZoomField = maxZoomField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The argument order must match that method's parameters: the six fields, then the dialog
        // and button.
        this.activity.onDownloadMapAreaConfirmed(this.nameField, this.latField, this.lonField, this.radiusField, this.minZoomField, this.maxZoomField, dialog, which);
    }
}

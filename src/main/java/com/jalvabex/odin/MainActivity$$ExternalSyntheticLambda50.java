package com.jalvabex.odin;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialog click listener. It passes the activity's six EditText values, in constructor order,
 * together with the dialog and the clicked button, to the MainActivity method named after
 * onDownloadMapAreaClicked.
 */
public final class MainActivity$$ExternalSyntheticLambda50 implements DialogInterface.OnClickListener {
    public final MainActivity f$0;
    public final EditText f$1;
    public final EditText f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final EditText f$5;
    public final EditText f$6;

    public MainActivity$$ExternalSyntheticLambda50(MainActivity mainActivity, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = editText3;
        this.f$4 = editText4;
        this.f$5 = editText5;
        this.f$6 = editText6;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The argument order must match that method's parameters: f$1 through f$6, then the dialog
        // and button.
        this.f$0._lambda$onDownloadMapAreaClicked$120$com_jalvabex_odin_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, dialogInterface, i);
    }
}

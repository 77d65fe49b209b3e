/*
 * A settings entry that opens a dialog and stores no value, with the dialog's negative button
 * removed from the builder the parent class prepares.
 */
package org.galvarix.gobletmaster;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

public class AboutPreference extends DialogPreference {

    public AboutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With persistence off, closing the dialog writes nothing to the settings store.
        setPersistent(false);
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // A null label drops the negative button the parent builder set up.
        builder.setNegativeButton(null, null);
    }    
}

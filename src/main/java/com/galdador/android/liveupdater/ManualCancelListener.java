/*
 * Finishes the owning ManualActivity whenever its dialog is cancelled, so closing the dialog also
 * closes the activity.
 */
package com.galdador.android.liveupdater;

import android.content.DialogInterface;

class ManualCancelListener implements DialogInterface.OnCancelListener {
    final ManualActivity activity;

    ManualCancelListener(ManualActivity m) {
        this.activity = m;
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        this.activity.finish();
    }
}

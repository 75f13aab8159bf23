/*
 * Dialog button handler for ManualActivity that starts LiveUpdaterService with the START action.
 * It then cancels the dialog, which also invokes any cancel listener attached to it.
 */
package com.galdador.android.liveupdater;

import android.content.DialogInterface;
import android.content.Intent;

class ManualStartClickListener implements DialogInterface.OnClickListener {
    final ManualActivity activity;

    ManualStartClickListener(ManualActivity m) {
        this.activity = m;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent startIntent = new Intent(this.activity, LiveUpdaterService.class);
        startIntent.setAction("com.galdador.android.liveupdater.START");
        this.activity.startService(startIntent);
        dialog.cancel();
    }
}

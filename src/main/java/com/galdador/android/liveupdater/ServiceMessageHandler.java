/*
 * Dispatches the service's message codes, carried in msg.what, to UI actions. Codes 0, 1 and 3
 * launch UiDialogActivity with the code as its dialog option. A group of state codes shows a state
 * dialog with msg.obj as its text, and the remaining handled codes show, hide or update the
 * progress dialog. A Handler runs handleMessage on its looper's thread, so PackageInstallObserver
 * can post to it from a binder thread.
 */
package com.galdador.android.liveupdater;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

class ServiceMessageHandler extends Handler{
    final LiveUpdaterService service;
    
    ServiceMessageHandler(LiveUpdaterService service){
        this.service = service;
    }
    
    public void handleMessage(Message msg) {
        switch(msg.what){
        // UI dialog option.
        case 0:
        case 1:
        case 3:
            // The activity is started from the service context, which has no task of its own, so
            // NEW_TASK is required; EXCLUDE_FROM_RECENTS keeps the dialog activity out of the
            // recents list.
            Intent _intent = new Intent();
            _intent.setClassName("com.galdador.android.liveupdater", "com.galdador.android.liveupdater.UiDialogActivity");
            _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            _intent.putExtra("alu_dialog_ui_option", msg.what);
            service.startActivity(_intent);

            break;

        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 14:
        case 15:
        case 16:
        case 20:
        case 21:
        case 23:
        case 24:
            // msg.obj must be a String or null here, or the cast throws ClassCastException.
            service.showStateDialog(msg.what, (String)msg.obj);
            break;
        // Code 17 shows the progress dialog with true and code 12 with false; showProgressDialog
        // decides what that flag means.
        case 17:
            service.showProgressDialog(true);
            break;
        case 13:
            service.dismissProgressDialog();
            break;
        case 12:
            service.showProgressDialog(false);
            break;
        // Download progress update.
        case 18:
            // While the dialog is visible, arg1 is applied as the progress value; when arg1 equals
            // 100, the negative button is disabled and the message switches to the download-end
            // text.
            if(service.progressDialog != null && service.progressDialog.isShowing()){
                service.progressDialog.setProgress(msg.arg1);
                if(msg.arg1 == 100){
                    service.progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setEnabled(false);
                    service.progressDialog.setMessage(service.getResources().getString(R.string.update_downloadend_message));
                }
            }
            else{
                // If the dialog is not showing, it is recreated only when resumeProgress is set
                // and is then given the current value; otherwise the update is dropped.
                if(service.resumeProgress){
                    service.showProgressDialog(true);
                    // This relies on showProgressDialog having assigned progressDialog; otherwise
                    // setProgress throws NullPointerException.
                    service.progressDialog.setProgress(msg.arg1);
                    if(msg.arg1 == 100){
                        service.progressDialog.setMessage(service.getResources().getString(R.string.update_downloadend_message));
                    }
                }
            }
            break;
        // Package install result.
        case 19:
            // arg1 holds the install return code from PackageInstallObserver; the client state is
            // set to 6 first, then only 1 is reported as "1" and any other code as "0".
            service.setClientState(6);
            
            if(msg.arg1 == 1){
                //success
                service.showStateDialog(msg.what, "1");
            }
            else{
                //fail
                service.showStateDialog(msg.what, "0");
            }
            break;
            
        case 22:
            // The progress dialog is hidden before the result is shown; arg1 == 1 is reported as
            // "1" and anything else as "0".
            service.dismissProgressDialog();
            if(msg.arg1 == 1){
                service.showStateDialog(msg.what, "1");
            }
            else{
                service.showStateDialog(msg.what, "0");
            }
            break;
        default:
            break;
        }
    }
}

/*
 * Receives the status-check broadcast, writes each returned status into ContactDatabase, then
 * reloads the log. It also dismisses the loading dialog and clears
 * TransferLogFragment.sendInProgress.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.ContactDatabase;

final class StatusCheckReceiver extends BroadcastReceiver {

    final TransferLogFragment fragment;

    StatusCheckReceiver(TransferLogFragment logFragment) {
        super();
        fragment = logFragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // Only the action registered in TransferLogFragment.onResume is handled.
        if(intent.getAction().equals("check_status_action")){
            for(int i=0; i<MoneyTransferActivity.statusResult.statuses.size(); i++) {
                Log.d("DevUser", MoneyTransferActivity.statusResult.statuses.get(i).transactionId + " : "
                        + MoneyTransferActivity.statusResult.statuses.get(i).statusId + " : "
                        + MoneyTransferActivity.statusResult.statuses.get(i).statusMessage);
                int statusID = 0;

                // Entries with an empty transaction id or status id are skipped. Non-empty values
                // must be numeric, or Integer.parseInt throws NumberFormatException.
                if(!MoneyTransferActivity.statusResult.statuses.get(i).transactionId.equals("")) {
                    int transactionID = Integer.parseInt(MoneyTransferActivity.statusResult.statuses.get(i).transactionId);
                    if(!MoneyTransferActivity.statusResult.statuses.get(i).statusId.equals("")) {
                        statusID = Integer.parseInt(MoneyTransferActivity.statusResult.statuses.get(i).statusId);
                        ContactDatabase.getInstance(fragment.getActivity()).updateTransactionStatus(transactionID, statusID);
                    }
                }
            }
            // new Handler() binds to the thread running onReceive, so the reload runs after this
            // broadcast finishes.
            new Handler().post(new ReloadLogRunnable(fragment));
            // Assumes LoadingDialog.progressDialog was shown before the check started.
            LoadingDialog.progressDialog.dismiss();
            TransferLogFragment.sendInProgress = false;
        }
    }
}

/*
 * Button listener that reads pending transaction ids from ContactDatabase and starts a status
 * check through MoneyTransferActivity.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.itelmobiledialer.database.ContactDatabase;

final class ReloadClickListener implements View.OnClickListener {
    final TransferLogFragment fragment;

    ReloadClickListener(TransferLogFragment transferLogFragment) {
        this.fragment = transferLogFragment;
    }

    @Override
    public final void onClick(View view) {
        String[] transactionIDs = ContactDatabase.getInstance(fragment.getActivity()).getPendingTransactionIds();
        // Nothing happens when there are no pending ids or a check is already running, so repeated
        // taps do not send duplicate requests.
        if(transactionIDs.length > 0 && !MoneyTransferActivity.statusCheckInProgress) {
            TransferLogFragment.sendInProgress = true;
            ((MoneyTransferActivity) fragment.getActivity()).checkTransactionStatus(transactionIDs);
        }
    }
}

/*
 * Button listener that asks the fragment's MoneyTransferActivity to show the new-transfer screen.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

final class NewTransferClickListener implements View.OnClickListener {
    final TransferLogFragment fragment;

    NewTransferClickListener(TransferLogFragment transferLogFragment) {
        this.fragment = transferLogFragment;
    }

    @Override
    public final void onClick(View view) {
        ((MoneyTransferActivity) fragment.getActivity()).showNewTransfer();
    }
}

package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

final class NewTransferClickListener implements View.OnClickListener {
    final TransferLogFragment fragment;

    NewTransferClickListener(TransferLogFragment transferLogActivity) {
        this.fragment = transferLogActivity;
    }

    @Override
    public final void onClick(View view) {
        ((MoneyTransferActivity) fragment.getActivity()).showNewTransfer();
    }
}

package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;

/** The dialog shown while a status check runs; StatusCheckReceiver dismisses it. */
final class LoadingDialog {
    static ProgressDialog progressDialog;
}

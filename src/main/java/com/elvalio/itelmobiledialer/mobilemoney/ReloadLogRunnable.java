/*
 * Restarts loader 0 of the transfer log fragment, with the fragment as callbacks, so its log is
 * queried again.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

final class ReloadLogRunnable implements Runnable {
    final TransferLogFragment fragment;

    ReloadLogRunnable(TransferLogFragment logFragment) {
        this.fragment = logFragment;
    }

    @Override
    public final void run() {
        fragment.getLoaderManager().restartLoader(0, null, fragment);
    }
}

/*
 * Shows the transfer log and talks to the mobile-money server over plain sockets, opening a new
 * connection for each exchange. A new transfer runs as a chain of steps 1 to 4. Each dialog's
 * StepListener stores the user's choice in the activity's fields and starts a StepThread. Its
 * runStep sends that step's request, reads one framed answer with readResponse and opens the next
 * dialog with a StepListener for the following step. Socket work stays off the main thread, and
 * every dialog or toast is posted back to it with runOnUiThread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The money-transfer screen: shows TransferLogFragment, checks pending transfers with the
 * mobile-money server and leads a new transfer through the server's steps (login and country
 * list, service types, amount, transaction).
 */
public class MoneyTransferActivity extends FragmentActivity {
    /** The receiver of the transfer being made; empty while none is. */
    public String transferNumber = "";
    /** True from the moment a status check is sent until its answer is in statusResult. */
    public static boolean statusCheckInProgress = false;
    /** The answer of the last status check, read by StatusCheckReceiver. */
    public static StatusResult statusResult = new StatusResult();
    /** host:port of the mobile-money server, R.string.money_server unless set before. */
    static String moneyServer;

    private View newTransferView;
    private String amount;
    /**
     * Filled by step 1 on a worker thread and read by index in step 2's click handler on the main
     * thread; the country dialog lists names in this list's order.
     */
    private ArrayList<Country> countries;
    private String countryId;
    private String currency;
    /**
     * Pairs of operator name and banking name, rebuilt by step 2; the index the user taps in the
     * service dialog selects one pair here.
     */
    private ArrayList<String[]> services = new ArrayList<String[]>();
    private String operatorName;
    private String transactionType;

    static final class StatusResult {
        ArrayList<TransactionStatus> statuses = new ArrayList<TransactionStatus>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The server address is static, so it is read from resources only once per process and a
        // value set earlier is kept.
        if (moneyServer == null) {
            moneyServer = getString(R.string.money_server);
        }
        // After a configuration change the fragment manager restores the existing fragment, so
        // adding only on a fresh start avoids a second log on top of the first.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TransferLogFragment()).commit();
        }
    }

    /**
     * Asks the server for the status of the given transactions. The answer goes to statusResult and
     * is announced with "check_status_action"; if the server cannot be reached the list is empty.
     */
    public void checkTransactionStatus(final String[] transactionIds) {
        // Set before the thread starts, so anything that looks at the flag meanwhile sees the
        // check as running.
        statusCheckInProgress = true;
        LoadingDialog.progressDialog = ProgressDialog.show(this, null, getString(R.string.money_checking_status));
        new Thread() {
            @Override
            public void run() {
                ArrayList<TransactionStatus> statuses = new ArrayList<TransactionStatus>();
                try {
                    Socket socket = connect();
                    try {
                        // The login is sent with an empty receiver, and its answer is read only to
                        // move past it in the stream before the status request.
                        MobileMoneyEngine.sendDialerLoginRequest(socket, senderId(), "");
                        MobileMoneyEngine.parseDialerLoginResponse(readResponse(socket));
                        MobileMoneyEngine.sendCheckMobileMoneyStatusRequest(socket, transactionIds, "dialer", senderId());
                        statuses = MobileMoneyEngine.parseTransactionStatusResponse(readResponse(socket));
                    } finally {
                        socket.close();
                    }
                } catch (IOException e) {
                    // A network failure leaves statuses as the empty list, which is still
                    // published below, so the flag is still cleared and the broadcast still sent.
                    e.printStackTrace();
                }
                final ArrayList<TransactionStatus> result = statuses;
                // on the main thread, so the fragment's receiver is registered by then
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // statusResult is replaced before the flag is cleared and the broadcast
                        // sent, so a receiver reading it after the broadcast sees this check's
                        // list.
                        statusResult.statuses = result;
                        statusCheckInProgress = false;
                        sendBroadcast(new Intent("check_status_action"));
                    }
                });
            }
        }.start();
    }

    /** Asks for the receiver's number and the amount; the next steps follow from the server's answers. */
    public void showNewTransfer() {
        // Kept in a field because step 1's click handler reads both inputs from this view.
        newTransferView = getLayoutInflater().inflate(R.layout.money_transfer_new, null);
        new AlertDialog.Builder(this).setTitle(R.string.money_new_transfer).setView(newTransferView)
                .setPositiveButton(R.string.money_next, new StepListener(1)).show();
    }

    private String senderId() {
        return getSharedPreferences("MobileDialer", 0).getString("username", "");
    }

    private Socket connect() throws IOException {
        // moneyServer must have the form host:port; the part after the colon is parsed as the port
        // number.
        String[] server = moneyServer.split(":");
        return new Socket(server[0], Integer.parseInt(server[1]));
    }

    /** Reads one answer: the 4-byte header, then the rest of the total length in bytes 2-3. */
    private static byte[] readResponse(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[4];
        in.readFully(header);
        // Bytes 2 and 3 form a big-endian total length that includes the header: 0x00 0x10 gives a
        // 16-byte message and 12 more bytes to read. A value under 4 still yields the bare header,
        // so the copy below always fits.
        byte[] message = new byte[Math.max(4, (header[2] & 255) << 8 | header[3] & 255)];
        System.arraycopy(header, 0, message, 0, 4);
        // readFully blocks until the whole message has arrived and throws EOFException, an
        // IOException, if the server closes the connection first.
        in.readFully(message, 4, message.length - 4);
        return message;
    }

    /** Keeps the user's choice for a step and runs that step. */
    private final class StepListener implements DialogInterface.OnClickListener {
        final int step;

        StepListener(int step) {
            this.step = step;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Each step saves what its dialog produced before the thread runs: step 1 the typed
            // number and amount, steps 2 and 3 the tapped list index; step 4 is the confirm button
            // and saves nothing.
            if (step == 1) {
                transferNumber = ((EditText) newTransferView.findViewById(R.id.money_receiver_number)).getText().toString();
                amount = ((EditText) newTransferView.findViewById(R.id.money_amount)).getText().toString();
            } else if (step == 2) {
                countryId = String.valueOf(countries.get(which).id);
            } else if (step == 3) {
                operatorName = services.get(which)[0];
                transactionType = services.get(which)[1];
            }
            // The request runs on a new thread because Android does not allow socket I/O on the
            // main thread.
            new StepThread(step).start();
        }
    }

    /** Sends one step's request off the main thread and shows what the user picks next. */
    private final class StepThread extends Thread {
        final int step;

        StepThread(int step) {
            this.step = step;
        }

        @Override
        public void run() {
            try {
                // Each step opens its own connection and closes it in finally, even when runStep
                // returns early or throws.
                Socket socket = connect();
                try {
                    runStep(socket);
                } finally {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Only I/O failures end the transfer here; the toast reports the failure and
                // transferNumber is cleared.
                endTransfer(getString(R.string.money_transfer_failed));
            }
        }

        private void runStep(Socket socket) throws IOException {
            if (step == 1) {
                MobileMoneyEngine.sendDialerLoginRequest(socket, senderId(), transferNumber);
                // The login answer must be exactly "1"; anything else, including null, ends the
                // transfer before the country list is requested.
                if (!"1".equals(MobileMoneyEngine.parseDialerLoginResponse(readResponse(socket)))) {
                    endTransfer(getString(R.string.money_login_failed));
                    return;
                }
                MobileMoneyEngine.sendCountryListRequest(socket, senderId());
                countries = MobileMoneyEngine.parseCountryListResponse(readResponse(socket));
                String[] names = new String[countries.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = countries.get(i).name;
                }
                // Names are shown in list order, so the tapped index maps straight to countries in
                // step 2.
                showChoice(R.string.money_choose_country, names, 2);
            } else if (step == 2) {
                MobileMoneyEngine.sendServiceTypeRequest(socket, senderId(), transferNumber, countryId);
                BankTypeList bankTypeList = MobileMoneyEngine.parseBankTypeListResponse(readResponse(socket));
                // The currency from this answer is kept for the amount and transaction requests of
                // steps 3 and 4.
                currency = bankTypeList.currency;
                services.clear();
                // Flattens operators and their banking names into one list: operators A and B with
                // names [x, y] and [z] give A - x, A - y and B - z, and tapping index 2 picks B
                // with z.
                for (int i = 0; i < bankTypeList.operatorNames.size(); i++) {
                    for (String bankingName : bankTypeList.bankingNames.get(i)) {
                        services.add(new String[] {bankTypeList.operatorNames.get(i), bankingName});
                    }
                }
                String[] names = new String[services.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = services.get(i)[0] + " - " + services.get(i)[1];
                }
                showChoice(R.string.money_choose_service, names, 3);
            } else if (step == 3) {
                MobileMoneyEngine.sendAmountRequest(socket, senderId(), transferNumber, countryId, currency, amount, operatorName,
                        transactionType);
                final TopupAmountInfo info = MobileMoneyEngine.parseTopupAmountResponse(readResponse(socket));
                // A balance status other than "1" stops here and shows the server's status message
                // as the reason.
                if (!"1".equals(info.balanceStatus)) {
                    endTransfer(info.statusMessage);
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The confirm dialog shows the costs from this answer; only its send
                        // button leads to step 4, so dismissing it leaves the transfer unsent.
                        new AlertDialog.Builder(MoneyTransferActivity.this).setTitle(info.statusMessage)
                                .setMessage(getString(R.string.money_confirm, amount, currency, transferNumber, info.orgCost, info.smsCost))
                                .setPositiveButton(R.string.money_send, new StepListener(4)).show();
                    }
                });
            } else {
                MobileMoneyEngine.sendTransactionRequest(socket, senderId(), transferNumber, countryId, currency, amount, operatorName,
                        transactionType, transferNumber);
                TransactionStatus status = MobileMoneyEngine.parseTransactionResponse(readResponse(socket));
                // An empty transaction id means there is no transaction to log; otherwise the
                // status id has to be numeric for parseInt.
                if (!"".equals(status.transactionId)) {
                    ContactDatabase.getInstance(MoneyTransferActivity.this).insertMoneyTransfer(transferNumber, amount,
                            status.transactionId, Integer.parseInt(status.statusId));
                }
                // The server's status message is shown whether or not a transaction was recorded.
                endTransfer(status.statusMessage);
            }
        }

        /**
         * Called from the worker thread; the dialog is built on the main thread, and its
         * StepListener carries the next step number so the chain continues.
         */
        private void showChoice(final int title, final String[] names, final int nextStep) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(MoneyTransferActivity.this).setTitle(title)
                            .setItems(names, new StepListener(nextStep)).show();
                }
            });
        }

        private void endTransfer(final String message) {
            // Cleared on the worker thread to mark that no transfer is in progress; the toast
            // itself must be shown from the main thread.
            transferNumber = "";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MoneyTransferActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}

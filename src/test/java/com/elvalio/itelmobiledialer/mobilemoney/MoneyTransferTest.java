/*
 * Tests the money transfer tab end to end under Robolectric: a local stub process stands in for
 * the money server, rows are written straight into the moneytransfers table, and the tab is
 * reached through RootActivity. The history list is then read back through its adapter for day
 * headers, row text and status icons. The activity keeps its server address, running-check flag
 * and progress dialog in static fields, so setUp resets them before every test. Rows must be
 * inserted before open(), because the list is loaded when the tab opens.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.filetransfer.Stub;
import com.elvalio.itelmobiledialer.testing.SupportLoaders;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

import java.net.ServerSocket;
import java.text.DateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoneyTransferTest {
    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000, used to put a row under the previous
     * day's header.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Stub server;
    private ContactDatabase db;
    private MoneyTransferActivity money;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = new Stub("MoneyServerStub");
        // A static field, so every test repoints the activity at its own stub on loopback.
        MoneyTransferActivity.moneyServer = "127.0.0.1:" + server.port;
        // Cleared so a check can start; a leftover true would make opening send nothing.
        MoneyTransferActivity.statusCheckInProgress = false;
        // Cleared so dialog assertions never see a dialog left by an earlier test.
        LoadingDialog.progressDialog = null;
        db = ContactDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The activity reads the user name from the MobileDialer preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit().putString("username", "me").commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds the whole RootActivity, switches to the "money" tab and takes the child activity from
     * the LocalActivityManager, then waits for loaders so the history list is filled before any
     * assertion.
     */
    private void open() {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        root.getTabHost().setCurrentTabByTag("money");
        money = (MoneyTransferActivity) root.getLocalActivityManager().getCurrentActivity();
        SupportLoaders.awaitIdle();
        list = (ListView) money.findViewById(R.id.money_transfer_history);
    }

    private void insert(String id, int status, long date) {
        ContentValues values = new ContentValues();
        values.put("transactionid", id);
        values.put("number", "5550100");
        values.put("amount", "25");
        values.put("status", status);
        values.put("date", date);
        db.getWritableDatabase().insert("moneytransfers", null, values);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Pumps the main looper every 10 ms for at most 1000 rounds, about 10 s. On timeout it
        // returns quietly, so the assertions that follow report the failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Results posted after the condition turned true reach the loaders only after this wait.
        SupportLoaders.awaitIdle();
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a fresh row on each call.
        return list.getAdapter().getView(position, null, list);
    }

    private int icon(int position) {
        // The status icon is identified by the resource id its background drawable was created
        // from.
        return shadowOf(((ImageView) row(position).findViewById(R.id.pcl_type)).getBackground()).getCreatedFromResId();
    }

    private void checkDone() throws InterruptedException {
        // Needs a progress dialog to exist already; with progressDialog null the lambda throws
        // NullPointerException.
        waitFor(() -> !LoadingDialog.progressDialog.isShowing());
    }

    @Test
    public void logShowsTransfersUnderADayHeaderWithTheirStatusIcon() {
        long now = System.currentTimeMillis();
        // Three rows on two days give five list entries: today's header, two rows for today,
        // yesterday's header and one row. By the icon assertions, status 2 shows pending, 0 shows
        // failure and 1 shows success.
        insert("1", 1, now - DAY);
        insert("2", 0, now);
        insert("3", 2, now);
        // With the flag set, opening skips the status check, so the pending row keeps its pending
        // icon and no dialog is created.
        MoneyTransferActivity.statusCheckInProgress = true;
        open();

        ListAdapter adapter = list.getAdapter();
        assertEquals(5, adapter.getCount());
        DateFormat day = DateFormat.getDateInstance();
        // The newest day comes first: index 0 is today's header and index 3 is yesterday's.
        assertEquals(day.format(new Date(now)), ((TextView) row(0)).getText().toString());
        assertEquals(day.format(new Date(now - DAY)), ((TextView) row(3)).getText().toString());
        View transfer = row(1);
        assertEquals("5550100", ((TextView) transfer.findViewById(R.id.pcl_name)).getText().toString());
        assertEquals("Unknown", ((TextView) transfer.findViewById(R.id.pcl_number)).getText().toString());
        assertEquals("Amount: 25", ((TextView) transfer.findViewById(R.id.pcl_duration)).getText().toString());
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(now)),
                ((TextView) transfer.findViewById(R.id.pcl_time)).getText().toString());
        assertEquals(R.drawable.ic_mtu_pending, icon(1));
        assertEquals(R.drawable.ic_mtu_failure, icon(2));
        assertEquals(R.drawable.ic_mtu_success, icon(4));
        // a check was running, so opening sent none
        assertEquals(null, LoadingDialog.progressDialog);
    }

    @Test
    public void pendingTransfersAreCheckedOnOpeningAndOnReload() throws Exception {
        // Status 2 makes the row pending, so opening sends its id to the stub; the stub's answer
        // turns it to failure and leaves no pending ids.
        insert("4711", 2, System.currentTimeMillis());
        open();
        checkDone();
        assertEquals(0, db.getPendingTransactionIds().length);
        assertEquals(R.drawable.ic_mtu_failure, icon(1));

        View reload = money.findViewById(R.id.reload_pending_transaction);
        // Kept to prove that the next two clicks create no new dialog.
        AlertDialog shown = LoadingDialog.progressDialog;
        reload.performClick();
        assertSame("no pending ids", shown, LoadingDialog.progressDialog);
        insert("4712", 2, System.currentTimeMillis());
        // A second pending row now exists, but a running check still blocks a new one.
        MoneyTransferActivity.statusCheckInProgress = true;
        reload.performClick();
        assertSame("a check runs", shown, LoadingDialog.progressDialog);

        MoneyTransferActivity.statusCheckInProgress = false;
        // Port 0 binds a free port; closing the socket leaves nothing listening there, so the
        // check's connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            MoneyTransferActivity.moneyServer = "127.0.0.1:" + closed.getLocalPort();
        }
        reload.performClick();
        checkDone();
        // The failed check must still clear the flag, or every later reload would be blocked.
        assertFalse(MoneyTransferActivity.statusCheckInProgress);
        assertEquals("unreachable server changes nothing", 1, db.getPendingTransactionIds().length);
    }

    @Test
    public void newTransferGoesThroughTheServerStepsIntoTheLog() throws Exception {
        open();
        // Opens the number and amount dialog; its positive button starts the server exchange.
        money.findViewById(R.id.new_money_transfer).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.money_receiver_number)).setText("5550100");
        ((EditText) dialog.findViewById(R.id.money_amount)).setText("20");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two list dialogs follow one another; each round waits until the latest dialog is a new
        // one and then picks its first item.
        for (int step = 0; step < 2; step++) {
            AlertDialog choice = dialog;
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != choice);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(dialog).clickOnItem(0);
        }
        AlertDialog choice = dialog;
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != choice);
        // The last dialog confirms the transfer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Pending", ShadowToast.getTextOfLatestToast());
        // The new transfer sits at index 1, under today's header, and keeps the pending icon until
        // the reload asks the stub again.
        assertEquals("Amount: 20", ((TextView) row(1).findViewById(R.id.pcl_duration)).getText().toString());
        assertEquals(R.drawable.ic_mtu_pending, icon(1));
        money.findViewById(R.id.reload_pending_transaction).performClick();
        checkDone();
        assertEquals(R.drawable.ic_mtu_success, icon(1));
    }
}

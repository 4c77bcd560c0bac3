/*
 * Feeds hand-built binary messages to MobileMoneyEngine's static parsers and checks the fields
 * they extract. The message helper writes two header bytes and a two-byte big-endian total length.
 * Then come records, each a two-byte tag, a two-byte value length and the value bytes. The engine
 * keeps nonces in static fields, so a parse can change what later calls see.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileMoneyEngineTest {
    /** A message of tag/value pairs whose header declares the given total length (-1: the real one). */
    private static byte[] message(int declared, Object... tagsAndValues) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(1);
        out.write(0);
        out.write(0);
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            byte[] value = ((String) tagsAndValues[i + 1]).getBytes();
            int tag = (Integer) tagsAndValues[i];
            // write keeps only the low eight bits, so tag >> 8 then tag writes the two bytes high
            // first.
            out.write(tag >> 8);
            out.write(tag);
            out.write(value.length >> 8);
            out.write(value.length);
            out.write(value, 0, value.length);
        }
        byte[] b = out.toByteArray();
        // The total counts the four header bytes, so message(-1, 1103, "a") is 4 + 4 + 1 = 9
        // bytes, with 0 and 9 in bytes 2 and 3.
        int length = declared < 0 ? b.length : declared;
        b[2] = (byte) (length >> 8);
        b[3] = (byte) length;
        return b;
    }

    @Test
    public void aCountryTakesTheIdBeforeItsName() {
        ArrayList<Country> countries = MobileMoneyEngine.parseCountryListResponse(
                message(-1, 796, "First", 799, "880", 796, "Second"));
        assertEquals(2, countries.size());
        assertEquals("First", countries.get(0).name);
        assertEquals(0, countries.get(0).id);
        assertEquals("Second", countries.get(1).name);
        assertEquals(880, countries.get(1).id);
    }

    @Test
    public void parsingStopsAtTheDeclaredLengthAndAtAValueRunningPastIt() {
        // Two one-byte records make 14 bytes; when both fit, the last status wins.
        byte[] twoStatuses = message(-1, 1103, "a", 1103, "b");
        assertEquals("b", MobileMoneyEngine.parseDialerLoginResponse(twoStatuses));
        // Declaring 13 cuts off the second value's byte, so only "a" is read. Declaring 500 still
        // stops at the real end.
        assertEquals("a", MobileMoneyEngine.parseDialerLoginResponse(message(twoStatuses.length - 1, 1103, "a", 1103, "b")));
        assertEquals("b", MobileMoneyEngine.parseDialerLoginResponse(message(500, 1103, "a", 1103, "b")));
        byte[] overlong = message(-1, 1103, "a", 1103, "b");
        // Index 12 is the low byte of the second value's length, so that value claims 9 bytes past
        // the end and is skipped.
        overlong[overlong.length - 2] = 9;
        assertEquals("a", MobileMoneyEngine.parseDialerLoginResponse(overlong));
        // Three bytes cannot hold the header with its length, giving null.
        assertNull(MobileMoneyEngine.parseDialerLoginResponse(new byte[] {0, 1, 0}));
    }

    @Test
    public void loginSetsTheNonceAndAnAmountAnswerOnlyTheUserNonce() {
        MobileMoneyEngine.parseDialerLoginResponse(message(-1, 1153, "n1", 1103, "1"));
        TopupAmountInfo info = MobileMoneyEngine.parseTopupAmountResponse(
                message(-1, 791, "1", 795, "ok", 780, "0.50", 778, "20.00", 1153, "u1"));
        // The nonce from the login survives the amount parse, which sets only user_nonce.
        assertEquals("n1", MobileMoneyEngine.nonce);
        assertEquals("u1", MobileMoneyEngine.user_nonce);
        assertEquals("20.00", info.orgCost);
        assertEquals("0.50", info.smsCost);
    }

    @Test
    public void aStatusRecordWithoutMessageIsDropped() {
        ArrayList<TransactionStatus> statuses = MobileMoneyEngine.parseTransactionStatusResponse(
                message(-1, 1165, "7", 791, "1", 1165, "8", 791, "0", 795, "Failed"));
        assertEquals(1, statuses.size());
        assertEquals("8", statuses.get(0).transactionId);
        assertEquals("0", statuses.get(0).statusId);
    }
}

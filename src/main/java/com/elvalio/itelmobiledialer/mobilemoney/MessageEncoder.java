/*
 * build writes the 4-byte header with a zero length, then one tag-length-value attribute per tag,
 * taking values in the same order as the tags. encode must then be called on the result to fill in
 * the length. Each builder fixes the request type and the order of its tags.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import java.io.ByteArrayOutputStream;

/**
 * Builds the mobile-money requests in the layout MobileMoneyEngine's parsers read: a 2-byte
 * request type, a 2-byte total length, then attributes of a 2-byte tag, a 2-byte length and the
 * value. The server answers each request with the same type.
 */
final class MessageEncoder {
    static final int LOGIN = 1;
    static final int COUNTRY_LIST = 2;
    static final int SERVICE_TYPE = 3;
    static final int AMOUNT = 4;
    static final int TRANSACTION = 5;
    static final int CHECK_STATUS = 6;

    /**
     * Attribute tags share small numbers with the request types; only their position in the packet
     * tells them apart.
     */
    static final int SENDER_ID = 1;
    static final int RECEIVER_ID = 2;
    static final int SIVR_ID = 3;
    static final int ACCOUNT_NUMBER = 4;
    static final int TRANSACTION_VIA = 5;
    // tags the responses use too
    static final int NONCE = 1153;
    static final int COUNTRY_ID = 799;
    static final int CURRENCY = 776;
    static final int OPERATOR_NAME = 1100;
    static final int TRANSACTION_TYPE = 611;
    static final int TRANSACTION_ID = 1165;

    static byte[] buildDialerLoginRequest(String senderId, String receiverId, String nonce) {
        return build(LOGIN, new int[] {SENDER_ID, RECEIVER_ID, NONCE}, senderId, receiverId, nonce);
    }

    static byte[] buildCountryListRequest(String senderId) {
        return build(COUNTRY_LIST, new int[] {SENDER_ID}, senderId);
    }

    static byte[] buildServiceTypeRequest(String senderId, String receiverId, String nonce, String countryId) {
        return build(SERVICE_TYPE, new int[] {SENDER_ID, RECEIVER_ID, NONCE, COUNTRY_ID}, senderId, receiverId, nonce, countryId);
    }

    static byte[] buildAmountRequest(String senderId, String receiverId, String nonce, String countryId, String currency,
                                     String sivrId, String operatorName, String transactionType) {
        return build(AMOUNT, new int[] {SENDER_ID, RECEIVER_ID, NONCE, COUNTRY_ID, CURRENCY, SIVR_ID, OPERATOR_NAME, TRANSACTION_TYPE},
                senderId, receiverId, nonce, countryId, currency, sivrId, operatorName, transactionType);
    }

    static byte[] buildTransactionRequest(String senderId, String receiverId, String userNonce, String countryId, String currency,
                                          String sivrId, String operatorName, String transactionType, String accountNumber) {
        return build(TRANSACTION, new int[] {SENDER_ID, RECEIVER_ID, NONCE, COUNTRY_ID, CURRENCY, SIVR_ID, OPERATOR_NAME,
                TRANSACTION_TYPE, ACCOUNT_NUMBER}, senderId, receiverId, userNonce, countryId, currency, sivrId, operatorName,
                transactionType, accountNumber);
    }

    /** One 1165 attribute per transaction id. */
    static byte[] buildCheckStatusRequest(String[] transactionIds, String transactionVia, String senderId, String nonce) {
        // Three fixed attributes plus one per id. For example, two ids give five tags in the order
        // 1, 1153, 5, 1165, 1165.
        int[] tags = new int[transactionIds.length + 3];
        String[] values = new String[tags.length];
        tags[0] = SENDER_ID;
        values[0] = senderId;
        tags[1] = NONCE;
        values[1] = nonce;
        tags[2] = TRANSACTION_VIA;
        values[2] = transactionVia;
        for (int i = 0; i < transactionIds.length; i++) {
            tags[i + 3] = TRANSACTION_ID;
            values[i + 3] = transactionIds[i];
        }
        return build(CHECK_STATUS, tags, values);
    }

    /** Writes the total length into bytes 2-3, the last thing done before a request is sent. */
    static void encode(byte[] data) {
        // The length includes the 4-byte header: a 300-byte request stores 0x01 then 0x2C. Lengths
        // above 65535 keep only their low 16 bits.
        data[2] = (byte) (data.length >> 8);
        data[3] = (byte) data.length;
    }

    private static byte[] build(int type, int[] tags, String... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeShort(out, type);
        // A zero stands in for the length here; encode overwrites it once the array is complete.
        writeShort(out, 0);
        for (int i = 0; i < tags.length; i++) {
            // The length counts bytes, not characters: with Android's UTF-8 default, "é1" takes 3
            // bytes. A null value throws NullPointerException, and values must have at least as
            // many entries as tags.
            byte[] value = values[i].getBytes();
            writeShort(out, tags[i]);
            writeShort(out, value.length);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so these two writes store the
        // value big-endian: 1153 becomes 0x04 0x81.
        out.write(value >> 8);
        out.write(value);
    }
}

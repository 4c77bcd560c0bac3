/*
 * Sends mobile-money requests over a socket and parses the tagged binary replies into plain
 * objects. Each send method gets a byte message from MessageEncoder and hands it to writeToSocket.
 * Each parse method walks the reply's attributes and keeps only the tags it knows. Two static
 * fields carry session state between calls. Parsing a login or country list reply stores nonce,
 * which the login, service type, amount and status requests send. Parsing an amount reply stores
 * user_nonce, which only the transaction request sends, so a transaction request must follow a
 * parsed amount reply or it sends whatever user_nonce last held.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.util.Log;

import java.net.Socket;
import java.util.ArrayList;

public final class MobileMoneyEngine {
    /**
     * Static and shared by every caller; overwritten each time a login or country list reply
     * contains the nonce tag, and read when building the login, service type, amount and status
     * requests.
     */
    public static String nonce = "";
    /**
     * Kept apart from nonce: only parseTopupAmountResponse writes it and only
     * sendTransactionRequest reads it.
     */
    public static String user_nonce = "";
    private static String logTag = "MobileMoneyEngine";

    /**
     * Any exception from encoding or writing is logged and swallowed, so every send method returns
     * normally whether or not the bytes reached the socket.
     */
    private static void writeToSocket(Socket socket, byte[] data) {

        try {
            Log.i("LogMobileMoney", " lenght: " + data.length);
            // The array passed to MessageEncoder.encode is the same one written on the next line;
            // no returned value is used.
            MessageEncoder.encode(data);
            socket.getOutputStream().write(data);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Socket closed", "while writing socket closed!!");
        }
    }

    public static void sendDialerLoginRequest(Socket socket, String senderId, String receiverId) {
        Log.v("LogMobileMoney", "sendDialerLoginRequest:");
        // The nonce stored by the last parsed login or country list reply goes into this request.
        byte[] data = MessageEncoder.buildDialerLoginRequest(senderId, receiverId, nonce);
        writeToSocket(socket, data);
    }

    public static void sendCountryListRequest(Socket socket, String senderId) {
        Log.v("LogMobileMoney", "sendCountryListRequest:");
        byte[] data = MessageEncoder.buildCountryListRequest(senderId);
        writeToSocket(socket, data);
    }

    public static void sendServiceTypeRequest(Socket socket, String senderId, String receiverId, String countryId) {
        Log.v("LogMobileMoney", "sendServiceTypeRequest:");
        byte[] data = MessageEncoder.buildServiceTypeRequest(senderId, receiverId, nonce, countryId);
        writeToSocket(socket, data);
    }

    public static void sendAmountRequest(Socket socket, String senderId, String receiverId, String countryId, String currency,
                                         String sivrId, String operatorName, String transactionType) {
        Log.v("user_nonce", "sendAmountRequest: " + nonce);
        // Sends nonce even though the value is logged under the user_nonce tag; user_nonce is only
        // set by the reply this request produces.
        byte[] data = MessageEncoder.buildAmountRequest(senderId, receiverId, nonce, countryId, currency, sivrId, operatorName, transactionType);
        writeToSocket(socket, data);
    }

    public static void sendTransactionRequest(Socket socket, String senderId, String receiverId, String countryId, String currency,
                                              String sivrId, String operatorName, String transactionType, String accountNumber) {

        // Uses user_nonce, which parseTopupAmountResponse stores, instead of nonce, so the amount
        // reply must be parsed before this call.
        byte[] data = MessageEncoder.buildTransactionRequest(senderId, receiverId, user_nonce, countryId, currency, sivrId,
                operatorName, transactionType, accountNumber);
        writeToSocket(socket, data);
    }

    public static void sendCheckMobileMoneyStatusRequest(Socket socket, String[] transactionIds, String transactionVia, String senderId) {
        Log.v("LogMobileMoney", "sendCheckMobileMoneyStatusRequest:");
        byte[] data = MessageEncoder.buildCheckStatusRequest(transactionIds, transactionVia, senderId, nonce);
        writeToSocket(socket, data);
    }

    /**
     * Returns the value of the status tag, or null when the reply has no such tag or is shorter
     * than four bytes; a nonce tag in the same reply also updates the static nonce.
     */
    public static String parseDialerLoginResponse(byte[] messageByte) {

        Log.v("LogMobileMoney", "processDialerLoginResponse");

        String status = null;
        // Bytes 0 to 3 are two 2-byte header words, so attributes start at offset 4.
        int index = 4;
        int valueLength;
        int tag;
        // Used as an absolute end offset into the array, capped at the array length by
        // readFieldLength.
        int fieldLength = readFieldLength(messageByte);

        // each attribute is a 2-byte tag, a 2-byte length and the value bytes
        while (index + 4 <= fieldLength) {
            tag = readUnsignedShort(messageByte, index);
            index += 2;
            valueLength = readUnsignedShort(messageByte, index);
            index += 2;
            // Stops at a value that would run past the end. With fieldLength 10, a header at
            // offsets 4 to 7 giving valueLength 2 takes bytes 8 and 9, leaves index at 10, and 14
            // > 10 ends the loop. With a valueLength of 3, the check 3 > 10 - 8 breaks the loop
            // instead.
            if (valueLength > fieldLength - index) {
                break;
            }

            if (tag == 1153) {

                nonce = new String(copyBytes(messageByte, index, valueLength));
                Log.i("LogMobileMoney", "login response nonce : " + nonce);


            } else if (tag == 1103) {

                status = new String(copyBytes(messageByte, index, valueLength));
                Log.i("LogMobileMoney", "response status : " + status);

            }

            // Runs for every tag, so an unknown attribute is skipped by its length instead of
            // ending the parse.
            index += valueLength;
        }

        return status;
    }


    /**
     * Builds one Country per name tag, pairing it with the most recent id tag, and also refreshes
     * the static nonce if that tag is present.
     */
    public static ArrayList<Country> parseCountryListResponse(byte[] messageByte) {

        Log.v("LogMobileMoney", "processCountryListResponse");

        int index = 4;
        int valueLength;
        int tag;
        int fieldLength = readFieldLength(messageByte);
        ArrayList<Country> countries = new ArrayList<Country>();

        String countryName = null;
        int countryId = 0;
        while (index + 4 <= fieldLength) {

            tag = readUnsignedShort(messageByte, index);
            index += 2;
            valueLength = readUnsignedShort(messageByte, index);
            index += 2;
            if (valueLength > fieldLength - index) {
                break;
            }

            if (tag == 1153) {

                nonce = new String(copyBytes(messageByte, index, valueLength));
                Log.i("LogMobileMoney", "nonce : " + nonce);

            } else if (tag == 799) {

                // Integer.parseInt throws NumberFormatException on a non-numeric id, and nothing
                // here catches it.
                countryId = Integer.parseInt(new String(copyBytes(messageByte, index, valueLength)));
                Log.i("LogMobileMoney", "Country id : " + countryId);

            } else if (tag == 796) {

                countryName = new String(copyBytes(messageByte, index, valueLength));
                Log.i("LogMobileMoney", " Country Name : " + countryName);
            }

            index += valueLength;

            // A country is added only when a name arrives, so an id must come before its name. A
            // name with no earlier id uses the previous country's id, or 0 for the first one.
            if (countryName != null) {
                countries.add(new Country(countryId, countryName));
                countryName = null;
            }
        }

        return countries;
    }

    /**
     * Builds two parallel lists: operatorNames[i] is the operator and bankingNames[i] holds the
     * banking names that followed it in the reply.
     */
    public static BankTypeList parseBankTypeListResponse(byte[] messageByte) {
        Log.v("LogMobileMoney", "processBankTypeListResponse");

        BankTypeList bankTypeList = new BankTypeList();

        int index = 4;
        int valueLength;
        int tag;
        int fieldLength = readFieldLength(messageByte);

        // Banking names that arrive before the first operator tag go into this initial list, which
        // is never added to bankTypeList.
        ArrayList<String> mobileBankingNames = new ArrayList<String>();
        while (index + 4 <= fieldLength) {

            tag = readUnsignedShort(messageByte, index);
            index += 2;
            valueLength = readUnsignedShort(messageByte, index);
            index += 2;
            if (valueLength > fieldLength - index) {
                break;
            }

            if (tag == 776) {

                bankTypeList.currency = new String(copyBytes(messageByte, index, valueLength));
                Log.v("LogMobileMoney", "Currency : " + bankTypeList.currency);

            } else if (tag == 1100) {
                // A fresh list per operator; the same reference is added to bankingNames below, so
                // later banking-name tags fill it in place.
                mobileBankingNames = new ArrayList<String>();

                String operatorName = new String(copyBytes(messageByte, index, valueLength));
                Log.v("LogMobileMoney", "Operator Name : " + operatorName);

                bankTypeList.operatorNames.add(operatorName);
                bankTypeList.bankingNames.add(mobileBankingNames);

            } else if (tag == 611) {

                String bankingName = new String(copyBytes(messageByte, index, valueLength));
                Log.v("LogMobileMoney", "TopUp Name : " + bankingName);
                mobileBankingNames.add(bankingName);
            }

            index += valueLength;
        }

        return bankTypeList;
    }

    /**
     * Fields whose tags are absent keep the defaults of a new TopupAmountInfo; a repeated tag
     * overwrites the earlier value.
     */
    public static TopupAmountInfo parseTopupAmountResponse(byte[] messageByte) {
        Log.v("LogMobileMoney", "processTopupAmountResponse");

        TopupAmountInfo topupAmountInfo = new TopupAmountInfo();

        int index = 4;
        int valueLength;
        int tag;
        int fieldLength = readFieldLength(messageByte);
        while (index + 4 <= fieldLength) {

            tag = readUnsignedShort(messageByte, index);
            index += 2;
            valueLength = readUnsignedShort(messageByte, index);
            index += 2;
            if (valueLength > fieldLength - index) {
                break;
            }

            if (tag == 791) {

                topupAmountInfo.balanceStatus = new String(copyBytes(messageByte, index, valueLength));
                Log.v("LogMobileMoney", "Balance Status : " + topupAmountInfo.balanceStatus);

            } else if (tag == 795) {

                topupAmountInfo.statusMessage = new String(copyBytes(messageByte, index, valueLength));
                Log.v("LogMobileMoney", "Status Message : " + topupAmountInfo.statusMessage);

            } else if (tag == 780) {

                topupAmountInfo.smsCost = new String(copyBytes(messageByte, index, valueLength));
                Log.v("LogMobileMoney", "Sms cost : " + topupAmountInfo.smsCost);

            } else if (tag == 778) {

                topupAmountInfo.orgCost = new String(copyBytes(messageByte, index, valueLength));
                Log.v("LogMobileMoney", "Org cost : " + topupAmountInfo.orgCost);

            } else if (tag == 1153) {
                // Written to user_nonce, not nonce, which is what sendTransactionRequest later
                // sends.
                user_nonce = new String(copyBytes(messageByte, index, valueLength));
                Log.v("user_nonce", " Nonce : " + user_nonce);
            }

            index += valueLength;
        }

        return topupAmountInfo;
    }

    /**
     * Fills a single TransactionStatus; if a tag repeats, the last occurrence wins.
     */
    public static TransactionStatus parseTransactionResponse(byte[] messageByte) {

        Log.v("LogMobileMoney", "processTransactionResponse");

        int index = 4;
        int valueLength;
        int tag;
        int fieldLength = readFieldLength(messageByte);

        TransactionStatus transactionStatus = new TransactionStatus();

        while (index + 4 <= fieldLength) {

            tag = readUnsignedShort(messageByte, index);
            index += 2;
            valueLength = readUnsignedShort(messageByte, index);
            index += 2;
            if (valueLength > fieldLength - index) {
                break;
            }

            if (tag == 1165) {

                transactionStatus.transactionId = new String(copyBytes(messageByte, index, valueLength));
                Log.v("LogMobileMoney", "Transaction ID : " + transactionStatus.transactionId);

            } else if (tag == 791) {

                transactionStatus.statusId = new String(copyBytes(messageByte, index, valueLength));
                Log.v("LogMobileMoney", "Status id : " + transactionStatus.statusId);

            } else if (tag == 795) {

                transactionStatus.statusMessage = new String(copyBytes(messageByte, index, valueLength));
                Log.v("LogMobileMoney", "Status Message : " + transactionStatus.statusMessage);

            }

            index += valueLength;
        }

        return transactionStatus;

    }

    /**
     * Returns one entry per status-message tag, and an empty list for a reply shorter than four
     * bytes.
     */
    public static ArrayList<TransactionStatus> parseTransactionStatusResponse(byte[] messageByte) {
        Log.v("LogMobileMoney", "processCheckTransactionStatusResponse");

        ArrayList<TransactionStatus> statuses = new ArrayList<TransactionStatus>();
        int index = 4;
        int valueLength;
        int tag;
        int fieldLength = readFieldLength(messageByte);

        TransactionStatus transactionStatus = new TransactionStatus();
        while (index + 4 <= fieldLength) {

            tag = readUnsignedShort(messageByte, index);
            index += 2;
            valueLength = readUnsignedShort(messageByte, index);
            index += 2;
            if (valueLength > fieldLength - index) {
                break;
            }

            if (tag == 1165) {

                // A transaction-id tag opens a new entry, so each entry's id must come before its
                // status id and message.
                transactionStatus = new TransactionStatus();
                transactionStatus.transactionId = new String(copyBytes(messageByte, index, valueLength));
                Log.v("LogMobileMoney", "Top up ID : " + transactionStatus.transactionId);

            } else if (tag == 791) {

                transactionStatus.statusId = new String(copyBytes(messageByte, index, valueLength));
                Log.v("LogMobileMoney", "Status id : " + transactionStatus.statusId);

            } else if (tag == 795) {

                transactionStatus.statusMessage = new String(copyBytes(messageByte, index, valueLength));
                Log.v("LogMobileMoney", "Status Message : " + transactionStatus.statusMessage);

                // The entry is added when its message arrives. A status id that comes after the
                // message still changes the added object. Two messages without an id between them
                // add the same object twice.
                statuses.add(transactionStatus);

            }

            index += valueLength;
        }

        return statuses;
    }

    /**
     * Reads bytes 0 and 1 as a big-endian length; arrays shorter than two bytes throw
     * ArrayIndexOutOfBoundsException, because there is no check like the one in readFieldLength.
     */
    public static int getMessageLength(byte[] messageByte) {
        return readUnsignedShort(messageByte, 0);
    }

    /**
     * Performs no bounds check of its own; the parsers only call it after confirming offset plus
     * length stays within fieldLength, which is at most b.length.
     */
    private static byte[] copyBytes(byte[] b, int offset, int length) {
        byte[] newb = new byte[length];

        for(int i = 0; i < newb.length; ++i) {
            newb[i] = b[offset];
            ++offset;
        }

        return newb;
    }

    private static int readUnsignedShort(byte[] b, int position) {
        // Big-endian and unsigned: the & 255 stops sign extension, so bytes 0x01 0xFF give 256 +
        // 255 = 511 instead of a negative number.
        return (b[position] & 255) << 8 | b[position + 1] & 255;
    }

    /**
     * Null or short input returns 0, so the parse loops never run and return empty or null
     * results.
     */
    private static int readFieldLength(byte[] b) {
        if (b == null || b.length < 4) {
            return 0;
        }
        // Caps the declared length at the array size; a header claiming 500 on a 120-byte array
        // gives 120, so reads stay inside the array.
        return Math.min(readUnsignedShort(b, 2), b.length);
    }

}

package com.elvalio.itelmobiledialer.mobilemoney;

/** One transaction's state: id 1165, status 791, message 795. */
public final class TransactionStatus {
    public String transactionId = "";
    public String statusId = "";
    public String statusMessage = "";
}

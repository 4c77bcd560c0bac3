package com.elvalio.itelmobiledialer.mobilemoney;

/** The amount response: balance status 791, status message 795, sms cost 780, cost 778. */
public final class TopupAmountInfo {
    public String balanceStatus = "";
    public String statusMessage = "";
    public String smsCost = "";
    public String orgCost = "";
}

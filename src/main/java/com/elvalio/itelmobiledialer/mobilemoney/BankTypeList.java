package com.elvalio.itelmobiledialer.mobilemoney;

import java.util.ArrayList;

/** The service-type response: currency, and per operator the names of its services. */
public final class BankTypeList {
    public String currency = "";
    public ArrayList<String> operatorNames = new ArrayList<String>();
    public ArrayList<ArrayList<String>> bankingNames = new ArrayList<ArrayList<String>>();
}

/*
 * Holds one fee receipt as a mutable bean: an instance starts empty, and each value is stored and
 * returned unchanged through its setter and getter pair. No field is parsed or validated here.
 * That means the amount stays text, and the receipt date and cheque date are never compared.
 */
package com.pelnevan.ioliteschoolerp_studentend.fees;

/**
 * One fee receipt as listed by the server. All values are kept as the strings received; printurl
 * and pdfurl are relative to the configured server URL.
 */
public class FeesReceipt {
    private String title;
    private String date;
    /**
     * Because amount is a string, any arithmetic needs a parse by the caller, such as
     * Double.parseDouble, which throws NumberFormatException on text that is not a plain number.
     */
    private String amount;
    private String bank;
    private String chequeNo;
    private String chequeDate;
    private String mode;
    private String narration;
    private String refNo;
    /**
     * Stored as received and never joined with the server URL here, so a caller that opens it must
     * do that join itself.
     */
    private String printurl;
    private String pdfurl;

    /**
     * Every field starts null, so a getter for a value the caller never set returns null rather
     * than an empty string.
     */
    public FeesReceipt() {

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getChequeNo() {
        return chequeNo;
    }

    public void setChequeNo(String chequeNo) {
        this.chequeNo = chequeNo;
    }

    public String getChequeDate() {
        return chequeDate;
    }

    public void setChequeDate(String chequeDate) {
        this.chequeDate = chequeDate;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getNarration() {
        return narration;
    }

    public void setNarration(String narration) {
        this.narration = narration;
    }

    public String getRefNo() {
        return refNo;
    }

    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    public String getPrinturl() {
        return printurl;
    }

    public void setPrinturl(String printurl) {
        this.printurl = printurl;
    }

    public String getPdfurl() {
        return pdfurl;
    }

    public void setPdfurl(String pdfurl) {
        this.pdfurl = pdfurl;
    }
}

/*
 * Holds one medical checkup record as plain strings (date, measurements, examination results and
 * remarks) and implements Parcelable so a record can go into an Intent extra and be rebuilt in
 * another activity. writeToParcel writes the fields in a fixed order, and the private Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package com.pelnevan.ioliteschoolerp_studentend.student;

import android.os.Parcel;
import android.os.Parcelable;

public class MedicalReport implements Parcelable {

    /**
     * Every value is kept as a display string; no field is parsed or validated.
     */
    String date, height, weight, generalEx, dental, vision, cardioEx, bloodEx, chestEx, urineEx;
    String remarks;

    /**
     * Leaves every field null; the setters fill fields one at a time.
     */
    public MedicalReport() {
    }

    public MedicalReport(String date, String height, String weight, String generalEx, String dental, String vision,
                         String cardioEx, String bloodEx, String chestEx, String urineEx, String remarks) {
        this.date = date;
        this.height = height;
        this.weight = weight;
        this.generalEx = generalEx;
        this.dental = dental;
        this.vision = vision;
        this.cardioEx = cardioEx;
        this.bloodEx = bloodEx;
        this.chestEx = chestEx;
        this.urineEx = urineEx;
        this.remarks = remarks;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getGeneralEx() {
        return generalEx;
    }

    public void setGeneralEx(String generalEx) {
        this.generalEx = generalEx;
    }

    public String getDental() {
        return dental;
    }

    public void setDental(String dental) {
        this.dental = dental;
    }

    public String getVision() {
        return vision;
    }

    public void setVision(String vision) {
        this.vision = vision;
    }

    public String getCardioEx() {
        return cardioEx;
    }

    public void setCardioEx(String cardioEx) {
        this.cardioEx = cardioEx;
    }

    public String getBloodEx() {
        return bloodEx;
    }

    public void setBloodEx(String bloodEx) {
        this.bloodEx = bloodEx;
    }

    public String getChestEx() {
        return chestEx;
    }

    public void setChestEx(String chestEx) {
        this.chestEx = chestEx;
    }

    public String getUrineEx() {
        return urineEx;
    }

    public void setUrineEx(String urineEx) {
        this.urineEx = urineEx;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(date);
        parcel.writeString(height);
        parcel.writeString(weight);
        parcel.writeString(generalEx);
        parcel.writeString(dental);
        parcel.writeString(vision);
        parcel.writeString(cardioEx);
        parcel.writeString(chestEx);
        parcel.writeString(bloodEx);
        parcel.writeString(urineEx);
        parcel.writeString(remarks);
    }

    /**
     * Reads the fields in writeToParcel's order; it is called only from CREATOR.
     */
    private MedicalReport(Parcel parcel){
        this.date = parcel.readString();
        this.height = parcel.readString();
        this.weight = parcel.readString();
        this.generalEx = parcel.readString();
        this.dental = parcel.readString();
        this.vision = parcel.readString();
        this.cardioEx = parcel.readString();
        this.chestEx = parcel.readString();
        this.bloodEx = parcel.readString();
        this.urineEx = parcel.readString();
        this.remarks = parcel.readString();
    }

    /**
     * Android finds this static field by name to recreate records, including arrays of them
     * through newArray.
     */
    public static final Parcelable.Creator<MedicalReport> CREATOR = new Parcelable.Creator<MedicalReport>(){

        @Override
        public MedicalReport createFromParcel(Parcel parcel) {
            return new MedicalReport(parcel);
        }

        @Override
        public MedicalReport[] newArray(int i) {
            return new MedicalReport[i];
        }
    };
}

/*
 * Data holder for one frame (Trame) linked to a detection point, with an int sent flag, string
 * insertion and emission dates, a type and a histo value. It only stores and returns these values
 * and has no logic of its own.
 */
package com.daldalin.dagcheckpoint;

public class Transmission {
    private int IDTransmission;
    private int IDPointDetection;
    private String Trame;
    private int Envoye;
    private String DateInsertion;
    private String DateEmission;
    private String Type;
    private String Histo;


    public Transmission() {
    }

    /**
     * This constructor does not set IDTransmission, which stays 0 until setIDTransmission is
     * called. Histo can be set only here, since it has no setter.
     */
    public Transmission(String mTrame, int mEnvoye, String mDateInsertion, String mDateEmission, int iDPointDetection, String type, String histo) {
        Trame = mTrame;
        Envoye = mEnvoye;
        DateInsertion = mDateInsertion;
        DateEmission = mDateEmission;
        IDPointDetection = iDPointDetection;
        Type = type;
        Histo = histo;
    }

    public int getIDTransmission() {
        return IDTransmission;
    }

    public void setIDTransmission(int iDTransmission) {
        IDTransmission = iDTransmission;
    }

    public String getTrame() {
        return Trame;
    }

    public void setTrame(String mTrame) {
        Trame = mTrame;
    }

    public int getEnvoye() {
        return Envoye;
    }

    public void setEnvoye(int mEnvoye) {
        Envoye = mEnvoye;
    }

    public String getDateInsertion() {
        return DateInsertion;
    }

    public void setDateInsertion(String mDateInsertion) {
        DateInsertion = mDateInsertion;
    }

    public String getDateEmission() {
        return DateEmission;
    }

    public void setDateEmission(String mDateEmission) {
        DateEmission = mDateEmission;
    }

    public String getType() {
        return Type;
    }

    public void setType(String mType) {
        Type = mType;
    }

    public int getIDPointDetection() {
        return IDPointDetection;
    }

    public void setIDPointDetection(int iDPointDetection) {
        IDPointDetection = iDPointDetection;
    }

    public String getHisto() {
        return Histo;
    }


    /**
     * Builds a multi-line text with the ids, frame, sent flag and type. The dates and Histo are
     * left out.
     */
    @Override
    public String toString() {
        return "IDTransmission : " + IDTransmission +
                "\nIDPointDetection : " + IDPointDetection +
                "\nTrame : " + Trame +
                "\nEnvoye : " + Envoye +
                "\nType : " + Type;
    }
}

package com.daldalin.dagcheckpoint;

/** Retour d'une requete RequestTask vers l'ecran qui l'a lancee. */
public interface OnTaskCompleted {
    void onTaskCompleted(Boolean bError, String strFunction, String strResult, String RequestTime);
}

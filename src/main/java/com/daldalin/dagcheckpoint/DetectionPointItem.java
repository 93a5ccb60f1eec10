package com.daldalin.dagcheckpoint;

/** Une ligne de liste a choix unique: libelle, identifiant, coche. */
public class DetectionPointItem {
    private String name;
    private String id;
    private boolean checked;

    public DetectionPointItem(String name, String id, boolean checked) {
        this.name = name;
        this.id = id;
        this.checked = checked;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

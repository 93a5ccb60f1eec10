/*
 * Holds one item read from a card: the card ID, the raw block bytes, numeric IDs and a validity
 * window. The numeric setters take strings and fall back to 0 on anything that does not parse. The
 * date setters keep the original text next to a Calendar built from it, so getStringDateDebut and
 * getDateDebut describe the same value.
 */
package com.daldalin.dagcheckpoint;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class VirtualItem {
	
	private String cardID;
	private byte[] virtualBlockContent;
	
	private int idDag = 0;
	private int idLigneCommande = 0;
	
	private int nbPoints = 0;
	
	private int codeProduit = 0;
	
	private String sDateDebut;
	private Calendar dateDebut;
	private String sHeureDebut;
	private Calendar heureDebut;
	private String sDateFin;
	private Calendar dateFin;
	private String sHeureFin;
	private Calendar heureFin;
	
	public VirtualItem () {
	}
	
	public void setVirtualBlockContent(byte[] VirtualBlockContent) {
		this.virtualBlockContent = VirtualBlockContent;
	}
	
	public byte[] getVirtualBlockContent() {
		return virtualBlockContent;
	}
	
	public void setCardID(String CardID) {
		this.cardID = CardID;
	}
	
	public String getCardID() {
		return this.cardID;
	}
	
	/**
	 * Integer.parseInt also throws NumberFormatException for null, so null or non-numeric input
	 * leaves 0 instead of failing; the three setters below follow the same rule.
	 */
	public void setIdDag(String iddag) {
		try {
			this.idDag = Integer.parseInt(iddag);
		} catch (NumberFormatException e) {
			this.idDag = 0;
			e.printStackTrace();
		}
	}
	
	public int getIdDag() {
		return idDag;
	}
	
	public void setIdLigneCommande(String idlignecommande) {
		try {
			this.idLigneCommande = Integer.parseInt(idlignecommande);
		} catch (NumberFormatException e) {
			this.idLigneCommande = 0;
			e.printStackTrace();
		}
	}
	
	public int getIdLigneCommande() {
		return idLigneCommande;
	}
	
	public void setNbPoints(String nbpoints) {
		try {
			this.nbPoints = Integer.parseInt(nbpoints);
		} catch (NumberFormatException e) {
			this.nbPoints = 0;
			e.printStackTrace();
		}
	}
	
	public int getNbPoints() {
		return nbPoints;
	}
	
	public void setCodeProduit(String codeproduit) {
		try {
			this.codeProduit = Integer.parseInt(codeproduit);
		} catch (NumberFormatException e) {
			this.codeProduit = 0;
			e.printStackTrace();
		}
	}
	
	public int getCodeProduit() {
		return codeProduit;
	}
	
	/**
	 * Expects a dd?MM?yyyy layout: the day comes from characters 0-1, the month from 3-4 and the
	 * year from 6-9, and the separators are not checked. Calendar months start at 0, hence the
	 * minus 1. A shorter or non-numeric string throws, and null throws at equals.
	 */
	public void setDateDebut(String DateDebut) {
		this.sDateDebut = DateDebut;
		if (DateDebut.equals("")) {
			// An empty start becomes a calendar far in the past, so no start bound applies.
			this.dateDebut = new GregorianCalendar(0, 0, 0);
		} else {
			int année = Integer.valueOf(DateDebut.substring(6, 10));
			int mois = Integer.valueOf(DateDebut.substring(3, 5)) - 1;
			int jour = Integer.valueOf(DateDebut.substring(0, 2));
			dateDebut = new GregorianCalendar(année, mois, jour);	
		}
	}
	
	public Calendar getDateDebut() {
		return dateDebut;
	}
	
	public String getStringDateDebut() {
		return sDateDebut;
	}
	
	public void setDateFin(String DateFin) {
		this.sDateFin = DateFin;
		if (DateFin.equals("")) {
			// An empty end becomes a calendar at the end of year 9999 (month 11 is the twelfth
			// month), so no end bound applies.
			this.dateFin = new GregorianCalendar(9999, 11, 31);
		} else {
			int année = Integer.valueOf(DateFin.substring(6, 10));
			int mois = Integer.valueOf(DateFin.substring(3, 5)) - 1;
			int jour = Integer.valueOf(DateFin.substring(0, 2));
			dateFin = new GregorianCalendar(année, mois, jour);
		}
	}
	
	public Calendar getDateFin() {
		return dateFin;
	}
	
	public String getStringDateFin() {
		return sDateFin;
	}
	
	/**
	 * Only the text is stored; no Calendar is built for times.
	 */
	public void setHeureDebut(String HeureDebut) {
		this.sHeureDebut = HeureDebut;
	}
	
	public String getStringHeureDebut() {
		return sHeureDebut;
	}
	
	public void setHeureFin(String HeureFin) {
		this.sHeureFin = HeureFin;
	}
	
	public String getStringHeureFin() {
		return sHeureFin;
	}
	
}

/*
 * Holds one product line of a sale, with its optional insurance and RFID support card, and
 * computes its price. Amounts are integers in cents, displayed by dividing by 100 and appending a
 * euro sign. What is charged depends on state changed after construction: setUseInsurance toggles
 * insurance, and saleRFIDSupport and reloadRFIDSupport toggle the card. ProductSaleAdapter reads
 * these values to draw the row.
 */
package com.daldalin.dagcheckpoint.ihmpos;

public class ProductSale {
	private String productName;
	private int productPrice;
	private String insuranceName;
	private int insurancePrice;
	private String cardName;
	private String supportSN;
	private int cardPrice;
	/**
	 * Only the value 1 counts insurance in prices; the constructor sets 99, so insurance stays off
	 * until setUseInsurance(1).
	 */
	private int useInsurance;
	private int needRFIDSupport;
	private int backGround;
	private int productID;
	private int packageID;
	private int nbmin;
	private int nbmax;
	private int productCode;
	private String rateName;
	private String packageName;
	private int cardSales;
	private int insuranceByDefault;	
	private int insuranceSales;
	private int anonymus;
	private int dateMode;
	
	private String productPictureUrl;
	private int typeDuree;
	private int qteUnite;
	private int creditMax;
	private int rateID;
	

	/**
	 * 1 when the support card is sold with the product and its price is added to the total; 0, the
	 * initial value, when it is not.
	 */
	private int saleRFIDSupport;

	public ProductSale(String productName, int productPrice, String insuranceName,
			int insurancePrice, String cardName, int cardPrice,
			int needRFIDSupport, int productID, int packageID,
			String packageName, int nbmin, int nbmax, int productCode,
			int rateID, String rateName, int cardSales,
			int insuranceByDefault, int insuranceSales,
			int anonymus, int dateMode, String productPictureUrl, int typeDuree,int qteUnite,int creditMax) {
		this.productName = productName;
		this.productPrice = productPrice;
		this.insuranceName = insuranceName;
		this.insurancePrice = insurancePrice;
		this.cardName = cardName;
		this.supportSN="";
		this.cardPrice = cardPrice;
		this.useInsurance = 99;
		this.needRFIDSupport = needRFIDSupport;
		// Products that need no RFID support never charge for a card, whatever cardPrice was
		// passed.
		if (needRFIDSupport == 0) {
			this.cardPrice = 0;
		}
		this.backGround = 0;
		this.productID = productID;
		this.packageID = packageID;
		this.packageName = packageName;
		this.nbmin = nbmin;
		this.nbmax = nbmax;
		this.rateID = rateID;
		this.productCode = productCode;
		this.rateName = rateName;
		this.cardSales = cardSales;
		this.insuranceByDefault = insuranceByDefault;
		this.insuranceSales = insuranceSales;
		this.anonymus = anonymus;
		this.dateMode = dateMode;
		this.productPictureUrl = productPictureUrl;
		this.typeDuree = typeDuree;
		this.qteUnite = qteUnite;
		this.creditMax = creditMax;
		this.saleRFIDSupport = 0;
	}
	
	public int getProductCreditMax(){
		return this.creditMax;
	}

	public int getProductQteUnite(){
		
		return this.qteUnite;
	}
	public int getProductTypeDuree(){
		
		return this.typeDuree;
	}
	public int getProductID() {
		return productID;
	}

	public int getProductCode() {
		return productCode;
	}
	public int getRateID(){
		return this.rateID;
	}
	public int packageID() {
		return packageID;
	}

	public String getProductName() {
		return this.productName;
	}
	public String getRateName(){
		return this.rateName;
	}
	public int getValProductPrice() {
		return productPrice;
	}

	public String getInsuranceName() {
		return this.insuranceName;
	}

	public int getInsuranceUsage() {
		return this.useInsurance;
	}

	public int getValInsurancePrice() {
		if (useInsurance==1)
			return insurancePrice;
		else
			return 0;
	}

	/**
	 * Shows the insurance price even when insurance is not selected: 250 gives "2.50€", with the
	 * decimal separator taken from the default locale. It returns "0.00" without the euro sign
	 * when there is no insurance, and a null name throws.
	 */
	public String getInsuranceBasePrice() {
		if (!this.insuranceName.equals("")){
			return String.valueOf(String.format(
					"%.2f" + "\u20AC", ((float) this.insurancePrice / 100)));
		}else
			return "0.00";
	}

	public void setUseInsurance(int iUseInsurance) {
		this.useInsurance = iUseInsurance;
	}

	public String getCardName() {
		return this.cardName;
	}
	
	/**
	 * When no support is required, the card name is forced to "".
	 */
	public void setCardName(String cardName) {
		if (this.needRFIDSupport == 1){
			this.cardName = cardName;
		}else{
			this.cardName = "";
		}
	}

	public String getSupportSN() {
		return this.supportSN;
	}
	/**
	 * Same rule as setCardName: the serial number is kept only when a support is required.
	 */
	public void setSupportSN(String supportSN) {
		if (this.needRFIDSupport == 1){
			this.supportSN = supportSN;
		}else{
			this.supportSN = "";
		}
	}

	public int getValCardPrice() {
		return cardPrice;
	}

	public String getCardBasePrice() {		
		return String.valueOf(String.format("%.2f" + "\u20AC", ((float) this.cardPrice / 100)));
	}
	public int getSupportNeed(){
		return needRFIDSupport;
	}

	public String getTotalPrice4Display() {
		return String.valueOf(String.format("%.2f" + "\u20AC", ((float) this.getTotalPrice() / 100)));
	}

	/**
	 * Example: price 1500, insurance 200 with useInsurance 1, and card 300 with saleRFIDSupport 1
	 * give 2000, shown as "20.00€". With useInsurance 99 and no card sale, the total is 1500.
	 */
	public int getTotalPrice() {
		int totalPrice = this.productPrice;
		if(useInsurance==1){
			totalPrice = totalPrice + insurancePrice;
		}
		return totalPrice + (cardPrice*saleRFIDSupport);
	}
	
	public void saleRFIDSupport(){
		this.saleRFIDSupport = 1;
	}
	public void reloadRFIDSupport(){
		this.saleRFIDSupport = 0;
	}
	public int getSaleModeRFIDSupport(){
		return this.saleRFIDSupport;
	}

	public void setBackground(int colorCode) {
		this.backGround = colorCode;
	}

	public int getBackGround() {
		return backGround;
	}

}

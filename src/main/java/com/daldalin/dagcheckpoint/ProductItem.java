/*
 * Holds one scanned record as flat values set by its two constructors, with getters that
 * ProductAdapter reads for display, history lines and summaries. The constructors strip tabs and
 * carriage returns from the name and detail so that they keep the field boundaries of a
 * tab-separated history line. Account text is only cleaned when it is read through
 * getUserInfoForHisto. compareTo orders items newest first, which works only while every eventDate
 * holds a number.
 */
package com.daldalin.dagcheckpoint;

public class ProductItem implements Comparable<ProductItem> {

    private String cardUID;
    private String cardSN;
    private String productName;
    private Integer productQty=0;
    private String productDetail;
    private String userInfo="";
    private String userDob="";
    private String userID="";
    private boolean DAGPass=false;
    private boolean OpenPass=false;
    private boolean interPassage=false;
    private boolean virtual=false;
    private boolean cashless=false;
    private boolean isOK=false;
    private boolean useIcon=false;
    private String eventDate="";
    private int resolution=0;
    private boolean withDetail=false;

    private String index;



    public ProductItem(int iResolution,String item, String detail,boolean dagPass,boolean openPass, boolean iInterPassage, boolean iVirtual,String iCardUID,boolean iCashless,boolean iIsOK,
                       Integer iProductQty, String iUserInfo,String iUserDob,String iIDpersonne,boolean iUseIcon,String iEventDate,boolean iWithDetail) {


        cardUID=iCardUID;
        // The name loses tabs, line feeds and carriage returns, while the detail keeps line feeds,
        // so the detail can still span several lines in the row view.
        productName=item.replace("\t", " ").replace("\n"," ").replace("\r"," ");
        productQty=iProductQty;
        productDetail = detail.replace("\t", " ").replace("\r"," ");
        userInfo=iUserInfo;
         userDob=iUserDob;
         userID=iIDpersonne;
         DAGPass=dagPass;
         OpenPass=openPass;
        interPassage=iInterPassage;
         virtual=iVirtual;
         cashless=iCashless;
         isOK=iIsOK;
         useIcon=iUseIcon;
         eventDate=iEventDate;
         resolution=iResolution;
         withDetail=iWithDetail;
        // This constructor takes no serial number, so cardSN is set to an empty string rather than
        // left null.
        cardSN="";
    }

    /**
     * Same as the constructor above, but it also stores the card serial number given as the last
     * argument.
     */
    public ProductItem(int iResolution,String item, String detail,boolean dagPass,boolean openPass, boolean iInterPassage, boolean iVirtual,String iCardUID,boolean iCashless,boolean iIsOK, Integer iProductQty, String iUserInfo,String iUserDob,String iIDpersonne,boolean iUseIcon,String iEventDate,boolean iWithDetail,String iCardSN) {


        cardUID=iCardUID;
        productName=item.replace("\t", " ").replace("\n"," ").replace("\r"," ");
        productQty=iProductQty;
        productDetail = detail.replace("\t", " ").replace("\r"," ");
        userInfo=iUserInfo;
        userDob=iUserDob;
        userID=iIDpersonne;
        DAGPass=dagPass;
        OpenPass=openPass;
        interPassage=iInterPassage;
        virtual=iVirtual;
        cashless=iCashless;
        isOK=iIsOK;
        useIcon=iUseIcon;
        eventDate=iEventDate;
        resolution=iResolution;
        withDetail=iWithDetail;
        cardSN=iCardSN;
    }


    /**
     * Sorts newest first by eventDate read as a number. eventDate must parse as a long, or a
     * NumberFormatException is thrown. Equal dates return 0.
     */
    @Override
    public int compareTo(ProductItem o) {
                        if(Long.valueOf(this.eventDate) > Long.valueOf(o.eventDate)) {
                                           return -1;
                          }else if(Long.valueOf(this.eventDate).equals(Long.valueOf(o.eventDate))) {
                        return 0;
                          }else{
                        return 1;
                        }
                    }



    public String getEventDate() {
    return eventDate;
    }

    public int getResolution() {
        return resolution;
    }

    public String getCardUID() {
        return cardUID;
    }

    public  String getCardSN(){return cardSN;}

    public byte[] getHexaArrayCardSN (){
        // Passes the stored serial string unchanged to Common.hexStringToByteArray.
        return Common.hexStringToByteArray(cardSN);
    }

   public void setCardUID(String iCardUID){
        cardUID=iCardUID;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * Returns the same value as getProductName.
     */
    public String getName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public Integer getProductQty() {
        return productQty;
    }

    public void setProductQty(Integer productQty) {
        this.productQty = productQty;
    }

    public String getProductDetail() {
        return productDetail;
    }

    public void setProductDetail(String productDetail) {
        this.productDetail = productDetail;
    }

    public String getUserInfoForHisto() {
        // The result fills one field of formatHisto's tab-separated line. Each tab becomes a space
        // and each CRLF becomes "~", which getResume later turns back into a space.
        return userInfo.replace("\t"," ").replace("\r\n","~");//conserver le saut de ligne
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    public String getUserDob() {
        return userDob;
    }

    public void setUserDob(String userDob) {
        this.userDob = userDob;
    }

    public String getIDpersonne() {
        return userID;
    }

    public boolean getOpenPass() {
        return OpenPass;
    }

    public boolean getDAGPass() {
        return DAGPass;
    }

    public boolean getInterPassage() {
        return interPassage;
    }

    public void setInterPassage(boolean iInterPassage) {
        interPassage=iInterPassage;
    }

    public boolean getVirtual() {
        return virtual;
    }

    public boolean getCashless() {
        return cashless;
    }

    public boolean getIsOK() {
        return isOK;
    }

    public boolean getUseIcon() {
        return useIcon;
    }

    /**
     * Read by ProductAdapter to decide whether the detail and birth-date lines are shown at all.
     */
    public boolean getDetailLevel() {return withDetail; }

    @Override
    public String toString() {
        // Only the name is returned, so converting an item to a string gives its product name.
        return productName;
    }
}

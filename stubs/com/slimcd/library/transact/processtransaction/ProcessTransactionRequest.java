/*
 * Stand-in for SlimCD's transaction library (com.slimcd.library), which no registry serves: the
 * request the app fills in before TransactUtil hands it to ProcessTransaction. Only the setters the
 * app calls are here.
 */
package com.slimcd.library.transact.processtransaction;

public class ProcessTransactionRequest {
    String clerkname, username, password, version, product, key, clientTransref, transtype, amount,
            trackdata, cardpresent, readerpresent, cardnumber, expmonth, expyear, gratuity, deviceid;
    int clientid, siteid, priceid, gateid;

    public void setClerkname(String clerkname) { this.clerkname = clerkname; }
    public void setUsername(String username) { this.username = username; }
    public void setPassword(String password) { this.password = password; }
    public void setClientid(int clientid) { this.clientid = clientid; }
    public void setSiteid(int siteid) { this.siteid = siteid; }
    public void setPriceid(int priceid) { this.priceid = priceid; }
    public void setVersion(String version) { this.version = version; }
    public void setProduct(String product) { this.product = product; }
    public void setKey(String key) { this.key = key; }
    public void setClient_transref(String clientTransref) { this.clientTransref = clientTransref; }
    public void setTranstype(String transtype) { this.transtype = transtype; }
    public void setAmount(String amount) { this.amount = amount; }
    public void setTrackdata(String trackdata) { this.trackdata = trackdata; }
    public void setCardpresent(String cardpresent) { this.cardpresent = cardpresent; }
    public void setReaderpresent(String readerpresent) { this.readerpresent = readerpresent; }
    public void setCardnumber(String cardnumber) { this.cardnumber = cardnumber; }
    public void setExpmonth(String expmonth) { this.expmonth = expmonth; }
    public void setExpyear(String expyear) { this.expyear = expyear; }
    public void setGateid(int gateid) { this.gateid = gateid; }
    public void setGratuity(String gratuity) { this.gratuity = gratuity; }
    public void setDeviceid(String deviceid) { this.deviceid = deviceid; }
}

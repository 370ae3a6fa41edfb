/*
 * Stand-in for SlimCD's transaction reply (com.slimcd.library): what the gateway answered.
 */
package com.slimcd.library.transact.processtransaction;

public class ProcessTransactionReply {
    private final String response, description, authcode, approvedamt;
    private final int gateid;

    ProcessTransactionReply(String response, String description, int gateid, String authcode, String approvedamt) {
        this.response = response;
        this.description = description;
        this.gateid = gateid;
        this.authcode = authcode;
        this.approvedamt = approvedamt;
    }

    public String getResponse() { return response; }
    public String getDescription() { return description; }
    public int getGateid() { return gateid; }
    public String getAuthcode() { return authcode; }
    public String getApprovedamt() { return approvedamt; }
}

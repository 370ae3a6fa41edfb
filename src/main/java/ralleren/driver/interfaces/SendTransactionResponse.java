package ralleren.driver.interfaces;

import com.slimcd.library.transact.processtransaction.ProcessTransactionReply;

/**
 * Receives the SlimCD reply once a transaction has been processed.
 */
public interface SendTransactionResponse {
	/*
	 * Call Backs method to get the transaction response
	 * */
	public void slimCDTransactionResponse(ProcessTransactionReply outputData);

}

/*
 * Runs the blocking SlimCD send on a new thread for each call and posts the reply to a Handler on
 * the main looper. So the callback always runs on the main thread and may touch views.
 */
package ralleren.driver.classes;

import android.os.Handler;
import android.os.Looper;

import com.slimcd.library.transact.processtransaction.ProcessTransaction;
import com.slimcd.library.transact.processtransaction.ProcessTransactionReply;
import com.slimcd.library.transact.processtransaction.ProcessTransactionRequest;

import ralleren.driver.interfaces.SendTransactionResponse;

/** Sends a SlimCD transaction off the main thread and hands the reply back on the main thread. */
public class TransactUtil {

    public static void getProcessTransaction(final ProcessTransactionRequest request, final SendTransactionResponse callback) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks only this worker thread until the processor answers.
                final ProcessTransactionReply reply = ProcessTransaction.send(request);
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.slimCDTransactionResponse(reply);
                    }
                });
            }
        }).start();
    }
}

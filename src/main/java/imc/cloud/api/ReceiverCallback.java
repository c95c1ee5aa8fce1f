/*
 * Receives a request's outcome: success or error with its code and Bundle, cancellation, or an
 * invalid command.
 */
package imc.cloud.api;

import android.os.Bundle;

public interface ReceiverCallback {
    void onSuccess(int requestCode, Bundle resultData);
    void onError(int requestCode, Bundle resultData);
    void onCanceled();
    void onInvalidCommand();
}

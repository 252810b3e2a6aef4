/*
 * Dialog button listener that reports "canceled" through the shared BiometricResultHandler.
 */
package app.platform;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final BiometricResultHandler handler;

    public CancelClickListener(final BiometricResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(
            final DialogInterface dialogInterface,
            final int which) {
        // The handler's one-shot flag drops this if an outcome was already reported.
        handler.invoke("canceled");
    }
}

/*
 * Routes method-channel calls by type. Type 0 answers only "folder", creating and returning a
 * "media" directory under the no-backup files directory; other methods get notImplemented. Every
 * other type passes the call unchanged to MainActivity.handleMethodCall. The CallResult is cast to
 * MethodResult, so it must implement that type.
 */
package app.platform;

import channels.CallHandler;
import channels.CallResult;
import channels.MethodInvocation;

import java.io.File;

import results.MethodResult;

import ru.lorbeno.app.MainActivity;

public final class MethodCallHandler implements CallHandler {
    public final int type;
    public final MainActivity activity;

    public MethodCallHandler(final MainActivity activity, final int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(
            final MethodInvocation call,
            final CallResult result) {
        switch (this.type) {
            case 0: {
                MainActivity activity = this.activity;
                if (call.method.equals("folder")) {
                    activity.getClass();
                    File file = new File(activity.getNoBackupFilesDir(), "media");
                    // mkdirs' result is ignored; the path is returned even if creation failed.
                    file.mkdirs();
                    String absolutePath = file.getAbsolutePath();
                    absolutePath.getClass();
                    ((MethodResult) result).success(absolutePath);
                } else {
                    ((MethodResult) result).notImplemented();
                }
                return;
            }
            default:
                MainActivity.handleMethodCall(this.activity, call, (MethodResult) result);
                return;
        }
    }
}

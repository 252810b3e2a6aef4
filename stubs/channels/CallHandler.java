/* Stand-in for the Flutter engine's method call handler. */
package channels;

public interface CallHandler {
    void onMethodCall(MethodInvocation call, CallResult result);
}

/* Stand-in for the Flutter engine's answer to a method call; results.MethodResult is the one the engine hands in. */
package channels;

/**
 * Declares no methods, unlike Flutter's MethodChannel.Result, which declares success, error and
 * notImplemented.
 */
public interface CallResult {
}

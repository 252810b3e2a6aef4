/*
 * Stand-in for the Flutter engine: two joined Messengers, the app's side (executor.messenger) and
 * the Dart side (dart), which the start and the tests play.
 */
package engine;

import channels.Messenger;

public final class EngineConfig {
    public final Executor executor = new Executor();
    public final Messenger dart = new Messenger(executor.messenger);

    public static final class Executor {
        public final Messenger messenger = new Messenger(null);
    }
}

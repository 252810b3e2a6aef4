/*
 * Stand-in for the Flutter engine's activity base (the engine is a host that no registry serves):
 * onCreate creates the engine and hands it to configureFlutterEngine, once.
 */
package engine;

import android.app.Activity;
import android.os.Bundle;

public abstract class FlutterActivity extends Activity {
    public EngineConfig engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new EngineConfig();
        configureFlutterEngine(engine);
    }

    /**
     * Abstract in this stub; Flutter's FlutterActivity gives it a default body.
     */
    public abstract void configureFlutterEngine(EngineConfig engine);
}

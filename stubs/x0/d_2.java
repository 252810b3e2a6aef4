/*
 * Stand-in for the Flutter engine's activity base (the engine is a host that no registry serves):
 * onCreate creates the engine and hands it to configureFlutterEngine, once.
 */
package x0;

import android.app.Activity;
import android.os.Bundle;

import engine.EngineConfig;

public abstract class d_2 extends Activity {
    public EngineConfig engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new EngineConfig();
        configureFlutterEngine(engine);
    }

    public abstract void configureFlutterEngine(EngineConfig engine);
}

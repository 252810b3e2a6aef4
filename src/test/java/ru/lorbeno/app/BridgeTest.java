/*
 * Tests three things: the sound channel, the forwarding of JavaScript channel messages to the Dart
 * side, and the cutting of trace section names. SoundPoolShadow records the SoundPool whose load
 * listener the app sets, so the tests can report loads on that pool and see what it played.
 * postMessage builds a JsChannel over the engine's messenger and an InstanceRegistry, and returns
 * what the Dart-side handler received.
 */
package ru.lorbeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;

import app.util.SectionTrace;

import bridge.InstanceRegistry;
import bridge.JsChannel;
import bridge.JsChannelApi;
import bridge.ValueHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTrace;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.SoundPoolShadow.class)
public class BridgeTest {
    /** Keeps the SoundPool that the app joins to its SoundLoadListener. */
    @Implements(SoundPool.class)
    public static class SoundPoolShadow extends ShadowSoundPool {
        /**
         * This field is static, so it holds the pool of whichever activity set its listener last.
         * The tests rely on each setup setting it again.
         */
        static SoundPool joined;
        @RealObject
        SoundPool soundPool;

        @Implementation
        @Override
        protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
            joined = soundPool;
            super.setOnLoadCompleteListener(listener);
        }
    }

    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void play(String path) throws InterruptedException {
        // The app answers play at once, before any load, so this returns without the sound having
        // played.
        Console.answer(Console.send(activity.engine, "ru.lorbeno/sound", "play", Map.of("path", path)));
    }

    @Test
    public void soundPlaysOnceLoadedThenAtOnce() throws Exception {
        ShadowSoundPool sounds = shadowOf(SoundPoolShadow.joined);
        // The first play only starts a load. Notifying that load plays the path once. The second
        // play finds the id already loaded and plays at once, for a total of two playbacks.
        play("/sounds/tap.ogg");
        assertFalse(sounds.wasPathPlayed("/sounds/tap.ogg"));
        sounds.notifyPathLoaded("/sounds/tap.ogg", true);
        assertEquals(1, sounds.getPathPlaybacks("/sounds/tap.ogg").size());
        play("/sounds/tap.ogg");
        assertEquals(2, sounds.getPathPlaybacks("/sounds/tap.ogg").size());
    }

    @Test
    public void failedSoundLoadPlaysNothing() throws Exception {
        ShadowSoundPool sounds = shadowOf(SoundPoolShadow.joined);
        play("/sounds/missing.ogg");
        // A load that reports failure does not play the pending sound.
        sounds.notifyPathLoaded("/sounds/missing.ogg", false);
        assertFalse(sounds.wasPathPlayed("/sounds/missing.ogg"));
    }

    private List<Object> postMessage(boolean held) {
        List<Object> messages = new ArrayList<>();
        // The Dart side's handler for the plugin's postMessage channel records each message it
        // receives.
        activity.engine.dart.setHandler("dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                (message, reply) -> messages.add(message));
        InstanceRegistry registry = new InstanceRegistry();
        JsChannel channel = new JsChannel(new JsChannelApi(
                new ValueHolder(activity.engine.executor.messenger, registry, registry, null)));
        if (held) {
            // A placeholder takes id 0, so the channel gets id 1. The expected message [1, hello]
            // then shows that the id came from the registry.
            registry.add(new Object());
            registry.add(channel);
        }
        channel.postMessage("hello");
        // postMessage only posts a task to the main looper; idling runs that task.
        shadowOf(Looper.getMainLooper()).idle();
        return messages;
    }

    @Test
    public void javaScriptMessageReachesDart() {
        assertEquals(List.of(List.of(1L, "hello")), postMessage(true));
    }

    @Test
    public void javaScriptMessageOfAnUnheldChannelIsDropped() {
        // A channel that the registry does not hold sends nothing.
        assertTrue(postMessage(false).isEmpty());
    }

    @Test
    public void traceSectionNameIsCut() {
        ShadowTrace.setEnabled(true);
        String name = "s".repeat(200);
        SectionTrace.beginSection(name);
        // A 200-character name is cut to its first 124 characters plus "...".
        assertEquals(name.substring(0, 124) + "...", ShadowTrace.getCurrentSections().peek());
    }

    @Test
    public void truncateCutsFrom124Characters() {
        String name = "s".repeat(123);
        // 123 characters pass unchanged, while 125 become the first 124 plus "...".
        assertEquals(name, SectionTrace.truncate(name));
        assertEquals(name + "s...", SectionTrace.truncate(name + "ss"));
    }
}

/*
 * Lets a calls file drive the app's channels from the Dart side. main hands the file path to run
 * through a system property and runs run as a JUnit test. For each line, run first sets a printing
 * handler on that channel with listen, then sends the call with send, then waits for the reply
 * with answer. answer idles the main looper until MethodResult has written a reply. The tests
 * reuse send and answer to talk to the app the same way.
 */
package ru.lorbeno.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import channels.PlatformChannel;

import engine.EngineConfig;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import results.MethodResult;

/**
 * The start: MainActivity under Robolectric, with this console as the Dart side of the engine
 * stand-in. It reads calls, one a line ({@code <channel> <method> [JSON arguments]}), from the
 * file named on its command line, sends each over the engine, and prints each answer and each
 * call that the app sends to the Dart side.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    /** The answer of notImplemented, also given where the app set no handler. */
    public static final Object NOT_IMPLEMENTED = new Object() {
        @Override
        public String toString() {
            return "notImplemented";
        }
    };

    public static void main(String[] args) {
        // JUnitCore runs the test with no arguments, so the file path reaches run through this
        // property.
        System.setProperty("lorbeno.calls", args[0]);
        // The exit code is 1 only when the test itself fails, for example when the activity cannot
        // start or the file cannot be read. A failure on a single line is printed, not thrown.
        System.exit(JUnitCore.runClasses(Console.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        EngineConfig engine = Robolectric.buildActivity(MainActivity.class).setup().get().engine;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("lorbeno.calls")))) {
            // The limit of 3 keeps any spaces inside the JSON. A line such as "ru.lorbeno/media
            // folder" gives two parts and no arguments. A blank line gives one empty part and is
            // skipped.
            String[] call = line.trim().split("\\s+", 3);
            if (call.length < 2) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                // Setting the handler again before each call replaces the one already set for that
                // channel, so each channel has a single printing handler.
                listen(engine, call[0]);
                Map<String, Object> arguments = null;
                if (call.length > 2) {
                    // Only a JSON object is accepted. Its top-level values go in as org.json
                    // parsed them, so a nested object stays a JSONObject.
                    JSONObject json = new JSONObject(call[2]);
                    arguments = new HashMap<>();
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        arguments.put(key, json.get(key));
                    }
                }
                System.out.println("< " + answer(send(engine, call[0], call[1], arguments)));
            } catch (Exception e) {
                // A bad JSON argument, or a call with no answer within the wait, is printed here,
                // and the next line still runs.
                System.out.println("< error: " + e);
            }
        }
    }

    /** Prints each call that the app sends to the Dart side on this channel, and answers it. */
    static void listen(EngineConfig engine, String channel) {
        new PlatformChannel(engine.dart, channel).setHandler((call, result) -> {
            // Answers every call with success(null), so the app is not left waiting on its own
            // call.
            System.out.println("<- " + channel + " " + call.method + " " + call.arguments);
            ((MethodResult) result).success(null);
        });
    }

    /** Sends a call from the Dart side; each answer lands in the list as MethodResult writes it. */
    public static List<Object> send(EngineConfig engine, String channel, String method, Object arguments) {
        // CopyOnWriteArrayList lets answer read the list while a reply is added from another
        // thread.
        List<Object> answers = new CopyOnWriteArrayList<>();
        new PlatformChannel(engine.dart, channel).invoke(method, arguments, new MethodResult(answers::add));
        return answers;
    }

    /** Runs the main thread until the first answer comes (5 s at most), and gives its value. */
    public static Object answer(List<Object> answers) throws InterruptedException {
        // 500 rounds of idling the main looper and sleeping 10 ms give the 5 s limit. The loop
        // stops as soon as any answer is in.
        for (int i = 0; answers.isEmpty() && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (answers.isEmpty()) {
            throw new IllegalStateException("no answer yet");
        }
        // A null entry means the other side gave notImplemented. Any other entry is read as a list
        // whose first element is the answer, and any later entries are left out.
        return answers.get(0) == null ? NOT_IMPLEMENTED : ((List<?>) answers.get(0)).get(0);
    }
}

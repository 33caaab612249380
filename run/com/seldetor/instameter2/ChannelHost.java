package com.seldetor.instameter2;

import android.os.Looper;

import com.seldetor.instameter2.classes.BasicMessageChannelHandler;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.JSONMessageCodec;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Flutter engine's part of the message channels, played under Robolectric: the handler is
 * created the way the engine's activity does, each request is sent on a channel as the Dart side
 * would, the main Looper runs, and each answer the handler sends back on the channel is printed.
 * Run with -Drequests= a JSON file or JSON text (one request or an array of them) and optionally
 * -Dchannel= (default flutter-followmeter).
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelHost {

    /** The engine's side of the channels: the handlers set on them and the answers sent on them. */
    static final class Engine implements BinaryMessenger {
        /**
         * A later setMessageHandler on the same channel replaces the handler kept here.
         */
        final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
        final Map<String, List<Object>> answers = new HashMap<>();

        @Override
        public void send(String channel, ByteBuffer message) {
            // Every message on a channel, replies included, is decoded with the JSON codec and
            // kept in order.
            answers.computeIfAbsent(channel, c -> new ArrayList<>()).add(JSONMessageCodec.INSTANCE.decodeMessage(message));
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            handlers.put(channel, handler);
        }
    }

    // the handler registers its channels on the engine it was last given; every run uses this one
    static final Engine ENGINE = new Engine();

    /** Sends one request on the channel and returns the answers (and replies) that came back on it. */
    static List<Object> request(String channel, Object request) throws InterruptedException {
        // the clients stamp ids with the time in milliseconds; no two requests come within one
        Thread.sleep(2);
        // This is called before every request so that the handler's channels are in
        // ENGINE.handlers.
        BasicMessageChannelHandler.getInstance(ENGINE, RuntimeEnvironment.getApplication());
        // The previous request's answers are dropped, so each request prints only its own.
        ENGINE.answers.clear();
        // A channel the handler never set has no entry, and the call fails here.
        ENGINE.handlers.get(channel).onMessage(JSONMessageCodec.INSTANCE.encodeMessage(request),
                reply -> ENGINE.send(channel, reply));
        // Answers posted to the main Looper arrive before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // An empty list is returned when nothing came back on the channel.
        return ENGINE.answers.getOrDefault(channel, new ArrayList<>());
    }

    @Test
    public void run() throws Exception {
        String arg = System.getProperty("requests", "run/requests.json").trim();
        // A value starting with [ or { is read as JSON text; anything else is a file path.
        String text = arg.startsWith("[") || arg.startsWith("{") ? arg
                : new String(Files.readAllBytes(Paths.get(arg)), StandardCharsets.UTF_8);
        Object value = new JSONTokener(text).nextValue();
        // A single request is wrapped in a one-element array.
        JSONArray requests = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
        String channel = System.getProperty("channel", "flutter-followmeter");
        for (int i = 0; i < requests.length(); i++) {
            Object request = requests.get(i);
            System.out.println("> " + request);
            for (Object answer : request(channel, request))
                System.out.println("< " + answer);
        }
    }
}

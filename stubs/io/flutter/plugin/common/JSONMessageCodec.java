/*
 * Stand-in for Flutter's embedding (io.flutter.plugin.common, not served here): messages as JSON
 * text in UTF-8. Maps, lists and the org.json types are encoded as JSON; a message decodes to a
 * JSONObject, JSONArray, String, number, Boolean or JSONObject.NULL.
 */
package io.flutter.plugin.common;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class JSONMessageCodec implements MessageCodec<Object> {
    public static final JSONMessageCodec INSTANCE = new JSONMessageCodec();

    private JSONMessageCodec() {
    }

    @Override
    public ByteBuffer encodeMessage(Object message) {
        if (message == null)
            return null;
        Object value = JSONObject.wrap(message);
        String text = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
        // This is a heap buffer, unlike Flutter's codec, which hands back a direct buffer.
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null)
            return null;
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        try {
            JSONTokener tokener = new JSONTokener(new String(bytes, StandardCharsets.UTF_8));
            Object value = tokener.nextValue();
            if (tokener.more())
                throw new IllegalArgumentException("Invalid JSON");
            return value;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }
}

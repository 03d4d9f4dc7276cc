package com.calnelio.tee.agentlibrary.util;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

/**
 * Utility functions to handler json.
 */
public final class JsonUtils {
    /**
     * Built once and shared by all calls. Gson instances are thread-safe, so callers need no
     * locking.
     */
    private static Gson gson;
    static {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        // Without this adapter, Gson writes byte[] as a JSON array of numbers instead of one
        // Base64 string.
        gsonBuilder.registerTypeAdapter(byte[].class, new ByteArrayAdapter());
        gsonBuilder.disableHtmlEscaping();
        gson = gsonBuilder.create();
    }

    private JsonUtils() {
    }

    /**
     * Serialize a request to json.
     *
     * @param request request object to be serialized.
     * @return a string of the json representation.
     * @throws ErrorCodeException THrown if there is a failure to convert the request to json.
     */
    public static String toJson(final Object request) throws ErrorCodeException {
        try {
            return gson.toJson(request);
        } catch (JsonIOException | IllegalArgumentException e) {
            throw new ErrorCodeException(ErrorCodeException.ERROR_SERIALIZE,
                    "Failed to convert to json", e);
        }
    }

    /**
     * Parse an input stream containing json to an object.
     * @param jsonStream Input stream containing json text.
     * @param classOfT Class parameter of the type to be deserialized.
     * @param <T> Expected return type of the deserialized json object.
     * @return Expected object being parsed with the java type T.
     * @throws ErrorCodeException Thrown if there is a failure to parse the json input stream.
     */
    public static <T> T fromJson(final InputStream jsonStream, final Class<T> classOfT)
            throws ErrorCodeException {

        // Reads with the platform default charset, which is UTF-8 on Android. The stream is not
        // closed here, so the caller still owns it.
        final InputStreamReader streamReader = new InputStreamReader(jsonStream);

        try {
            return gson.fromJson(streamReader, classOfT);
        } catch (JsonSyntaxException | IllegalArgumentException e) {
            throw new ErrorCodeException(ErrorCodeException.ERROR_PARSE,
                    "Failed to parse json", e);
        }
    }

    /**
     * Parse a String containing json to an object.
     */
    public static <T> T fromJson(final String jsonString, final Class<T> classOfT)
            throws ErrorCodeException {
        try {
            // A null or empty string yields null rather than an exception.
            return gson.fromJson(jsonString, classOfT);
        } catch (JsonSyntaxException | IllegalArgumentException e) {
            throw new ErrorCodeException(ErrorCodeException.ERROR_PARSE,
                    "Failed to parse json", e);
        }
    }

    /**
     * Maps byte[] to and from a single Base64 string without line breaks, for example {1, 2, 3}
     * and "AQID".
     */
    private static class ByteArrayAdapter implements JsonDeserializer<byte[]>, JsonSerializer<byte[]> {

		@Override
		public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			return decodeBytes(json, typeOfT, context);
		}

		@Override
		public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
			return encodeBytes(src, typeOfSrc, context);
		}

        public byte[] decodeBytes(final JsonElement jsonElement,
                                  final Type type, final JsonDeserializationContext context) {

			// Base64.decode throws IllegalArgumentException on malformed input, and fromJson
			// reports it as ERROR_PARSE.
			return  Base64.decode(jsonElement.getAsString(), Base64.NO_WRAP);
		}

        public JsonElement encodeBytes (final byte[] src,
                                        final Type typeOfSrc, final JsonSerializationContext context) {

            // NO_WRAP leaves out the line breaks Base64 would otherwise add every 76 characters,
            // which would show up as \n inside the JSON value.
            final byte[] data = Base64.encode(src, Base64.NO_WRAP);
            // Base64 output is plain ASCII, so the default charset decodes it unchanged.
            return new JsonPrimitive(new String(data));
        }
    }

}

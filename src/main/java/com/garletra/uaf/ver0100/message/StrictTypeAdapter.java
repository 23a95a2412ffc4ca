/*
 * Builds a Gson configuration whose number, boolean and string deserializers refuse values of the
 * wrong JSON type instead of converting them. GsonBuilder() returns a fresh builder; callers add
 * any further settings and create the Gson themselves. Each deserializer reads the element as a
 * primitive and tests its kind, and for short and int also its range. On a mismatch it throws
 * JsonParseException, which ends parsing.
 */
package com.garletra.uaf.ver0100.message;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class StrictTypeAdapter {
    public static GsonBuilder GsonBuilder() {
        GsonBuilder builder = new GsonBuilder();
        // Both boolean.class and Boolean.class are registered because Gson matches adapters by
        // exact type, so a primitive field would not use an adapter registered only for the boxed
        // class.
        builder.registerTypeAdapter(boolean.class, new JsonBooleanDeserializer());
        builder.registerTypeAdapter(Boolean.class, new JsonBooleanDeserializer());

        builder.registerTypeAdapter(int.class, new JsonIntegerDeserializer());
        builder.registerTypeAdapter(Integer.class, new JsonIntegerDeserializer());

        builder.registerTypeAdapter(short.class, new JsonShortDeserializer());
        builder.registerTypeAdapter(Short.class, new JsonShortDeserializer());

        builder.registerTypeAdapter(long.class, new JsonLongDeserializer());
        builder.registerTypeAdapter(Long.class, new JsonLongDeserializer());

        builder.registerTypeAdapter(String.class, new JsonStringDeserializer());

        // JsonArray keeps Gson's own adapter: Gson 2.10 and later refuse to replace it.
        return builder;
    }

    static class JsonStringDeserializer implements JsonDeserializer<String>
    {
        private JsonStringDeserializer(){
        }

        @Override
        public String deserialize(JsonElement json, Type typeOfT,
                                  JsonDeserializationContext context) throws JsonParseException
        {
            // getAsJsonPrimitive throws IllegalStateException for objects and arrays; among
            // primitives, numbers and booleans are rejected here, so 5 is not turned into "5".
            if (!json.getAsJsonPrimitive().isString()) {
                throw new JsonParseException(json.toString() + " is not String value");
            }
            return json.getAsJsonPrimitive().getAsString();
        }
    }

    static class JsonLongDeserializer implements JsonDeserializer<Long>
    {
        private JsonLongDeserializer() {}

        @Override
        public Long deserialize(JsonElement json, Type typeOfT,
                                JsonDeserializationContext context) throws JsonParseException
        {
            // Only JSON numbers pass, so a quoted value such as "5" is rejected.
            if (!json.getAsJsonPrimitive().isNumber()) {
                throw new JsonParseException(json.toString() + " is not valid long value");
            }
            return json.getAsJsonPrimitive().getAsLong();
        }
    }

    static class JsonShortDeserializer implements JsonDeserializer<Short>
    {
        private JsonShortDeserializer() {}

        @Override
        public Short deserialize(JsonElement json, Type typeOfT,
                                 JsonDeserializationContext context) throws JsonParseException
        {
            JsonPrimitive primitive = json.getAsJsonPrimitive();

            // The range is checked on the long value before narrowing, because getAsShort alone
            // would wrap silently: 40000 would become -25536. With this check, 32767 passes and
            // 32768 fails.
            if (!primitive.isNumber() ||
                    primitive.getAsLong() > Short.MAX_VALUE ||
                    primitive.getAsLong() < Short.MIN_VALUE)
                throw new JsonParseException(json.toString() + " is not valid short value");
            return primitive.getAsShort();
        }
    }

    static class JsonArrayDeserializer implements JsonDeserializer<JsonArray>
    {
        private JsonArrayDeserializer() {}

        @Override
        public JsonArray deserialize(JsonElement json, Type typeOfT,
                                     JsonDeserializationContext context) throws JsonParseException
        {
            if (!json.isJsonArray()) {
                throw new JsonParseException(json.toString() + " is not valid JsonArray");
            }

            return json.getAsJsonArray();
        }
    }

    static class JsonIntegerDeserializer implements JsonDeserializer<Integer>
    {
        private JsonIntegerDeserializer(){}

        @Override
        public Integer deserialize(JsonElement json, Type typeOfT,
                                   JsonDeserializationContext context) throws JsonParseException
        {
            JsonPrimitive primitive = json.getAsJsonPrimitive();

            // This follows the same pattern as for short: 3000000000 exceeds Integer.MAX_VALUE as
            // a long, so it is rejected rather than wrapped by getAsInt.
            if (!primitive.isNumber() ||
                    primitive.getAsLong() > Integer.MAX_VALUE ||
                    primitive.getAsLong() < Integer.MIN_VALUE)
                throw new JsonParseException(json.toString() + " is not valid int value");
            return primitive.getAsInt();
        }
    }

    static class JsonBooleanDeserializer implements JsonDeserializer<Boolean>
    {
        private JsonBooleanDeserializer(){}

        @Override
        public Boolean deserialize(JsonElement json, Type typeOfT,
                                   JsonDeserializationContext context) throws JsonParseException
        {
            // Only true and false pass; the string "true" and the number 1 are rejected.
            if (!json.getAsJsonPrimitive().isBoolean()) {
                throw new JsonParseException(json.toString() + " is not boolean value");
            }
            return json.getAsJsonPrimitive().getAsBoolean();
        }
    }
}

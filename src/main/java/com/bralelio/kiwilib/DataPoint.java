/*
 * Holds one value that is either a single float or a float array, with Gson adapters that write it
 * to JSON and read it back. The serializer picks the JSON shape from the point's type: a number
 * for FLOAT and an array of numbers otherwise. The deserializer picks the type from the JSON
 * shape, so a round trip keeps the kind of point.
 */
package com.bralelio.kiwilib;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.util.Iterator;

class DataPoint {
    /**
     * Each constructor sets type, and the serializer reads it to choose between value and values.
     */
    Type type = Type.FLOAT;
    float value;
    float[] values;

    public DataPoint(float value) {
        this.value = value;
        this.type = Type.FLOAT;
    }

    public DataPoint(float[] values) {
        this.values = values;
        this.type = Type.ARRAY;
    }

    enum Type { FLOAT, ARRAY }

    static class DataPointSerializer implements JsonSerializer<DataPoint> {
        public JsonElement toJson(DataPoint point, java.lang.reflect.Type type, JsonSerializationContext context) {
            JsonElement element;
            if(point.type == Type.FLOAT) {
                element = new JsonPrimitive(point.value);
            } else {
                element = new JsonArray();
                // values must be non-null for an ARRAY point, since its length is read here.
                for(int i = 0; i < point.values.length; i++) {
                    ((JsonArray) element).add(new JsonPrimitive(point.values[i]));
                }
            }
            return element;
        }

        @Override
        public JsonElement serialize(DataPoint point, java.lang.reflect.Type type, JsonSerializationContext context) {
            return toJson(point, type, context);
        }
    }

    static class DataPointDeserializer implements JsonDeserializer<DataPoint> {
        public DataPoint fromJson(JsonElement element, java.lang.reflect.Type type, JsonDeserializationContext context) {
            DataPoint point;
            // For example, [1.5, 2] becomes an ARRAY point holding {1.5f, 2f}, and 3 becomes a
            // FLOAT point holding 3f.
            if(element.isJsonArray()) {
                JsonArray array = (JsonArray) element;
                Iterator<JsonElement> iter = array.iterator();
                float[] values = new float[array.size()];
                for(int i = 0; i < array.size() && iter.hasNext(); i++) {
                    values[i] = iter.next().getAsFloat();
                }
                point = new DataPoint(values);
            } else {
                // Any element that is not an array goes through getAsFloat, which throws if the
                // element is not numeric.
                point = new DataPoint(element.getAsFloat());
            }
            return point;
        }

        @Override
        public DataPoint deserialize(JsonElement element, java.lang.reflect.Type type, JsonDeserializationContext context) {
            return fromJson(element, type, context);
        }
    }
}

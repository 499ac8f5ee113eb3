/*
 * Gson deserializer that turns a JSON primitive into a Date, trying the optional DateFormat first
 * and otherwise reading the text as epoch milliseconds.
 */
package com.melderia.pic2word.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class DateAdapter implements JsonDeserializer<Date> {

    private DateFormat dateFormat;

    public DateAdapter() {
    }

    public DateAdapter(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * Synchronized because the single DateFormat instance is shared by every call and DateFormat
     * is not thread-safe.
     */
    @Override
    public synchronized Date deserialize(JsonElement json, Type t, JsonDeserializationContext jdc)
            throws JsonParseException {
        // Objects, arrays and JSON null raise a RuntimeException here, not a JsonParseException.
        if (!(json instanceof JsonPrimitive)) {
            throw new RuntimeException("非json基本类型");
        }
        String dateStr = json.getAsString();
        if (dateFormat != null) {
            try {
                return dateFormat.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Reached with no format, or after a ParseException: text such as "12345" becomes 12345 ms
        // after the epoch, and non-numeric text throws NumberFormatException.
        return new Date(Long.parseLong(dateStr));
    }

}

/*
 * Gson type adapter that turns Date values into UTC text and back, passing JSON null through as
 * null.
 */
package com.dorrono.ecsdk.api.model;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes dates as UTC text "yyyy-MM-dd HH:mm:ss", the form of the ECUtils GMT helpers.
 */
public class UTCDateGSONAdapter extends TypeAdapter<Date> {

    /**
     * SimpleDateFormat is not thread-safe, so both methods are synchronized on the adapter.
     * Locale.US keeps the digits ASCII whatever the device locale. Example: the epoch instant
     * writes as "1970-01-01 00:00:00".
     */
    private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public UTCDateGSONAdapter() {
        // Without this the device zone would be used, shifting every written and parsed time by
        // the local offset.
        mFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public synchronized void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(mFormat.format(value));
        }
    }

    @Override
    public synchronized Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String text = in.nextString();
        try {
            return mFormat.parse(text);
        } catch (ParseException e) {
            // The unparseable text is kept as the exception message so the failing value shows in
            // logs.
            throw new JsonSyntaxException(text, e);
        }
    }
}

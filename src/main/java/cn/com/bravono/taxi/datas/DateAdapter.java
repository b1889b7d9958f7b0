/*
 * Turns JSON values into java.util.Date for Gson. Blank values become null. All-digit values are
 * read as epoch milliseconds, and any other text is parsed with the shared
 * TimeTool.f_accurate_second pattern. A value that fails to convert is logged and returned as null
 * instead of throwing.
 */
package cn.com.bravono.taxi.datas;

import cn.com.bravono.taxi.util.TimeTool;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * One SimpleDateFormat instance serves every call; that class is not thread-safe, which is why
     * deserialize is synchronized.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(TimeTool.f_accurate_second);

    @Override
    public synchronized Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Date date;
        if (json == null || json.getAsString().equals("")) {
            return null;
        }
        try {
            // For example, "1000" matches and becomes one second after the epoch, while any text
            // containing a non-digit goes to the format parser.
            if (json.getAsString().matches("^[0-9]*$")) {
                date = new Date(json.getAsLong());
            } else {
                date = dateFormat.parse(json.getAsString());
            }
        } catch (ParseException e) {
            e.printStackTrace();
            date = null;
        } catch (Exception e) {
            e.printStackTrace();
            date = null;
        }
        return date;
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        return null;
    }
}

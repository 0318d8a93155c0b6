package com.brivitra.patientengagement.core.utilities;

import android.graphics.Color;

import com.brivitra.patientengagement.core.model.AdjustedLocalDate;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Util class for gathering gson related operations together into one reusable set of functionality
 * to avoid code duplication across the application
 */
public class GsonUtil
{
    /**
     * Carries out parsing of a Date object that was serialized for the server in the format:
     *   \/Date(1307664000000)\/
     * @param dateJsonElement The server-serialized date String
     *
     * @return A Date object representing the input date String
     */
    private static Date parseDate(JsonElement dateJsonElement){
        return parseDateApplyingOffset(dateJsonElement, false);
    }

    /**
     * Carries out parsing of a Date object that was serialized for the server in the format:
     *   \/Date(1307664000000-0400)\/
     * @param dateJsonElement The server-serialized date String
     *
     * @return A Date object representing the input date String
     */
    private static Date parseDateApplyingOffset(JsonElement dateJsonElement, boolean applyOffset)
    {
        // Both the "\/Date(ms)\/" form and the plain "/Date(ms)/" form match, because each
        // backslash in the pattern is optional. Group 1 holds the signed millisecond value, group
        // 4 the signed offset hours and group 5 the offset minutes.
        String dateStr = dateJsonElement.getAsJsonPrimitive().getAsString();

        //Carries out parsing of a Date object that was serialized for the server in the format:
        // \/Date(1307664000000)\/  or   \/Date(1307664000000-0400)\/  or  \/Date(1307664000000+0400)\/
        Pattern datePattern = Pattern.compile("\\\\?/Date\\((([+-])?\\d+)(([+-]\\d{2})(\\d{2}))?\\)\\\\?/");

        Matcher m = datePattern.matcher(dateStr);

        if (m.matches())
        {
            // The matcher already matched the whole string, so replaceAll("$1") returns group 1
            // alone, for example "1307664000000" from "/Date(1307664000000-0400)/".
            long millisecs = Long.valueOf(m.replaceAll("$1"));
            if (applyOffset){
                String tzOffsetHours = m.replaceAll("$4");
                String tzOffsetMinutes= m.replaceAll("$5");
                // Both groups are empty when the value carries no offset
                if (tzOffsetHours != null && tzOffsetMinutes != null
                        && !tzOffsetHours.isEmpty() && !tzOffsetMinutes.isEmpty()){
                    // Integer.parseInt accepts the leading sign, so "-04" gives -4 and "+04" gives
                    // 4.
                    int offHrs = Integer.parseInt(tzOffsetHours);
                    int offMin = Integer.parseInt(tzOffsetMinutes);
                    //NOTE: the offMin takes on the sign of offHrs
                    if (offHrs < 0){
                        // This keeps the minutes in the same direction as the hours, for example
                        // "-0430" gives -4h and -30m. An offset of "-0030" has zero hours, so its
                        // minutes stay positive.
                        offMin *= -1;
                    }

                    //Units are milliseconds
                    long offsetFromEpochToTimeZone = (offHrs*3600 + offMin*60)*1000;

                    //by default, new Date( longMillisecs ) uses the current time zone;
                    //  thus, we shift the raw time value (that's baked into the timezone offset
                    //  from the server) to make the resulting Date value appropriately reflect
                    //  the time in our time zone
                    TimeZone tz = Calendar.getInstance().getTimeZone();
                    // The server offset is added and the device offset at that instant is taken
                    // away. For example, -0400 on a device at UTC+0 moves the value by -4h, so the
                    // wall-clock time from the server is kept in local time.
                    millisecs += (offsetFromEpochToTimeZone - tz.getOffset(millisecs));
                }
            }
            return new Date(millisecs);
        }
        //if the date could not be matched to \/Date( ms )\/ format, try yyyy-mm-dd'T'hh:mm:ss
        else
        {
            // The Z pattern expects an RFC 822 offset such as "+0000". A string without an offset,
            // or with an "X"-style "Z" suffix, fails here.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

            try {
                return sdf.parse(dateJsonElement.getAsString());
            } catch (ParseException e) {
                // The parse failure is wrapped so that Gson callers see a JsonParseException, not
                // a checked ParseException.
                throw new JsonParseException(e);
            }
        }
    }

    /**
     * Generates and configures a new Gson object with type adapters for (De)Serialization of special complex patterns in this SDK.
     */
    public static Gson createGson() {
        GsonBuilder builder = new GsonBuilder();
        // A Date registered this way deserializes from either the /Date(ms)/ form or the ISO-like
        // form. It always serializes as /Date(ms)/, with no offset.
        builder.registerTypeAdapter(Date.class, new DateDeserializer());
        builder.registerTypeAdapter(Date.class, new DateSerializer());
        builder.registerTypeAdapter(AdjustedLocalDate.class, new AdjustedLocalDateDeserializer());
        builder.disableHtmlEscaping();

        return builder.create();
    }

    static Date deserializeDate(JsonElement dateJsonElement)
    {
        return parseDate(dateJsonElement);
    }

    static Date deserializeAdjustedDate(JsonElement dateJsonElement, boolean applyOffset)
    {
        return parseDateApplyingOffset(dateJsonElement, applyOffset);
    }

    private static class DateDeserializer implements JsonDeserializer<Date>
    {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            return deserializeDate(json);
        }
    }

    private static class AdjustedLocalDateDeserializer implements JsonDeserializer<AdjustedLocalDate>
    {
        @Override
        public AdjustedLocalDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            // Only AdjustedLocalDate applies the server offset. A plain Date field ignores any
            // offset in its string.
            return new AdjustedLocalDate(GsonUtil.deserializeAdjustedDate(json, true));
        }
    }

    private static class DateSerializer implements JsonSerializer<Date>
    {
        @Override
        public JsonElement serialize(Date date, Type type, JsonSerializationContext context)
        {
            // The output has no escaping backslash and no offset, so reading it back with
            // parseDate gives the same millisecond value.
            return new JsonPrimitive(String.format("/Date(%s)/", date.getTime()));
        }
    }

    public static class ColorJsonAdapter implements JsonDeserializer<Integer>
    {
        private static int parseHexColor(String value)
        {
            if (value.charAt(0) != '#')
            {
                throw new IllegalArgumentException("Unknown color");
            }
            // This runs before the length check, so a non-hex string throws NumberFormatException
            // whatever its length. A bare "#" makes the substring empty, which also throws.
            long l = Long.parseLong(value.substring(1), 16);

            if (value.length() == 7){ // AA is missing so set to ff
                // A 6-digit RGB value has the alpha byte set to opaque. For example, "#102030"
                // becomes 0xFF102030.
                l |= 0x00000000ff000000L;
            }
            else if (value.length() != 9){
                throw new IllegalArgumentException("Unknown color");
            }

            // Cast to int keeps the lower 32 bits (the ARGB value) unchanged
            return ((int) l);
        }

        public static int parseColor(String color)
        {
            // First check for null and blank -> if it is just return 0.
            if (StringUtils.isBlank(color)) { return 0;}
            int result;
            try
            {
                result = Color.parseColor(color);
            }
            catch (Exception e)
            {
                // A checked exception cannot come out of Color.parseColor, so in practice every
                // failure falls through to parseHexColor.
                if (e instanceof RuntimeException)
                {
                    // will throw if in the wrong format.
                    result = parseHexColor(color);
                }
                else
                {
                    throw e;
                }
            }
            return result;
        }

        @Override
        public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            String color = json.getAsString();
            // A JSON null or a non-string element fails in getAsString before any parsing takes
            // place.
            return parseColor(color);
        }
    }

    /**
     * An adapter which serializes and deserializes a map as a json array of key/value objects.
     */
    public static class ListToMapAdapter<K, V> implements JsonDeserializer<Map<K, V>>, JsonSerializer<Map<K, V>>
    {
        private static final String KEY = "Key";
        private static final String VALUE = "Value";

        public String getKeyFieldName()
        {
            return KEY;
        }

        public String getValueFieldName()
        {
            return VALUE;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Map<K, V> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            // Input that is not an array gives null, not an empty map. Array items that are not
            // objects, or that lack a Key or Value field, are skipped.
            Map<K,V> map = null;
            if (json instanceof JsonArray)
            {
                map = new HashMap<>();

                JsonArray jsonArray = (JsonArray) json;
                for (JsonElement item : jsonArray)
                {
                    if (item instanceof JsonObject)
                    {
                        JsonObject jsObj = (JsonObject) item;

                        JsonElement key = jsObj.get(getKeyFieldName());
                        JsonElement value = jsObj.get(getValueFieldName());

                        if (key == null || value == null)
                        {
                            continue;
                        }

                        // If type of parameterized list is Map<String, String> then type is java.util.Map<java.lang.String, java.lang.String>
                        // Using the type we can determine the type of the array and then call the deserializer for that type.
                        ParameterizedType pt = ((ParameterizedType) typeOfT);

                        // A new Gson is built for each key and each value, so nested values get
                        // only the adapters from createGson, not those of the calling Gson. A
                        // repeated key overwrites the earlier one.
                        map.put(
                                ((K) GsonUtil.createGson()
                                        .fromJson(key,
                                        pt.getActualTypeArguments()[0])),
                                ((V) GsonUtil.createGson().fromJson(value,
                                        pt.getActualTypeArguments()[1])));
                    }
                }
            }

            return map;
        }

        @Override
        public JsonElement serialize(Map<K, V> src, Type typeOfSrc, JsonSerializationContext context)
        {
            // A null map serializes as an empty array, not as a JSON null.
            JsonArray jsonArray = new JsonArray();

            if (src != null)
            {
                for (K key : src.keySet())
                {
                    V value = src.get(key);
                    JsonObject jsObj = new JsonObject();
                    jsObj.add(getKeyFieldName(), GsonUtil.createGson().toJsonTree(key));
                    jsObj.add(getValueFieldName(), GsonUtil.createGson().toJsonTree(value));
                    jsonArray.add(jsObj);
                }
            }

            return jsonArray;
        }
    }

}

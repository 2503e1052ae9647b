/*
 * Turns middleware API JSON replies into app state by streaming each response through a Jackson
 * parser and walking the top-level object one field at a time until its closing brace. Single
 * values go into AppVariables, an event, a Bundle or the return value. List replies are written
 * row by row through DBHelper, using private helpers that each read one array element into
 * ContentValues. Fields that no branch matches go to recordUnrecognizedField, and
 * reportUnrecognizedFields sends them as one warning once a parse loop finishes;
 * readStreamToString stands apart and turns a stream into text.
 */
package ru.weltarel.wolfy.tv.microimpuls.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.AccountStatusReceivedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnRegisterResponseEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnChildClientsListLoadedEvent;

/**
 * Класс, разбирающий ответы middleware API.
 */
public class ApiResponseParser {

    /**
     * Descriptions of fields that no parser branch recognized, gathered since the last report;
     * null means none, and recordUnrecognizedField creates the set on first use. Because it is
     * static, a report covers entries from any parse that ran since the previous report, including
     * a parse that threw before it reached its own report call.
     */
    private static HashSet<String> unrecognizedFields = null;

    /**
     * Reads the login reply, storing session data in the application's AppVariables as fields
     * arrive. Returns the "error" value, or -1 when the stream is null or has no "error" field.
     */
    public static int parseLoginResponse(Context context, InputStream responseStream) throws IOException {
        int result = -1;
        if (responseStream != null) {
            JsonFactory factory = new JsonFactory();
            JsonParser parser = factory.createParser(responseStream);
            // The cast requires the application object to be an ImpulsAppContext. The setters
            // below write straight into its shared AppVariables, so fields read before a parse
            // error stay stored.
            AppVariables appVariables = ((ImpulsAppContext) context.getApplicationContext()).getAppVariables();
            JsonToken current;
            // The first token is the root START_OBJECT. Its current name is null, so the first
            // pass through the loop only advances.
            current = parser.nextToken();
            // The loop also ends when the stream ends, where nextToken returns null.
            while (current != null && current != JsonToken.END_OBJECT) {
                // Each key arrives as a FIELD_NAME token. The nextToken inside the branch steps
                // onto its value, and getCurrentName still returns the key there, so the switch
                // reads values rather than names.
                String fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    current = parser.nextToken();
                    switch (fieldName) {
                        case "error":
                            // getValueAsInt(-1) also yields -1 for a null or non-numeric value, so
                            // the caller sees the same result as for a missing error field.
                            result = parser.getValueAsInt(-1);
                            break;
                        // Matched with no action so that it is not recorded as unrecognized; the
                        // value itself is not read.
                        case "abonement":
                            break;
                        case "authkey":
                            appVariables.setAuthKey(parser.getValueAsString(""));
                            break;
                        case "account_id":
                            appVariables.setAccountId(parser.getValueAsInt(-1));
                            break;
                        case "firstname":
                            appVariables.setFirstName(parser.getValueAsString(""));
                            break;
                        case "lastname":
                            appVariables.setLastName(parser.getValueAsString(""));
                            break;
                        case "ip_address":
                            appVariables.setIpAddress(parser.getValueAsString(""));
                            break;
                        case "parent_code":
                            appVariables.setParentCode(parser.getValueAsString(""));
                            break;
                        case "device_uid":
                            // Read with a null default so that a JSON null leaves the stored
                            // device id unchanged instead of writing an empty value.
                            String deviceId = parser.getValueAsString(null);
                            if (deviceId != null) {
                                AppUtils.setDeviceId(context, deviceId);
                            }
                            break;
                        case "utc_time":
                            // -1 marks a utc_time that could not be read as a number.
                            appVariables.setLoginUtcTime(parser.getValueAsLong(-1));
                            break;
                        case "last_channel":
                            appVariables.setLastViewChannelId(parser.getValueAsInt(-1));
                            break;
                        case "activation_days_left":
                            appVariables.setActivationDayLeft(parser.getValueAsInt(-1));
                            break;
                        case "template":
                            appVariables.setTemplate(parser.getValueAsString(""));
                            break;
                        default:
                            // Unknown keys are consumed here, including any nested array or
                            // object, so the loop stays at the top level of the reply.
                            recordUnrecognizedField("Login response", fieldName, parser);
                    }
                }
                // Moves past the value, or past the closing token of a handled array or object,
                // onto the next key or the root END_OBJECT.
                current = parser.nextToken();
            }
            // Runs only after a complete pass. An IOException thrown above skips it and leaves the
            // recorded entries for a later report.
            reportUnrecognizedFields();
        }
        return result;
    }

    /**
     * Builds an AccountStatusReceivedEvent from the status reply. With a null stream the event is
     * returned as constructed, and no setter is called.
     */
    public static AccountStatusReceivedEvent parseAccountStatus(Context context, InputStream responseStream) throws IOException {
        AccountStatusReceivedEvent result = new AccountStatusReceivedEvent();
        if (responseStream != null) {
            JsonFactory factory = new JsonFactory();
            JsonParser parser = factory.createParser(responseStream);

            JsonToken current;
            current = parser.nextToken();

            while (current != null && current != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    current = parser.nextToken();
                    switch (fieldName) {
                        case "status":
                            // -1 stands for a status that is not a number.
                            result.setStatus(parser.getValueAsInt(-1));
                            break;
                        case "utc_time":
                            // getValueAsLong() with no argument gives 0 when the value cannot be
                            // converted.
                            result.setExpireTime(parser.getValueAsLong());
                            break;
                        case "message":
                            // The message must be an object. parseAccountMessage starts with the
                            // parser on its START_OBJECT and stops on its END_OBJECT, so the outer
                            // loop resumes at the next field. Any other type ends the whole parse
                            // with an exception.
                            if (JsonToken.START_OBJECT.equals(parser.getCurrentToken())) {
                                // The active flag is true exactly when the message has non-empty
                                // text, which is also the only case in which a pop-up message is
                                // stored.
                                result.setAccountActive(parseAccountMessage(parser, context));
                            } else {
                                throw new JsonParseException("Account message not contain object", parser.getTokenLocation());
                            }
                            break;
                        case "error":
                            // The error value is read and dropped; the case only keeps error out
                            // of the unrecognized set.
                            parser.getValueAsInt();
                            break;
                        default:
                            recordUnrecognizedField("Account status", fieldName, parser);
                    }
                }
                current = parser.nextToken();
            }
            reportUnrecognizedFields();
        }
        return result;
    }

    /**
     * Replaces the stored channel list. Returns true once the whole reply has been parsed, false
     * for a null stream, and lets parse errors propagate as IOException.
     */
    public static boolean parseChannels(Context context, InputStream responseStream) throws IOException {
        boolean result = false;
        if (responseStream != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The shift that parseChannel adds to positive program times; it is 0 when the
            // preference was never saved.
            int deviceTimeOffset = prefs.getInt("deviceTimeOffset", 0);
            DBHelper dbHelper = DBHelper.getInstance(context);
            // The channel, program list and channel program tables are emptied before any reading.
            // After success they hold only this reply's channels and no cached programs; a parse
            // error partway leaves only the channels written up to that point.
            dbHelper.clearChannelsTable();
            dbHelper.clearListOfProgramsTable();
            dbHelper.clearChannelProgramTable();
            JsonParser parser = new JsonFactory().createParser(responseStream);
            JsonToken current;
            current = parser.nextToken();
            while (current != null && current != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    current = parser.nextToken();
                    switch (fieldName) {
                        case "error":
                            parser.getValueAsInt();
                            break;
                        case "channels":
                            if (JsonToken.START_ARRAY.equals(parser.getCurrentToken())) {
                                // Each iteration starts on an element's START_OBJECT. parseChannel
                                // consumes the element up to its matching END_OBJECT, so the next
                                // call here lands on the next element or on the closing END_ARRAY.
                                while (parser.nextToken() != JsonToken.END_ARRAY) {
                                    //если попадаем сюда, значит мы перед каналом
                                    dbHelper.writeChannel(parseChannel(parser, deviceTimeOffset));
                                }
                            } else {
                                throw new JsonParseException("channels not contain array", parser.getTokenLocation());
                            }
                            break;
                        default:
                            recordUnrecognizedField("Channels list", fieldName, parser);
                    }
                }
                current = parser.nextToken();
            }
            reportUnrecognizedFields();
            // Reached only when the loop ends without an exception.
            result = true;
        }
        return result;
    }

    /**
     * Rebuilds the channel categories table. The synthetic 'display all' row goes in first, then
     * one row per element of categories. Returns true after a full pass and false for a null
     * stream.
     */
    public static Boolean parseChannelCategories(Context context, InputStream responseStream) throws IOException {
        Boolean result = false;
        if (responseStream != null) {
            DBHelper dbHelper = DBHelper.getInstance(context);
            dbHelper.clearCategoriesTable();
            // Written before parsing, so the 'display all' row with categoryId -1 is present even
            // when the reply lists no categories or fails partway.
            dbHelper.writeCategory(createDisplayAllCategoryValues(context));
            JsonParser parser = new JsonFactory().createParser(responseStream);
            JsonToken current;
            current = parser.nextToken();
            while (current != null && current != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    current = parser.nextToken();
                    switch (fieldName) {
                        case "error":
                            parser.getValueAsInt();
                            break;
                        case "categories":
                            if (JsonToken.START_ARRAY.equals(parser.getCurrentToken())) {
                                while (parser.nextToken() != JsonToken.END_ARRAY) {
                                    //если попадаем сюда, значит мы перед категорией
                                    dbHelper.writeCategory(parseChannelCategory(parser));
                                }
                            } else {
                                throw new JsonParseException("categories not contain array", parser.getTokenLocation());
                            }
                            break;
                        default:
                            recordUnrecognizedField("Channel categories list", fieldName, parser);
                    }
                }
                current = parser.nextToken();
            }
            reportUnrecognizedFields();
            result = true;
        }
        return result;
    }

    /**
     * Rebuilds the categorized TV category list and also empties the categorized channel table.
     * Returns true after a full pass and false for a null stream.
     */
    public static Boolean parseCategorizedTvCategories(Context context, InputStream responseStream) throws IOException {
        Boolean result = false;
        if (responseStream != null) {
            DBHelper dbHelper = DBHelper.getInstance(context);
            dbHelper.clearCategorizedTvCategoriesListTable();
            dbHelper.clearCategorizedTvChannelListTable();
            // Unlike createDisplayAllCategoryValues, this row has no color and sets haveChannels
            // to 1, like the rows that parseCategorizedTvCategory returns.
            ContentValues values = new ContentValues();
            values.put("categoryId", -1);
            values.put("name", context.getString(R.string.displayAllListItemLabel));
            values.put("haveChannels", 1);
            dbHelper.writeCategorizedTvCategory(values);
            JsonParser parser = new JsonFactory().createParser(responseStream);
            JsonToken current;
            current = parser.nextToken();
            while (current != null && current != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    current = parser.nextToken();
                    switch (fieldName) {
                        case "error":
                            parser.getValueAsInt();
                            break;
                        case "categories":
                            if (JsonToken.START_ARRAY.equals(parser.getCurrentToken())) {
                                while (parser.nextToken() != JsonToken.END_ARRAY) {
                                    //если попадаем сюда, значит мы перед категорией
                                    dbHelper.writeCategorizedTvCategory(parseCategorizedTvCategory(parser));
                                }
                            } else {
                                throw new JsonParseException("Categorized TV categories not contain array", parser.getTokenLocation());
                            }
                            break;
                        default:
                            recordUnrecognizedField("Categorized TV categories list", fieldName, parser);
                    }
                }
                current = parser.nextToken();
            }
            reportUnrecognizedFields();
            result = true;
        }
        return result;
    }

    /**
     * Fills the categorized channel table from a reply whose channels arrive under programs rather
     * than channels. Each element is read with the same parseChannel used for the main channel
     * list, including the time shift.
     */
    public static boolean parseCategorizedChannels(Context context, InputStream responseStream, int categoryId) throws IOException {
        boolean result = false;
        if (responseStream != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int deviceTimeOffset = prefs.getInt("deviceTimeOffset", 0);
            DBHelper dbHelper = DBHelper.getInstance(context);
            // Only the categorized channel table is cleared; category rows written by
            // parseCategorizedTvCategories stay.
            dbHelper.clearCategorizedTvChannelListTable();
            JsonParser parser = new JsonFactory().createParser(responseStream);
            JsonToken current;
            current = parser.nextToken();
            while (current != null && current != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    current = parser.nextToken();
                    switch (fieldName) {
                        case "error":
                            parser.getValueAsInt();
                            break;
                        case "programs":
                            // A programs value that is not an array ends the parse with a
                            // JsonParseException after the table has already been cleared.
                            if (JsonToken.START_ARRAY.equals(parser.getCurrentToken())) {
                                while (parser.nextToken() != JsonToken.END_ARRAY) {
                                    //если попадаем сюда, значит мы перед каналом
                                    dbHelper.writeCategorizedChannel(parseChannel(parser, deviceTimeOffset));
                                }
                            } else {
                                throw new JsonParseException("categorized channels not contain array", parser.getTokenLocation());
                            }
                            break;
                        default:
                            recordUnrecognizedField("Categorized channels list", fieldName, parser);
                    }
                }
                current = parser.nextToken();
            }
            reportUnrecognizedFields();
            result = true;
        }
        return result;
    }

    /**
     * Caches one channel's program guide for one date and returns how many programs were written.
     * A new cache index row is created first, and its id is put on every program row as cacheId.
     */
    public static Integer parseProgramsList(Context context, String channelId, String dateString, InputStream responseStream) throws IOException {
        Integer result = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int deviceTimeOffset = prefs.getInt("deviceTimeOffset", 0);
        // This overload takes no context and is checked for null; when it returns null nothing is
        // parsed, no index row is made and 0 is returned.
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {

            // The index row is written even when the reply then holds no programs; in that case 0
            // is returned and no program rows carry this cacheId.
            long cacheId = dbHelper.writeNewProgramsCacheIndex(channelId, dateString);
            SentryLogger.debugCapture("ProgramsListParser: To table listOfPrograms add row with id = " + cacheId, SentryLogger.ErrorLevel.DEBUG);

            JsonParser parser = new JsonFactory().createParser(responseStream);
            JsonToken current;
            current = parser.nextToken();
            while (current != null && current != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    current = parser.nextToken();
                    switch (fieldName) {
                        case "error":
                            parser.getValueAsInt();
                            break;
                        case "programs":
                            if (JsonToken.START_ARRAY.equals(parser.getCurrentToken())) {
                                while (parser.nextToken() != JsonToken.END_ARRAY) {
                                    ContentValues values = parseProgram(parser, deviceTimeOffset);
                                    values.put("cacheId", cacheId);
                                    dbHelper.writeProgramPosition(values);
                                    // Counts only rows passed to writeProgramPosition; for a reply
                                    // with 3 programs the result is 3. Rows written before a parse
                                    // error stay in the table.
                                    result++;
                                }
                            } else {
                                throw new JsonParseException("programs not contain array", parser.getTokenLocation());
                            }
                            break;
                        default:
                            recordUnrecognizedField("Programs list", fieldName, parser);
                    }
                }
                current = parser.nextToken();
            }
            reportUnrecognizedFields();
        }
        return result;
    }

    /**
     * Updates existing channel rows in place and clears no table, so channels missing from the
     * reply keep their old data. Returns true after a full pass and false for a null stream.
     */
    public static Boolean updateChannels(Context context, InputStream responseStream) throws IOException {
        boolean result = false;
        if (responseStream != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int deviceTimeOffset = prefs.getInt("deviceTimeOffset", 0);
            DBHelper dbHelper = DBHelper.getInstance(context);
            JsonParser parser = new JsonFactory().createParser(responseStream);
            JsonToken current;
            current = parser.nextToken();
            while (current != null && current != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    current = parser.nextToken();
                    switch (fieldName) {
                        case "error":
                            parser.getValueAsInt();
                            break;
                        case "channels":
                            if (JsonToken.START_ARRAY.equals(parser.getCurrentToken())) {
                                while (parser.nextToken() != JsonToken.END_ARRAY) {
                                    ContentValues values = parseChannel(parser, deviceTimeOffset);
                                    // getAsInteger returns null when the element had no id key,
                                    // and such elements are skipped. An id that could not be read
                                    // as an int was stored as -1 and is passed on as -1.
                                    Integer channelId = values.getAsInteger("channelId");
                                    if (channelId != null) {
                                        dbHelper.updateChannel(values, channelId);
                                    }
                                }
                            } else {
                                throw new JsonParseException("channels not contain array", parser.getTokenLocation());
                            }
                            break;
                        default:
                            recordUnrecognizedField("Channels list", fieldName, parser);
                    }
                }
                current = parser.nextToken();
            }
            reportUnrecognizedFields();
            result = true;
        }
        return result;
    }

    /**
     * Collects the registration reply into an OnRegisterResponseEvent. Only error is kept, as the
     * response code, with -1 for a non-numeric value; a null stream returns the event unchanged.
     */
    public static OnRegisterResponseEvent parseRegisterResponse(InputStream responseStream) throws IOException {
        OnRegisterResponseEvent event = new OnRegisterResponseEvent();
        if (responseStream != null) {
            JsonParser parser = new JsonFactory().createParser(responseStream);
            JsonToken current;
            current = parser.nextToken();
            while (current != null && current != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    current = parser.nextToken();
                    switch (fieldName) {
                        case "error":
                            event.setResponseCode(parser.getValueAsInt(-1));
                            break;
                        case "abonement":
                            // abonement and password are read and dropped so that they are not
                            // reported as unrecognized.
                            parser.getValueAsInt(-1);
                            break;
                        case "password":
                            parser.getValueAsInt();
                            break;
                        default:
                            recordUnrecognizedField("Account register result", fieldName, parser);
                            break;
                    }
                }
                current = parser.nextToken();
            }
            reportUnrecognizedFields();
        }
        return event;
    }

    /**
     * Extracts the stream address from a channel URL reply. Returns null when the stream is null
     * or the reply has no uri.
     */
    @Nullable
    public static String parseChannelUrl(InputStream responseStream) throws IOException {
        String result = null;
        if (responseStream != null) {
            JsonParser parser = new JsonFactory().createParser(responseStream);
            JsonToken current;
            current = parser.nextToken();
            while (current != null && current != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    current = parser.nextToken();
                    switch (fieldName) {
                        case "uri":
                            // getValueAsString() has a null default, so a JSON null uri also
                            // yields null.
                            result = parser.getValueAsString();
                            break;
                        // error and stream_service_id are accepted without their values being
                        // read.
                        case "error":
                            break;
                        case "stream_service_id":
                            break;
                        case "ads":
                            // The ads array is stepped through token by token and nothing is kept.
                            // When ads is not an array, this skip is bypassed.
                            if (JsonToken.START_ARRAY.equals(parser.getCurrentToken())) {
                                while (parser.nextToken() != JsonToken.END_ARRAY) {
                                    if (JsonToken.END_ARRAY.equals(parser.getCurrentToken())) {
                                        break;
                                    }
                                    //если попадаем сюда, значит ничего не делаем и едем дальше
                                }
                            }
                            break;
                        default:
                            recordUnrecognizedField("channelUrl request", fieldName, parser);
                    }
                }
                current = parser.nextToken();
            }
            reportUnrecognizedFields();
        }
        return result;
    }

    /**
     * Returns null when "uri" is missing. The null check on the loop guards against a truncated
     * stream.
     */
    @Nullable
    public static String parseProgramUrl(InputStream responseStream) throws IOException {
        String result = null;
        if (responseStream != null) {
            JsonParser parser = new JsonFactory().createParser(responseStream);
            JsonToken current;
            current = parser.nextToken();
            while (current != null && current != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    current = parser.nextToken();
                    switch (fieldName) {
                        case "error":
                            parser.getValueAsInt();
                            break;
                        case "uri":
                            // Unlike in parseChannelUrl, a JSON null uri gives an empty string
                            // here because the default is an empty string; null comes back only
                            // when uri never appears.
                            result = parser.getValueAsString("");
                            break;
                        default:
                            recordUnrecognizedField("Program Url", fieldName, parser);
                    }
                }
                current = parser.nextToken();
            }
            reportUnrecognizedFields();
        }
        return result;
    }

    /**
     * Gathers portal settings into a Bundle keyed by the JSON names, except error, which is stored
     * as portal_error_response. Returns null only for a null stream; otherwise it returns a
     * Bundle, which may be empty.
     */
    @Nullable
    public static Bundle parsePortalSettings(InputStream responseStream) throws IOException {
        Bundle result = null;
        if (responseStream != null) {
            result = new Bundle();
            JsonParser parser = new JsonFactory().createParser(responseStream);
            JsonToken current;
            current = parser.nextToken();
            while (current != null && current != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    current = parser.nextToken();
                    switch (fieldName) {
                        case "error":
                            // getValueAsInt(-1) tolerates a non-numeric error. The flag fields
                            // below use getIntValue, which throws a JsonParseException when the
                            // value is not a number and so ends the whole parse.
                            result.putInt("portal_error_response", parser.getValueAsInt(-1));
                            break;
                        case "template":
                            // getValueAsString() puts null into the Bundle when the value is JSON
                            // null; the other string fields behave the same way.
                            result.putString("template", parser.getValueAsString());
                            break;
                        case "show_tvchannels":
                            result.putInt("show_tvchannels", parser.getIntValue());
                            break;
                        case "show_videocatalog":
                            result.putInt("show_videocatalog", parser.getIntValue());
                            break;
                        case "show_info":
                            result.putInt("show_info", parser.getIntValue());
                            break;
                        case "show_settings":
                            result.putInt("show_settings", parser.getIntValue());
                            break;
                        case "login_text":
                            result.putString("login_text", parser.getValueAsString());
                            break;
                        case "custom_api_url":
                            result.putString("custom_api_url", parser.getValueAsString());
                            break;
                        // custom_css_url and client_logo_loading_url are recognized but not copied
                        // into the Bundle.
                        case "custom_css_url":
                            break;
                        case "client_logo_url":
                            result.putString("client_logo_url", parser.getValueAsString());
                            break;
                        case "client_logo_login_url":
                            result.putString("client_logo_login_url", parser.getValueAsString());
                            break;
                        case "client_logo_loading_url":
                            break;
                        case "show_balance":
                            result.putInt("show_balance", parser.getIntValue());
                            break;
                        case "show_categorizedtv":
                            result.putInt("show_categorizedtv", parser.getIntValue());
                            break;
                        case "show_radio":
                            result.putInt("show_radio", parser.getIntValue());
                            break;
                        case "has_child_clients":
                            result.putInt("has_child_clients", parser.getIntValue());
                            break;
                        case "backend_version":
                            result.putString("backend_version", parser.getValueAsString());
                            break;
                        case "show_exit":
                            result.putInt("show_exit", parser.getIntValue());
                            break;
                        case "standby_timer":
                            result.putInt("standby_timer", parser.getIntValue());
                            break;
                        case "show_payment":
                            result.putInt("show_payment", parser.getIntValue());
                            break;
                        case "data_autorefresh_enabled":
                            result.putInt("data_autorefresh_enabled", parser.getIntValue());
                            break;
                        case "show_games":
                            result.putInt("show_games", parser.getIntValue());
                            break;
                        case "reports_enabled":
                            result.putInt("reports_enabled", parser.getIntValue());
                            break;
                        default:
                            recordUnrecognizedField("Portal settings", fieldName, parser);
                    }
                }
                current = parser.nextToken();
            }
            reportUnrecognizedFields();
        }
        return result;
    }

    /**
     * Reads the child client list into an OnChildClientsListLoadedEvent. With a null stream the
     * event is returned without a client map ever being set on it.
     */
    @SuppressLint("UseSparseArrays")
    public static OnChildClientsListLoadedEvent parseChildClients(InputStream responseStream) throws IOException {
        OnChildClientsListLoadedEvent result = new OnChildClientsListLoadedEvent();
        // A LinkedHashMap keeps the clients in the order in which they appear in the reply.
        LinkedHashMap<Integer, String> childClients = new LinkedHashMap<>();
        if (responseStream != null) {
            JsonParser parser = new JsonFactory().createParser(responseStream);
            JsonToken current;
            current = parser.nextToken();
            while (current != null && current != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    current = parser.nextToken();
                    switch (fieldName) {
                        case "error":
                            parser.getValueAsInt();
                            break;
                        case "clients":
                            if (JsonToken.START_ARRAY.equals(parser.getCurrentToken())) {
                                while (parser.nextToken() != JsonToken.END_ARRAY) {
                                    // начало разбора "клиента"
                                    parseChildClient(childClients, parser);
                                }
                            } else {
                                throw new JsonParseException("Child clients not contain array", parser.getTokenLocation());
                            }
                            break;
                        default:
                            recordUnrecognizedField("ChildClients", fieldName, parser);
                    }
                }
                current = parser.nextToken();
            }
            reportUnrecognizedFields();
            result.setChildClients(childClients);
        }
        return result;
    }

    /**
     * Reads one client object, starting on its START_OBJECT and stopping on its END_OBJECT, and
     * adds it only when an id other than -1 and a non-empty name were both read. For example, an
     * id of 7 with an empty name adds nothing, while an id of 7 with the name A maps 7 to A. A
     * repeated id replaces the earlier name and keeps the first position in a LinkedHashMap.
     */
    private static void parseChildClient(HashMap<Integer, String> childClients, JsonParser parser) throws IOException {
        String name = "";
        int id = -1;
        JsonToken current = parser.nextToken();
        while (current != null && current != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            if (fieldName != null) {
                current = parser.nextToken();
                switch (fieldName) {
                    case "id":
                        id = parser.getValueAsInt(-1);
                        break;
                    case "name":
                        name = parser.getValueAsString("");
                        break;
                    default:
                        recordUnrecognizedField("'Child Clients' client field", fieldName, parser);
                }
            }
            current = parser.nextToken();
        }
        if (id != -1 && !"".equals(name)) {
            childClients.put(id, name);
        }
    }

    /**
     * Builds the 'display all' category row: categoryId -1, with the label and color taken from
     * string resources. It carries no haveChannels key, unlike the rows from parseChannelCategory.
     */
    private static ContentValues createDisplayAllCategoryValues(Context context) {
        ContentValues values = new ContentValues();
        values.put("color", context.getString(R.string.displayAllListItemColor));
        values.put("categoryId", -1);
        values.put("name", context.getString(R.string.displayAllListItemLabel));
        return values;
    }


    /**
     * Turns one category object into a row in which the JSON id becomes categoryId. haveChannels
     * is always set to 1 after the fields are read, and fields missing from the object are absent
     * from the row.
     */
    private static ContentValues parseChannelCategory(JsonParser parser) throws IOException {
        ContentValues result = new ContentValues();
        JsonToken current;
        current = parser.nextToken();
        while (current != null && current != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            if (fieldName != null) {
                current = parser.nextToken();
                switch (fieldName) {
                    case "color":
                        result.put("color", parser.getValueAsString(""));
                        break;
                    case "id":
                        result.put("categoryId", parser.getValueAsInt(-1));
                        break;
                    case "name":
                        result.put("name", parser.getValueAsString(""));
                        break;
                    default:
                        recordUnrecognizedField("Channel categories list", fieldName, parser);
                }
            }
            current = parser.nextToken();
        }
        result.put("haveChannels", 1);
        return result;
    }

    private static ContentValues parseCategorizedTvCategory(JsonParser parser) throws IOException {
        ContentValues result = new ContentValues();
        JsonToken current;
        current = parser.nextToken();
        while (current != null && current != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            if (fieldName != null) {
                current = parser.nextToken();
                switch (fieldName) {
                    // category_id is accepted without being stored; only id becomes the row's
                    // categoryId.
                    case "category_id":
                        break;
                    case "id":
                        result.put("categoryId", parser.getValueAsInt(-1));
                        break;
                    case "name":
                        result.put("name", parser.getValueAsString(""));
                        break;
                    default:
                        recordUnrecognizedField("Categorized TV categories list", fieldName, parser);
                }
            }
            current = parser.nextToken();
        }
        result.put("haveChannels", 1);
        return result;
    }

    /**
     * Reads one channel object into ContentValues and renames keys to the column names used by the
     * DBHelper writes, for example id to channelId and name to channelName. Keys absent from the
     * object are absent from the row, and updateChannels depends on that for its id check.
     */
    private static ContentValues parseChannel(JsonParser parser, int deviceTimeOffset) throws IOException {
        ContentValues result = new ContentValues();
        JsonToken current = parser.nextToken();
        while (current != null && current != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            if (fieldName != null) {
                current = parser.nextToken();
                switch (fieldName) {
                    case "id":
                        result.put("channelId", parser.getValueAsInt(-1));
                        break;
                    case "category_id":
                        result.put("categoryId", parser.getValueAsInt(-1));
                        break;
                    case "name":
                        result.put("channelName", parser.getValueAsString(""));
                        break;
                    case "icon":
                        result.put("icon", parser.getValueAsString(""));
                        break;
                    // parent_control and has_npvr_service are accepted but not stored; the
                    // parental flag comes from is_parent_control.
                    case "parent_control":
                        break;
                    case "has_npvr_service":
                        break;
                    case "is_parent_control":
                        result.put("parentControl", parser.getValueAsInt(-1));
                        break;
                    case "program_name":
                        result.put("programName", parser.getValueAsString(""));
                        break;
                    case "program_description":
                        result.put("programDescription", parser.getValueAsString(""));
                        break;
                    case "program_category":
                        result.put("program_category", parser.getValueAsString(""));
                        break;
                    case "program_begin_time":
                        // Only positive times are shifted, so a time that cannot be read stays -1
                        // and a 0 stays 0. For example, a begin time of 1000 with an offset of
                        // 3600 becomes 4600.
                        long beginTime = parser.getValueAsLong(-1L);
                        if (beginTime > 0) {
                            beginTime += deviceTimeOffset;
                        }
                        result.put("programBeginTime", beginTime);
                        break;
                    case "program_end_time":
                        long endTime = parser.getValueAsLong(-1L);
                        if (endTime > 0) {
                            endTime += deviceTimeOffset;
                        }
                        result.put("programEndTime", endTime);
                        break;
                    case "url":
                        result.put("url", parser.getValueAsString(""));
                        break;
                    case "is_favorited":
                        result.put("is_favorited", parser.getValueAsInt(-1));
                        break;
                    case "is_hidden":
                        result.put("is_hidden", parser.getValueAsInt(-1));
                        break;
                    case "has_record":
                        result.put("has_record", parser.getValueAsInt(-1));
                        break;
                    case "program_preview_url":
                        result.put("program_preview_url", parser.getValueAsString(""));
                        break;
                    case "meta":
                        result.put("meta", parser.getValueAsString(""));
                        break;
                    default:
                        recordUnrecognizedField("Channel list", fieldName, parser);
                }
            }
            current = parser.nextToken();
        }
        return result;
    }

    /**
     * Reads one program object into a row with column-style names, for example id to telecastId
     * and name to programName. Times are shifted as in parseChannel, and the caller adds cacheId.
     */
    private static ContentValues parseProgram(JsonParser parser, int deviceTimeOffset) throws IOException {
        ContentValues result = new ContentValues();
        JsonToken current;
        current = parser.nextToken();
        while (current != null && current != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            if (fieldName != null) {
                current = parser.nextToken();
                switch (fieldName) {
                    case "id":
                        result.put("telecastId", parser.getValueAsInt(-1));
                        break;
                    case "name":
                        result.put("programName", parser.getValueAsString(""));
                        break;
                    case "short_name":
                        result.put("programShortName", parser.getValueAsString(""));
                        break;
                    case "description":
                        result.put("programDescription", parser.getValueAsString(""));
                        break;
                    case "category":
                        result.put("programCategory", parser.getValueAsString(""));
                        break;
                    case "rating":
                        result.put("programRating", parser.getValueAsInt(-1));
                        break;
                    case "preview":
                        result.put("programPreview", parser.getValueAsString(""));
                        break;
                    case "begin_time":
                        long beginTime = parser.getValueAsLong(-1L);
                        if (beginTime > 0) {
                            beginTime += deviceTimeOffset;
                        }
                        result.put("programBeginTime", beginTime);
                        break;
                    case "end_time":
                        long endTime = parser.getValueAsLong(-1L);
                        if (endTime > 0) {
                            endTime += deviceTimeOffset;
                        }
                        result.put("programEndTime", endTime);
                        break;
                    case "has_record":
                        result.put("hasRecord", parser.getValueAsInt(-1));
                        break;
                    case "meta":
                        result.put("programMeta", parser.getValueAsString(""));
                        break;
                    case "url":
                        result.put("url", parser.getValueAsString(""));
                        break;
                    case "position":
                        result.put("programPosition", parser.getValueAsInt(-1));
                        break;
                    case "has_npvr_service":
                        break;
                    default:
                        recordUnrecognizedField("Program list", fieldName, parser);
                }
            }
            current = parser.nextToken();
        }
        return result;
    }

    /**
     * Reads the message object of an account status reply. Returns true when text is non-empty,
     * and only then stores text and subject as a pop-up message through DBHelper. A missing
     * subject is stored as an empty string.
     */
    private static boolean parseAccountMessage(JsonParser parser, Context context) throws IOException {
        String text = "";
        String subject = "";
        boolean result = false;
        JsonToken current;
        current = parser.nextToken();
        while (current != null && current != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            if (fieldName != null) {
                current = parser.nextToken();
                switch (fieldName) {
                    case "text":
                        // The null default lets TextUtils.isEmpty treat JSON null and empty text
                        // alike, and a missing text field leaves the empty initial value, so all
                        // three give false.
                        text = parser.getValueAsString(null);
                        if (!TextUtils.isEmpty(text)) {
                            result = true;
                        }
                        break;
                    case "subject":
                        subject = parser.getValueAsString("");
                        break;
                    default:
                        recordUnrecognizedField("AccountStatus message", fieldName, parser);
                }
            }
            current = parser.nextToken();
        }
        if (result) {
            DBHelper dbHelper = DBHelper.getInstance(context);
            dbHelper.addPopMessage(text, subject);
        }
        return result;
    }

    /**
     * Sends all collected field descriptions as one warning, only when console logging is enabled,
     * and clears the set either way.
     */
    private static synchronized void reportUnrecognizedFields() {
        if (SentryLogger.isConsoleLoggingEnabled() && unrecognizedFields != null) {
            // HashSet.toString lists the descriptions in brackets, separated by commas, in no
            // fixed order.
            String error = unrecognizedFields.toString();
            SentryLogger.captureException(new IllegalArgumentException("Unknown middleware api response param"),
                    SentryLogger.ErrorLevel.WARNING, error);
        }
        // Cleared even when logging is off, so the set does not keep growing across parses while
        // nothing is sent.
        unrecognizedFields = null;
    }

    /**
     * Reads a whole stream as text in the platform default charset, line by line, adding a newline
     * after each line. So a, CRLF, b becomes a, newline, b, newline, and an empty stream gives an
     * empty string. A read error is printed and the text read so far is returned; the stream is
     * closed in every case.
     */
    public static String readStreamToString(InputStream is) {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Synchronized, as the report step is, because unrecognizedFields is a static set shared by
     * every parse.
     */
    private static synchronized void recordUnrecognizedField(String location, String fieldName, JsonParser parser) throws IOException {
        // Created on the first unrecognized field after a report, which clears it back to null.
        if (unrecognizedFields == null) {
            unrecognizedFields = new HashSet<>();
        }
        String fieldType = "field";
        // For a scalar this is its text; for example foo with the value 5 is recorded as In Login
        // response: unrecognized JSON field [foo] with value {5}. For an array or object it starts
        // empty, and the loops below add the string form of each nested token followed by a space.
        String fieldValue = parser.getValueAsString("");
        // The array or object must be consumed here, otherwise the caller's loop would continue
        // inside it and treat nested field names as top-level ones. The loops end at the closing
        // token that returns the parser to the field's own object, past any nested ones.
        JsonStreamContext fieldContext = parser.getParsingContext().getParent();
        if (JsonToken.START_ARRAY.equals(parser.getCurrentToken())) {
            // Example for [1,[2],3]: after the inner END_ARRAY the context is still the outer
            // array, so the loop continues. After the outer END_ARRAY the context is back to
            // fieldContext, and the loop ends with the parser on that token.
            while (parser.nextToken() != JsonToken.END_ARRAY || parser.getParsingContext() != fieldContext) {
                fieldValue += parser.getValueAsString("") + " ";
            }
            fieldType = "array";
        } else if (JsonToken.START_OBJECT.equals(parser.getCurrentToken())) {
            while (parser.nextToken() != JsonToken.END_OBJECT || parser.getParsingContext() != fieldContext) {
                fieldValue += parser.getValueAsString("") + " ";
            }
            fieldType = "object";
        }
        // Identical descriptions collapse into one set entry, so an unknown field repeated in
        // every list element appears once per report.
        unrecognizedFields.add("In " + location + ": unrecognized JSON " + fieldType + " [" + fieldName + "] with value {" + fieldValue + "}");
    }

}

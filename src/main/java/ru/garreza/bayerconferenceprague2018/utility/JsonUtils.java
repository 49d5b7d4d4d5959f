/*
 * Parses two kinds of JSON server reply and copies their contents into shared preferences and into
 * the event variable table. parsePinResponse reads an expiry time and an auth type, compares the
 * auth type with the one saved by its previous call, and sets the two Boolean flags that the
 * getters expose. It then saves the quick start and server settings into both stores.
 * parseAuthResponse stores the device id, then inserts, updates or deletes one variable per entry
 * of the "vars" array, giving each a group prefix. Both methods are reached through one shared
 * instance, so the flags describe only the latest parsePinResponse call.
 */
package ru.garreza.bayerconferenceprague2018.utility;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;
import ru.garreza.bayerconferenceprague2018.datastore.EventSQLiteHelper;
import ru.garreza.bayerconferenceprague2018.datastore.model.EventVariable;

public class JsonUtils {
    //not final
    private static JsonUtils sInstance = new JsonUtils();
    /**
     * True when the new auth matches the stored one or none was stored; null until
     * parsePinResponse first gets past reading "auth".
     */
    private Boolean checkAuth;
    /**
     * Null until parsePinResponse first reaches the expiry check; a failed call leaves the
     * previous value in place.
     */
    private Boolean isValid;

    private JsonUtils() {}

      public static JsonUtils getInstance() {
        return sInstance;
    }


    /**
     * Returns the "auth" string. A missing or non-numeric "valid_till" or a missing "auth" throws
     * before anything is saved. A later error, such as a non-boolean "quick_start", leaves the
     * earlier saves in place.
     */
    public String parsePinResponse(Context context, String pin_response) {
        Log.d("MoscowGarreZa","JsonUtils pin_response = " + pin_response);
        DataStorePrefs mDataStorePrefs = new DataStorePrefs(context);
        EventSQLiteHelper db = new EventSQLiteHelper(context);
        try {
            JSONObject jsonObject = new JSONObject(pin_response);
            // Unix time in seconds, compared with the current time in seconds below.
            int valid_till = jsonObject.getInt("valid_till");


            String auth = jsonObject.getString("auth");

            String oldAuth =mDataStorePrefs.getStringByKey("auth_type");
            if (oldAuth == null) {
                checkAuth = true;
            } else {
                // The new auth value is compared with the one stored by the previous call before
                // the save below overwrites it. With nothing stored yet, it counts as a match.
                checkAuth = auth.equalsIgnoreCase(oldAuth);
            }

            // check valid till


            long unixTime = System.currentTimeMillis() / 1000L;
            Log.d("MoscowGarreZa", "unixTime = " + unixTime);
            Log.d("MoscowGarreZa", "valid_till = " + valid_till);
            Log.d("MoscowGarreZa", "checkAuth = " + checkAuth);

            // Strictly greater: with valid_till 1000, a unixTime of 999 gives true, while 1000
            // gives false.
            if (valid_till > unixTime) {
                isValid = true;
            } else {
                isValid = false;
            }
            Log.d("MoscowGarreZa", "isValid = " + isValid);
            Log.d("MoscowGarreZa", "isValid 1497003444 > 1497042000 = false");

            // Must follow the comparison above, so that the next call compares against this value.
            mDataStorePrefs.saveStringByKey("auth_type", auth);
            mDataStorePrefs.saveIntByKey("valid_time", valid_till);

            boolean qstart;
            // Absent or false both give false. getBoolean also accepts the strings "true" and
            // "false" and throws on anything else.
            if (jsonObject.has("quick_start") && jsonObject.getBoolean("quick_start")) {
                qstart = true;
            } else {
                qstart = false;
            }

            mDataStorePrefs.saveBooleanByKey("quick_start", qstart);

            // alternative server address, cleared when the response has none
            if (jsonObject.has("server_address")) {
                // The address goes both into preferences and into the table under the "server_"
                // group.
                mDataStorePrefs.saveStringByKey("ALTER_SERVER_IP", jsonObject.getString("server_address"));
                EventVariable eventVariable = db.getEventVariable("server_address");
                if (eventVariable == null) {
                    db.insertEventVariable(new EventVariable("server_address",jsonObject.getString("server_address"),"server_"));
                }else {
                    // The row is updated in place; its key is set to the same name it was looked
                    // up by.
                    eventVariable.setVar_key("server_address");
                    eventVariable.setVar_value(jsonObject.getString("server_address"));
                    db.updateEventVariable(eventVariable);
                }
            }
            else {
                // Only the preference is cleared; an existing table row keeps its last address.
                mDataStorePrefs.saveStringByKey("ALTER_SERVER_IP", "");
            }

            // server_address_enabled
            if (jsonObject.has("server_address_enabled")) {
                // Kept as a boolean in preferences but as its text form, such as "true", in the
                // table.
                mDataStorePrefs.saveBooleanByKey("server_address_enabled", jsonObject.getBoolean("server_address_enabled"));
                EventVariable eventVariable = db.getEventVariable("server_address_enabled");
                if (eventVariable == null) {
                    db.insertEventVariable(new EventVariable("server_address_enabled",jsonObject.getString("server_address_enabled"),"server_"));
                }else {
                    eventVariable.setVar_key("server_address_enabled");
                    eventVariable.setVar_value(jsonObject.getString("server_address_enabled"));
                    db.updateEventVariable(eventVariable);
                }
            }
            // Unlike server_address, nothing is reset when this key is absent, so both stores keep
            // their last value.
            if (jsonObject.has("server_schema")) {
                mDataStorePrefs.saveBooleanByKey("server_schema", jsonObject.getBoolean("server_schema"));
                EventVariable eventVariable = db.getEventVariable("server_schema");
                if (eventVariable == null) {
                    db.insertEventVariable(new EventVariable("server_schema",jsonObject.getString("server_schema"),"server_"));
                }else {
                    eventVariable.setVar_key("server_schema");
                    eventVariable.setVar_value(jsonObject.getString("server_schema"));
                    db.updateEventVariable(eventVariable);
                }
            }
            return auth;

        } catch (JSONException e) {
            Log.d("MoscowGarreZa","JsonUtils JSONException message = " + e.getMessage());
            // An empty string is returned for any JSON error.
            return "";
        }
    }
    /**
     * Expects a "device_id" string and a "vars" array of arrays shaped [key, time] or [key, time,
     * value]. A JSON error stops the loop but keeps the rows already written. A cast that doesn't
     * match throws ClassCastException, which is not caught here.
     */
    public void parseAuthResponse(Context context, String auth_response) {
        Log.d("MoscowGarreZa","auth_response =" + auth_response);
        EventSQLiteHelper db = new EventSQLiteHelper(context);

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(auth_response);

            String device_id = jsonObject.getString("device_id");
            Log.d("MoscowGarreZa", "device_id =" + device_id);
            EventVariable eventVariable = db.getEventVariable("device_id");
            if (eventVariable == null) {
                db.insertEventVariable(new EventVariable("device_id",device_id,"device_"));
            }else {
                eventVariable.setVar_key("device_id");
                eventVariable.setVar_value(device_id);
                db.updateEventVariable(eventVariable);
            }

            // Items are handled in order, so a later duplicate key overwrites the value an earlier
            // one wrote.
            JSONArray vars = jsonObject.getJSONArray("vars");

            for (int i = 0; i < vars.length(); i++) {
                JSONArray item = (JSONArray)vars.get(i);

                Log.d("MoscowGarreZa", "parseAuthResponse JSONArray Item Length= " + item.length());
                String value = "";
                boolean delete_check = false;

                String key =(String) item.get(0);
                // The time is only logged. The cast needs a whole number in int range, since
                // larger numbers parse as Long.
                int time = (Integer)item.get(1);
                // an item without a value marks the variable for deletion
                if(item.length() > 2) {
                    value = (String) item.get(2);
                } else {
                    delete_check = true;
                    Log.d("MoscowGarreZa", "parseAuthResponse JSONArray Item Length <= 2 key =" + key);
                    Log.d("MoscowGarreZa", "parseAuthResponse JSONArray Item Length <= 2 time =" + time);
                }
                // The first matching startsWith in this fixed order wins. "chats" needs no
                // underscore, so a key like "chatsList" still gets "chats_".
                String prefix = "none";
                if (key.startsWith("device_")) {
                    prefix = "device_";
                }else {
                    if (key.startsWith("access_")) {
                        prefix = "access_";
                    } else {
                        if (key.startsWith("contacts_")) {
                            prefix = "contacts_";
                        } else {
                            if (key.startsWith("organization_")) {
                                prefix = "organization_";
                            } else {
                                if (key.startsWith("event_")) {
                                    prefix = "event_";
                                } else {
                                    if (key.startsWith("personal_")) {
                                        prefix = "personal_";
                                    } else {
                                        if (key.startsWith("stations_")) {
                                            prefix = "stations_";
                                        }else {
                                            if (key.startsWith("messages_list_")) {
                                                prefix = "messages_list_";
                                            }else {
                                                if (key.startsWith("chat_messages_")) {
                                                    prefix = "chat_messages_";
                                                }else {
                                                    if (key.startsWith("chats")) {
                                                        prefix = "chats_";
                                                    }else {
                                                        if (key.startsWith("server_")) {
                                                            prefix = "server_";
                                                        } else {
                                                            if (key.startsWith("travel_")) {
                                                                prefix = "travel_";
                                                            }
                                                        }
                                                    }

                                                }


                                            }

                                        }

                                    }

                                }
                            }
                        }
                    }
                }
                // Matches anywhere in the key and overrides the prefix chosen above. Its value
                // becomes "true" only for "Yes" in any case; anything else, including a missing
                // value, becomes "false".
                if (key.contains("server_alternate")) {
                    prefix = "server_";
                    if (value.equalsIgnoreCase("Yes")) {
                        value = "true";
                    }else {
                        value = "false";
                    }
                }
                if (prefix.equalsIgnoreCase("none")) {
                    // Falls back to everything up to and including the last underscore:
                    // "speaker_photo_url" gives "speaker_photo_". A key with no underscore gives
                    // "", since lastIndexOf returns -1.
                    prefix = key.substring(0,key.lastIndexOf("_")+1);
                    Log.d("MoscowGarreZa", "prefix = " + prefix);
                }
                Log.d("MoscowGarreZa", "prefix = " + prefix);

                // For an item without a value, an empty string is written here first and the row
                // is deleted below.
                eventVariable = db.getEventVariable(key);
                if (eventVariable == null) {
                    db.insertEventVariable(new EventVariable(key,value,prefix));
                }else {
                    eventVariable.setVar_key(key);
                    eventVariable.setVar_value(value);
                    db.updateEventVariable(eventVariable);
                }


                // reset a stored alternate server flag that the response no longer contains
                EventVariable alterVariable = db.getEventVariable("server_alternate");
                if (alterVariable != null) {
                    if (!auth_response.contains("server_alternate")) {
                        alterVariable.setVar_key("server_alternate");
                        alterVariable.setVar_value("false");
                        db.updateEventVariable(alterVariable);
                    }
                }

                // The delete comes after the upsert, so the row ends up removed whether or not it
                // existed before.
                if (delete_check) {
                    Log.d("MoscowGarreZa", "parseAuthResponse JSONArray Item Length <= 2 delete_check = " + delete_check);
                    Log.d("MoscowGarreZa", "parseAuthResponse JSONArray Item Length <= 2 key = " + key);
                    Log.d("MoscowGarreZa", "parseAuthResponse JSONArray Item Length <= 2 value = " + value);
                    Log.d("MoscowGarreZa", "parseAuthResponse JSONArray Item Length <= 2 prefix = " + prefix);
                    Boolean check_delete = db.deleteVariable(key);
                    Log.d("MoscowGarreZa", "parseAuthResponse JSONArray Item Length <= 2 check delete of key = " + check_delete);
                }
            }

            Log.d("MoscowGarreZa", "JsonUtils  EventVariable count = " + db.getAllEventVariable().size());

        } catch (JSONException e) {
            // Only JSON errors are caught; rows written before the error stay in the table.
            e.printStackTrace();
        }
    }

    /**
     * Null until parsePinResponse has compared an auth value; reflects only the most recent call.
     */
    public Boolean getCheckAuth() {
        return checkAuth;
    }

    /**
     * Null until parsePinResponse has checked an expiry time; shared by every caller of the
     * singleton.
     */
    public Boolean getIsValid() {
        return isValid;
    }
}

/*
 * Turns the downloaded content.json into preference values in one pass and then marks the content
 * as available. It keeps no state apart from the context.
 */
package ru.garreza.bayerconferenceprague2018.utility;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;

/**
 * Reads the downloaded files/content.json into the preferences: the allowed orientations, read
 * by the web views, and the update interval in minutes, read by BackgroundUpdate.
 */
public class ContentFileHelper {

    private Context context;

    public ContentFileHelper(Context context) {
        this.context = context;
    }

    /**
     * A missing file stores no settings, and a missing key stops the storing there.
     * content_available is set to 1 either way,
     * since the callers have downloaded content by now; MainActivity then starts from it.
     */
    public void parseContentFile() {
        String content_json = Utility.loadJsonFile(context, "files/content.json");
        DataStorePrefs prefs = new DataStorePrefs(context);
        try {
            // Keys are stored in the order below; for example, if tablet_landscape is missing, the
            // two phone keys and tablet_portrait are kept but the interval is not stored.
            JSONObject json = new JSONObject(content_json);
            prefs.saveBooleanByKey(Constants.ContentFile.PHONE_PORTRAIT, json.getBoolean(Constants.ContentFile.PHONE_PORTRAIT));
            prefs.saveBooleanByKey(Constants.ContentFile.PHONE_LANDSCAPE, json.getBoolean(Constants.ContentFile.PHONE_LANDSCAPE));
            prefs.saveBooleanByKey(Constants.ContentFile.TABLET_PORTRAIT, json.getBoolean(Constants.ContentFile.TABLET_PORTRAIT));
            prefs.saveBooleanByKey(Constants.ContentFile.TABLET_LANDSCAPE, json.getBoolean(Constants.ContentFile.TABLET_LANDSCAPE));
            // The interval is stored as it comes, in minutes, with no conversion.
            prefs.saveIntByKey(Constants.ContentFile.UPDATE_INTERVAL, json.getInt(Constants.ContentFile.UPDATE_INTERVAL));
        } catch (JSONException e) {
            Log.d("MoscowGarreZa", "ContentFileHelper JSONException message = " + e.getMessage());
        }
        // This sits outside the try, so the flag is set even when parsing failed.
        prefs.saveIntByKey(Constants.EventSettings.CONTENT_AVAILABLE, 1);
    }
}

/*
 * Holds a lazily built, process-wide cache of AR entries read from files/ar.json. The first
 * getArVars call parses the file, maps each entry's numeric type to an ArType through the header's
 * option labels, unzips each entry's archive while parsing, and keeps the list; later calls return
 * the same list until reset deletes the unpacked files and clears the cache, so the next getArVars
 * parses and unzips again.
 */
package ru.garreza.bayerconferenceprague2018.utility;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garreza.bayerconferenceprague2018.datastore.model.ArVariable;

public class ArJsonHelper {

    /**
     * Null means not yet parsed; parseJson replaces it with a fresh list before reading, so a
     * JSONException partway leaves a partial, non-null list that getArVars keeps returning until
     * reset.
     */
    private List<ArVariable> mArObjects;
    public static final String JSON_FILE = "files/ar.json";
    private static ArJsonHelper sInstance = null;

    public static ArJsonHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ArJsonHelper();
        }
        return sInstance;
    }

    private ArJsonHelper() {
    }

    private void parseJson(Context context) {
        mArObjects = new ArrayList<>();

        String content_json = Utility.loadJsonFile(context, JSON_FILE);
        Log.d(getClass().getName(), "json_ar = " + content_json);
        try {
            JSONObject json = new JSONObject(content_json);

            // Проверяем тип
            JSONObject headersObj = json.getJSONObject("headers");
            JSONObject typeObj = headersObj.getJSONObject("type");
            JSONArray options = typeObj.getJSONArray("options");
            // Keys are positions in the options array, which is how entries refer to a type: with
            // options ["Video", "Still image"], index 0 maps to Video and 1 to Image. Labels other
            // than the three matched here, compared ignoring case, get no key.
            HashMap<Integer, ArVariable.ArType> typeMaps = new HashMap<>();
            for (int i = 0; i < options.length(); ++i) {
                String option = options.getString(i);
                if (option.equalsIgnoreCase("Still image")) {
                    typeMaps.put(i, ArVariable.ArType.Image);
                } else if (option.equalsIgnoreCase("Video")) {
                    typeMaps.put(i, ArVariable.ArType.Video);
                } else if (option.equalsIgnoreCase("3D object")) {
                    typeMaps.put(i, ArVariable.ArType.Object);
                }
            }

            JSONObject arObj = json.getJSONObject("values");
            Iterator<?> keys = arObj.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                JSONObject obj = arObj.getJSONObject(key);
                if (obj instanceof JSONObject) {
                    ArVariable arVariable = new ArVariable();


                    Log.d(getClass().getName(), "id = " + key);

                    String target = obj.getString("target");
                    Log.d(getClass().getName(), "target = " + target);
                    arVariable.setTarget(target);
                    String ar_obj = obj.getString("object");
                    Log.d(getClass().getName(), "ar_obj = " + ar_obj);
                    arVariable.setObject(ar_obj);
                    String title = obj.getString("title");
                    Log.d(getClass().getName(), "title = " + title);
                    arVariable.setTitle(title);

                    int type = obj.getInt("type");
                    Log.d(getClass().getName(), "type = " + type);
                    // An index with no mapping, such as one whose label matched nothing, yields a
                    // null type.
                    arVariable.setType(typeMaps.get(type));
                    Log.d(getClass().getName(), "ar type = " + typeMaps.get(type));

                    // Unpacking happens here, during parsing, so only the first getArVars after
                    // creation or reset does it, using the context of that call.
                    Decompress decompress = new Decompress(context, new File(context.getFilesDir(), arVariable.getTarget()));
                    decompress.unzip(arVariable.getTitle());

                    mArObjects.add(arVariable);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<ArVariable> getArVars(Context context) {
        if (mArObjects == null) {
            parseJson(context);
        }
        return mArObjects;
    }

    /**
     * For each cached entry, deletes the file under the files directory named by its title, or the
     * files directly inside it when it is a directory; that directory itself is kept, and
     * File.delete leaves any non-empty subdirectory. The cache is cleared even when it was never
     * built.
     */
    public void reset(Context context) {
        if (mArObjects != null) {
            Log.d(getClass().getName(), "reset");
            for (ArVariable arVariable : mArObjects) {
                File file = new File(context.getFilesDir(), arVariable.getTitle());
                if (file.exists()) {
                    if (file.isDirectory()) {
                        String[] children = file.list();
                        for (int i = 0; i < children.length; i++) {
                            new File(file, children[i]).delete();
                        }
                    } else {
                        file.delete();
                    }
                }
            }
            Log.d(getClass().getName(), "reset is finished");
        }
        mArObjects = null;
    }

}

/*
 * Reads the AR entries from files/ar.json and unpacks their archives. getArVars turns each object
 * under values into an ArVariable holding its target, object and title, and unzipArFiles parses
 * the file afresh on each call and passes every entry to Decompress.
 */
package ru.garreza.bayerconferenceprague2018.utility;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garreza.bayerconferenceprague2018.datastore.model.ArVariable;

public class ArDataBaseHelper{

    private Context context;


    public ArDataBaseHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns an empty list when the file cannot be parsed or has no values object; a
     * JSONException partway through, such as a missing target, object or title key, returns only
     * the entries added before it.
     */
    public ArrayList<ArVariable> getArVars(){
        ArrayList<ArVariable> arVariables = new ArrayList<>();

        String content_json = Utility.loadJsonFile(this.context, "files/ar.json");
        Log.d("ArDataBaseHelper", "json_ar = " + content_json);
        try {
            JSONObject resobj = new JSONObject(content_json);
            resobj = resobj.getJSONObject("values");
            for(final Iterator<?> it = resobj.keys(); it.hasNext(); ) {
                String key = (String)it.next();
                if(resobj.get(key) instanceof JSONObject){
                    ArVariable arVariable = new ArVariable();
                    JSONObject entry = new JSONObject(resobj.get(key).toString());
                    String target = entry.getString("target");
                    Log.d("ArDataBaseHelper", "target = " + target);
                    arVariable.setTarget(target);
                    String ar_obj = entry.getString("object");
                    Log.d("ArDataBaseHelper", "ar_obj = " + ar_obj);
                    arVariable.setObject(ar_obj);
                    String title = entry.getString("title");
                    Log.d("ArDataBaseHelper", "title = " + title);
                    arVariable.setTitle(title);
                    
                    arVariables.add(arVariable);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return arVariables;
    }

    public void unzipArFiles(){
        ArrayList<ArVariable> arVariables = getArVars();
        for(ArVariable arVariable : arVariables){
            // Decompress gets a file named by the entry's target under the app's files directory,
            // and unzip gets the entry's title.
            Decompress decompress = new Decompress(this.context, new File(this.context.getFilesDir(), arVariable.getTarget()));
            decompress.unzip(arVariable.getTitle());
        }
    }

}

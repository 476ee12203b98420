package dradelor.sdk.core.protocol;

import dradelor.sdk.core.EsData;
import dradelor.sdk.core.internal.EsManager;
import dradelor.sdk.support.args.EsMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the engine's start protocol (the engine is not in this repository): the JSON names
 * the app to start under "pkg".
 */
public class b {

    public static void h(EsMap map, JSONObject json) throws JSONException {
        EsManager.get().start(new EsData(json.getString("pkg"), map));
    }
}

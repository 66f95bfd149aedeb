// Stand-in for the app's own token code (util.FirebaseToken): cAh(context) gives the JSON the
// callers read, {"e": token}, the token being a name-based UUID of the package and ANDROID_ID.
package com.valtavo.esgard.util;

import android.content.Context;
import android.provider.Settings;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseToken {
    public static String cAh(Context context) throws JSONException {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String token = UUID.nameUUIDFromBytes((context.getPackageName() + ":" + id).getBytes(StandardCharsets.UTF_8)).toString();
        return new JSONObject().put("e", token).toString();
    }
}

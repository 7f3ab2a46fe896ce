/*
 * Stores every query parameter of a login redirect URI as a string preference, keyed by a fixed
 * prefix plus the parameter name.
 */
package content;

import app.core.DebugLog;
import app.core.PreferenceStore;

import android.net.Uri;

/**
 * Takes the redirect of the school web login (a deep link whose path holds "skoletube/login") and
 * keeps what the login hands back: each query parameter is stored as the preference
 * "skoletube_<name>".
 */
public class LoginRedirectHandler {

    public void handle(Uri data) {
        DebugLog.log("Login redirect.");
        for (String name : data.getQueryParameterNames()) {
            // A later redirect that carries the same parameter name overwrites the stored value.
            PreferenceStore.getInstance().putString("skoletube_" + name, data.getQueryParameter(name));
        }
    }
}

/*
 * A Volley request fixed to GET with no body, whose reply is parsed as a JSON object and handed to
 * listener or errorListener.
 */
package utils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A GET request that answers with a JSON object.
 */
public class VolleyHelper extends JsonObjectRequest {

    public VolleyHelper(String url, Response.Listener<JSONObject> listener,
                        Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, null, listener, errorListener);
    }
}

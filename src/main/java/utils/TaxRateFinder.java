/*
 * Looks up a US sales tax rate for one postal code by sending an authorized GET request through
 * the shared Volley queue, then hands the rate as a percentage string to a ServerCallback. The
 * caller builds the finder with a zipcode and a Context, then calls getTaxRate. Volley delivers
 * the response later, so the result reaches the caller through callback.onSuccess, which also gets
 * an empty string when the request or the JSON read fails.
 */
package utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TaxRateFinder {

    // AVATAX stuff
    // The base address is the setting avatax.url, so a run can point it at a replacement server.
    private static final String API_URL = System.getProperty("avatax.url", "https://rest.avatax.com") + "/api/v2/taxrates/bypostalcode?country=US&postalCode=";
    private static final String API_AUTHORIZATION = "YOUR_AVATAX_AUTHORIZATION";
    private String zipcode;
    private Context mContext;

    public TaxRateFinder(String zipcode, Context c){
        this.zipcode = zipcode;
        this.mContext = c;
    }

    public String getTaxRate(final ServerCallback callback) {
        // A one-element array lets the anonymous listeners write the rate, since they may only
        // capture effectively final locals.
        final String[] taxrate = {""};
        String baseUrl = API_URL + zipcode;
        final VolleyHelper requester = new VolleyHelper(
                baseUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            taxrate[0] = response.getString("totalRate");
                            // The service gives a fraction, so "0.5" becomes 50.0 and is passed on
                            // as "50.0".
                            float taxRatePercent = Float.parseFloat(taxrate[0]) * 100f;
                            callback.onSuccess(Float.toString(taxRatePercent));
                        }
                        catch (JSONException e) {
                            // A missing totalRate leaves taxrate[0] empty, so the callback gets
                            // "".
                            callback.onSuccess(taxrate[0]);
                        }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onSuccess(taxrate[0]);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Basic " + API_AUTHORIZATION);
                return params;
            }
        };
        VolleyRequests.getInstance(mContext).getRequestQueue();
        VolleyRequests.getInstance(mContext).addToRequestQueue(requester);
        // This runs before the response arrives, so it returns the initial empty string.
        return taxrate[0];
    }
}

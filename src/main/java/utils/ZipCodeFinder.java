/*
 * Turns a latitude and longitude into a postal code by calling the geocode service through the
 * shared Volley queue and reading the first result's address components. getZipCode builds the URL
 * from the constructor's coordinates, enqueues the request and returns at once. The listener later
 * scans the components for the postal_code type and passes its long_name to callback.onSuccess.
 * Failed requests, missing fields and results without a postal code all reach onSuccess with an
 * empty string.
 */
package utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZipCodeFinder {
    // The base address is the setting geocode.url, so a run can point it at a replacement server.
    private static final String GOOGLE_MAPS_API_URL = System.getProperty("geocode.url", "https://maps.googleapis.com") + "/maps/api/geocode/json?latlng=";
    private static final String GOOGLE_MAPS_API_KEY = "YOUR_GOOGLE_MAPS_API_KEY";
    private String latitude;
    private String longitude;
    private Context mContext;

    /**
     * Expects at least two entries, with latitude at index 0 and longitude at index 1.
     */
    public ZipCodeFinder(String[] address_latlng, Context c){
        latitude = address_latlng[0];
        longitude = address_latlng[1];
        this.mContext = c;
    }

    public String getZipCode(final ServerCallback callback){
        final String[] zipcode = {""};
        // For latitude "40.7" and longitude "-74.0", the query reads latlng=40.7,-74.0&key=
        // followed by the key.
        String baseUrl = GOOGLE_MAPS_API_URL + latitude + "," + longitude + "&key=" + GOOGLE_MAPS_API_KEY;
        VolleyHelper requester = new VolleyHelper(
                baseUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only the first result is read, and an empty results array throws
                            // JSONException from get(0), which lands in the catch.
                            JSONArray addressComponents = (JSONArray) ((JSONObject) ((JSONArray) response.get("results")).get(0)).get("address_components");
                            String type;
                            JSONObject jsonObjMain;
                            int count = addressComponents.length();
                            // Reads the first component even when the list is empty, so an empty list ends in the catch
                            int i = 0;
                            do {
                                jsonObjMain = (JSONObject) addressComponents.get(i);
                                // Only the first entry of each component's types is compared, so a
                                // component that lists postal_code second is not matched.
                                type = jsonObjMain.getJSONArray("types").getString(0);
                                if (type.equals("postal_code")) {
                                    zipcode[0] = jsonObjMain.getString("long_name");
                                }
                            } while (++i < count && zipcode[0].equals(""));
                            callback.onSuccess(zipcode[0]);
                        }
                        catch(JSONException e) {
                            callback.onSuccess(zipcode[0]);
                        }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // String.valueOf turns a null error message into the text null before
                        // logging.
                        Log.d("ZIP ERROR", String.valueOf(error.getMessage()));
                        callback.onSuccess(zipcode[0]);
                    }
                }
        );
        VolleyRequests.getInstance(mContext).getRequestQueue();
        VolleyRequests.getInstance(mContext).addToRequestQueue(requester);
        // Volley answers later, so this returns the initial empty string, and the code arrives
        // through the callback.
        return zipcode[0];
    }

}

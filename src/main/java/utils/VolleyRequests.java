/*
 * Keeps one Volley request queue per process: the first getInstance call builds it from the
 * application context, and later calls return it and ignore their context. Callers add requests
 * through that instance, and cancelRequest drops them all at once.
 */
package utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one request queue of the app.
 */
public class VolleyRequests {
    private static VolleyRequests mInstance;
    private RequestQueue mRequestQueue;

    private VolleyRequests(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyRequests getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleyRequests(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }

    // Cancels the requests under way, so their listeners are not called.
    public void cancelRequest() {
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Matching every request, whatever its tag, cancels all callers' requests, not
                // only one screen's.
                return true;
            }
        });
    }
}

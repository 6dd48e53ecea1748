package com.belrador.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Singleton con la cola de requests de Volley, creada sobre el application context.
 */
public class AppController {

    private static AppController mInstance;
    private final Context mContext;
    private RequestQueue mRequestQueue;

    private AppController(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AppController getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AppController(context);
        }
        return mInstance;
    }

    private RequestQueue getRequestQueue() {
        // se crea la primera vez que se usa
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}

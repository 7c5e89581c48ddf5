// Stand-in for the MoPub SDK's bundled Volley VolleyError (not served): the error an ad request ends with.
package com.mopub.volley;

public class VolleyError extends Exception {

    public VolleyError(String message) {
        super(message);
    }
}

/*
 * Gives the app one Picasso, bound to the context that PreferenceHelper holds.
 */
package com.solberix.factories;

import com.solberix.helpers.PreferenceHelper;
import com.squareup.picasso.Picasso;

/**
 * Images from the server, loaded and kept on the device by Picasso.
 */
public class LocalStorageFactory {

    public static Picasso getPicassoInstance() {
        // Picasso.with returns the same shared instance each time, so the memory and disk caches
        // are shared across the app.
        return Picasso.with(PreferenceHelper.getContext());
    }
}

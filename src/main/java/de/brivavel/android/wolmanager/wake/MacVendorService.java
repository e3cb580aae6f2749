/*
 * One GET endpoint whose path is the MAC itself; callers run the returned Call to fetch the vendor
 * text.
 */
package de.brivavel.android.wolmanager.wake;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Retrofit service. The MAC is substituted into the request path, and the response body comes back
 * as a String.
 */
public interface MacVendorService{
    @GET("/{mac}")
    Call<String> lookupVendor(@Path("mac") String mac);
}

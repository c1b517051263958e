/*
 * Retrofit description of the single cross promo request.
 */
package pl.oblevia.fluffyball.crosspromo;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 *  Cross promo service API
 */
public interface CrossPromoService {
    //make sure to specify slash on the beginning
    @GET("/{appId}/data.json")
    CrossPromoSet crossPromoSync(@Path("appId") String appId);

    /**
     * Requests endpointUrl plus /wp-fluffyball/data.json for this app; on Android, Retrofit runs
     * the callback on the main thread.
     */
    @GET("/{appId}/data.json")
    void crossPromoAsync(@Path("appId") String appId, Callback<CrossPromoSet> cb);
}

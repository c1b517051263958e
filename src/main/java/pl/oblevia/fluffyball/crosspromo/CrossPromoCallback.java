/*
 * Receives the asynchronous cross promo download and hands the result to CrossPromoLogic. A failed
 * request changes nothing, so the old download date stays and the next check asks for data again.
 */
package pl.oblevia.fluffyball.crosspromo;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * callback logic for cross promo data
 */
public class CrossPromoCallback implements Callback<CrossPromoSet> {
    private CrossPromoLogic logic;

    public CrossPromoCallback(CrossPromoLogic logic) {
        this.logic = logic;
    }

    @Override
    public void success(CrossPromoSet crossPromoSet, Response response) {
        // Stamping the current time makes ifDownloadNewData wait a full day before the next
        // download.
        crossPromoSet.downloadDate = new Date();
        if (logic != null) {
            logic.saveCrossPromoSet(crossPromoSet);
            logic.refreshSet();
        }
    }

    @Override
    public void failure(RetrofitError retrofitError) {

    }
}

/*
 * Holds the fixed service address, the private cache file name and this app's id for the request
 * path.
 */
package pl.oblevia.fluffyball.crosspromo;

/**
 * cross promo constants
 */
public class CrossPromoConsts {
    public static final String endpointUrl = "https://crosspromo.example/crosspromo";
    public static final String dataFilename = "set.data";
    public static final String appId = "wp-fluffyball";

}

package pl.oblevia.fluffyball.crosspromo;

/**
 * cross promo constants
 */
public class CrossPromoConsts {
    public static final String endpointUrl = "http://crosspromo.example/crosspromo";
    public static final String dataFilename = "set.data";
    public static final String appId = "wp-fluffyball";

}

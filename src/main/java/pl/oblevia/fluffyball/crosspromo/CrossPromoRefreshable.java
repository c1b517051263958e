/*
 * Lets CrossPromoLogic ask its context to redraw after a set is loaded.
 */
package pl.oblevia.fluffyball.crosspromo;

/**
 * Interface for handling refreshing data of cross promo
 */
public interface CrossPromoRefreshable {
    void refreshData();
}

/*
 * Describes one promoted app entry; it is Serializable because whole sets are written to a file
 * with Java serialization.
 */
package pl.oblevia.fluffyball.crosspromo;

import java.io.Serializable;

/**
 * data model of advertisement for cross promo
 */
public class CrossPromoItem implements Serializable {
    public String ico_url;
    /**
     * The built-in set fills this with a drawable resource and leaves ico_url null.
     */
    public int ico_local;
    public String title;
    public String url;

    public CrossPromoItem() {
    }

    public CrossPromoItem(String ico_url, int ico_local, String title, String url) {
        this.ico_url = ico_url;
        this.ico_local = ico_local;
        this.title = title;
        this.url = url;
    }

    public String toString() {
        return "ico_url=" + ico_url + ";ico_local=" + ico_local + ";title=" + title + ";url=" + url + "\n";
    }
}

/*
 * Serializable cross promo data: three item lists for different places, plus the app id and the
 * time the data was downloaded. The service response is parsed into it, CrossPromoLogic writes it
 * to and reads it from a private file, and initial builds a fallback used before any download
 * succeeds. Every class reachable from it must stay Serializable or saving fails.
 */
package pl.oblevia.fluffyball.crosspromo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.oblevia.fluffyball.free.R;

/**
 * Data model of cross promo
 */
public class CrossPromoSet implements Serializable {
    public String appId;
    /**
     * Defaults to now for new objects; initial clears it, a successful download stamps it, and
     * ifDownloadNewData compares against it.
     */
    public Date downloadDate = new Date();
    /**
     * Lists start empty, so code can add to them straight away; the activity displays only wall.
     */
    public List<CrossPromoItem> launcher = new ArrayList<CrossPromoItem>();
    public List<CrossPromoItem> settings = new ArrayList<CrossPromoItem>();
    public List<CrossPromoItem> wall = new ArrayList<CrossPromoItem>();

    /**
     * Each built-in item carries a local drawable and a store link but no icon URL; some entries
     * appear in more than one list.
     */
    public static CrossPromoSet initial(String appId) {
        CrossPromoSet set = new CrossPromoSet();
        set.appId = appId;
        // A null date makes ifDownloadNewData return true, so a download starts right after this
        // set is stored.
        set.downloadDate = null;
        set.launcher.add(new CrossPromoItem(null, R.drawable.ic_new_fluffy_ball, "NEW! Talking Fluffy Ball", "https://play.google.com/store/apps/details?id=com.cosmicmobile.app.fluffy"));
        set.launcher.add(new CrossPromoItem(null, R.drawable.ic_draw, "Animated drawing", "https://play.google.com/store/apps/details?id=com.iimmobile.animateddrawings"));
        set.launcher.add(new CrossPromoItem(null, R.drawable.ic_talking_cats, "Talking cats", "https://play.google.com/store/apps/details?id=pl.oblevia.talkingcats"));
        set.launcher.add(new CrossPromoItem(null, R.drawable.ic_fire_clock, "Fire clock", "https://play.google.com/store/apps/details?id=pl.oblevia.fireclock"));
        set.launcher.add(new CrossPromoItem(null, R.drawable.ic_rose, "Rose, magic touch", "https://play.google.com/store/apps/details?id=pl.oblevia.rosefree"));
        set.launcher.add(new CrossPromoItem(null, R.drawable.ic_galaxy_and_space, "Galaxy and space", "https://play.google.com/store/apps/details?id=pl.oblevia.galaxyandspacefree"));
        set.launcher.add(new CrossPromoItem(null, R.drawable.ic_talking_baby, "Talking Baby", "https://play.google.com/store/apps/details?id=pl.oblevia.talkingbaby"));
        set.settings.add(new CrossPromoItem(null, R.drawable.ic_new_fluffy_ball, "NEW! Talking Fluffy Ball", "https://play.google.com/store/apps/details?id=com.cosmicmobile.app.fluffy"));
        set.settings.add(new CrossPromoItem(null, R.drawable.ic_piggy, "Pig plays the guitar and sings", "https://play.google.com/store/apps/details?id=pl.oblevia.piggyfree"));
        set.settings.add(new CrossPromoItem(null, R.drawable.ic_cat_dancer, "Dancing, purring cat", "https://play.google.com/store/apps/details?id=pl.oblevia.catdancer"));
        set.settings.add(new CrossPromoItem(null, R.drawable.ic_puppy, "Cute puppy, dress up", "https://play.google.com/store/apps/details?id=pl.oblevia.dogclothesfree"));
        set.settings.add(new CrossPromoItem(null, R.drawable.ic_rose, "Rose, Magic Touch", "https://play.google.com/store/apps/details?id=pl.oblevia.rosefree"));
        set.wall.add(new CrossPromoItem(null, R.drawable.ic_new_fluffy_ball, "NEW! Talking Fluffy Ball", "https://play.google.com/store/apps/details?id=com.cosmicmobile.app.fluffy"));
        set.wall.add(new CrossPromoItem(null, R.drawable.ic_piggy, "Pig plays the guitar and sings", "https://play.google.com/store/apps/details?id=pl.oblevia.piggyfree"));
        set.wall.add(new CrossPromoItem(null, R.drawable.ic_cat_dancer, "Dancing, purring cat", "https://play.google.com/store/apps/details?id=pl.oblevia.catdancer"));
        set.wall.add(new CrossPromoItem(null, R.drawable.ic_puppy, "Cute puppy, dress up", "https://play.google.com/store/apps/details?id=pl.oblevia.dogclothesfree"));
        set.wall.add(new CrossPromoItem(null, R.drawable.ic_rose, "Rose, Magic Touch", "https://play.google.com/store/apps/details?id=pl.oblevia.rosefree"));

        return set;
    }

    @Override
    public String toString() {
        // Builds a readable dump: a header with id and date, then each list's name and its items.
        // Each item is followed by a line holding just a semicolon, since the item's text already
        // ends in a newline, and the result ends with a blank line and " >".
        String s = "< appId=" + appId + "; date=" + downloadDate + "\n";
        s += "launcher=\n";
        for (CrossPromoItem cpi : launcher) {
            s += cpi.toString() + ";\n";
        }
        s += "settings=\n";
        for (CrossPromoItem cpi : settings) {
            s += cpi.toString() + ";\n";
        }
        s += "wall=\n";
        for (CrossPromoItem cpi : wall) {
            s += cpi.toString() + ";\n";
        }

        s += "\n >";
        return s;
    }
}

/*
 * Keeps the current cross promo set in a process-wide singleton, caches it in a private file with
 * Java serialization, and fetches fresh data over REST. initialize must run first, because every
 * file access uses the stored context. Each successful read of the file replaces the in-memory set
 * and, when the context is a CrossPromoRefreshable, asks it to redraw, so saving or downloading
 * always ends with the screen updated.
 */
package pl.oblevia.fluffyball.crosspromo;

import android.content.Context;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Date;

import pl.oblevia.fluffyball.free.R;

import retrofit.RestAdapter;

/**
 * logic class for cross promo
 */
public class CrossPromoLogic {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile CrossPromoLogic instance = null;
    private CrossPromoService service;
    private String appId;
    private Context context;
    private CrossPromoSet set;

    /**
     * Rebuilds the REST client, replaces the context with the latest caller and loads any saved
     * set. The singleton outlives activities, so a set from an earlier screen may already be
     * present.
     */
    public void initialize(String appId, Context context) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(CrossPromoConsts.endpointUrl)
                        .build();
        service = restAdapter.create(CrossPromoService.class);
        this.appId = appId;
        this.context = context;
        ImageLoader.getInstance().init(getImageLoaderConfiguration());
        refreshSet();
    }

    public static CrossPromoLogic getInstance() {
        if (instance == null) {
            synchronized (CrossPromoLogic.class) {
                if (instance == null) {
                    instance = new CrossPromoLogic();
                }
            }
        }

        return instance;
    }

    private CrossPromoLogic() {
    }

    /**
     * Returns false and keeps the current set (null on a first start) when the file is missing,
     * unreadable or holds an unknown class.
     */
    public boolean refreshSet() {
        boolean result = false;
        try {
            FileInputStream fis = context.openFileInput(CrossPromoConsts.dataFilename);
            ObjectInputStream is = new ObjectInputStream(fis);
            CrossPromoSet savedSet = (CrossPromoSet) is.readObject();
            is.close();
            set = savedSet;
            if (context instanceof CrossPromoRefreshable) {
                ((CrossPromoRefreshable) context).refreshData();
            }
            result = true;
        } catch (StreamCorruptedException e) {
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }

        return result;
    }

    public boolean saveCrossPromoSet(CrossPromoSet crossPromoSet) {
        boolean result = false;
        // Held in memory as well, so the screen has a set even when the file can't be written.
        set = crossPromoSet;
        try {
            FileOutputStream fos = context.openFileOutput(CrossPromoConsts.dataFilename, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(crossPromoSet);
            os.close();
            // Rereading swaps in the deserialized copy and triggers the context's redraw; on a
            // write failure the set passed in is kept, but no redraw happens.
            refreshSet();
            result = true;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return result;
    }

    public CrossPromoSet getCrossPromoSet() {
        return set;
    }

    public void downloadData() {
        service.crossPromoAsync(appId, new CrossPromoCallback(this));
    }

    public Date lastDownloadDataTime() {
        return set.downloadDate;
    }

    public boolean ifDownloadNewData() {
        if (set == null || set.downloadDate == null)
            return true;

        // Elapsed milliseconds are cut to whole seconds and compared with 86400, which is one day.
        // For example, a set 86400999 ms old gives 86400, which is not greater, so no download
        // happens until 86401 s have passed.
        return ((new Date().getTime() - set.downloadDate.getTime()) / 1000) > 60 * 60 * 24;
    }

    private ImageLoaderConfiguration getImageLoaderConfiguration() {
        return new ImageLoaderConfiguration.Builder(context)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100)
                .defaultDisplayImageOptions(getDisplayImageOptions())
                .writeDebugLogs()
                .build();
    }

    /**
     * One hourglass drawable stands in while an image loads, for an empty URI and on failure;
     * loaded images are also cached on disk.
     */
    private DisplayImageOptions getDisplayImageOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ico_hourglass)
                .showImageForEmptyUri(R.drawable.ico_hourglass)
                .showImageOnFail(R.drawable.ico_hourglass)
                .delayBeforeLoading(0)
                .cacheOnDisk(true)
                .build();
    }

}

/*
 * Runs CrossPromoActivity under Robolectric against a local HTTPS server fed from a temporary
 * folder. Each test writes the set it wants with serve and then opens the activity. The activity's
 * download lands through the main looper, so waitForRows must run that looper before the list is
 * read. newProcess clears CrossPromoLogic's static instance, so the next open acts as a cold start
 * that knows only what was saved to files.
 */
package pl.oblevia.fluffyball.crosspromo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import crosspromoserver.CrossPromoServer;
import pl.oblevia.fluffyball.free.R;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CrossPromoServer server;

    @Before
    public void setUp() throws Exception {
        // Every download goes to the cross promo server replacement on this machine, which only
        // speaks HTTPS, with a certificate that the test trusts.
        server = CrossPromoServer.start(folder.getRoot().toPath(), 0);
        // Java's default proxy selector reads these properties, so https connections that use it
        // are tunnelled to the local proxy whatever host they name.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        // Gives HttpsURLConnection a socket factory that trusts the certificate the server made
        // when it started; this and the proxy properties must be set before the activity opens.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext.getSocketFactory());
        newProcess();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // ImageLoader is a process-wide singleton; destroying it keeps one test's configuration
        // from reaching the next.
        ImageLoader.getInstance().destroy();
    }

    private static void newProcess() {
        // Must come before open: a CrossPromoLogic kept from an earlier test or open would still
        // hold its loaded set in memory.
        ReflectionHelpers.setStaticField(CrossPromoLogic.class, "instance", null);
    }

    /**
     * Arguments come in title, url pairs and go into the JSON as they are, so they must hold no
     * quote or backslash. serve("A", "u") writes {"appId":APPID,"wall":[{"title":"A","url":"u"}]}.
     * An odd count reads past the array.
     */
    private void serve(String... titlesAndUrls) throws Exception {
        StringBuilder wall = new StringBuilder();
        for (int i = 0; i < titlesAndUrls.length; i += 2) {
            wall.append(i == 0 ? "" : ",").append("{\"title\":\"").append(titlesAndUrls[i])
                    .append("\",\"url\":\"").append(titlesAndUrls[i + 1]).append("\"}");
        }
        // The server maps a path under its endpoint onto this folder, so the set is answered for
        // appId/data.json.
        Path data = folder.getRoot().toPath().resolve(CrossPromoConsts.appId).resolve("data.json");
        Files.createDirectories(data.getParent());
        Files.write(data, ("{\"appId\":\"" + CrossPromoConsts.appId + "\",\"wall\":[" + wall + "]}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static CrossPromoActivity open() {
        // setup runs create, start, resume and the first layout, so the list exists when this
        // returns.
        return Robolectric.buildActivity(CrossPromoActivity.class).setup().get();
    }

    private static String[] titles(CrossPromoActivity activity) {
        ListAdapter adapter = activity.getListAdapter();
        String[] titles = new String[adapter.getCount()];
        for (int i = 0; i < titles.length; i++) {
            // A null convertView makes the adapter inflate a fresh row for each position.
            View row = adapter.getView(i, null, activity.getListView());
            titles[i] = ((TextView) row.findViewById(R.id.title)).getText().toString();
        }
        return titles;
    }

    /** Runs the main looper, where Retrofit hands its answers, until the list shows count rows. */
    private static void waitForRows(CrossPromoActivity activity, int count) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds. If the count never comes, the method
        // returns without failing and leaves the assertions after it to fail.
        for (int i = 0; i < 100 && activity.getListAdapter().getCount() != count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void tap(CrossPromoActivity activity, int position) {
        ListView list = activity.getListView();
        // The position also serves as the row id, so the click listener gets position for both.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void firstOpenListsInitialWallItems() {
        CrossPromoActivity activity = open();

        // Neither serve nor a wait is called here, so only the set built into the app can be
        // listed right after setup.
        List<CrossPromoItem> wall = CrossPromoSet.initial(CrossPromoConsts.appId).wall;
        ListAdapter adapter = activity.getListAdapter();
        assertEquals(wall.size(), adapter.getCount());
        for (int i = 0; i < wall.size(); i++) {
            View row = adapter.getView(i, null, activity.getListView());
            assertEquals(wall.get(i).title, ((TextView) row.findViewById(R.id.title)).getText().toString());
            ImageView icon = row.findViewById(R.id.icon);
            // The icon must be the item's ico_local drawable, which the adapter sets only when
            // ico_url is empty.
            assertEquals(wall.get(i).ico_local, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void tappingARowOpensItsUrlAndCloseFinishes() throws Exception {
        serve("With url", "https://example.org/app", "Without url", "");
        CrossPromoActivity activity = open();
        waitForRows(activity, 2);

        tap(activity, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/app", intent.getDataString());
        // An empty url starts no activity.
        tap(activity, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.btnClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadedSetIsSavedListedAndReadBackOnColdStart() throws Exception {
        serve("Downloaded one", "https://example.org/1", "Downloaded two", "https://example.org/2");
        CrossPromoActivity activity = open();
        waitForRows(activity, 2);
        assertArrayEquals(new String[] {"Downloaded one", "Downloaded two"}, titles(activity));
        assertTrue(new File(activity.getFilesDir(), CrossPromoConsts.dataFilename).exists());

        // Less than a day later a new process shows the saved set and downloads nothing.
        serve("Not downloaded", "https://example.org/3");
        // The saved file and the data.json now on the server differ, so the titles show which
        // source was used; the wait for 1 row ends early only if the new set was downloaded.
        newProcess();
        CrossPromoActivity reopened = open();
        waitForRows(reopened, 1);
        assertArrayEquals(new String[] {"Downloaded one", "Downloaded two"}, titles(reopened));
    }

    @Test
    public void failedDownloadKeepsTheList() throws Exception {
        // Nothing is served: the server answers 404.
        CrossPromoActivity activity = open();
        // A count of 0 never comes, because the initial list stays, so this waits its full time
        // and lets the 404 come back before the count is checked.
        waitForRows(activity, 0);

        assertEquals(CrossPromoSet.initial(CrossPromoConsts.appId).wall.size(), titles(activity).length);
    }
}

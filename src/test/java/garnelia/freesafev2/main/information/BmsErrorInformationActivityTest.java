/*
 * Tests the description page of BMS error 4. The page shows the platform's HTML when the platform
 * answers, and the description cached with the error map when it does not. signedIn() opens the
 * demo main screen and waits until the map's 23 entries are cached. openShortCircuit() starts the
 * page through its launch method, builds that activity from the started intent and waits until the
 * WebView has been loaded.
 */
package garnelia.freesafev2.main.information;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import garnelia.freesafev2.AppTestSupport;
import garnelia.freesafev2.R;
import garnelia.freesafev2.lib.utils.PrefUtils;
import garnelia.freesafev2.main.MainActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BmsErrorInformationActivityTest extends AppTestSupport {
    /**
     * Expected both from the platform's answer and from the map cached at sign-in.
     */
    private static final String SHORT_CIRCUIT = "<p>A short circuit was detected on the output. The discharge relay is open.</p>";

    @Test
    public void showsTheDescriptionFromThePlatform() {
        MainActivity main = signedIn();
        // the description kept from an earlier session is out of date
        JsonObject cached = new JsonObject();
        // Replaces the whole cached map with one out-of-date entry, so the first test can only
        // pass with text that came from the platform.
        cached.addProperty("bmsIndex", 4);
        cached.addProperty("name", "Short circuit");
        cached.addProperty("description", "<p>Old text</p>");
        PrefUtils.setMap(main, PrefUtils.BMS_ERROR_MAP, Collections.singletonList(cached));

        BmsErrorInformationActivity page = openShortCircuit(main);
        assertEquals("Short circuit", ((TextView) page.findViewById(R.id.tv_toolbarTitle)).getText().toString());
        assertTrue(description(page).contains(SHORT_CIRCUIT));
        assertEquals(View.GONE, page.findViewById(R.id.pb_contentLoading).getVisibility());
    }

    @Test
    public void showsTheCachedDescriptionWhenThePlatformFails() {
        MainActivity main = signedIn();
        // The platform is stopped after signedIn() has cached the map, so the page has only that
        // cache left.
        platform.stop();
        BmsErrorInformationActivity page = openShortCircuit(main);
        assertTrue(description(page).contains(SHORT_CIRCUIT));
        assertEquals(View.GONE, page.findViewById(R.id.pb_contentLoading).getVisibility());
    }

    // The main screen once the platform's error map is cached
    private MainActivity signedIn() {
        MainActivity main = openMainScreen("Demo", "");
        // The map is complete once it holds 23 entries.
        runUntil("the error map", () -> PrefUtils.getBmsErrorMap(main).size() == 23);
        return main;
    }

    private static BmsErrorInformationActivity openShortCircuit(MainActivity main) {
        // Under Robolectric, launch only records the start; the activity is then built from the
        // recorded intent.
        BmsErrorInformationActivity.launch(main, 4);
        BmsErrorInformationActivity page = Robolectric.buildActivity(BmsErrorInformationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        WebView webView = page.findViewById(R.id.wb_error_info);
        // The page is ready once its WebView has received data through loadDataWithBaseURL.
        runUntil("the description", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        return page;
    }

    private static String description(BmsErrorInformationActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.wb_error_info)).getLastLoadDataWithBaseURL().data;
    }
}

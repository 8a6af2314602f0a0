/*
 * Robolectric tests for loading a BMS configuration into the command manager tab. The browse
 * button opens the explorer screen, which lists models; picking one opens the flavour screen, and
 * picking a flavour fetches its last version. Robolectric does not pass results between these
 * screens, so each result is delivered back by hand. The tab's fields are then checked, first
 * online and then with the platform stopped and no network, where the screens fall back to cached
 * data. The fields main and tab must be set before pickFirst or assertLoaded runs.
 */
package garnelia.freesafev2.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import garnelia.freesafev2.AppTestSupport;
import garnelia.freesafev2.R;
import garnelia.freesafev2.main.MainActivity;
import garnelia.freesafev2.main.command_manager.CommandManagerFragment;

import co.lanterel.android.ionbmsmanager.data.model.component.ComponentModel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.BmsDevice;

import static garnelia.freesafev2.main.command_manager.CommandManagerFragmentTest.field;
import static garnelia.freesafev2.main.command_manager.CommandManagerFragmentTest.getConfiguration;
import static garnelia.freesafev2.main.command_manager.CommandManagerFragmentTest.openTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Browse the platform's configurations for the connected BMS and load one into the command manager's list
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class BmsConfigurationExplorerActivityTest extends AppTestSupport {
    /**
     * Set by the first test, then read by pickFirst and assertLoaded; the second test leaves both
     * unset.
     */
    private MainActivity main;
    private CommandManagerFragment tab;

    /**
     * Polls until the given activity has started another one, then fails unless that activity is
     * of the expected class.
     */
    private static Intent next(Activity from, Class<?> expected) {
        Intent[] intent = new Intent[1];
        // A one-element array is used because the lambda cannot assign a local;
        // getNextStartedActivity removes the intent it returns, so the one found is kept here.
        runUntil(expected.getSimpleName(), () -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    /** A started screen, set up with frames held: setup()'s idle would not end while the gauges animate. */
    private static <T extends Activity> T build(Class<T> screen, Intent intent) {
        ShadowChoreographer.setPaused(true);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Frames resume only after setup() has returned, so the callbacks it posted run when the
        // clock moves on below.
        ShadowChoreographer.setPaused(false);
        ShadowSystemClock.advanceBy(ShadowChoreographer.getFrameDelay()); // the held frame
        return activity;
    }

    /** The rows of a list as its adapter shows them. */
    private static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets its own new holder, bound outside the RecyclerView's layout, so
            // every item is built even if it would not fit on screen; the click listeners the
            // adapter sets still work on these detached rows.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            rows.add(row.itemView);
        }
        return rows;
    }

    private static List<String> texts(List<View> rows, int textId) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            // Expects every row to hold a TextView with this id; a row without one fails with an
            // exception.
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Browse from the command manager tab, check the models and flavours listed, pick the first of each. */
    private void pickFirst(List<String> models, List<String> flavors) {
        tab.getView().findViewById(R.id.bt_browseBmsConfigurations).performClick();
        Intent explorerIntent = next(main, BmsConfigurationExplorerActivity.class);
        Activity explorer = build(BmsConfigurationExplorerActivity.class, explorerIntent);
        RecyclerView modelList = explorer.findViewById(R.id.rv_bmsConfigurationList);
        // The explorer loads its models asynchronously, so the list starts empty.
        runUntil("the models", () -> modelList.getAdapter().getItemCount() > 0);
        List<View> modelRows = rows(modelList);
        assertEquals(models, texts(modelRows, R.id.tv_componentModelName));

        // Clicking the first detached row still runs the adapter's click handler, which starts the
        // flavour screen.
        modelRows.get(0).performClick();
        Intent flavorIntent = next(explorer, BmsConfigurationFlavorActivity.class);
        Activity flavor = build(BmsConfigurationFlavorActivity.class, flavorIntent);
        List<View> flavorRows = rows(flavor.findViewById(R.id.rv_bmsConfigurationFlavorList));
        assertEquals(flavors, texts(flavorRows, R.id.tv_flavorName));

        flavorRows.get(0).performClick();
        // The flavour screen finishes itself once it has fetched the flavour's last version.
        runUntil("the flavour's last version", flavor::isFinishing);
        // Results travel back by hand in two steps: flavour to explorer, then explorer to the main
        // screen.
        shadowOf(explorer).receiveResult(flavorIntent, shadowOf(flavor).getResultCode(), shadowOf(flavor).getResultIntent());
        // The explorer finishes as soon as it has the flavour's result.
        assertTrue(explorer.isFinishing());
        shadowOf(main).receiveResult(explorerIntent, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
    }

    private void assertLoaded() {
        // Waits on position 1 only; the other fields are expected to be filled in the same update.
        runUntil("the flavour's values in the list", () -> "4200".equals(field(tab, 1).getText().toString()));
        assertEquals("2800", field(tab, 2).getText().toString());
        assertEquals("35", field(tab, 7).getText().toString());
        assertEquals("8", field(tab, 3).getText().toString());
        assertEquals("3 changes", ((TextView) tab.getView().findViewById(R.id.textViewChanges)).getText().toString());
    }

    @Test
    public void loadsTheLastVersionOfAFlavourOnlineAndFromTheCacheOffline() {
        device.getSdRecords().clear(); // nothing for the realtime mode to upload while the platform is down
        main = openMainScreen("Bluetooth", BmsDevice.DEMO_MAC);
        tab = openTab(main, device);
        // The tab is filled from the BMS first; the second time, this puts position 1 back to the
        // BMS's 3650, so assertLoaded again sees the flavour's 4200 replace it.
        getConfiguration(tab);
        pickFirst(Arrays.asList("ION Pack 48V Touring", "ION Pack 36V City"), Arrays.asList("Touring standard v2", "Touring performance"));
        assertLoaded();

        // offline: the models and flavours with a cached last version
        platform.stop();
        // With no active network info, the connectivity manager reports no network.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        getConfiguration(tab);
        assertEquals("3650", field(tab, 1).getText().toString());
        pickFirst(Arrays.asList("ION Pack 48V Touring"), Arrays.asList("Touring standard v2"));
        // These toasts show that both lists came from the cache rather than the stopped platform.
        assertTrue(ShadowToast.showedToast("Loaded Cached Models"));
        assertTrue(ShadowToast.showedToast("Loaded Cached Configuration"));
        assertLoaded();
    }

    @Test
    public void aFlavourThePlatformRefusesShowsAnErrorAndCanBeTappedAgain() {
        // a model the platform no longer has
        BmsConfigurationFlavorActivity.componentModel = new Gson().fromJson("{\"id\":99,\"configurations\":[{\"id\":1,"
                + "\"configurationFlavors\":[{\"id\":1,\"type\":\"standard\",\"configurationContents\":[{\"name\":\"Old\","
                + "\"datetime\":{\"utcTimestampInMs\":0}}]}]}]}", ComponentModel.class);
        // The flavour screen reads its model from the static field set above, so an empty Intent
        // is enough.
        Activity flavor = build(BmsConfigurationFlavorActivity.class, new Intent());
        View row = rows(flavor.findViewById(R.id.rv_bmsConfigurationFlavorList)).get(0);
        row.performClick();
        runUntil("the error", () -> ShadowToast.showedToast("Could not get the configurations of this BMS"));
        // After the refusal, the row hides its spinner and shows its arrow again, and the screen
        // stays open, so the row can be tapped again.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.pb_loadingFlavor).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_arrow).getVisibility());
        assertFalse(flavor.isFinishing());
    }
}

/*
 * Tests the preference-backed helpers of IonApiUtils under Robolectric, all on the same
 * application context. One group covers the cached signed-in user and the BMS whitelist check that
 * reads it. Another stores component models and configuration contents as JSON strings and reads
 * them back as objects. A further test sends a ComponentModel through a Parcel, and the last
 * checks the offline-auth flag.
 */
package co.lanterel.android.ionbmsmanager;

import android.app.Application;
import android.content.Context;
import android.os.Parcel;

import co.lanterel.android.ionbmsmanager.data.model.component.ComponentModel;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationContent;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IonApiUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Stores a signed-in user with offline mode on and a whitelist of one BMS (serial SN-0001, MAC
     * ending 11:22:33). Only the company name changes between calls, so the whitelist result can
     * be traced to that name alone.
     */
    private void cacheUserOf(String company) {
        PreferenceUtils.setCachedUser(context, "{\"id\":1,\"isOfflineModeEnabled\":true,\"person\":{\"company\":{\"name\":\""
                + company + "\",\"bmsWhitelist\":[{\"serialNumber\":\"SN-0001\",\"macAddress\":\"00:1E:C0:11:22:33\"}]}}}");
    }

    @Test
    public void whitelistDependsOnTheCachedUsersCompany() {
        // No user is cached yet, so even the MAC on the whitelist is refused.
        assertFalse(IonApiUtils.isBmsWhitelisted(context, "00:1E:C0:11:22:33"));
        cacheUserOf("Client Company");
        assertTrue(IonApiUtils.isBmsWhitelisted(context, "00:1E:C0:11:22:33"));
        // For "Client Company", a MAC missing from the whitelist is refused.
        assertFalse(IonApiUtils.isBmsWhitelisted(context, "00:1E:C0:99:99:99"));
        cacheUserOf("Example Company");
        // With "Example Company" the same unlisted MAC is accepted, so the company name changes
        // the outcome while the whitelist stays the same.
        assertTrue(IonApiUtils.isBmsWhitelisted(context, "00:1E:C0:99:99:99"));
        // Once the cached user is cleared, the check falls back to the refusal seen at the start.
        IonApiUtils.clearCachedUser(context);
        assertFalse(IonApiUtils.isBmsWhitelisted(context, "00:1E:C0:11:22:33"));
    }

    @Test
    public void aComponentModelWithoutItsFlagsGoesThroughAParcel() {
        // The JSON leaves out "recommended", so the parsed model holds a null Boolean that must
        // survive writing and reading.
        ComponentModel model = new Gson().fromJson("{\"id\":7,\"name\":\"ION 48V\",\"configurations\":[{\"id\":3}]}", ComponentModel.class);
        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from the first byte written, not from
        // the end.
        parcel.setDataPosition(0);
        ComponentModel copy = ComponentModel.CREATOR.createFromParcel(parcel);
        assertEquals("ION 48V", copy.getName());
        assertNull(copy.getRecommended());
        assertEquals(3, (int) copy.getConfigurations().get(0).getId());
    }

    @Test
    public void componentModelCacheRoundTrip() {
        // Nothing cached: a single null, which is what the offline screens test for
        assertNull(IonApiUtils.getCacheComponentModel(context).get(0));
        IonApiUtils.setCacheComponentModel(context, Arrays.asList(
                "{\"id\":7,\"name\":\"ION 48V\",\"recommended\":true,\"configurations\":[{\"id\":3}]}",
                "{\"id\":8,\"name\":\"ION 24V\",\"recommended\":false}"));
        List<ComponentModel> models = IonApiUtils.getCacheComponentModel(context);
        assertEquals(2, models.size());
        // The cache's order is not asserted, so the entry with id 7 is picked from whichever
        // position it holds.
        ComponentModel first = models.get(0).getId() == 7 ? models.get(0) : models.get(1);
        assertEquals("ION 48V", first.getName());
        assertTrue(first.getRecommended());
        assertEquals(3, (int) first.getConfigurations().get(0).getId());
        // Comparing as sets checks that both ids come back, each once, in either order.
        assertEquals(new HashSet<>(Arrays.asList(7, 8)),
                new HashSet<>(Arrays.asList(models.get(0).getId(), models.get(1).getId())));
    }

    @Test
    public void configurationContentCacheIsKeptPerConfiguration() {
        String key = "FLAVOR_CONFIGURATION_7_3_1";
        // Before anything is written under this key, the read gives a list holding one null.
        assertNull(IonApiUtils.getCacheConfigurationContent(context, key).get(0));
        IonApiUtils.setCacheConfigurationContent(context, Arrays.asList("{\"id\":5,\"name\":\"v2\","
                + "\"datetime\":{\"utcTimestampInMs\":1700000000000},"
                + "\"configurationValues\":[{\"value\":\"4200\",\"variable\":{\"realId\":1,\"type\":2}}]}"), key);
        ConfigurationContent content = IonApiUtils.getCacheConfigurationContent(context, key).get(0);
        assertEquals("v2", content.getName());
        assertEquals(1700000000000L, content.getDatetime().getUtcTimestampInMs());
        assertEquals("4200", content.getConfigurationValues().get(0).getValue());
        assertEquals(1, (int) content.getConfigurationValues().get(0).getConfigurationVariable().getConfId());
        // A key that differs only in its last number finds nothing, so each key keeps its own
        // content.
        assertNull(IonApiUtils.getCacheConfigurationContent(context, "FLAVOR_CONFIGURATION_7_3_2").get(0));
    }

    @Test
    public void offlineAuthIsOffUnlessTheUserAllowsIt() {
        // A null setting counts as off; only an explicit true turns offline auth on.
        assertFalse(IonApiUtils.isBmsOfflineAuthEnabled(null));
        assertTrue(IonApiUtils.isBmsOfflineAuthEnabled(true));
    }
}

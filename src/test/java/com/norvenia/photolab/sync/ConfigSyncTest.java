package com.norvenia.photolab.sync;

import static com.norvenia.photolab.JobHost.app;
import static com.norvenia.photolab.JobHost.await;
import static com.norvenia.photolab.JobHost.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.norvenia.photolab.JobHost;
import com.norvenia.photolab.models.config.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.StandInServer;

/** The remote config is fetched (HEAD, then GET when it changed) and stored, also by the sync adapter. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the app starts only once the server setting is given
public class ConfigSyncTest {
    private StandInServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = JobHost.server();
        context = app();
        SyncConfigService.saveConfigVersion(context, null); // as installed: the bundled config
        SyncConfigService.resetLastUpdatedTime();
    }

    @After
    public void tearDown() {
        JobHost.stop(server);
    }

    @Test
    public void configIsFetchedAndStored() throws Exception {
        Settings.edit(context, null, marked());
        assertTrue(SyncConfigService.requestUpdate(context, true, "test"));
        startNext(SyncConfigService.class).get();
        await(() -> SyncConfigService.getLastUpdatedTime() > 0);
        assertEquals(12, SyncConfigService.getConfigVersion(context).length()); // the server's config_id
        assertEquals(60, Settings.get(context).analyticsFlushSeconds); // the server's settings replaced the marked ones
        assertEquals(1, Settings.getDefaultTab(context));
        assertTrue(!SyncConfigService.requestUpdate(context, false, "test")); // not due again within the max age
    }

    @Test
    public void aCurrentConfigIsNotFetchedAgainAndAChangedOneIs() throws Exception {
        assertTrue(SyncConfigService.updateConfigSync(context, "test"));
        String current = SyncConfigService.getConfigVersion(context);
        Settings.edit(context, null, marked());
        assertTrue(SyncConfigService.updateConfigSync(context, "test")); // HEAD gives the same config_id
        assertEquals(7, Settings.get(context).analyticsFlushSeconds);
        SyncConfigService.saveConfigVersion(context, "older");
        assertTrue(SyncConfigService.updateConfigSync(context, "test")); // HEAD differs: GET
        assertEquals(current, SyncConfigService.getConfigVersion(context));
        assertNotEquals(7, Settings.get(context).analyticsFlushSeconds);
    }

    @Test
    public void theSyncAdapterFetchesInTheBackgroundAndOnlyChecksInTheForeground() throws Exception {
        SeasonalSyncAdapter adapter = new SeasonalSyncAdapter(context, true); // as SeasonalSyncService hands it on
        Settings.edit(context, null, marked());
        adapter.onPerformSync(null, new Bundle(), "com.norvenia.photolab", null, new SyncResult()); // no screen shown
        assertEquals(60, Settings.get(context).analyticsFlushSeconds); // fetched and stored
        Robolectric.buildActivity(Activity.class).setup(); // a screen is shown
        Settings.edit(context, null, marked());
        adapter.onPerformSync(null, new Bundle(), "com.norvenia.photolab", null, new SyncResult());
        assertEquals(7, Settings.get(context).analyticsFlushSeconds); // only the HEAD check: the same config
    }

    private static Settings marked() {
        Settings settings = new Settings();
        settings.analyticsFlushSeconds = 7;
        return settings;
    }
}

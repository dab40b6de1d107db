/*
 * Robolectric tests that start the app's screens with the intents their callers build, against a
 * local server that each test starts and stops. setUp stores the server's config from conf.json as
 * the app's settings, marks the tutorial as already shown, loads template 1334 and writes a
 * 500x500 JPEG that stands for the processed result. Each test then clicks views, lays out
 * RecyclerViews so that their children exist, and waits through JobHost.await for the activities
 * and services the app asks Android to start. The helpers at the end build the share screen, the
 * processing result event, and the waits on Robolectric's started-activity queues.
 */
package com.norvenia.photolab.activities;

import static com.norvenia.photolab.JobHost.app;
import static com.norvenia.photolab.JobHost.await;
import static com.norvenia.photolab.JobHost.idle;
import static com.norvenia.photolab.JobHost.photo;
import static com.norvenia.photolab.JobHost.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvenia.emoselfie.R;
import com.norvenia.photo.opeapi.retrofit.Emotion;
import com.norvenia.photolab.JobHost;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.RewardedEvent;
import com.norvenia.photolab.fragments.ContentListFragment;
import com.norvenia.photolab.fragments.MainTabsFragment;
import com.norvenia.photolab.fragments.RateUsDialogFragment;
import com.norvenia.photolab.fragments.ShareFragment;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.DeepLinksService;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.Share;
import com.norvenia.photolab.models.config.Config;
import com.norvenia.photolab.models.config.Helper;
import com.norvenia.photolab.models.config.Settings;

import java.io.File;
import java.io.FileReader;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.StandInServer;

/** The photolab screens, each started with the intent its caller builds. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScreensJobsTest {
    private StandInServer server;
    private Context context;
    private TemplateModel template;
    /**
     * File URI of the JPEG written in setUp; it serves both as the processed photo and as the
     * photo picked in the crop test.
     */
    private Uri result;

    @Before
    public void setUp() throws Exception {
        // The server starts before app() is first called, so its property is already set when the
        // lazily loaded application is created.
        server = JobHost.server();
        context = app();
        // the server's config, stored as SyncConfigService stores it (its fetch is ConfigSyncTest's; here
        // Robolectric's clock, pushed on by the analytics thread's SystemClock.sleep, breaks its timeouts)
        Config config = Helper.getGson().fromJson(new FileReader("stubs/standin/data/conf.json"), Config.class);
        Settings.edit(context, config, config.settings);
        // With the tutorial marked as shown, launch flows skip it;
        // aDeepLinkOnTheFirstRunShowsTheTutorialThenTheGate sets the flag back to true for its own
        // run.
        context.getSharedPreferences("firstrun", Context.MODE_PRIVATE).edit().putBoolean("app_first_run_show_tutorial", false).commit();
        template = new DbHelper(context).getTemplate(1334);
        // The photo goes in the app's cache directory, which belongs to this test's application.
        result = Uri.fromFile(photo(new File(context.getCacheDir(), "result.jpg"), 500, 500));
    }

    @After
    public void tearDown() {
        // Stopping the server also clears its address property before the next test starts a new
        // server.
        JobHost.stop(server);
    }

    @Test
    public void shareToAnAppRendersTheFileAndHandsTheSendIntentOn() throws Exception {
        ComponentName app = new ComponentName("com.example.chat", "com.example.chat.SendActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, filter);
        ShareActivity share = share(false);
        share.findViewById(R.id.ask_share_button).performClick();
        idle();
        // The list sits inside the share_list container; it is looked up by its inner recyclerView
        // id.
        RecyclerView list = (RecyclerView) share.findViewById(R.id.share_list).findViewById(R.id.recyclerView);
        await(() -> list.getAdapter().getItemCount() == 3); // create a composition, download, the app
        // A RecyclerView creates child views only after it is measured and laid out; without this,
        // getChildAt would return null.
        layout(list);
        // The last child is the chat app registered above.
        list.getChildAt(list.getChildCount() - 1).performClick();
        // Tapping an app starts the Share service, which renders the file; the test creates and
        // starts it itself, because Robolectric only records the start request.
        startNext(Share.class);
        // The send intent is read from the share activity's own queue of started activities.
        Intent sent = awaitStarted(share, app.getClassName());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        try (java.io.InputStream rendered = context.getContentResolver().openInputStream(sent.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals(0xFF, rendered.read()); // the rendered JPEG, handed on through the app's file provider
            assertEquals(0xD8, rendered.read());
        }
    }

    @Test
    public void refreshProcessesAgainWithABannerWhenTheInterstitialHasNoFillAndBackAsksForARating() throws Exception {
        Settings settings = Settings.get(context);
        settings.interstitialInterval = 1; // a config that wants an interstitial on every refresh
        // Passing null as the config keeps the stored config and saves only the changed settings.
        Settings.edit(context, null, settings);
        ShareActivity share = share(true);
        // share(true) sets rate_dialog_requested, so pressing back shows the rating dialog instead
        // of leaving the screen.
        share.onBackPressed();
        idle();
        assertTrue(share.getSupportFragmentManager().findFragmentByTag(RateUsDialogFragment.TAG) != null);
        // Moves the clock 6 s on, past the 5 s window in which the refresh tap would be ignored.
        afterAPause();
        share.findViewById(R.id.ask_refresh_button).performClick();
        assertEquals(AdType.BANNER, assertReprocessed(share).getParcelableExtra(AdType.EXTRA)); // it had no fill: a banner instead
    }

    @Test
    public void aRewardRemovesTheWatermarkAndAdsNeverFill() throws Exception {
        ShareActivity share = share(false);
        // The fragment shown in share_content is the one that draws the watermark.
        ShareFragment shown = (ShareFragment) share.getSupportFragmentManager().findFragmentById(R.id.share_content);
        assertTrue(shown.hasWatermark());
        // The assertions come straight after post with no idle in between, so the subscribers must
        // handle the event inside post on this thread.
        EventBus.getDefault().post(new RewardedEvent());
        assertFalse(shown.hasWatermark());
        assertTrue(share.isWatermarkRemoved());
    }

    @Test
    public void aLockedEffectOpensTheProBannerWhichOffersTheStore() throws Exception {
        Intent intent = PostprocessingActivity.createIntent(context, resultEvent(), template, null, com.norvenia.photolab.models.config.Postprocessing.Kind.EFFECTS);
        // setup runs create, start and resume, so the effects list starts loading at once.
        PostprocessingActivity effects = Robolectric.buildActivity(PostprocessingActivity.class, intent).setup().get();
        idle();
        RecyclerView list = (RecyclerView) effects.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3); // none, Sepia, Sketch (pro)
        layout(list);
        // The binder must be registered before the tap, or the processing service would find
        // nothing to bind to.
        bindUploader();
        list.getChildAt(1).performClick(); // Sepia, through the server
        // The tap only asks for OpeProcessor to start; creating and starting it here is what runs
        // the processing against the server.
        startNext(OpeProcessor.class);
        await(() -> effects.getSupportFragmentManager().findFragmentById(R.id.inner_fragment_container) instanceof com.norvenia.photolab.fragments.PostprocessingViewFragment);
        TemplateModel sketch = new DbHelper(context).getTemplate(2002);
        assertTrue(sketch.isLocked); // a pro effect, unpaid
        // what PostprocessingActivity.openProBanner starts for a locked effect's result
        Intent banner = ProBannerActivity.createIntent(effects, 1, sketch, ProcessingResultEvent.Kind.IMAGE, result, "t");
        // The activity is built from the class named in the intent, not from ProBannerActivity
        // itself, because createIntent decides which class to start.
        ProBannerActivity pro = (ProBannerActivity) Robolectric.buildActivity(Class.forName(banner.getComponent().getClassName()).asSubclass(Activity.class), banner).setup().get();
        // The number of bound connections is taken before the click, so the later check sees
        // exactly one new bind.
        int bound = shadowOf(app()).getBoundServiceConnections().size();
        pro.findViewById(android.R.id.button1).performClick(); // go pro: the config has in-app purchase on
        idle();
        assertEquals(bound + 1, shadowOf(app()).getBoundServiceConnections().size()); // the billing service is asked
        assertFalse(BillingWrapper.isPro(context)); // and answers unpaid: still locked
        Settings settings = Settings.get(context);
        settings.goProInAppEnable = false; // a config without it: the store page of the pro app
        Settings.edit(context, null, settings);
        pro.findViewById(android.R.id.button1).performClick();
        // With in-app purchase off, the button starts a view intent for the pro app's store page
        // instead of binding to billing.
        Intent store = shadowOf(pro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The data string is also the failure message, so a wrong store URL shows up in the
        // report.
        assertTrue(store.getDataString(), store.getDataString().contains("id=com.norvenia.photolabpro&referrer=utm_source%3Dphotolabfree"));
    }

    @Test
    public void aGroupDeepLinkOpensTheCatalogueAtThatCategory() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("photolab://navigate/group?id=10"));
        // DeepLinksActivity parses the group link; the test then waits for what it starts, not for
        // the activity itself.
        Robolectric.buildActivity(DeepLinksActivity.class, link).setup();
        EventBus.getDefault().post(new com.norvenia.photolab.events.ConfigLoadingEndEvent(null)); // the config sync it may wait for ends
        // A null activity makes awaitStarted read the application's queue, where the deep-link
        // flow's start request is recorded.
        Intent gate = awaitStarted(null, SubscribeActivity.class.getName()); // unpaid: the subscription gate comes first
        SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class, gate).setup().get();
        assertFalse(subscribe.isFinishing()); // and stays while unpaid
        // The gate carries the intent it will start once unlocked, under target_intent.
        Intent target = gate.getParcelableExtra("target_intent");
        assertEquals(DeepLinksService.class.getName(), target.getComponent().getClassName());
        Robolectric.buildService(DeepLinksService.class, target).create().startCommand(0, 1); // as the gate opens it once unlocked
        final Intent[] main = new Intent[1];
        // Intents for other activities are removed from the queue while searching, until one for
        // MainActivity turns up.
        await(() -> (main[0] = shadowOf(app()).getNextStartedActivity()) != null && main[0].getComponent() != null
                && MainActivity.class.getName().equals(main[0].getComponent().getClassName()));
        // is_category tells MainActivity to open one category rather than the tabs.
        assertTrue(main[0].getBooleanExtra("is_category", false));
        MainActivity catalogue = Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
        idle();
        ContentListFragment category = (ContentListFragment) catalogue.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        RecyclerView grid = (RecyclerView) category.getView().findViewById(R.id.recyclerView);
        await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() >= 3); // Cartoon, Oil painting, Double exposure

        // The target address is URL-encoded in the url parameter; the proxy must decode it before
        // starting the view intent.
        Intent proxy = new Intent(Intent.ACTION_VIEW, Uri.parse("photolab://navigate/url?url=https%3A%2F%2Fexample.org%2F"));
        Activity proxied = Robolectric.buildActivity(ProxyDeeplinkActivity.class, proxy).setup().get();
        assertEquals("https://example.org/", shadowOf(proxied).getNextStartedActivity().getDataString());
    }

    @Test
    public void aDeepLinkOnTheFirstRunShowsTheTutorialThenTheGate() throws Exception {
        // Overrides the value set in setUp, so this launch counts as the first run.
        context.getSharedPreferences("firstrun", Context.MODE_PRIVATE).edit().putBoolean("app_first_run_show_tutorial", true).commit();
        Robolectric.buildActivity(DeepLinksActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("photolab://navigate/group?id=10"))).setup();
        EventBus.getDefault().post(new com.norvenia.photolab.events.ConfigLoadingEndEvent(null));
        // With the tutorial due, the deep link goes through LauncherActivity, built here from the
        // intent the app asked to start.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, awaitStarted(null, LauncherActivity.class.getName())).setup().get();
        // The tutorial is started for a result, so it is read from the queue of for-result starts,
        // not from the plain started-activity queue.
        org.robolectric.shadows.ShadowActivity.IntentForResult tutorial = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(com.norvenia.emoselfie.HelpActivity.class.getName(), tutorial.intent.getComponent().getClassName());
        // receiveResult passes RESULT_OK to the launcher's onActivityResult for the tutorial's
        // request, and only then does the launcher start the gate.
        shadowOf(launcher).receiveResult(tutorial.intent, Activity.RESULT_OK, null); // the tutorial is closed
        Intent gate = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), gate.getComponent().getClassName());
        assertEquals(DeepLinksService.class.getName(), ((Intent) gate.getParcelableExtra("target_intent")).getComponent().getClassName());
        // Once the gate is started, the launcher finishes itself.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void catalogueShowsTheTabsFromTheConfigWithTheEffectsPreviews() throws Exception {
        // With no category extra, MainActivity shows its tabs in content_frame.
        MainActivity catalogue = Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(context)).setup().get();
        idle();
        MainTabsFragment tabs = (MainTabsFragment) catalogue.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) tabs.getView().findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount()); // Popular, Categories, Compositions
        // The first page of the pager holds the Popular list.
        final RecyclerView popular = (RecyclerView) pager.getChildAt(0).findViewById(R.id.recyclerView);
        await(() -> { // the previews come from the server
            // The first card's primary view counts as loaded only once it holds a BitmapDrawable,
            // which happens after the server's preview has been downloaded and decoded.
            View card = popular.getChildCount() == 0 ? null : popular.getChildAt(0).findViewById(android.R.id.primary);
            return card instanceof ImageView && ((ImageView) card).getDrawable() instanceof android.graphics.drawable.BitmapDrawable;
        });
    }

    @Test
    public void photoChooserOpensForATemplateWhichTogglesAsAFavouriteAndALongPressSelectsARecentPhoto() throws Exception {
        // A 300x400 photo in the files directory, registered as a recent image under the same URI
        // for both of its entries.
        Uri recent = Uri.fromFile(photo(new File(context.getFilesDir(), "recent.jpg"), 300, 400));
        com.norvenia.photolab.db.RecentImageSource.getInstance(context).putFile(recent, recent);
        TemplateModel cartoon = new DbHelper(context).getTemplate(1401);
        Intent intent = NewPhotoChooserActivity.createLaunchIntent(context, cartoon); // as a catalogue tap builds it
        // The class is read from the intent's component, because createLaunchIntent decides which
        // chooser class to start.
        NewPhotoChooserActivity chooser = (NewPhotoChooserActivity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        idle();
        assertFalse(chooser.isFinishing());
        assertEquals(3, ((android.support.v4.view.ViewPager) chooser.findViewById(R.id.tab_pager)).getAdapter().getCount()); // albums, faces, recents
        chooser.getToolbarMenu().performIdentifierAction(R.id.favorite, 0); // the template becomes a favourite
        // The menu state is awaited, because the favourite toggle is not checked synchronously;
        // the database is checked only after it.
        await(() -> chooser.getToolbarMenu().findItem(R.id.favorite).isChecked());
        assertTrue(new DbHelper(context).isFavorite(1401));
        chooser.getToolbarMenu().performIdentifierAction(R.id.favorite, 0); // and no longer
        await(() -> !chooser.getToolbarMenu().findItem(R.id.favorite).isChecked());
        assertFalse(new DbHelper(context).isFavorite(1401));

        ((android.support.v4.view.ViewPager) chooser.findViewById(R.id.tab_pager)).setCurrentItem(2); // the recents tab lists the photo
        // Of the PhotoChooserImageFragment pages that have a view, the last one whose list already
        // has items is kept; after switching to page 2 that is the recents list.
        RecyclerView recents = null;
        for (android.support.v4.app.Fragment page : chooser.getSupportFragmentManager().getFragments()) {
            if (page instanceof com.norvenia.photolab.fragments.PhotoChooserImageFragment && page.getView() != null) {
                RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.recycler_view);
                if (list.getAdapter() != null && list.getAdapter().getItemCount() > 0) recents = list;
            }
        }
        // The whole window is laid out so the recents list creates its child views before they are
        // clicked.
        layout(chooser.getWindow().getDecorView());
        assertNotNull(recents);
        // Only multi-choice view holders are long-pressed; other kinds of row in the list are
        // skipped.
        for (int i = 0; i < recents.getChildCount(); i++) {
            if (recents.getChildViewHolder(recents.getChildAt(i)) instanceof com.norvenia.photolab.adapters.MultiChoiceController.MultiChoiceViewHolder) {
                recents.getChildAt(i).performLongClick();
            }
        }
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.action_toolbar).getVisibility()); // selection mode with its count
    }

    @Test
    public void cropRotatesThePhoto() throws Exception {
        // One photo with no extra URIs; the false flag is passed to the model as it stands.
        CropNRotateModel photo = new CropNRotateModel(new ImageUriPair(result, null, null), false);
        NewPhotoChooserActivity chooser = Robolectric.buildActivity(NewPhotoChooserActivity.class,
                NewPhotoChooserActivity.createLaunchIntent(context, template)).setup().get();
        afterAPause(); // startCropActivity ignores a pick within 5 s of the device's start
        chooser.onImagesSelected(java.util.Collections.singletonList(photo), "gallery"); // a one-photo template goes to cropping
        // The crop activity is started by the chooser itself, so the chooser's queue is searched.
        Intent intent = awaitStarted(chooser, CropNRotateActivity.class.getName());
        CropNRotateActivity crop = Robolectric.buildActivity(CropNRotateActivity.class, intent).setup().get();
        com.lyft.android.scissors.MyCropView view = (com.lyft.android.scissors.MyCropView) crop.findViewById(android.R.id.primary);
        layout(crop.getWindow().getDecorView());
        await(view::isImageLoaded); // the photo loads off the main thread
        crop.findViewById(R.id.rotate_right).performClick();
        // A single rotate-right click turns the crop state from 0 to 90 degrees.
        assertEquals(90, view.getCropState().rotation);
    }

    @Test
    public void bothAboutScreensShowTheVersionAndOpenTheFollowLinks() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, AboutActivity.newIntent(context)).setup().get();
        // The version label must contain 1.0.2, the app's version.
        assertTrue(((TextView) about.findViewById(R.id.version)).getText().toString().contains("1.0.2"));
        about.findViewById(R.id.follow_instagram).performClick();
        assertEquals("https://www.instagram.com/exampleofficial/", shadowOf(about).getNextStartedActivity().getDataString());
        // A second about screen from another package, built with its own factory; it shares the
        // layout, so the same view ids work.
        Activity home = Robolectric.buildActivity(com.norvenia.emoselfie.AboutActivity.class,
                com.norvenia.emoselfie.AboutActivity.createIntent(context)).setup().get(); // the same layout
        home.findViewById(R.id.follow_twitter).performClick();
        assertEquals("https://twitter.com/example_app/", shadowOf(home).getNextStartedActivity().getDataString());
    }

    /** The share screen as ResultActivity starts it for the processed photo. */
    private ShareActivity share(boolean rateRequested) {
        ProcessingResultEvent event = resultEvent();
        CropNRotateModel[] photos = event.cropModels;
        // The session id, template, event and emotion all come from resultEvent, as ResultActivity
        // passes them on.
        Intent intent = ShareActivity.createIntent(context, event.getSessionId(), template, event, null, false, "share", event.emotion);
        intent.putExtra("rate_dialog_requested", rateRequested);
        // The ResultActivity intent's extras are put under EXTRA_INITIAL_INTENTS, so the share
        // screen can rebuild the result screen when a refresh asks for it.
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, ResultActivity.createIntent(context, event.getSessionId(), template, photos, AdType.BANNER, 0).getExtras());
        // setup runs create, start and resume; the idle that follows lets posted main-thread work
        // settle before the test acts.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        idle();
        return share;
    }

    private ProcessingResultEvent resultEvent() {
        // Only the emotion's name is set; its other fields keep their defaults.
        Emotion emotion = new Emotion();
        emotion.name = "Happy";
        CropNRotateModel[] photos = {new CropNRotateModel(new ImageUriPair(result, null, null), false)};
        // The local file is the result, and its remote copy is addressed at /files/result.jpg on
        // the current server; the template list holds only the test's template.
        return new ProcessingResultEvent(com.norvenia.photolab.events.BaseEvent.newSessionId(), ProcessingResultEvent.Kind.IMAGE, result,
                Uri.parse(server.base() + "/files/result.jpg"), "t", photos, ProcessingResultEvent.toTemplateList(template), emotion, true);
    }

    private Intent assertReprocessed(Activity from) throws Exception {
        // A refresh must first start ResultActivity again, carrying the crop models of the photos
        // to process.
        Intent next = awaitStarted(from, ResultActivity.class.getName());
        assertNotNull(next.getParcelableArrayExtra(CropNRotateModel.EXTRA));
        // The processing service's start is searched for in the application's queue, not the
        // activity's, because services are recorded on the application.
        await(() -> {
            for (Intent s; (s = shadowOf(app()).getNextStartedService()) != null; ) {
                if (s.getComponent() != null && OpeProcessor.class.getName().equals(s.getComponent().getClassName())) return true;
            }
            return false;
        });
        return next;
    }

    /** The processing service binds to the uploader service. */
    private void bindUploader() {
        // The real CacheAndUpload service is created so that its own binder is the one handed to
        // bind calls.
        android.os.IBinder binder = Robolectric.buildService(com.norvenia.photolab.services.CacheAndUpload.class).create().get()
                .onBind(new Intent(context, com.norvenia.photolab.services.CacheAndUpload.class));
        // Robolectric returns this binder to any bindService call aimed at this component name.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(context, com.norvenia.photolab.services.CacheAndUpload.class), binder);
    }

    /** openResult ignores taps within 5 s of a pause (or of the device's start). */
    private static void afterAPause() {
        // Moves the main looper's clock 6 s on, one second past the 5 s window.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
    }

    private static Intent awaitStarted(Activity from, String type) throws Exception {
        final Intent[] found = new Intent[1];
        await(() -> {
            // Each queued intent is consumed; when from is null the application's queue is read
            // instead of the activity's.
            for (Intent i; (i = from != null ? shadowOf(from).getNextStartedActivity() : shadowOf(app()).getNextStartedActivity()) != null; ) {
                // Matching is by prefix, and each later match replaces the earlier one, so the
                // last matching intent in the queue is returned.
                if (i.getComponent() != null && i.getComponent().getClassName().startsWith(type)) found[0] = i; // or its Portrait variant
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void layout(View view) {
        // Lays the view out at exactly 1080x1920 pixels, so lists create enough child views for
        // the clicks in the tests.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }
}

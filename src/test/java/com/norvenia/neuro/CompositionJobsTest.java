/*
 * Drives the composition features under Robolectric against the server from JobHost: sign-in, the
 * feed loader and its paging, likes, the info and delete screens, the mix chooser and
 * CompositionCreatorService. login() goes through CompositionLoginActivity and returns UserToken's
 * token; create() publishes a doc synchronously by running CompositionCreatorService's intent
 * handling and reading the sticky events it posts; myFeed() loads the signed-in user's docs
 * through FeedLoader. RestClient, UserToken and the Facebook AccessToken are reset in setUp and
 * tearDown, and every test but aTokenTheServerRefusesIsCleared begins with login.
 */
package com.norvenia.neuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.norvenia.photolab.JobHost.await;
import static com.norvenia.photolab.JobHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.norvenia.emoselfie.R;
import com.norvenia.neuro.activities.CompositionCreateActivity;
import com.norvenia.neuro.activities.CompositionInfoActivity;
import com.norvenia.neuro.activities.CompositionLoginActivity;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.client.RestClient;
import com.norvenia.neuro.client.UserToken;
import com.norvenia.neuro.exceptions.ErrorServerResponse;
import com.norvenia.neuro.fragment.CompositionFragment;
import com.norvenia.neuro.fragment.CreatedDialogFragment;
import com.norvenia.neuro.fragment.DeleteDialogFragment;
import com.norvenia.neuro.fragment.FeedFragment;
import com.norvenia.neuro.fragment.InfoDialogFragment;
import com.norvenia.neuro.loader.FeedLoader;
import com.norvenia.neuro.model.CompositionModel;
import com.norvenia.photolab.JobHost;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.CompositionEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.ShareErrorEvent;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.CompositionCreatorService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.StandInServer;

/** Compositions through the app's screens, loader and service against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the app starts only once the server setting is given
public class CompositionJobsTest {
    private StandInServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = JobHost.server();
        context = JobHost.app();
        // the client, the token and the sign-in are process-wide: start each test signed out
        RestClient.tokenChanged();
        UserToken.clear();
        AccessToken.setCurrentAccessToken(null);
    }

    @After
    public void tearDown() {
        UserToken.clear(); // leave no token or client to the dead server behind for later tests
        RestClient.tokenChanged();
        JobHost.stop(server);
    }

    @Test
    public void loginStoresTheServersToken() throws Exception {
        String token = login();
        assertTrue(token != null && !token.isEmpty());
        // The token is kept in the "access_token" preferences under the key "token".
        assertEquals(token, context.getSharedPreferences("access_token", 0).getString("token", null));
        // me() sent with the stored token must get a successful response.
        assertTrue(RestClient.getClient(context).me().execute().isSuccessful()); // the server knows it
    }

    @Test
    public void feedListsCompositionsAndPagesOn() throws Exception {
        login();
        // Twelve single-template docs are created; the asserts below expect their ids to run from
        // 1 to 12.
        for (int i = 0; i < 12; i++) create(1401);
        final FeedFragment feed = FeedFragment.newInstance(FeedFragment.FeedType.RECENT);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, feed).commitNow();
        final RecyclerView list = (RecyclerView) feed.getView().findViewById(android.R.id.list);
        final TypedContentAdapter adapter = (TypedContentAdapter) list.getAdapter();
        // The first items arrive asynchronously; once at least 10 are shown, the newest doc, id
        // 12, must be at the top.
        await(() -> adapter.getItemCount() >= 10);
        assertEquals(12L, ((DocModel) adapter.getContent(0)).doc.id); // newest first
        // Loader id 0 is the fragment's feed loader, cast to FeedLoader to read isEndReached.
        final Object loaded = feed.getLoaderManager().getLoader(0);
        final FeedLoader loader = (FeedLoader) loaded;
        await(() -> { // scrolling to the end asks for the page after the last doc, until a page is empty
            list.scrollToPosition(adapter.getItemCount() - 1);
            return loader.isEndReached();
        });
        // After paging ends all 12 docs are listed, the oldest, id 1, at position 11.
        assertEquals(12, adapter.getItemCount());
        assertEquals(1L, ((DocModel) adapter.getContent(11)).doc.id);
    }

    @Test
    public void likeAndUnlikeChangeTheCount() throws Exception {
        login();
        final long id = create(1401).id;
        // The first doc of the user's own feed opens in the chooser, whose text_likes action view
        // is a CheckedTextView.
        NewPhotoChooserActivity chooser = openComposition(myFeed().get(0));
        final CheckedTextView likes = (CheckedTextView) chooser.getToolbarMenu().findItem(R.id.text_likes).getActionView();
        likes.performClick();
        // The like is handled asynchronously; the check state, the shown count and the server's
        // count must all reach 1, then fall back to 0 after the second click.
        await(likes::isChecked);
        assertEquals("1", likes.getText().toString());
        assertEquals(1, RestClient.getClient(context).fetchDoc(id).execute().body().likes);
        likes.performClick();
        await(() -> !likes.isChecked());
        assertEquals("0", likes.getText().toString());
        assertEquals(0, RestClient.getClient(context).fetchDoc(id).execute().body().likes);
    }

    @Test
    public void infoScreenShowsTheSteps() throws Exception {
        login();
        // A doc with two templates, 1401 then 1402, so the info screen must list two steps.
        create(1401, 1402);
        CompositionModel model = new CompositionModel(context, myFeed().get(0));
        CompositionInfoActivity info = Robolectric.buildActivity(CompositionInfoActivity.class,
                CompositionInfoActivity.createIntent(context, model)).setup().get();
        idle();
        RecyclerView steps = (RecyclerView) info.findViewById(R.id.stepsList);
        assertEquals(2, steps.getAdapter().getItemCount());
        // A child count of 2 means both step views were laid out, not only counted by the adapter.
        assertEquals(2, steps.getChildCount());
        assertTrue(((TextView) info.findViewById(R.id.text_user_name)).getText().toString().startsWith("Combo by User"));
        final ImageView step = (ImageView) steps.getChildAt(0);
        await(() -> step.getDrawable() instanceof BitmapDrawable); // the effect's preview, from the server
        // Clicking a step shows InfoDialogFragment, whose android.R.id.primary image must also
        // receive a loaded bitmap.
        step.performClick();
        idle();
        DialogFragment dialog = (DialogFragment) info.getSupportFragmentManager().findFragmentByTag(InfoDialogFragment.TAG);
        final ImageView preview = (ImageView) dialog.getDialog().findViewById(android.R.id.primary);
        await(() -> preview.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void seePostOpensTheCompositionsTabOnMine() throws Exception {
        login();
        NeuroAPI.Doc doc = create(1401);
        AppCompatActivity share = Robolectric.buildActivity(AppCompatActivity.class).setup().get(); // as ShareActivity shows it
        CreatedDialogFragment created = CreatedDialogFragment.showDialog(share, doc);
        idle();
        ((AlertDialog) created.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button makes the host start an activity, which is then built as
        // MainActivity with that intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(share).getNextStartedActivity()).setup().get();
        idle();
        // Tab index 2 must be titled Compositions and be the pager's current page.
        assertEquals("Compositions", ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).getText().toString());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        final FeedFragment[] feed = new FeedFragment[1];
        // The feed is nested two levels deep: content_frame's child fragments include a
        // CompositionFragment, whose own child manager holds the FeedFragment in feed_content;
        // polled until it exists.
        await(() -> {
            for (Fragment tab : main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager().getFragments()) {
                if (tab instanceof CompositionFragment) feed[0] = (FeedFragment) tab.getChildFragmentManager().findFragmentById(R.id.feed_content);
            }
            return feed[0] != null;
        });
        // The tab shows the ME feed, holding only the doc created above.
        assertEquals(FeedFragment.FeedType.ME, feed[0].getFeedType());
        final TypedContentAdapter adapter = (TypedContentAdapter) ((RecyclerView) feed[0].getView().findViewById(android.R.id.list)).getAdapter();
        await(() -> adapter.getItemCount() == 1);
        assertEquals(doc.id, ((DocModel) adapter.getContent(0)).doc.id);
    }

    @Test
    public void createMixShowsBothUploadedPhotosToChoose() throws Exception {
        login();
        ArrayList<TemplateModel> template = new ArrayList<>(Collections.singletonList(new DbHelper(context).getTemplate(1403))); // Double exposure, two photos
        CropNRotateModel[] photos = new CropNRotateModel[2];
        for (int i = 0; i < 2; i++) {
            // Each photo is posted as the multipart field "image" to /upload.php; the response
            // body is read as the uploaded image's URI and fills all three slots of its
            // ImageUriPair.
            RequestBody image = RequestBody.create(MediaType.parse("image/jpeg"), JobHost.photo(new File(context.getCacheDir(), i + ".jpg"), 400, 300));
            Uri uploaded = Uri.parse(new OkHttpClient().newCall(new Request.Builder().url(server.base() + "/upload.php").post(new MultipartBody.Builder()
                    .setType(MultipartBody.FORM).addFormDataPart("image", i + ".jpg", image).build()).build()).execute().body().string());
            photos[i] = new CropNRotateModel(new ImageUriPair(uploaded, uploaded, uploaded), false);
        }
        Uri result = Uri.fromFile(JobHost.photo(new File(context.getCacheDir(), "result.jpg"), 400, 300));
        // A finished IMAGE result over the two uploaded photos, given to ShareActivity directly
        // instead of coming from processing.
        ProcessingResultEvent event = new ProcessingResultEvent(1, ProcessingResultEvent.Kind.IMAGE, result,
                Uri.parse(server.base() + "/files/result.jpg"), "t", photos, template, null, true);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                ShareActivity.createIntent(context, 1, template.get(0), event, null, false, "share", null)).setup().get();
        share.findViewById(R.id.ask_share_button).performClick();
        idle();
        RecyclerView list = (RecyclerView) share.findViewById(R.id.share_list).findViewById(R.id.recyclerView);
        list.getChildAt(0).performClick(); // Create mix
        // The chooser must load both uploaded photos, one into each case's icon.
        CompositionCreateActivity choice = Robolectric.buildActivity(CompositionCreateActivity.class, shadowOf(share).getNextStartedActivity()).setup().get();
        final ImageView first = (ImageView) choice.findViewById(R.id.mix_create_case1).findViewById(android.R.id.icon1);
        final ImageView second = (ImageView) choice.findViewById(R.id.mix_create_case2).findViewById(android.R.id.icon2);
        await(() -> first.getDrawable() instanceof BitmapDrawable && second.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void createdCompositionAppearsInMyFeed() throws Exception {
        login();
        NeuroAPI.Doc created = create(1401, 1402);
        List<NeuroAPI.Doc> mine = myFeed();
        assertEquals(1, mine.size());
        assertEquals(created.id, mine.get(0).id);
        // The feed doc carries both created templates, attached by FeedLoader.
        assertEquals(2, mine.get(0).templateModels.size());
        // The doc's result URL is the one create() passed in its ProcessingResultEvent.
        assertEquals(server.base() + "/files/result.jpg", mine.get(0).resultUrl);
    }

    @Test
    public void deleteRemovesTheComposition() throws Exception {
        login();
        create(1401);
        final NewPhotoChooserActivity chooser = openComposition(myFeed().get(0));
        // The delete action shows DeleteDialogFragment under "delete_dialog"; confirming must
        // finish the chooser and empty the feed.
        chooser.getToolbarMenu().performIdentifierAction(R.id.delete, 0);
        idle();
        DeleteDialogFragment dialog = (DeleteDialogFragment) chooser.getSupportFragmentManager().findFragmentByTag("delete_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(chooser::isFinishing);
        assertTrue(myFeed().isEmpty());
    }

    @Test
    public void docWithAnUnknownTemplateIsDropped() throws Exception {
        login();
        long known = create(1401).id;
        // A doc whose only step names template 999999 is posted straight through the API,
        // bypassing CompositionCreatorService.
        NeuroAPI.Step step = new NeuroAPI.Step();
        step.type = NeuroAPI.Step.Type.template;
        step.id = 999999;
        NeuroAPI.NewDoc unknown = new NeuroAPI.NewDoc();
        unknown.steps = new ArrayList<>(Collections.singletonList(step));
        unknown.resultUrl = server.base() + "/files/other.jpg";
        assertTrue(RestClient.getClient(context).createDoc(new Gson().toJson(unknown)).execute().isSuccessful());
        // Only the doc with the known template must come back from the loaded feed.
        List<NeuroAPI.Doc> mine = myFeed();
        assertEquals(1, mine.size());
        assertEquals(known, mine.get(0).id);
    }

    @Test
    public void aTokenTheServerRefusesIsCleared() throws Exception {
        // A token the server never issued: the feed call must throw ErrorServerResponse with a
        // message starting "401", and the token must then be gone.
        NeuroAPI.AuthResult stale = new NeuroAPI.AuthResult();
        stale.token = "stale";
        UserToken.setToken(stale);
        try {
            myFeed();
            fail("401 expected");
        } catch (ErrorServerResponse expected) {
            assertTrue(expected.getMessage().startsWith("401"));
        }
        assertNull(UserToken.getToken());
    }

    /** Signs in through the login screen and the sign-in stand-in; returns the stored app token. */
    private String login() throws Exception {
        final CompositionLoginActivity activity = Robolectric.buildActivity(CompositionLoginActivity.class,
                CompositionLoginActivity.createIntent(context, true, -1)).setup().get();
        // The Facebook button signs in; the activity must finish with RESULT_OK, after which the
        // app token is read back.
        activity.findViewById(R.id.btnLoginWithFb).performClick();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return UserToken.getToken();
    }

    /** Publishes a composition of the given local templates through CompositionCreatorService. */
    private NeuroAPI.Doc create(int... templateIds) {
        // Templates are loaded into a map by id, then listed again in the order of templateIds,
        // since the map keeps no order; an id not found adds null.
        HashMap<Integer, TemplateModel> found = new HashMap<>();
        new DbHelper(context).loadTemplatesInto(templateIds, found);
        ArrayList<TemplateModel> templates = new ArrayList<>();
        for (int id : templateIds) templates.add(found.get(id));
        Uri photo = Uri.parse(server.base() + "/files/photo.jpg");
        CropNRotateModel crop = new CropNRotateModel(new ImageUriPair(photo, photo, photo), false);
        ProcessingResultEvent result = new ProcessingResultEvent(1, ProcessingResultEvent.Kind.IMAGE, photo,
                Uri.parse(server.base() + "/files/result.jpg"), null, new CropNRotateModel[]{crop}, templates, null, true);
        // Sticky events are cleared first, so a ShareErrorEvent or CompositionEvent left by an
        // earlier call is not read as this call's outcome.
        EventBus.getDefault().removeAllStickyEvents();
        // handleIntent runs the service's work on the test thread, so its sticky events are posted
        // before the call returns.
        Robolectric.buildIntentService(CompositionCreatorService.class, CompositionCreatorService.newIntent(
                context, 1, result, new Bundle(), CompositionCreateActivity.Fixed.NONE)).create().handleIntent();
        ShareErrorEvent error = EventBus.getDefault().getStickyEvent(ShareErrorEvent.class);
        // A posted ShareErrorEvent fails the test with its error.
        if (error != null) throw new AssertionError(error.error);
        return EventBus.getDefault().getStickyEvent(CompositionEvent.class).getDoc();
    }

    /** The signed-in user's feed as FeedLoader loads it (templates attached). */
    private List<NeuroAPI.Doc> myFeed() throws Exception {
        NeuroAPI api = RestClient.getClient(context);
        // load(api) runs the loader's request on the test thread and returns the docs with their
        // templates attached.
        return new FeedLoader(context, api, FeedFragment.FeedType.ME, 0, -1).load(api);
    }

    /** The chooser screen in composition mode, as it is started with a composition. */
    private NewPhotoChooserActivity openComposition(NeuroAPI.Doc doc) {
        Intent intent = new Intent(context, NewPhotoChooserActivity.class)
                .putExtra(TemplateModel.SIMPLE_CLASS_NAME, new CompositionModel(context, doc));
        NewPhotoChooserActivity activity = Robolectric.buildActivity(NewPhotoChooserActivity.class, intent).setup().get();
        idle();
        return activity;
    }
}

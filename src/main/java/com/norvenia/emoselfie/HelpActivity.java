/*
 * Runs a two-page tutorial in a ViewPager, picks one of two fixed page sets from an intent extra,
 * and can open the home screen when it finishes. Each page is an IntroFragment that inflates its
 * Page layout and cycles that page's drawables through an ImageSwitcher with Glide, reposting
 * itself on a timer. Tapping a page asks the activity to advance, and tapping the last page
 * finishes the activity. Fragments look up their Page through the activity by position, so the
 * page set must be chosen before any fragment is created or restored.
 */
package com.norvenia.emoselfie;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.emoselfie.controls.CircleIndicator;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;

public class HelpActivity extends ToolbarActivity {

    /**
     * Used when the is_new_type extra is true or missing. Each entry pairs a layout with the
     * images its fragment cycles.
     */
    public static final Page[] collagePages = {
            new Page(R.layout.fragment_intro2_1, new int[]{R.drawable.collage_1, R.drawable.collage_2, R.drawable.collage_3}),
            new Page(R.layout.fragment_intro2_2, new int[]{R.drawable.result_1, R.drawable.result_2, R.drawable.result_3})
    };

    /**
     * Used only when the intent explicitly carries is_new_type as false.
     */
    public static final Page[] introPages = {
            new Page(R.layout.fragment_intro_1, new int[]{R.drawable.screen_1, R.drawable.screen_2, R.drawable.screen_3}),
            new Page(R.layout.fragment_intro_2, new int[]{R.drawable.screen_5, R.drawable.screen_6, R.drawable.screen_7})
    };

    private View closeButton;
    private ViewPager pager;
    /**
     * Defaults to collagePages, so getPage has a set to read even before onCreate assigns one.
     */
    private Page[] pages = collagePages;
    /**
     * -1 means no page has been recorded yet, so the first selection always differs.
     */
    private int currentPosition = -1;

    /**
     * finishAsMain decides whether finish opens HomeActivity. The tutorial type is read from
     * Settings here, when the intent is built, not when the activity starts.
     */
    public static Intent createIntent(Context context, boolean finishAsMain) {
        Intent intent = new Intent(context, HelpActivity.class);
        intent.putExtra("start_main_on_finish", finishAsMain);
        intent.putExtra("is_new_type", Settings.isEmolfiTutorialNew(context));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate because restored fragments run their onCreate there and
        // call getPage, which reads pages. A null intent or a missing extra gives collagePages.
        pages = getIntent() != null && !getIntent().getBooleanExtra("is_new_type", true) ? introPages : collagePages;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // ViewPager and its adapters use support library
        // fragments, so use getSupportFragmentManager.
        pager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter's count and fragments follow pages, so changing pages later would also need
        // the adapter to be notified.
        pager.setAdapter(new IntroAdapter(getSupportFragmentManager()));
        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        // The layout must contain a view with the platform closeButton id. Tapping it calls
        // finish, which may also start HomeActivity.
        closeButton = findViewById(android.R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        pager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Only onPageSelected acts, and it records both swipes and programmatic page changes. The
     * field is built at construction, before onCreate registers it.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            selectPage(position, false);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void finish() {
        // When requested, HomeActivity is started before this activity finishes. CLEAR_TOP reuses
        // an existing HomeActivity in the task by removing the activities above it.
        if (getIntent() != null && getIntent().getBooleanExtra("start_main_on_finish", false)) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.finish();
    }

    public class IntroAdapter extends FragmentPagerAdapter {

        public IntroAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only the position is passed in. The fragment resolves its Page from the activity in
            // its own onCreate.
            return IntroFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return pages.length;
        }
    }

    public void nextPage() {
        if (pager != null) {
            // With two pages, a tap on page 0 moves to page 1, and a tap on page 1 gives next = 2,
            // which finishes the activity.
            int next = pager.getCurrentItem() + 1;
            if (next >= pages.length) {
                finish();
            } else {
                selectPage(next, true);
                pager.setCurrentItem(next, true);
            }
        }
    }

    public Page getPage(int position) {
        // Out-of-range positions fall back to the first page instead of throwing. With two pages,
        // position 5 returns pages[0].
        return position >= 0 && position < pages.length ? pages[position] : pages[0];
    }

    private void selectPage(int position, boolean smoothScroll) {
        // Only records the position. The caller moves the pager itself.
        if (position != currentPosition) {
            currentPosition = position;
        }
    }

    /**
     * Pairs a layout resource with the drawables shown on it. Both fields are final.
     */
    public static class Page {
        public final int layoutRes;
        public final int[] drawables;

        public Page(int layoutRes, int[] drawables) {
            this.layoutRes = layoutRes;
            this.drawables = drawables;
        }
    }

    public static class IntroFragment extends Fragment {
        private View root;
        private ImageSwitcher switcher;
        private ImageView imageView;
        private Page page;
        private int imageIndex;

        /**
         * The position is stored in arguments, so it survives when the framework recreates the
         * fragment from its saved arguments.
         */
        public static IntroFragment newInstance(int position) {
            IntroFragment f = new IntroFragment();
            Bundle args = new Bundle();
            args.putInt("page", position);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Every fragment must be built through newInstance, so a missing page key fails
            // immediately here.
            if (!getArguments().containsKey("page")) {
                throw new RuntimeException("Fragment must contain a \"page\" argument!");
            }

            int position = getArguments().getInt("page");
            // The host must be a HelpActivity, and its current pages decide which layout and
            // images this position gets.
            page = ((HelpActivity) getActivity()).getPage(position);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            root = inflater.inflate(page.layoutRes, container, false);
            return root;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // The root view carries its Page as its tag. A tap anywhere on it advances the
            // tutorial unless this fragment is being destroyed.
            view.setTag(page);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Utils.isFragmentDestroyed(IntroFragment.this)) {
                        ((HelpActivity) getActivity()).nextPage();
                    }
                }
            });
            // Each page layout must contain an ImageSwitcher with the platform primary id, because
            // it is used here without a null check. The custom-id ImageView is optional.
            switcher = (ImageSwitcher) view.findViewById(android.R.id.primary);
            switcher.setInAnimation(getContext(), android.R.anim.fade_in);
            switcher.setOutAnimation(getContext(), android.R.anim.fade_out);
            // Both fades are shortened to 100 ms, so a swap stays quick next to the 1000 to 2000
            // ms gaps between slides.
            switcher.getInAnimation().setDuration(100);
            switcher.getOutAnimation().setDuration(100);
            imageView = (ImageView) view.findViewById(android.R.id.custom);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Pages with the optional ImageView reset its scale around the top-left pivot. They
            // shrink it to about half size after one second and wait 2000 ms before the second
            // image. Other pages start cycling at once with 1000 ms gaps.
            if (imageView != null) {
                imageView.clearAnimation();
                imageView.setPivotX(0);
                imageView.setPivotY(0);
                imageView.setScaleX(1.f);
                imageView.setScaleY(1.f);
                imageView.animate().scaleX(0.4981f).scaleY(0.4961f).setDuration(500).setStartDelay(1000).start();
                loadNextImage(2000);
            } else if (switcher != null) {
                slideRunnable.run();
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            // Removing callbacks drops a pending slide. Bumping slideGeneration stops loads
            // already in flight from posting another when they finish, so the cycle halts until
            // onResume.
            if (switcher != null) {
                switcher.removeCallbacks(slideRunnable);
                slideGeneration++;
            }
        }

        private boolean running = false;
        private int slideGeneration;

        /**
         * Each run loads one image, and that load's callback reposts this runnable, which forms
         * the slideshow loop.
         */
        private Runnable slideRunnable = new Runnable() {
            @Override
            public void run() {
                loadNextImage(1000);
            }
        };

        public void loadNextImage(final int slideDelay) {
            if (!Utils.isFragmentDestroyed(this)) {
                // Glide fills the switcher's hidden view, and showNext swaps it in once the bitmap
                // is ready.
                final ImageView image = (ImageView) switcher.getNextView();
                final long startTime = SystemClock.uptimeMillis();
                // Captured so that a callback finishing after an onPause can tell it is stale.
                final int generation = slideGeneration;
                // Taking imageIndex modulo the count cycles the images; with three drawables,
                // index 4 loads the second one. Disk caching is off and the bitmap keeps its
                // original size.
                Glide.with(this)
                        .load(page.drawables[imageIndex % page.drawables.length])
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .listener(new RequestListener<Integer, Bitmap>() {
                            @Override
                            public boolean onException(Exception e,
                                                Integer model,
                                                Target<Bitmap> target,
                                                boolean isFirstResource) {
                                // Returning false leaves the failure to Glide. Nothing reposts the
                                // runnable, so the slideshow stops on a failed load.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource,
                                                Integer model,
                                                Target<Bitmap> target,
                                                boolean isFromMemoryCache,
                                                boolean isFirstResource) {
                                switcher.showNext();
                                // Keep the slide interval steady regardless of load time
                                long delay = slideDelay - (SystemClock.uptimeMillis() - startTime);
                                // With slideDelay 1000 and a 300 ms load, the next slide is posted
                                // after 700 ms. A 1200 ms load gives a negative delay, which is
                                // clamped to 0. The post happens only if no onPause ran since this
                                // load started.
                                if (generation == slideGeneration) {
                                    switcher.postDelayed(slideRunnable, delay <= 0 ? 0 : delay);
                                }
                                // Returning false lets Glide set the bitmap on the target view.
                                return false;
                            }
                        }).into(image);
                // The index advances as soon as the load starts, not when it completes, so a
                // failed image is skipped on the next run.
                imageIndex++;
            }
        }
    }
}

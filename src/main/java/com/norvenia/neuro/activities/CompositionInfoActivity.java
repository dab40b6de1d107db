/*
 * Hosts a CompositionInfoFragment for the CompositionModel passed in the launch intent.
 * createIntent picks the portrait subclass when Utils.isPortraitLocked is true and stores the
 * model under TemplateModel.SIMPLE_CLASS_NAME. onCreate reads the model back, adds the fragment if
 * none exists yet, turns ads on and registers a back listener that does not consume the press.
 */
package com.norvenia.neuro.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.norvenia.neuro.fragment.CompositionInfoFragment;
import com.norvenia.neuro.model.CompositionModel;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.R;

public class CompositionInfoActivity extends ToolbarActivity {
    public static final String TAG = Utils.getClassTag(CompositionInfoActivity.class);

    public static Intent createIntent(Context context, CompositionModel model) {
        Class<?> cls = Utils.isPortraitLocked(context) ? CompositionInfoActivityPortrait.class : CompositionInfoActivity.class;
        Intent intent = new Intent(context, cls);
        intent.putExtra(TemplateModel.SIMPLE_CLASS_NAME, model);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The model goes to the fragment as read, with no null check.
        CompositionModel model = getIntent().getParcelableExtra(TemplateModel.SIMPLE_CLASS_NAME);
        FragmentManager fm = getSupportFragmentManager();

        // The lookup by tag reuses a fragment the FragmentManager restored after recreation, so a
        // rotation does not stack a second copy in content_frame.
        Fragment fragment = fm.findFragmentByTag(CompositionInfoFragment.TAG);
        if (fragment == null) {
            fragment = CompositionInfoFragment.newInstance(model);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(com.norvenia.emoselfie.R.id.content_frame, fragment, CompositionInfoFragment.TAG).commit();
        }

        setAdsShown(true);
        // Returning false leaves the back press unconsumed, so the default handling in
        // ToolbarActivity still runs.
        super.setOnBackPressedListener(new ToolbarActivity.OnBackPressedListener() {
            @Override
            public boolean consumeBackPress() {
                return false;
            }
        });
    }

    @Override
    protected void setupToolbar() {
        // The close icon runs handleBackPress(true) only when no back press is intercepted.
        setNavigationIcon(R.drawable.stckr_ic_close, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBackPressIntercepted()) {
                    handleBackPress(true);
                }
            }
        });
        setTitleRes(com.norvenia.emoselfie.R.string.mixes_info);
        setSubtitleText(null);
    }
}

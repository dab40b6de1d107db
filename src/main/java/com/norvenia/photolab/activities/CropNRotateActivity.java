/*
 * Hosts the crop-and-rotate step. newSessionIntent packs the session id, template, photo count and
 * crop models into extras, and the whole extras bundle becomes the fragment's arguments. A count
 * above 1 picks the multi-photo fragment.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.fragments.CropNRotateFragment;
import com.norvenia.photolab.fragments.CropNRotateMultiFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;

public class CropNRotateActivity extends UploaderSensitiveActivity {

    public static final String TAG = Utils.getClassTag(CropNRotateActivity.class);

    public static Intent newSessionIntent(Context context, double sessionId,
                                          TemplateModel model, int count,
                                          CropNRotateModel[] models) {
        Intent intent = new Intent(context, CropNRotateActivity.class);
        intent.putExtra("session_id", sessionId);
        intent.putExtra(TemplateModel.SIMPLE_CLASS_NAME, model);
        intent.putExtra("count", count);
        intent.putExtra(CropNRotateModel.EXTRA, models);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // With no fragment under the tag, one is added. If one exists on a fresh start it is
        // replaced with a new one, and after a restore the restored fragment is kept.
        Fragment fragment = fm.findFragmentByTag(CropNRotateFragment.logTag);
        if (fragment == null) {
            fm.beginTransaction().add(R.id.content_frame, createFragment(), CropNRotateFragment.logTag).commit();
        } else if (savedInstanceState == null) {
            fm.beginTransaction().replace(R.id.content_frame, createFragment(), CropNRotateFragment.logTag).commit();
        }
    }

    private CropNRotateFragment createFragment() {
        Bundle arguments = getIntent().getExtras();
        CropNRotateFragment fragment;
        // For example, count 3 gives CropNRotateMultiFragment, while count 1 or a missing count
        // (read as 0) gives the single-photo fragment.
        if (arguments.getInt("count") > 1) {
            fragment = new CropNRotateMultiFragment();
        } else {
            fragment = new CropNRotateFragment();
        }
        fragment.setArguments(arguments);
        return fragment;
    }
}

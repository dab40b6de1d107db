package com.norvenia.emoselfie.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.utils.Utils;

/**
 * Placeholder of the share list slot on the share screen: offers to refresh the result (a new
 * processing of the same photo) or to open the share list.
 */
public class AskRefreshFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ask_refresh, container, false);
        root.findViewById(R.id.ask_refresh_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFragmentDestroyed(AskRefreshFragment.this)) {
                    ((ShareActivity) getActivity()).openResult(null);
                }
            }
        });
        root.findViewById(R.id.ask_share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFragmentDestroyed(AskRefreshFragment.this)) {
                    ((ShareActivity) getActivity()).showShareList();
                }
            }
        });
        return root;
    }
}

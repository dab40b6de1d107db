/*
 * Supplies a ViewPager with three fragment pages: album at 0, faces at 1 and recent at 2.
 * instantiateItem and destroyItem keep a map of the live fragments by position. setAlbumName and
 * setAlbumPickerVisible each raise a pending flag only while notifyDataSetChanged runs, so
 * getItemPosition marks only that page's fragment for recreation and leaves the others in place.
 * The album name is saved to and restored from a Bundle under "album_name".
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.controls.AlbumPicker;
import com.norvenia.photolab.fragments.PhotoChooserImageFragment;
import com.norvenia.photolab.utils.Utils;

public class PhotoChooserPageAdapter extends FragmentStatePagerAdapter {

	public static final String TAG = Utils.getClassTag(PhotoChooserPageAdapter.class);

	public static interface OnInstantiateListener {
		void onInstantiate(Fragment fragment, int position);
	}

	/**
	 * Holds only the fragments currently instantiated. Destroyed pages are removed.
	 */
	private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();

	private final Context context;

	private String albumName;

	private OnInstantiateListener listener;

	/**
	 * True only during the notifyDataSetChanged call in setAlbumName.
	 */
	private boolean albumPending;

	private boolean recentPending;

	private boolean albumPickerVisible;

	public PhotoChooserPageAdapter(Context context, FragmentManager fm, Bundle savedInstanceState) {
		super(fm);
		this.context = context;
		// A name that was never saved comes back as null here.
		albumName = savedInstanceState != null ? savedInstanceState.getString("album_name") : null;
	}

	public void setOnInstantiateListener(OnInstantiateListener listener) {
		this.listener = listener;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;

		//album
		this.albumPending = true;
		// The ViewPager calls getItemPosition while notifyDataSetChanged runs, so the flag has to
		// be set before that call and cleared after it.
		notifyDataSetChanged();
		this.albumPending = false;
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public int getItemPosition(Object object) {
		// Objects that are not PhotoChooserImageFragment, and fragments with a null type, keep
		// POSITION_NONE and are recreated on every notify.
		int result = POSITION_NONE;
		if (object instanceof PhotoChooserImageFragment) {
			PhotoChooserImageFragment f = (PhotoChooserImageFragment) object;
			PhotoChooserImageFragment.Type type = f.getType();
			if (type != null)
				switch (type) {
					case Album:
						result = albumPending ? POSITION_NONE : POSITION_UNCHANGED;
						break;
					case Recent:
						result = recentPending ? POSITION_NONE : POSITION_UNCHANGED;
						break;
					case Face:
						result = POSITION_UNCHANGED;
						break;
					default:
						break;
				}
		}
		return result;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment result = null;
		switch (position) {
			case 0:
				// The album name is fixed when the fragment is created, which is why a new name
				// needs the album page recreated.
				result = PhotoChooserImageFragment.newAlbumInstance(albumName);
				break;
			case 1:
				result = PhotoChooserImageFragment.newFaceInstance();
				break;
			case 2:
				result = PhotoChooserImageFragment.newRecentInstance();
				break;
		}
		return result;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String result = null;
		switch (position) {
			case 0:
				result = AlbumPicker.getDisplayName(context, albumName);
				break;
			case 1:
				result = context.getString(R.string.photo_chooser_faces);
				break;
			case 2:
				result = context.getString(R.string.photo_chooser_recent);
				break;
		}
		return result;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The superclass may hand back a fragment restored from saved state, so the map and the
		// listener are updated on every call.
		Fragment f = (Fragment) super.instantiateItem(container, position);
		fragments.put(position, f);
		if (this.listener != null) {
			this.listener.onInstantiate(f, position);
		}
		return f;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		fragments.remove(position);
		super.destroyItem(container, position, object);
	}

	public Fragment getFragment(int position) {
		// Returns null for a page that is not instantiated now.
		return fragments.get(position);

	}

	@Override
	public float getPageWidth(int position) {
		// A width of 0 hides the recent page while the album picker is visible.
		return (position == 2 && this.albumPickerVisible) ? 0f : super.getPageWidth(position);
	}

	public void setAlbumPickerVisible(boolean visible) {
		// Acts only on a real change, so repeated calls do not recreate the recent page.
		if (this.albumPickerVisible != visible) {
			this.albumPickerVisible = visible;

			//recent
			this.recentPending = true;
			notifyDataSetChanged();
			this.recentPending = false;
		}
	}

	public boolean isAlbumPickerVisible() {
		return this.albumPickerVisible;
	}

	public void saveState(Bundle saveInstanceState) {
		// A null name is not stored, so restoring yields null again.
		if (albumName != null) {
			saveInstanceState.putString("album_name", albumName);
		}
	}
}

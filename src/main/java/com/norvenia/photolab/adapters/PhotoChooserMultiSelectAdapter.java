/*
 * Shows a fixed number of numbered slots in a RecyclerView. The first chosenCount slots show
 * chosen images from imageUriPairs, and the remaining slots up to itemCount show placeholders.
 * Callers must call setItemCount before adding pairs. The add and remove methods change the list
 * and the counter but send no change notification; addModels is the one exception.
 * MultiChoiceController handles selection on item holders and saves and restores the selected
 * positions through a Bundle. Glide loads the images, and when a load fails, requestListener drops
 * the failed pair and shifts the later slots up.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.adapters.groups.RecentCursorAdapter;
import com.norvenia.photolab.controls.statedview.StatedFrameLayout;
import com.norvenia.photolab.controls.statedview.StatedView;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.utils.AssetTypefaceManager;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class PhotoChooserMultiSelectAdapter extends RecyclerView.Adapter<PhotoChooserMultiSelectAdapter.ViewHolder> {
    private static final String logTag = Utils.getClassTag(PhotoChooserMultiSelectAdapter.class);
    /**
     * The key comes from the class tag, and both saveState and the constructor use it, so a saved
     * selection is found again only while the tag stays the same.
     */
    private static final String multiChoiceListKey = logTag.toLowerCase() + "_multi_choice_list";

    private static final int VIEW_TYPE_PLACEHOLDER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private final Context appContext;
    private final LayoutInflater inflater;
    private RecyclerView recyclerView;

    /**
     * List index i is adapter position i, so the list size must stay equal to chosenCount.
     */
    private final LinkedList<ImageUriPair> imageUriPairs = new LinkedList<ImageUriPair>();
    private final RequestManager glide;

    private int chosenCount = 0;
    /**
     * Starts at 0, so addChosenPair throws until setItemCount has raised it.
     */
    private int itemCount = 0;

    private MultiChoiceController<ViewHolder> choiceController;

    public interface OnListInternalChangeListener {
        public void onItemRemoved(int position);
    }

    private final OnListInternalChangeListener internalChangeListener;
    public PhotoChooserMultiSelectAdapter(Context context, Bundle savedInstanceState,
                                          final MultiChoiceController.OnMultiChoiceListener onMultiChoiceListener,
                                          final OnListInternalChangeListener internalChangeListener) {
        appContext = context.getApplicationContext();
        this.internalChangeListener = internalChangeListener;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ArrayList<Integer> selectedItems = (savedInstanceState != null) ? savedInstanceState.getIntegerArrayList(multiChoiceListKey) : null;
        // An empty saved list counts as no saved selection, so the controller starts the same way
        // as with no Bundle.
        if (selectedItems != null && selectedItems.size() <= 0) {
            selectedItems = null;
        }
        choiceController = new MultiChoiceController<ViewHolder>(this, onMultiChoiceListener, selectedItems);
        glide = Glide.with(context);
        setHasStableIds(false);
    }

    public void saveState(Bundle toSerialize) {
        choiceController.saveState(toSerialize, multiChoiceListKey);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    public ImageUriPair getItem(int position) {
        // Placeholder positions return null instead of reading past the end of the list.
        return getItemViewType(position) == VIEW_TYPE_ITEM ? imageUriPairs.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so an id follows the slot and not the image in it.
        return position >= 0 ? position : -1;
    }

    @Override
    public int getItemViewType(int position) {
        // With itemCount 5 and chosenCount 2, positions 0 and 1 are items and positions 2 to 4 are
        // placeholders.
        return position < chosenCount ? VIEW_TYPE_ITEM : VIEW_TYPE_PLACEHOLDER;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                View imageRow = inflater.inflate(R.layout.new_photo_chooser_multi_item, parent, false);
                holder = new ItemViewHolder(imageRow);
                // Holders created while the adapter is detached are returned without the
                // controller's setup.
                if (recyclerView != null) {
                    holder = choiceController.setupHolder(recyclerView, holder);
                }
                break;
            case VIEW_TYPE_PLACEHOLDER:
                View placeholderRow = inflater.inflate(R.layout.new_photo_chooser_multi_placeholder, parent, false);
                holder = new PlaceholderViewHolder(placeholderRow);
                break;
            default:
                throw new IllegalStateException(logTag + ": invalid view type = " + viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Slots are numbered from 1, so position 0 shows "1". The text is set only when it
        // differs.
        String index = String.valueOf(position + 1);
        final CharSequence oldText = holder.title.getText();
        if (oldText == null || !index.equals(oldText)) {
            holder.title.setText(index);
        }

        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;

            // Glide.clear cancels any load still pending for this recycled view, so an earlier
            // image cannot arrive here later.
            Glide.clear(itemHolder.image);
            if (holder.itemView.isPressed()) {
                holder.itemView.setPressed(false);
            }

            final ImageUriPair pair = getItem(position);

            if (pair == null) {
                itemHolder.image.setImageDrawable(null);
            } else {
                int rotationRes;
                // If the pair has no remote URI and getImageRotation returns a positive value,
                // that value is shown as a drawable resource and nothing is loaded.
                if (Utils.isEmptyUri(pair.remoteUri)
                        && (rotationRes = Utils.getImageRotation(appContext, pair.previewUri)) > 0) {
                    itemHolder.image.setImageResource(rotationRes);
                } else {
                    // Any load failure reaches requestListener, which can remove the pair.
                    RecentCursorAdapter.loadWithFallback(glide, pair.remoteUri, pair.localUri,
                            pair.previewUri, itemHolder.image, null, requestListener);
                }
            }

            if (holder.itemView.getVisibility() != View.VISIBLE) {
                holder.itemView.setVisibility(View.VISIBLE);
            }

            choiceController.updateChecked(itemHolder, position);
        }

        Utils.setListItemDescription(holder, position);
    }

    public void clearSelection() {
        choiceController.clearSelection(recyclerView);
    }

    public ArrayList<Integer> getSelectedPositions() {
        return choiceController.getSelectedPositions();
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getChosenCount() {
        return chosenCount;
    }

    public void addModels(ArrayList<CropNRotateModel> cropModels) {
        // If there are more models than free slots, addChosenPair throws partway through. The
        // pairs before that stay added, and notifyDataSetChanged is never reached.
        for (CropNRotateModel cropModel : cropModels) {
            addChosenPair(cropModel.uriPair);
        }
        notifyDataSetChanged();
    }

    /**
     * The caller must notify the adapter. Exceeding itemCount throws instead of dropping the pair.
     */
    public void addChosenPair(ImageUriPair pair) {
        if (chosenCount >= itemCount) {
            throw new ArrayIndexOutOfBoundsException("max child added");
        }
        chosenCount++;
        imageUriPairs.add(pair);
    }

    /**
     * Returns false instead of throwing when every slot is full.
     */
    public boolean tryAddPair(ImageUriPair pair) {
        boolean added = false;
        if (chosenCount < itemCount) {
            addChosenPair(pair);
            added = true;
        }
        return added;
    }

    public boolean removeChosenAt(int pos) {
        boolean deleted = false;
        // Removes only when pos falls among the chosen positions. The caller must notify the
        // adapter.
        if (chosenCount > pos) {
            chosenCount--;
            imageUriPairs.remove(pos);
            deleted = true;
        }
        return deleted;
    }

    public boolean removeChosenPair(ImageUriPair pair) {
        // LinkedList.remove(Object) removes only the first pair equal to the argument, so
        // duplicates stay.
        final boolean removed = imageUriPairs.remove(pair);
        if (removed) {
            chosenCount--;
        }
        return removed;
    }

    private final RequestListener<Uri, Bitmap> requestListener = new RequestListener<Uri, Bitmap>() {
        @Override
        public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
            // Returning false at the end lets Glide go on with its default failure handling for
            // the target.
            final Iterator<ImageUriPair> each = imageUriPairs.iterator();
            // index counts only the entries kept, so it stays the adapter position of the current
            // entry. With [A, B, C] and B failing, B is removed at 1 and C then sits at 1.
            int index = 0;

            while (each.hasNext()) {
                final ImageUriPair next = each.next();
                if (next != null && model.equals(next.localUri)) {
                    each.remove();
                    chosenCount--;

                    if (internalChangeListener != null) {
                        internalChangeListener.onItemRemoved(index);
                    }

                    PhotoChooserMultiSelectAdapter.this.notifyItemRemoved(index);
                    // getItemCount() is still itemCount, so a placeholder now fills the last slot
                    // in place of the removed one.
                    PhotoChooserMultiSelectAdapter.this.notifyItemInserted(getItemCount() - 1);

                    // Rebinds everything from index to the end so that the slot numbers and the
                    // checked state move with the shifted items.
                    final int range = getItemCount() - index;
                    if (range > 0) {
                        notifyItemRangeChanged(index, range);
                    }
                    continue;
                }
                index++;
            }

            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
            return false;
        }
    };

    /**
     * Base holder for both kinds of slot. Its title is the android.R.id.text1 view, and its click
     * and long-click handlers do nothing.
     */
    public class ViewHolder extends MultiChoiceController.MultiChoiceViewHolder {
        public TextView title;

        public ViewHolder(View itemView) {
            this(itemView, null, null);
        }

        public ViewHolder(View itemView, View selectable, StatedView stated) {
            super(itemView, selectable, stated);
            this.title = (TextView) itemView.findViewById(android.R.id.text1);
            this.title.setTypeface(AssetTypefaceManager.getRobotoLight(appContext));
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }

        @Override
        public void onClick(View v) {

        }
    }

    public class ItemViewHolder extends ViewHolder {
        public StatedFrameLayout frame;
        public ImageView image;

        public ItemViewHolder(View itemView) {
            // The inflated item root must be a StatedFrameLayout. It serves as both the selectable
            // view and the stated view.
            super(itemView, itemView, (StatedView) itemView);
            this.frame = (StatedFrameLayout) itemView;
            this.image = (ImageView) itemView.findViewById(android.R.id.icon);
        }
    }

    public class PlaceholderViewHolder extends ViewHolder {
        public PlaceholderViewHolder(View itemView) {
            // Placeholders pass no selectable or stated view, so they take no part in selection.
            super(itemView);
        }
    }
}

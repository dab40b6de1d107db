/*
 * Shows a doc's steps as image cells. A cell that has a matching template shows its thumbnail
 * cropped to a circle and can be clicked, and other cells show a fixed icon. setDoc swaps in the
 * doc's step and template lists. The item count is capped at one more than the template count and
 * at the step count, so at most one trailing cell has no template. Taps on thumbnail cells reach
 * the OnItemClickListener with the holder and the tapped view.
 */
package com.norvenia.neuro.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.norvenia.emoselfie.R;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.utils.CircleTransform;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;

import java.util.List;

public class StepRecyclerViewAdapter extends RecyclerView.Adapter {
    private final LayoutInflater inflater;
    private final Context context;
    private RequestListener<Uri, Bitmap> requestListener;
    private OnItemClickListener itemClickListener;
    private List<NeuroAPI.Step> steps;
    private List<TemplateModel> templates;

    public StepRecyclerViewAdapter(Context context, RequestListener<Uri, Bitmap> requestListener) {
        // Glide loads use the application context, so their lifetime follows the application
        // rather than an activity. The inflater uses the given context.
        this.context = context.getApplicationContext();
        this.inflater = LayoutInflater.from(context);
        this.requestListener = requestListener;
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the stable id, so an item's id changes if its position does.
        return position;
    }

    @Override
    public int getItemCount() {
        // With 3 templates and 5 steps the count is min(4, 5) = 4. With 3 templates and 2 steps it
        // is 2. Null steps give 0, and null templates give min(1, steps.size()).
        return steps == null ? 0 : Math.min(1 + (templates == null ? 0 : templates.size()), steps.size());
    }

    public void setDoc(NeuroAPI.Doc doc) {
        // A null doc clears both lists, and the count then drops to 0.
        this.steps = doc != null ? doc.steps : null;
        this.templates = doc != null ? doc.templateModels : null;
    }

    public NeuroAPI.Step getStep(int position) {
        // An index past the end of steps throws. bindHolder only asks for positions below
        // getItemCount, which never exceeds steps.size().
        return (steps == null) ? null : steps.get(position);
    }

    public ViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_step, parent, false));
    }

    public void bindHolder(final ViewHolder holder, final int position) {
        final NeuroAPI.Step step = getStep(position);
        if (step == null) {
            return;
        }
        // The template is taken from the same index, or null when the template list is shorter.
        final TemplateModel templateModel = (templates != null && templates.size() > position) ? templates.get(position) : null;

        final ImageView imageView = holder.imageView;

        if (Utils.hasLollipop()) {
            // A null outline provider removes the view's outline, so it casts no outline shadow.
            imageView.setOutlineProvider(null);
        }

        // Clearing cancels any request still bound to a recycled view, so an old thumbnail cannot
        // land on the new item.
        Glide.clear(imageView);

        if (templateModel != null) {
            final Uri thumbnailUrl = Utils.parseUri(templateModel.thumbnailUrl);

            // RESULT caching stores the image after CircleTransform, and requestListener from the
            // constructor sees each outcome.
            Glide.with(context).load(thumbnailUrl)
                    .asBitmap().diskCacheStrategy(DiskCacheStrategy.RESULT).transform(new Transformation[]{new CircleTransform(context)})
                    .placeholder(R.drawable.circle_placeholder)
                    .listener(requestListener)
                    .into(imageView);

            // Only cells with a template respond to taps.
            imageView.setOnClickListener(holder.clickListener);
            imageView.setClickable(true);
        } else {
            Glide.clear(imageView);
            // A cell without a template shows the fixed icon and is made unclickable, so a
            // listener from an earlier binding cannot fire.
            imageView.setImageResource(R.drawable.ic_add_text_copy);
            imageView.setOnClickListener(null);
            imageView.setClickable(false);
        }
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView;

        public ViewHolder(View view) {
            super(view);
            imageView = (ImageView) view;
        }

        /**
         * Each holder creates one listener. It forwards the holder and the tapped view, and it
         * does nothing while no OnItemClickListener is set.
         */
        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(ViewHolder.this, v);
                }
            }
        };
    }

}

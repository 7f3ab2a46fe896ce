/*
 * Shows one titled category of templates as a RecyclerView grid, using the same item layout as the
 * project grid. The constructor inflates the layout, sets or hides the title, and attaches an
 * adapter over the given list. onLayout then sets the column count and thumbnail size from the
 * width. The adapter reads the shared thumbnailSize object each time it binds, and a tap on an
 * item passes its TemplateInfo to the learn listener. A subclass may pass a null list, which the
 * adapter treats as empty.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import template.TemplateInfo;

import app.core.FileManager;
import app.core.DeviceInfo;
import app.core.SizeD;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.stopmotionstudio.R;

import java.util.List;

public class CategoryGridView extends LinearLayout {

    public interface TemplateClickListener {
        void onTemplateSelected(TemplateInfo templateInfo);
    }

    class TemplateAdapter extends RecyclerView.Adapter {

        private final Context context;
        /**
         * May be null, in which case getItemCount returns 0.
         */
        private final List<TemplateInfo> templates;

        public TemplateAdapter(final Context context, final List<TemplateInfo> templates) {
            this.context = context;
            this.templates = templates;
        }

        // The member variables represent each particular component
        public class TemplateViewHolder extends RecyclerView.ViewHolder {
            public final View divider;
            public final View container;
            public final ImageView thumbnail;
            public final TextView titleText;
            public final TextView subtitleText;

            public TemplateViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.project_item_image);
                titleText = (TextView) itemView.findViewById(R.id.project_item_name);
                subtitleText = (TextView) itemView.findViewById(R.id.project_item_description);
                divider = itemView.findViewById(R.id.divider);
                container = itemView.findViewById(R.id.project_item_container);
                thumbnail.setClipToOutline(true);
            }
        }

        // Fills a view holder with the template at the given position.
        public void bindTemplate(final TemplateViewHolder holder, final int position) {
            final TemplateInfo templateInfo = templates.get(position);

            // Titles are centered and may wrap over several lines. The subtitle is hidden because
            // a template shows only one text.
            holder.titleText.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            holder.titleText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            holder.titleText.setSingleLine(false);

            // The thumbnail is loaded from assets at the current thumbnailSize, which is 200 by
            // 200 before the first layout.
            holder.thumbnail.setImageBitmap(FileManager.getInstance().loadAssetBitmap(templateInfo.imageName, thumbnailSize));
            holder.titleText.setText(templateInfo.text);
            holder.subtitleText.setVisibility(View.GONE);
            holder.container.setOnClickListener((View view) -> {
                if (learnListener != null) {
                    // The template is looked up by the position captured at bind time.
                    learnListener.onTemplateSelected(templates.get(position));
                }
            });
        }

        // Create a new ViewHolder given the type.
        @Override
        public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(context).inflate(R.layout.item_project, parent, false);
            return new TemplateViewHolder(convertView);
        }

        @Override
        public int getItemCount() {
            if (templates == null) {
                return 0;
            }

            return templates.size();
        }

        // Load data into each ViewHolder.
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindTemplate((TemplateViewHolder) holder, position);
        }
    }

    /**
     * Protected so subclasses can fire it from items they build themselves.
     */
    protected TemplateClickListener learnListener;

    /**
     * Mutated in place by onLayout rather than replaced, so the adapter always sees the latest
     * size.
     */
    protected SizeD thumbnailSize = new SizeD(200,200);

    public CategoryGridView(Context context, AttributeSet attrs, String title, List<TemplateInfo> templates) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_template_grid, this);

        TextView text = (TextView) findViewById(R.id.templateCategoryTitle);
        text.setText(title);
        // A null title hides the heading instead of leaving an empty line.
        if (title == null) {
            text.setVisibility(View.GONE);
        }

        // Initialize recycler view
        final RecyclerView templateList = (RecyclerView) findViewById(R.id.templatelist);

        //
        // Configure grid
        //
        templateList.setHasFixedSize(true);
        // Starts with 3 columns until onLayout knows the width.
        final GridLayoutManager layoutmanager = new GridLayoutManager(getContext(), 3);
        templateList.setLayoutManager(layoutmanager);
        // Attach the adapter to the recyclerview to populate items
        templateList.setAdapter(new TemplateAdapter(context, templates));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed) {
            final int maximumThumbSize = 200;
            // Same rule as the project grid: r over 200 dp in pixels, kept between 3 and 10
            // columns.
            int itemsPerLine = Math.min(Math.max(r / DeviceInfo.dpToPx(maximumThumbSize), 3), 10);

            final RecyclerView templateList = (RecyclerView) findViewById(R.id.templatelist);

            final GridLayoutManager layoutManager = (GridLayoutManager) templateList.getLayoutManager();
            // Here the existing layout manager's span count is changed rather than replacing the
            // manager.
            if (layoutManager != null) {
                layoutManager.setSpanCount(itemsPerLine);
            }

            // Float division keeps the fraction. For example, r 1000 with 3 columns gives 333.33
            // wide and about 186.67 high.
            double sceneWidth = (float)r / itemsPerLine;
            double sceneHeight = 0.56 * sceneWidth;
            // Updates the same SizeD object that bindTemplate reads.
            thumbnailSize.setHeight(sceneHeight);
            thumbnailSize.setWidth(sceneWidth);
        }
    }

    public void setLearnListener(TemplateClickListener listener) {
        this.learnListener = listener;
    }
}

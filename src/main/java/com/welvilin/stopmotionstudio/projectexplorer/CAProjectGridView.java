/*
 * Shows the projects from ProjectStore in a RecyclerView grid, sorted by one of five orders. The
 * placeholder project with no location, shown as a "New Movie" tile, is always moved to the front.
 * The constructor restores sort order and direction from PreferenceStore and builds the sorted
 * list. onProjectAdded, onProjectUpdated and setSortOrder re-read and re-sort the store's list,
 * then refresh the whole adapter. The inner adapter reads this view's list, selection, sort order,
 * thumbnail size and item limit directly, so every bind uses the current state. onLayout picks the
 * column count and thumbnail size from the width, and clicks and long clicks go to the registered
 * ProjectGridListener.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import app.project.Project;
import app.project.ProjectStore;

import app.core.DeviceInfo;
import app.core.AppUtils;
import app.core.Localizer;
import app.core.DebugLog;
import app.core.VersionComparator;
import app.core.PreferenceStore;
import app.core.SizeD;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.frameeditor.ImageProducer;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CAProjectGridView extends FrameLayout {

    /**
     * The constructor maps a stored ordinal back to a constant, so reordering these constants
     * changes which order a saved value selects.
     */
    public enum CAProjectCollectionOrder {
        CAProjectCollectionOrderName,
        CAProjectCollectionOrderDuration,
        CAProjectCollectionOrderModifyDate,
        CAProjectCollectionOrderCreatedDate,
        CAProjectCollectionOrderFrames
    }

    /**
     * The store passed in is kept, but binding reads the outer view's projects list.
     */
    class ProjectAdapter extends RecyclerView.Adapter {

        private ProjectStore store;
        private final Context context;

        public ProjectAdapter(final Context context, final ProjectStore store) {
            this.context = context;
            this.store = store;
        }

        /**
         * Scales both axes together from "from" to "to" over duration milliseconds; used for press
         * feedback.
         */
        private void animateScale(View view, float from, float to, int duration) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", from, to);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", from, to);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(scaleX, scaleY);
            animatorSet.setDuration(duration);
            animatorSet.start();
        }

        // The member variables represent each particular component
        public class ProjectViewHolder extends RecyclerView.ViewHolder {
            public final View divider;
            public final View container;
            public final ImageView thumbnail;
            public final TextView titleText;
            public final TextView subtitleText;

            public ProjectViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.project_item_image);
                titleText = (TextView) itemView.findViewById(R.id.project_item_name);
                subtitleText = (TextView) itemView.findViewById(R.id.project_item_description);
                divider = itemView.findViewById(R.id.divider);
                container = itemView.findViewById(R.id.project_item_container);
                thumbnail.setClipToOutline(true);
            }
        }

        // Fills a view holder with the project at the given position.
        public void bindProject(final ProjectViewHolder holder, final int position) {

            // Scale is reset because a recycled holder may still carry the 1.05 press scale from
            // an earlier item.
            final Project project = projects.get(position);
            holder.container.setScaleX(1.0f);
            holder.container.setScaleY(1.0f);

            // Selection is by identity, so a different Project instance for the same movie is not
            // shown as selected.
            boolean selected = selectedProject == project;
            holder.container.setSelected(selected);

            // A project with no location is the placeholder tile for creating a new movie.
            if (project.getLocation() == null) {
                //
                // This is a new project.
                //
                holder.thumbnail.setImageResource(R.drawable.cb_new_project);
                holder.titleText.setText(Localizer.localizedString("New Movie"));
                holder.subtitleText.setText("");
                holder.thumbnail.setBackgroundColor(getResources().getColor(R.color.ca_grayColor));
            } else {
                //
                // Normal project
                //
                holder.thumbnail.setImageBitmap(project.getImage(ImageProducer.ImageProducerType.ImageProducerTypeThumb, thumbnailSize));
                holder.titleText.setText(project.getName());

                // The subtitle shows the created date only when sorting by creation date. Every
                // other order shows the modified date.
                Date date = (sortOrder == CAProjectCollectionOrder.CAProjectCollectionOrderCreatedDate) ? project.getCreatedDate() : project.getModifiedDate();

                // For example, 120 frames at 12 frames per second give 10.0 seconds.
                double durationSec = (double)project.getFrameCount() / project.getFrameRate();
                String durationString = AppUtils.formatDuration(durationSec);

                holder.subtitleText.setText(String.format("%s - %s", AppUtils.formatDate(date), durationString));
            }

            // The project is captured per bind, so a recycled holder's listeners are replaced with
            // ones for its new project.
            holder.container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugLog.log("CAProjectGridView - setOnClickListener.");
                    if (listener != null) {
                        listener.onProjectClicked(project);
                    }
                }
            });

            holder.container.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DebugLog.log("CAProjectGridView - setOnLongClickListener.");
                    if (listener != null) {
                        listener.onProjectLongClicked(project, v);
                    }
                    // Returning true consumes the long press so no click follows it.
                    return true;
                }
            });

            holder.container.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        // Grow slightly while the item is pressed.
                        case MotionEvent.ACTION_DOWN:
                            DebugLog.log("CAProjectGridView - Start long tap animation.");
                            animateScale(view, 1.0f, 1.05f, 500);
                            break;

                        case MotionEvent.ACTION_CANCEL:
                            // Return the view to its normal scale.
                            animateScale(view, view.getScaleX(), 1.0f, 150);
                            break;

                        case MotionEvent.ACTION_UP:

                            // Return the view to its normal scale.
                            DebugLog.log("CAProjectGridView - Stop long tap animation.");
                            animateScale(view, 1.05f, 1.0f, 250);
                            break;

                        default:
                            break;
                    }

                    // Returning false lets the click and long-click listeners still receive the
                    // event.
                    return false;
                }
            });
        }

        // Create a new ViewHolder given the type.
        @Override
        public ProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(context).inflate(R.layout.item_project, parent, false);
            return new ProjectViewHolder(convertView);
        }

        @Override
        public int getItemCount() {
            int itemCount;
            // -1 means no limit; otherwise at most maxProjects items show, e.g. 4 out of 10
            // projects.
            if (maxProjects == -1) {
                itemCount = projects.size();
            } else {
                itemCount = Math.min(maxProjects, projects.size());
            }

            return itemCount;
        }

        // Load data into each ViewHolder.
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindProject((ProjectViewHolder) holder, position);
        }
    }

    /**
     * The sorted list the adapter binds from; it is replaced whenever the store is re-read.
     */
    private List<Project> projects;
    protected ProjectGridListener listener;
    private final ProjectAdapter adapter;
    private Project selectedProject = null;
    /**
     * -1 shows every project; changed through setMaxiumProjects.
     */
    private int maxProjects = -1;

    public interface ProjectGridListener {
        void onProjectClicked(Project project);
        void onProjectLongClicked(Project project, View attachedView);
    }

    private CAProjectCollectionOrder sortOrder;
    private Boolean sortDescending;

    /**
     * Replaced in onLayout, so items bound before the first layout use 200 by 200.
     */
    private SizeD thumbnailSize = new SizeD(200,200);

    /**
     * Sorts the given list in place and reverses it for descending order. It then moves the first
     * project with no location to index 0 and returns the same list.
     */
    private List<Project> sortProjects(List<Project> projects) {
        switch(sortOrder) {
            case CAProjectCollectionOrderModifyDate:
                Collections.sort(projects, new Comparator<Project>() {
                    public int compare(Project left, Project right) {
                        // Whenever the placeholder with no location is the right operand, 1 is
                        // returned and the left project is ordered after it.
                        if (right.getLocation() == null) {
                            return 1;
                        }
                        return left.getModifiedDate().compareTo(right.getModifiedDate());
                    }
                });
                break;
            case CAProjectCollectionOrderCreatedDate:
                Collections.sort(projects, new Comparator<Project>() {
                    public int compare(Project left, Project right) {
                        if (right.getLocation() == null) {
                            return 1;
                        }
                        return left.getCreatedDate().compareTo(right.getCreatedDate());
                    }
                });
                break;
            case CAProjectCollectionOrderDuration:
                // Duration and frame counts compare right to left, so without the descending flag
                // the longest movie comes first.
                Collections.sort(projects, (left, right) -> {
                    if (right.getLocation() == null) {
                        return 1;
                    }

                    Double rightDuration = (double)right.getFrameCount() / right.getFrameRate();
                    Double leftDuration = (double)left.getFrameCount() / left.getFrameRate();

                    return rightDuration.compareTo(leftDuration);
                });
                break;
            case CAProjectCollectionOrderFrames:
                Collections.sort(projects, (left, right) -> {
                    if (right.getLocation() == null) {
                        return 1;
                    }
                    Double rightFrames = (double)right.getFrameCount();
                    Double leftFrames = (double)left.getFrameCount();

                    return rightFrames.compareTo(leftFrames);
                });
                break;
            case CAProjectCollectionOrderName:
                Collections.sort(projects, (left, right) -> {
                    if (right.getLocation() == null || right.getName() == null || left.getName() == null) {
                        return 1;
                    }
                    // Names are compared in lower case, so letter case does not affect order. A
                    // null name on either side returns 1, as for the placeholder.
                    return (new VersionComparator()).compareVersions(left.getName().toLowerCase(), right.getName().toLowerCase());
                });
                break;
        }

        // Reversal happens before the placeholder is moved, so the new-movie tile stays first in
        // either direction.
        if (sortDescending) {
            Collections.reverse(projects);
        }

        //
        // New project at the first position
        //
        Project newMovieProject = null;
        // Only the first project with no location is moved; any others keep their sorted place.
        Iterator<Project> iter = projects.iterator();
        while ( iter.hasNext() ) {
            Project aProject = iter.next();
            if ( aProject.getLocation() == null ) {
                newMovieProject = aProject;
                break;
            }
        }

        if (newMovieProject != null) {
            projects.remove(newMovieProject);
            projects.add(0, newMovieProject);
        }

        return projects;
    }

    public Project getSelectedProject() {
        return selectedProject;
    }

    public void onProjectAdded(Project project) {
        // The project argument is not used; the whole list is re-read and re-sorted.
        projects = sortProjects(ProjectStore.getInstance().getProjects());
        adapter.notifyDataSetChanged();
    }

    public void onProjectUpdated(Project project) {
        projects = sortProjects(ProjectStore.getInstance().getProjects());
        adapter.notifyDataSetChanged();
    }

    public void setSelectedProject(Project project) {

        int position;
        // Refresh the previously selected item so it redraws unselected, then refresh the new one.
        if (selectedProject != null) {
            position = projects.indexOf(selectedProject);
            adapter.notifyItemChanged(position);
        }

        position = projects.indexOf(project);
        selectedProject = project;
        adapter.notifyItemChanged(position);
    }

    /**
     * Only updates the fields and the list; this does not write the choice to PreferenceStore.
     */
    public void setSortOrder(CAProjectCollectionOrder sortOrder, Boolean sortDescending) {
        this.sortOrder = sortOrder;
        this.sortDescending = sortDescending;
        ProjectStore store = ProjectStore.getInstance();
        projects = sortProjects(store.getProjects());
        adapter.notifyDataSetChanged();
    }

    public void notifyProjectChanged(Project project) {
        // Redraws just the item at the project's current list position.
        int position = projects.indexOf(project);
        adapter.notifyItemChanged(position);
    }

    public CAProjectGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_project_grid, this);

        // Initialize recycler view
        final RecyclerView projectList = (RecyclerView) findViewById(R.id.projectlist);

        //
        // Configure grid
        //
        projectList.setHasFixedSize(true);
        // Starts with 3 columns; onLayout replaces the layout manager once the width is known.
        final GridLayoutManager layoutmanager = new GridLayoutManager(getContext(), 3);
        projectList.setLayoutManager(layoutmanager);

        // Restore the stored sort settings and load the projects
        sortOrder = CAProjectCollectionOrder.values()[PreferenceStore.getInstance().getInt("project_grid_sort_order", CAProjectCollectionOrder.CAProjectCollectionOrderModifyDate.ordinal())];
        // Without stored preferences, the grid sorts by modified date ascending, which puts the
        // oldest first.
        sortDescending = PreferenceStore.getInstance().getBoolean("project_grid_sort_order_descending", false);
        ProjectStore store = ProjectStore.getInstance();
        // The list must exist before the adapter is attached, since getItemCount reads it.
        projects = sortProjects(store.getProjects());

        // Create the adapter
        adapter = new ProjectAdapter(context, store);
        // Attach the adapter to the recyclerview to populate items
        projectList.setAdapter(adapter);

        findViewById(R.id.noProjectTextView).setVisibility(View.GONE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed) {
            final int maximumThumbSize = 200;
            // Columns are r divided by 200 dp in pixels, clamped to between 3 and 10. For example,
            // if 200 dp is 600 px and r is 2400, there are 4 columns.
            int itemsPerLine = Math.min(Math.max(r / DeviceInfo.dpToPx(maximumThumbSize), 3), 10);

            final RecyclerView projectList = (RecyclerView) findViewById(R.id.projectlist);
            final GridLayoutManager layoutmanager = new GridLayoutManager(getContext(), itemsPerLine);
            projectList.setLayoutManager(layoutmanager);

            // r / itemsPerLine is integer division before widening. In the example above,
            // thumbnails become 600 by 336, since the height is 0.56 of the width.
            double sceneWidth = r / itemsPerLine;
            double sceneHeight = 0.56 * sceneWidth;
            thumbnailSize = new SizeD(sceneWidth, sceneHeight);
        }
    }

    public void setProjectGridListener(ProjectGridListener listener) {
        this.listener = listener;
    }

    /**
     * -1 removes the limit; the adapter reads the value the next time it counts items.
     */
    public void setMaxiumProjects(int max) {
        this.maxProjects = max;
    }
}

/*
 * Card view that lets the user pick a share format, adjust that format's options and then confirm
 * or cancel. The constructor inflates the layout, builds the five formats, and shows the selector
 * together with the first format's options. Picking another format replaces selectedFormat and
 * refreshes the options grid, and tapping a grid row opens a popover through
 * ShareOptionClickListener. On attach, the navigation bar's left and right buttons are wired to
 * onCancel and to onShare with the payload built from selectedFormat.
 */
package app.share;

import app.core.DeviceInfo;
import app.core.FeedbackHelper;
import app.core.Localizer;
import app.render.RenderFormat;
import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CATextButton;
import app.ui.navigation.CardListView;
import app.project.Project;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ShareFormatView extends CardListView {

    protected ShareFormatChooserListener chooserListener;
    /**
     * Format whose options are shown and whose payload Next builds; it is first set in the
     * constructor.
     */
    ShareFormat selectedFormat;

    public ShareFormatView(Context context, AttributeSet attrs, Project project) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.share_view_host, this);

        View view = findViewById(R.id.share_view_host_main);
        Localizer.localizeViews((ViewGroup) view);

        setTitle(Localizer.translate("Share"));

        // Order matters: the first entry is the one preselected by the selector and shown when the
        // view opens.
        List shareFormats = new ArrayList();
        shareFormats.add(new MovieFormat(project));
        shareFormats.add(new ProjectArchiveFormat(project));
        shareFormats.add(new AnimatedGifFormat(project));
        shareFormats.add(new FlipbookFormat(project));
        shareFormats.add(new AllImagesFormat(project));

        ShareFormatSelector formatSelector = new ShareFormatSelector(getContext(), null);
        formatSelector.setFormats(shareFormats);

        RelativeLayout formatSelectorHost = findViewById(R.id.share_view_host_format);
        formatSelectorHost.addView(formatSelector);

        // selectedFormat is updated before the grid is redrawn, so Next uses the newly chosen
        // format.
        formatSelector.setListener(new ShareFormatSelector.FormatSelectionListener() {
            @Override
            public void onFormatSelected(ShareFormat format) {
                selectedFormat = format;
                showFormatOptions(format);
            }
        });

        Button button = findViewById(R.id.share_view_host_format_top_button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedbackHelper.openHelpPage(getContext(), 85);
            }
        });

        // Shows the first format's options directly, without waiting for a selection callback.
        selectedFormat = (ShareFormat) shareFormats.get(0);
        showFormatOptions(selectedFormat);
    }

    /**
     * Rebuilds the grid from the format's option groups; for AnimatedGifFormat getOptions returns
     * the same cached list every time, so the adapter, the click listener and
     * ShareOptionSelectedListener all work on the same groups.
     */
    private void showFormatOptions(ShareFormat format) {
        GridView gridView = findViewById(R.id.share_view_host_format_options);
        gridView.setAdapter(new FormatGridAdapter(format.getOptions(getContext())));
        gridView.setOnItemClickListener(new ShareOptionClickListener(this, format, gridView));
        // Sizes the grid to fit every row without scrolling: two option groups give 2 x 50 dp
        // converted to pixels, and a format with no options gets height zero.
        gridView.getLayoutParams().height = format.getOptions(getContext()).size() * DeviceInfo.dpToPx(50);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs on each attach, setting button text and handlers again; the handlers read
        // chooserListener at click time, so a listener set later still receives the calls.
        CATextButton closeButton = getNavigationController().getNavigationBar().getLeftButton();
        closeButton.setText(Localizer.translate("Cancel"));
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(v -> {
            if (chooserListener != null) {
                chooserListener.onCancel();
            }
        });

        CATextButton shareButton = getNavigationController().getNavigationBar().getRightButton();
        shareButton.setText(Localizer.translate("Next"));
        shareButton.setOnClickListener(v -> {
            if (chooserListener != null) {
                // The payload is built at tap time, so it reflects the option choices made in the
                // popovers.
                RenderFormat payload = selectedFormat.createPayload();
                chooserListener.onShare(payload);
            }
        });
    }

    /**
     * Adapter with one row per ShareOptionGroup, showing its icon, its group title and the label
     * of the currently selected option.
     */
    class FormatGridAdapter extends BaseAdapter {
        final private List items;

        FormatGridAdapter(List items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the group; rows read the group straight from items
            // in getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row and inflates only when none is given; every field is set again
            // below, so no stale values remain.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.share_view_host_format_option, null);
            }

            ShareOptionGroup optionGroup = (ShareOptionGroup) items.get(position);
            ImageView imageView = convertView.findViewById(R.id.share_view_host_format_format_option_icon);
            imageView.setImageBitmap(optionGroup.icon);

            TextView descriptionLabel = convertView.findViewById(R.id.share_view_host_format_format_option_description);
            descriptionLabel.setText(optionGroup.title);

            TextView label = convertView.findViewById(R.id.share_view_host_format_format_option_label);
            // A fresh adapter is set after each option choice, so this label shows the new
            // selection.
            label.setText(optionGroup.selected.getLabel());

            return convertView;
        }
    }

    public void setShareFormatChooserListener(ShareFormatView.ShareFormatChooserListener chooserListener) {
        this.chooserListener = chooserListener;
    }

    public interface ShareFormatChooserListener {
        void onShare(RenderFormat payload);
        void onCancel();
    }
}

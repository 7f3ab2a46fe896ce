/*
 * Builds the share sheet content: a selector of five formats and a grid with one row per option of
 * the selected format. Tapping a row opens a popover of that option's choices, and picking one
 * writes it into the FormatOption and rebuilds the grid. The grid relies on createItems returning
 * the same cached rows on each call, so the popover edits are what createExport reads when Next is
 * pressed. Cancel and Next are wired to the navigation bar once the view is attached.
 */
package app.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.render.RenderFormat;
import popover.PopoverView;
import popover.PopoverMenu;
import popover.PopoverMenuItem;
import app.project.Project;
import app.ui.dialogs.CardListView;
import app.core.DeviceInfo;
import app.core.Localizer;
import app.core.FeedbackHelper;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CATextButton;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import app.store.StoreManager;
import app.store.StoreView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a share format and its options. Next turns the selected format into
 * RenderFormat for the listener, and Cancel calls onCancel.
 */
public class ShareFormatChooser extends CardListView {

	/**
	 * Receives onShare or onCancel; taps made before it is set do nothing.
	 */
	protected FormatChooserListener listener;
	/**
	 * Format whose options are shown and whose createExport runs on Next; it starts as the first
	 * format.
	 */
	ShareFormat selectedFormat;
	
	public ShareFormatChooser(Context context, AttributeSet attrs, Project project) {
		super(context, attrs);
	
		LayoutInflater.from(context).inflate(R.layout.share_format_chooser, this);
		
		//Localize views.
		ViewGroup view = (ViewGroup)findViewById(R.id.share_format_chooser);
		Localizer.localizeViews(view);
		
		setTitle(Localizer.localize("Share"));
		
		// This order sets the selector order; the first entry, the movie format, is the initial
		// selection both here and in the selector.
		List formats = new ArrayList();
		formats.add(new MovieFormat(project));
		formats.add(new ProjectFormat(project));
		formats.add(new GifFormat(project));
		formats.add(new FlipbookFormat(project));
		formats.add(new AllImagesFormat(project));
		
		FormatSelector selector = new FormatSelector(getContext(),null);
		selector.setFormats(formats);
		RelativeLayout formatHolder = (RelativeLayout)findViewById(R.id.share_format_selector);
		formatHolder.addView(selector);
		// Switching formats replaces the grid with the new format's rows.
		selector.setListener(new FormatSelector.FormatSelectionListener() {
			@Override
			public void onFormatSelected(ShareFormat format) {
				selectedFormat = format;
				showFormats(format);
			}
		});
		
		Button purchase = (Button)findViewById(R.id.share_purchase);
		
		purchase.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Opens a help page by its numeric identifier.
				FeedbackHelper.openHelpPage(getContext(), 85);
				
			}
		});
		
		selectedFormat = (ShareFormat)formats.get(0);
		showFormats(selectedFormat);
	}
	
	
	/**
	 * Installs an adapter over the format's rows and a click handler; for formats without options
	 * the grid is sized to zero height.
	 */
	private void showFormats(ShareFormat format) {
		GridView optionsView = (GridView)findViewById(R.id.share_items);
		
		FormatAdapter adapter = new FormatAdapter(format.createItems(getContext()));
		optionsView.setAdapter(adapter);
		optionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
			
				List items = new ArrayList();
				
				// Fetches the row again at click time; for cached formats this is the same object
				// the adapter shows.
				final FormatOption option = (FormatOption)format.createItems(getContext()).get(position);
				
				for (Object itemObj : option.options) {
					final SelectionItem value = (SelectionItem)itemObj;
					PopoverMenuItem item = new PopoverMenuItem(value.getTitle(),value.getIcon(), new PopoverMenuItem.Callback() {
						public void onSelected() {
							
							// Locked choices stay unselected until the feature pack is purchased,
							// and the store opens instead.
							if (value.locked) {
								if (StoreManager.getInstance().isFeaturePackPurchased()==false) {
									StoreView.showStore(getContext());
									return;
								}
							}
							
							option.selected = value;
							// A new adapter makes the grid show the changed selection value.
							optionsView.setAdapter(new FormatAdapter(format.createItems(getContext())));
						}
					});
					// Checked by reference, which works because the choices and the selection come
					// from the same cached list.
					item.setChecked(option.selected == value);
					items.add(item);
				}

				PopoverMenu menu = new PopoverMenu(getContext(),items);
				
				menu.setContentSizeForViewInPopover(menu.getContentSizeForViewInPopover());
				
				ViewGroup chooserView = (ViewGroup)findViewById(R.id.share_format_chooser);
				
				// Anchors the popover to the tapped row inside the chooser's root view.
				menu.showFrom(chooserView, PopoverView.anchorFor(view), 15, true);
			}
		});
		// One row per option
		optionsView.getLayoutParams().height = format.createItems(getContext()).size() * DeviceInfo.dpToPx(50);
	}
	
	public void setShareFormatChooserListener(FormatChooserListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Each attach relabels the bar's left button as Cancel and its right button as Next, and
	 * routes their clicks to the listener.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		ShareFormatChooser view = this;

		CATextButton leftButton = getNavigationController().getNavigationBar().getLeftButton();

		leftButton.setText(Localizer.localize("Cancel"));
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener((v) -> {
			if (view.listener!=null) {
				view.listener.onCancel();
			}
		});
		
		CATextButton rightButton = getNavigationController().getNavigationBar().getRightButton();
		rightButton.setText(Localizer.localize("Next"));
		rightButton.setOnClickListener((v) -> {
			if (view.listener!=null) {
				// createExport reads rows built by showFormats, which has already run for the
				// selected format.
				RenderFormat settings = view.selectedFormat.createExport();
				view.listener.onShare(settings);
			}
		});	
	}
	
	/**
	 * Adapter over one format's FormatOption rows; each cell shows the icon, the title and the
	 * selected choice's title.
	 */
	class FormatAdapter extends BaseAdapter {
		
		private final List formats;
	
		FormatAdapter(List formats) {
			this.formats = formats;
		}

		@Override
		public int getCount() {
			return formats.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row; callers fetch rows through createItems
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			
			// Reuses a recycled cell when one is given and inflates a new one only when none
			// exists.
			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_format_item, null);
			}
			
			FormatOption option = (FormatOption)formats.get(position);
			ImageView icon = (ImageView)view.findViewById(R.id.share_format_icon);
			icon.setImageBitmap(option.icon);
			
			TextView label = (TextView)view.findViewById(R.id.share_format_label);
			label.setText(option.title);
			
			label = (TextView)view.findViewById(R.id.share_format_value);
			label.setText(option.selected.getTitle());
			
			return view;
		}
	}
	
	public interface FormatChooserListener {
		void onShare(RenderFormat settings);
		void onCancel();
	}
}

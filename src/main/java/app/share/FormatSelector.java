/*
 * Lists share formats as selectable items and reports the picked ShareFormat to a listener. Each
 * item's key is the ShareFormat itself, so onItemSelected can cast it straight back.
 */
package app.share;

import android.content.Context;
import android.util.AttributeSet;

import app.core.Localizer;

import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationBaseView;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.ArrayList;
import java.util.List;

class FormatSelector extends ConfigurationBaseView {

	protected FormatSelectionListener listener;
	
	public FormatSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
	
	}

	@Override
	protected String getItemSubtitle(SelectionItem item) {
		return "";
	}

	@Override
	protected void onItemSelected(SelectionItem item) {
		// Selections made before setListener is called are dropped.
		if (listener!=null) {
			listener.onFormatSelected((ShareFormat)item.getKey());
		}
		
	}
	
	/**
	 * Builds one item per format, with title and icon taken from a fresh label, then preselects
	 * the first format; an empty list throws at formats.get(0).
	 */
	public void setFormats(List formats) {
		
		List result = new ArrayList();
		for (Object o : formats) {
			ShareFormat format = (ShareFormat)o;
			SelectionItem item = new SelectionItem(format);
			item.setTitle(Localizer.localizeLabel(format.createLabel().getTitle()));
			item.setIconResId(format.createLabel().getIconResId());
			result.add(item);
		}
		
		setSelectionItems(result);
		setSelectedIdentifier(formats.get(0));
	}
	
	public void setListener(FormatSelectionListener listener) {
		this.listener = listener;
	}
	
	public interface FormatSelectionListener {
		void onFormatSelected(ShareFormat format);
	}
}

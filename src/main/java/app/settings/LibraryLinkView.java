/*
 * Shows the project library's path and a single "Open Library…" action. Tapping it asks the system
 * to view that path as a folder through an app chooser titled with the localized word "Library";
 * no preference is stored and no check mark is shown, since selectedItem is never set.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;

import app.core.Localizer;

import app.project.ProjectStore;

import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

public class LibraryLinkView
    extends OptionPickerView {
  /**
   * Construction
   *
   * @param context The application context.
   * @param attrs   The view attributes.
   */
  public LibraryLinkView(Context context,
                         AttributeSet attrs) {
    super(context,
          attrs);
  }

  /**
   * Open library
   */
  private void openLibrary() {
    String path = ProjectStore.getInstance().getLibraryPath();
    Uri selectedUri = Uri.parse(path);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // The "resource/folder" type lets folder-browsing apps offer themselves in the chooser; the
    // path is parsed as a URI as it is.
    intent.setDataAndType(selectedUri, "resource/folder");
    getContext().startActivity(Intent.createChooser(intent, Localizer.localize("Library")));
  }

  /**
   * Called when an item is selected.
   *
   * @param selectedItem Selected item.
   */
  protected void onItemSelected(SelectionItem selectedItem) {
    // The base handler is not called, so the item never gets a check mark.
    this.openLibrary();
  }

  /**
   * Populate view.
   */
  protected void populate() {
    String path = ProjectStore.getInstance().getLibraryPath();
    SelectionItem openItem = new SelectionItem(Boolean.TRUE);
    openItem.setTitle("Open Library\u2026");
    this.items.add(openItem);

    // The path appears as the card's description text.
    this.description = path;
    super.populate();
  }
}

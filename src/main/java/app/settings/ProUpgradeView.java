package app.settings;

import app.store.StoreManager;

import android.content.Context;
import android.util.AttributeSet;

import app.core.FeedbackHelper;

import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

/**
 * Single-item card whose title reflects purchase state. Tapping it opens help page 15 while a
 * purchase is still needed.
 */
public class ProUpgradeView extends OptionPickerView {
  /**
   * Construction
   *
   * @param context The application context.
   * @param attrs   The view attributes.
   */
  public ProUpgradeView(Context context,
                        AttributeSet attrs) {
    super(context,
          attrs);
  }

  /**
   * Launch pro purchase page if a purchase is still needed.
   */
  private void launchProPurchase() {
    StoreManager payStoreBilling =
        StoreManager.getInstance();
    // Once nothing needs purchasing, taps do nothing.
    if (!payStoreBilling.needsPurchase()) {
      return;
    }

    FeedbackHelper.openHelpPage(getContext(),
                                15);
  }

  /**
   * Called when an item is selected.
   *
   * @param selectedItem Selected item.
   */
  protected void onItemSelected(SelectionItem selectedItem) {
    this.launchProPurchase();
  }

  /**
   * Populate view.
   */
  protected void populate() {
    SelectionItem selectionItem = new SelectionItem(Boolean.TRUE);
    StoreManager payStoreBilling =
        StoreManager.getInstance();
    // The purchase state is read once, during construction. The title is not refreshed if the
    // state changes later.
    if (!payStoreBilling.needsPurchase()) {
      selectionItem.setTitle("Congratulation you have the PRO version of Stop Motion Studio. All features are available now.");
    } else {
      selectionItem.setTitle("Restore purchase");
    }

    // selectedItem stays null, so no check mark is shown.
    this.items.add(selectionItem);

    super.populate();
  }
}

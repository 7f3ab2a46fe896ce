/*
 * Edits the default name for new projects with a single-line text field placed in the card's
 * holder area, replacing the option grid. The field starts with the saved name, or the localized
 * default title if none is saved. Each edit that leaves the field non-empty is passed through
 * WordMasker and saved at once, so there is no separate confirm step.
 */
package app.settings;

import app.core.WordMasker;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;

import app.core.Localizer;
import app.core.PreferenceStore;
import app.core.DeviceInfo;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

public class ProjectNameView extends OptionPickerView {
  /**
   * Construction
   *
   * @param context The application context.
   * @param attrs   The view attributes.
   */
  public ProjectNameView(Context context,
                         AttributeSet attrs) {
    super(context,
          attrs);
  }

  /**
   * Called when an item is selected.
   *
   * @param selectedItem Selected item.
   */
  protected void onItemSelected(SelectionItem selectedItem) {}

  /**
   * Populate view.
   */
  protected void populate() {
    this.preferenceKey = "defaultProjectName";
    String currentProjectName =
        Localizer.localize("My Stop Motion Movie");
    // The localized default is only a fallback for when the preference is missing.
    currentProjectName =
        PreferenceStore.getInstance().getString(this.preferenceKey, currentProjectName);
    ViewGroup holderView =
        (ViewGroup) findViewById(R.id.optionHolderView);
    holderView.setVisibility(VISIBLE);
    FrameLayout frameLayout =
        new FrameLayout(getContext());
    EditText editText =
        new EditText(getContext());
    // The hint shows the same default title when the field is cleared.
    editText.setHint(Localizer.localize("My Stop Motion Movie"));
    editText.setMaxLines(1);
    editText.setSingleLine(true);
    editText.setText(currentProjectName);
    editText.setBackgroundColor(Color.TRANSPARENT);
    editText.setTextColor(Color.WHITE);
    frameLayout.addView(editText);
    editText.setPadding(DeviceInfo.dpToPx(15),
                        DeviceInfo.dpToPx(5),
                        DeviceInfo.dpToPx(15),
                        DeviceInfo.dpToPx(5));
    frameLayout.setPadding(DeviceInfo.dpToPx(20),
                           DeviceInfo.dpToPx(5),
                           DeviceInfo.dpToPx(20),
                           DeviceInfo.dpToPx(5));
    holderView.addView(frameLayout);
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s,
                                    int start,
                                    int count,
                                    int after) {
        // Nothing here
      }

      @Override
      public void onTextChanged(CharSequence s,
                                int start,
                                int before,
                                int count) {
        // Nothing here
      }

      @Override
      public void afterTextChanged(Editable s) {
        String projectName =
            editText.getText().toString();
        // An empty field is not saved, so clearing it keeps the last non-empty name; deleting
        // "Film" letter by letter saves "Fil", "Fi", "F" and then stops.
        if (projectName.isEmpty()) {
          return;
        }

        WordMasker masker =
            new WordMasker(getContext());
        // Masking applies only to the stored copy; the text in the field stays as typed.
        projectName =
            masker.maskWords(projectName);

        // preferenceKey was set at the top of populate, before the listener can fire.
        PreferenceStore.getInstance().putString(preferenceKey, projectName);
      }
    });

    // Hide grid view
    GridView gridView = findViewById(R.id.optionGridView);
    // Hidden because this card has no items to choose from.
    gridView.setVisibility(GONE);
    // Set before super.populate, which reads it to fill the description text.
    this.description = "Customize default settings for new projects.";
    super.populate();
  }
}

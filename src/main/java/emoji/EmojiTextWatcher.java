/*
 * Runs EmojiCompat over the text typed into one EditText. onTextChanged processes only the
 * inserted range once EmojiCompat has loaded. While it is still loading or has not started,
 * onTextChanged instead registers a lazily built callback, which later reprocesses the whole text
 * through processEditText and restores the selection. The enabled flag gates all of this, and
 * setEnabled drops any pending callback and, when turning on, reprocesses the existing text.
 */
package emoji;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class EmojiTextWatcher implements TextWatcher {
    private final EditText editText;
    private final boolean emojiRequired;
    private boolean enabled;
    private EmojiCompat.InitCallback initCallback;
    private int maxEmojiCount = Integer.MAX_VALUE;
    private int replaceStrategy = 0;

    /**
     * Holds the EditText weakly so a pending init callback does not keep the view alive; if the
     * view has been collected, processEditText receives null and does nothing.
     */
    private static class WeakEditTextCallback extends EmojiCompat.InitCallback {
        private final Reference<EditText> editTextRef;

        WeakEditTextCallback(EditText editText) {
            this.editTextRef = new WeakReference(editText);
        }

        @Override
        public void onInitialized() {
            super.onInitialized();
            // Passes state 1 directly, the state processEditText requires, since this callback
            // fires after loading has finished.
            EmojiTextWatcher.processEditText((EditText) this.editTextRef.get(), 1);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    EmojiTextWatcher(EditText editText, boolean emojiRequired) {
        this.editText = editText;
        this.emojiRequired = emojiRequired;
        this.enabled = true;
    }

    /**
     * Built once and then reused, so every registration and unregistration refers to the same
     * callback instance.
     */
    private EmojiCompat.InitCallback getInitCallback() {
        if (this.initCallback == null) {
            this.initCallback = new WeakEditTextCallback(this.editText);
        }
        return this.initCallback;
    }

    // Reprocesses the whole text once EmojiCompat has loaded, keeping the selection.
    static void processEditText(EditText editText, int loadState) {
        // The selection is read before processing and reapplied afterwards through
        // EmojiInputFilter.updateSelection, so the cursor stays where the user left it.
        if (loadState == 1 && editText != null && editText.isAttachedToWindow()) {
            Editable editableText = editText.getEditableText();
            int selectionStart = Selection.getSelectionStart(editableText);
            int selectionEnd = Selection.getSelectionEnd(editableText);
            EmojiCompat.get().process(editableText);
            EmojiInputFilter.updateSelection(editableText, selectionStart, selectionEnd);
        }
    }

    private boolean shouldSkipProcessing() {
        // Example: enabled, emoji not required and EmojiCompat unconfigured gives true, so typing
        // is left untouched.
        return !this.enabled || (!this.emojiRequired && !EmojiCompat.isConfigured());
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            // Unregistering first means a load that finishes after the flag flips does not
            // reprocess text under the old setting.
            if (this.initCallback != null) {
                EmojiCompat.get().unregisterInitCallback(this.initCallback);
            }
            this.enabled = enabled;
            if (this.enabled) {
                processEditText(this.editText, EmojiCompat.get().getLoadState());
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Deletions, where before exceeds count, and non-Spannable text are skipped; inserting 2
        // characters at start 5 processes only the range 5 to 7.
        if (!(this.editText.isInEditMode() || shouldSkipProcessing() || before > count || !(text instanceof Spannable))) {
            int loadState = EmojiCompat.get().getLoadState();
            // States 0 and 3 defer the work to the init callback; any other state apart from 1
            // falls through without processing.
            if (loadState == 0) {
                EmojiCompat.get().registerInitCallback(getInitCallback());
            } else if (loadState == 1) {
                EmojiCompat.get().process((Spannable) text, start, start + count, this.maxEmojiCount, this.replaceStrategy);
            } else if (loadState == 3) {
                EmojiCompat.get().registerInitCallback(getInitCallback());
            }
        }
    }
}

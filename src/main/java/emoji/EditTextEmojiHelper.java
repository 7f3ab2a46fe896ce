/*
 * Attaches emoji handling to an EditText through one delegate built in the constructor and kept
 * for the helper's lifetime. Building that delegate registers an EmojiTextWatcher on the view and
 * installs EmojiEditableFactory. The public methods only forward to the delegate: the two wrap
 * methods put emoji-aware wrappers around the view's key listener and input connection, and
 * setEnabled and isEnabled toggle and read the watcher's flag.
 */
package emoji;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.core.util.Preconditions;

public final class EditTextEmojiHelper {
    private final EditTextHelperDelegate delegate;
    private int emojiCount;
    private int maxEmojiCount;

    abstract static class EditTextHelperDelegate {
        abstract KeyListener wrapKeyListener(KeyListener keyListener);

        abstract boolean isEnabled();

        abstract InputConnection onCreateInputConnection(InputConnection inputConnection, EditorInfo editorInfo);

        abstract void setEnabled(boolean enabled);

        EditTextHelperDelegate() {
        }
    }

    /**
     * Registering the watcher in the constructor means text edits reach
     * EmojiTextWatcher.onTextChanged from the moment the helper exists.
     */
    private static class EnabledEditTextDelegate extends EditTextHelperDelegate {
        private final EditText editText;
        private final EmojiTextWatcher watcher;

        EnabledEditTextDelegate(EditText editText, boolean emojiRequired) {
            this.editText = editText;
            this.watcher = new EmojiTextWatcher(editText, emojiRequired);
            this.editText.addTextChangedListener(this.watcher);
            this.editText.setEditableFactory(EmojiEditableFactory.getInstance());
        }

        @Override
        KeyListener wrapKeyListener(KeyListener keyListener) {
            // A listener that is already wrapped is returned as is, so calling this again never
            // nests one wrapper inside another.
            if (keyListener instanceof EmojiKeyListener) {
                return keyListener;
            }
            // A null listener stays null, so a view without key input is not given one.
            if (keyListener == null) {
                return null;
            }
            // Number-only listeners are left unwrapped.
            if (keyListener instanceof NumberKeyListener) {
                return keyListener;
            }
            return new EmojiKeyListener(keyListener);
        }

        @Override
        InputConnection onCreateInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
            // As with key listeners, an existing wrapper is reused rather than wrapped a second
            // time.
            if (inputConnection instanceof EmojiInputConnection) {
                return inputConnection;
            }
            return new EmojiInputConnection(this.editText, inputConnection, editorInfo);
        }

        @Override
        boolean isEnabled() {
            return this.watcher.isEnabled();
        }

        @Override
        void setEnabled(boolean enabled) {
            this.watcher.setEnabled(enabled);
        }
    }

    public EditTextEmojiHelper(EditText editText, boolean emojiRequired) {
        this.maxEmojiCount = Integer.MAX_VALUE;
        this.emojiCount = 0;
        // Checked before the delegate is built, because the delegate's constructor immediately
        // registers a listener and a factory on editText.
        Preconditions.checkNotNull(editText, "editText cannot be null");
        this.delegate = new EnabledEditTextDelegate(editText, emojiRequired);
    }

    public KeyListener wrapKeyListener(KeyListener keyListener) {
        return this.delegate.wrapKeyListener(keyListener);
    }

    public InputConnection onCreateInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
        // Returning early means the delegate never builds an EmojiInputConnection around a null
        // connection.
        if (inputConnection == null) {
            return null;
        }
        return this.delegate.onCreateInputConnection(inputConnection, editorInfo);
    }

    public void setEnabled(boolean enabled) {
        this.delegate.setEnabled(enabled);
    }

    public boolean isEnabled() {
        return this.delegate.isEnabled();
    }
}

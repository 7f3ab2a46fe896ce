/*
 * Keeps a TextView's input filters and transformation method in step with an emoji on/off flag.
 * With emojiRequired true the constructor picks a delegate that always acts on the flag. Otherwise
 * it picks one that checks EmojiCompat.isConfigured() on every call and, while unconfigured, hands
 * filters and methods back unchanged but still records the flag. The acting delegate adds its own
 * EmojiInputFilter to the filter array or strips every EmojiInputFilter from it, and wraps the
 * transformation method in EmojiTransformationMethod or unwraps it. setEnabled stores the flag and
 * then reapplies both to the view.
 */
package emoji;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

import androidx.core.util.Preconditions;

public final class TextViewEmojiHelper {
    private final TextViewHelperDelegate delegate;

    abstract static class TextViewHelperDelegate {
        abstract InputFilter[] wrapInputFilters(InputFilter[] filters);

        public abstract boolean isEnabled();

        abstract void refreshTransformation(boolean refresh);

        abstract void setEnabled(boolean enabled);

        abstract TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod);

        TextViewHelperDelegate() {
        }
    }

    /**
     * Because configuration is checked on each call rather than once, the same helper starts
     * acting as soon as EmojiCompat becomes configured, and the flag stored in the meantime
     * decides whether the first wrap adds or removes.
     */
    private static class ConditionalTextViewDelegate extends TextViewHelperDelegate {
        private final EnabledTextViewDelegate emojiDelegate;

        ConditionalTextViewDelegate(TextView textView) {
            this.emojiDelegate = new EnabledTextViewDelegate(textView);
        }

        private boolean isEmojiUnavailable() {
            return !EmojiCompat.isConfigured();
        }

        @Override
        InputFilter[] wrapInputFilters(InputFilter[] filters) {
            if (isEmojiUnavailable()) {
                return filters;
            }
            return this.emojiDelegate.wrapInputFilters(filters);
        }

        @Override
        void refreshTransformation(boolean refresh) {
            if (!isEmojiUnavailable()) {
                this.emojiDelegate.refreshTransformation(refresh);
            }
        }

        @Override
        void setEnabled(boolean enabled) {
            // Without a configured EmojiCompat only the flag is stored.
            if (isEmojiUnavailable()) {
                // The view is not touched here, so the stored state only reaches the view when a
                // later wrap or refresh call runs after EmojiCompat is configured.
                this.emojiDelegate.setEnabledFlag(enabled);
            } else {
                this.emojiDelegate.setEnabled(enabled);
            }
        }

        @Override
        public boolean isEnabled() {
            return this.emojiDelegate.isEnabled();
        }

        @Override
        TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
            if (isEmojiUnavailable()) {
                return transformationMethod;
            }
            return this.emojiDelegate.wrapTransformationMethod(transformationMethod);
        }
    }

    /**
     * The filter is created once per delegate, so the identity check in addEmojiFilter can find it
     * again across calls.
     */
    private static class EnabledTextViewDelegate extends TextViewHelperDelegate {
        private final EmojiInputFilter emojiFilter;
        private boolean enabled = true;
        private final TextView textView;

        EnabledTextViewDelegate(TextView textView) {
            this.textView = textView;
            this.emojiFilter = new EmojiInputFilter(textView);
        }

        /**
         * Returns the same array when this delegate's own filter is already present, compared by
         * identity. Otherwise it copies into an array one longer with the filter last, so [a, b]
         * becomes [a, b, emoji]. An EmojiInputFilter belonging to another helper does not count as
         * present.
         */
        private InputFilter[] addEmojiFilter(InputFilter[] filters) {
            int i = 0;
            int length = filters.length;
            while (i < length) {
                if (filters[i] != this.emojiFilter) {
                    i++;
                } else {
                    return filters;
                }
            }
            InputFilter[] newFilters = new InputFilter[(filters.length + 1)];
            System.arraycopy(filters, 0, newFilters, 0, length);
            newFilters[length] = this.emojiFilter;
            return newFilters;
        }

        /**
         * Maps each array index holding an EmojiInputFilter to that filter; any instance counts,
         * not only this delegate's.
         */
        private SparseArray<InputFilter> findEmojiFilters(InputFilter[] filters) {
            SparseArray<InputFilter> sparseArray = new SparseArray(1);
            for (int i = 0; i < filters.length; i++) {
                InputFilter filter = filters[i];
                if (filter instanceof EmojiInputFilter) {
                    sparseArray.put(i, filter);
                }
            }
            return sparseArray;
        }

        /**
         * Copies the other filters, in their original order, into a shorter array, so [a, emoji,
         * b] becomes [a, b]; when none are found the input array itself comes back.
         */
        private InputFilter[] removeEmojiFilters(InputFilter[] filters) {
            SparseArray emojiFilters = findEmojiFilters(filters);
            if (emojiFilters.size() == 0) {
                return filters;
            }
            int length = filters.length;
            InputFilter[] newFilters = new InputFilter[(filters.length - emojiFilters.size())];
            int target = 0;
            for (int source = 0; source < length; source++) {
                if (emojiFilters.indexOfKey(source) < 0) {
                    newFilters[target] = filters[source];
                    target++;
                }
            }
            return newFilters;
        }

        /**
         * Returns the method the wrapper was built around; any other method, including null,
         * passes through unchanged.
         */
        private TransformationMethod unwrapTransformationMethod(TransformationMethod transformationMethod) {
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return ((EmojiTransformationMethod) transformationMethod).getOriginalMethod();
            }
            return transformationMethod;
        }

        /**
         * Rereads the view's current filters so that the array written back follows the current
         * flag.
         */
        private void applyFilters() {
            InputFilter[] filters = this.textView.getFilters();
            this.textView.setFilters(wrapInputFilters(filters));
        }

        private TransformationMethod wrapTransformationMethodIfNeeded(TransformationMethod transformationMethod) {
            // An existing wrapper is returned as is, so wrapping never nests.
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return transformationMethod;
            }
            // Password fields are left untouched.
            if (transformationMethod instanceof PasswordTransformationMethod) {
                return transformationMethod;
            }
            // A null method also reaches this line, because only the two instanceof checks return
            // early.
            return new EmojiTransformationMethod(transformationMethod);
        }

        @Override
        InputFilter[] wrapInputFilters(InputFilter[] filters) {
            if (this.enabled) {
                return addEmojiFilter(filters);
            }
            return removeEmojiFilters(filters);
        }

        @Override
        void refreshTransformation(boolean refresh) {
            // With refresh false nothing happens; with true the view's current transformation
            // method is rewrapped or unwrapped by the current flag.
            if (refresh) {
                updateTransformation();
            }
        }

        @Override
        void setEnabled(boolean enabled) {
            // The flag is set first because updateTransformation and applyFilters both read it
            // through the wrap methods; setting it afterwards would reapply the old state.
            this.enabled = enabled;
            updateTransformation();
            applyFilters();
        }

        @Override
        TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
            if (this.enabled) {
                return wrapTransformationMethodIfNeeded(transformationMethod);
            }
            return unwrapTransformationMethod(transformationMethod);
        }

        /**
         * Stores the flag without touching the view; ConditionalTextViewDelegate uses this while
         * EmojiCompat is unconfigured.
         */
        void setEnabledFlag(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Read, wrap or unwrap by the flag, then write back; with the flag off, an
         * EmojiTransformationMethod is replaced by the method it wraps.
         */
        void updateTransformation() {
            TransformationMethod transformationMethod = this.textView.getTransformationMethod();
            transformationMethod = wrapTransformationMethod(transformationMethod);
            this.textView.setTransformationMethod(transformationMethod);
        }

        @Override
        public boolean isEnabled() {
            return this.enabled;
        }
    }

    public TextViewEmojiHelper(TextView textView, boolean emojiRequired) {
        Preconditions.checkNotNull(textView, "textView cannot be null");
        // Without the requirement, emoji work depends on EmojiCompat being configured at the time
        // of each call.
        if (!emojiRequired) {
            this.delegate = new ConditionalTextViewDelegate(textView);
        } else {
            this.delegate = new EnabledTextViewDelegate(textView);
        }
    }

    public InputFilter[] wrapInputFilters(InputFilter[] filters) {
        return this.delegate.wrapInputFilters(filters);
    }

    public void refreshTransformation(boolean refresh) {
        this.delegate.refreshTransformation(refresh);
    }

    public void setEnabled(boolean enabled) {
        this.delegate.setEnabled(enabled);
    }

    public boolean isEnabled() {
        return this.delegate.isEnabled();
    }

    public TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        return this.delegate.wrapTransformationMethod(transformationMethod);
    }
}

package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalizerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Localizer.context = context;
        Localizer.init();
    }

    @Test
    public void looksUpResourceNamesAndFallsBackToTheKey() {
        assertEquals(context.getString(R.string.app_name), Localizer.localize("app_name"));
        assertEquals("Delete all frames?", Localizer.translate("Delete all frames?"));
        assertEquals("no_such_string_name", Localizer.localize("no_such_string_name"));
        assertNull(Localizer.localize(null));
    }

    @Test
    public void iosPlaceholdersFormatAsJavaArguments() {
        assertEquals("Undo 'Cut'", String.format(Localizer.localized("Undo '%@'"), "Cut"));
        assertEquals("b of a", String.format(Localizer.localize("%2$@ of %1$@"), "a", "b"));
    }

    @Test
    public void localizeViewsTranslatesNestedLabels() {
        LinearLayout root = new LinearLayout(context);
        LinearLayout inner = new LinearLayout(context);
        TextView label = new TextView(context);
        label.setText("app_name");
        Button button = new Button(context);
        button.setText("Continue");
        inner.addView(label);
        root.addView(inner);
        root.addView(button);
        Localizer.localizeViews(root);
        assertEquals(context.getString(R.string.app_name), label.getText().toString());
        assertEquals("Continue", button.getText().toString());
    }
}

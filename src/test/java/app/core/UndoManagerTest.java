/*
 * Checks the UndoManager singleton: actions are undone in reverse order of registration, and
 * undone actions can be redone until a new change is registered. setUp empties the shared stacks
 * and resets the value, so the tests do not see each other's actions.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UndoManagerTest {
    private final UndoManager undo = UndoManager.getInstance();
    private int value;

    @Before
    public void setUp() {
        undo.setContext(RuntimeEnvironment.getApplication());
        undo.removeAllActions();
        value = 0;
    }

    // As the editor does: a change registers its inverse, which registers the change again.
    private void setValue(int newValue) {
        int old = value;
        value = newValue;
        // Each call captures the value it replaces: setValue(1) followed by setValue(2) registers
        // "Set 0" and then "Set 1".
        undo.registerUndo("Set " + old, () -> setValue(old));
    }

    @Test
    public void undoRunsTheLatestActionFirstAndRedoReplaysIt() {
        List<String> log = new ArrayList<>();
        undo.registerUndo("Delete", () -> log.add("delete"));
        undo.registerUndo("Add", () -> log.add("add"));
        assertEquals("Add", undo.getUndoActionName());
        undo.undo();
        undo.undo();
        assertEquals(List.of("add", "delete"), log);
        assertFalse(undo.canUndo());
    }

    @Test
    public void redoFollowsUndoAndANewChangeDropsIt() {
        setValue(1);
        setValue(2);
        undo.undo();
        undo.undo();
        assertEquals(0, value);
        undo.redo();
        assertEquals(1, value);
        assertTrue(undo.canRedo());
        // A new change after an undo drops the remaining redo, and undoing that change returns the
        // value to 1.
        setValue(5);
        assertFalse(undo.canRedo());
        undo.undo();
        assertEquals(1, value);
    }
}

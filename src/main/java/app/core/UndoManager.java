package app.core;

import android.content.Context;

import java.util.Stack;

/**
 * Singleton undo and redo stacks of named Runnables; notifications use the context last given to
 * setContext, which is null until it is called.
 */
public class UndoManager {

    /**
     * Let registerUndoWithName tell whether it is called from an action run by undo or redo.
     */
    private static boolean isUndoing = false;
    private static boolean isRedoing = false;
    private static UndoManager instance;
    private Context context;

    private Stack undoStack;
    private Stack redoStack;

    private UndoManager() {
        undoStack = new Stack();
        redoStack = new Stack();
    }

    private Context getContext(){
        return this.context;
    }

    public static UndoManager getInstance() {
        if (instance == null) {
            instance = new UndoManager();
        }
        return instance;
    }

    /**
     * Checks if this is possible to redo.
     *
     * @return true if is possible to redo, or false in other case.
     */
    public boolean canRedo() {
        return redoStack.size() > 0;
    }

    /**
     * Checks if this is possible to undo.
     *
     * @return true if is possible to undo, or false in other case.
     */
    public boolean canUndo() {
        return undoStack.size() > 0;

    }

    /**
     * Returns the undo action name.
     *
     * @return The undo action name.
     */
    public String getUndoActionName() {
        // Stack.peek throws EmptyStackException on an empty stack, so check canUndo first.
        UndoAction u = (UndoAction) this.undoStack.peek();
        return u.name;
    }

    /**
     * Register undo action.
     *
     * @param undoAction The undo action to register.
     */
    public void registerUndo(Runnable undoAction) {
        // The action has no name, and getUndoActionName returns null for it.
        registerUndoWithName(null, undoAction);
    }

    public void registerUndo(String undoActionName, Runnable undoAction) {
        registerUndoWithName(undoActionName, undoAction);
    }

    /**
     * Register undo action with a name.
     *
     * @param undoActionName The name of the undo action.
     * @param undoAction     The undo action to register.
     */
    public void registerUndoWithName(String undoActionName, Runnable undoAction) {
        UndoAction u = new UndoAction();
        u.action = undoAction;
        u.name = undoActionName;
        // An undo action that registers its own inverse puts it on the redo stack, and a redo puts
        // it back on the undo stack. Only a new change clears the redo stack.
        if (isUndoing) {
            this.redoStack.push(u);
        } else if (isRedoing) {
            this.undoStack.push(u);
        } else {
            this.undoStack.push(u);
            this.redoStack.clear();

            LocalBroadcaster.send(this.getContext(), "CAUndoManagerWillCloseUndoGroupNotification");
        }

    }

    /**
     * Redoes an undo action.
     */
    public void redo() {
        // Ignores calls made from inside a running undo or redo action.
        if (isUndoing || isRedoing) {
            return;
        }
        if (this.canRedo() == false) {
            return;
        }
        isRedoing = true;
        UndoAction r = (UndoAction) redoStack.pop();
        r.action.run();
        isRedoing = false;
        LocalBroadcaster.send(this.getContext(), "CAUndoManagerDidRedoChangeNotification");
    }

    /**
     * Clears the undo stack.
     */
    public void clearUndoStack() {
        this.undoStack.clear();
        this.redoStack.clear();

        LocalBroadcaster.send(this.getContext(), "CAUndoManagerWillCloseUndoGroupNotification");
    }

    public void removeAllActions() {
        clearUndoStack();
    }

    /**
     * Sets the activity context
     *
     * @param context context
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Undoes an undo action.
     */
    public void undo() {
        // Ignores calls made from inside a running undo or redo action.
        if (isUndoing || isRedoing) {
            return;
        }
        if (this.canUndo() == false) {
            return;
        }
        isUndoing = true;
        UndoAction u = (UndoAction) this.undoStack.pop();
        u.action.run();
        isUndoing = false;

        LocalBroadcaster.send(this.getContext(), "CAUndoManagerDidUndoChangeNotification");
    }

    private class UndoAction {
        public String name;
        public Runnable action;
    }

}

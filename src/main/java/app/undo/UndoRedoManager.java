package app.undo;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The undo and redo history of the shared page in a live meet. An undone step can be redone until
 * a new step is taken; nothing in this tree records a step yet, so both find an empty history.
 */
public final class UndoRedoManager {
    private static final UndoRedoManager INSTANCE = new UndoRedoManager();

    /** A step: how to take it back and how to take it again. */
    private static final class Step {
        final Runnable undo;
        final Runnable redo;

        Step(Runnable undo, Runnable redo) {
            this.undo = undo;
            this.redo = redo;
        }
    }

    private final Deque<Step> done = new ArrayDeque<>();
    private final Deque<Step> undone = new ArrayDeque<>();

    private UndoRedoManager() {
    }

    public static UndoRedoManager getInstance() {
        return INSTANCE;
    }

    public void undo() {
        Step step = done.poll();
        if (step != null) {
            step.undo.run();
            undone.push(step);
        }
    }

    public void redo() {
        Step step = undone.poll();
        if (step != null) {
            step.redo.run();
            done.push(step);
        }
    }
}

package app.annotation;

import android.content.Context;

import java.util.List;

/**
 * ToolRepository is to get or save annotation tools's selection.
 */
public interface ToolsRepository {
    /**
     * Must run before saveTools; release drops the context again.
     */
    void attach(Context context);

    void release();

    List<ToolItem> loadTools();

    void saveTools(List<ToolItem> tools);
}

package com.velsadex.slib.widget;

/**
 * A control that can slide out of sight toward one side of its parent and slide back.
 */
public interface SSidePanelInterface {
    /**
     * START and END follow the layout direction.
     */
    enum HideDirection {
        START,
        END,
    }

    void show();

    void hide(HideDirection direction);
}

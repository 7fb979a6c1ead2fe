/*
 * Holds the one ActionListener that edit actions go through, shared app-wide by a holder-class
 * singleton created on first use. Each setEditManager call replaces the listener with a new
 * ActionListenerImpl around the given SXEditManager. Until one is called, getListener returns
 * null.
 */
package com.quaveren.jijian.edit.manager;

import com.quaveren.jijian.edit.listener.ActionListener;
import com.quaveren.jijian.homepage.data.DraftData;
import com.quaveren.sxedit.SXEditManager;

public class ActionManager {
    private ActionListener listener;

    private ActionManager() {
    }

    public void setEditManager(SXEditManager manager) {
        listener = new ActionListenerImpl(manager);
    }

    public void setEditManager(SXEditManager manager, DraftData draftData) {
        listener = new ActionListenerImpl(manager, draftData);
    }

    public ActionListener getListener() {
        return listener;
    }

    public static ActionManager getInstance() {
        return ActionManager.InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static ActionManager instance = new ActionManager();
    }
}

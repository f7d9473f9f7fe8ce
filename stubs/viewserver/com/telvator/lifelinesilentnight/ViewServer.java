// Stand-in for ViewServer, the debugging aid that serves an app's windows to view inspectors: it keeps the windows and the focused one.
package com.telvator.lifelinesilentnight;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ViewServer {
    private static final ViewServer INSTANCE = new ViewServer();

    final List<Activity> windows = new ArrayList<>();
    Activity focusedWindow;

    public static ViewServer get(Context context) {
        return INSTANCE;
    }

    public void addWindow(Activity activity) {
        windows.add(activity);
    }

    public void removeWindow(Activity activity) {
        windows.remove(activity);
        if (focusedWindow == activity) {
            focusedWindow = null;
        }
    }

    public void setFocusedWindow(Activity activity) {
        focusedWindow = activity;
    }
}

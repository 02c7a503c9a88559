// Stand-in for eventbus-activity-scope (me.yokeyword.eventbusactivityscope) in this project: one
// greenrobot EventBus per activity, created on first use and dropped once the activity is destroyed.
package me.yokeyword.eventbusactivityscope;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

public class EventBusActivityScope {

    private static final Map<Activity, EventBus> buses = new HashMap<>();
    private static Application watched;

    public static EventBus getDefault(Activity activity) {
        if (activity.getApplication() != watched) {
            watched = activity.getApplication();
            activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityDestroyed(final Activity destroyed) {
                    // Posted, so fragments still unregistering during this destroy find the same bus.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            buses.remove(destroyed);
                        }
                    });
                }

                @Override
                public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity a) {
                }

                @Override
                public void onActivityResumed(Activity a) {
                }

                @Override
                public void onActivityPaused(Activity a) {
                }

                @Override
                public void onActivityStopped(Activity a) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity a, Bundle outState) {
                }
            });
        }
        EventBus bus = buses.get(activity);
        if (bus == null) {
            bus = new EventBus();
            buses.put(activity, bus);
        }
        return bus;
    }
}

/*
 * The app's event bus. j() registers an object's @rh0 methods, l() unregisters it, and post()
 * delivers an event to every registered method whose parameter accepts it: at once on the posting
 * thread, or through the main looper for ThreadMode.MAIN when posted from another thread.
 */
package androidx.base;

import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.ThreadMode;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class cl {
    private static final cl INSTANCE = new cl();

    public final List<Object> subscribers = new CopyOnWriteArrayList<>();

    public static cl b() {
        return INSTANCE;
    }

    public void j(Object subscriber) {
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public void l(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(Object event) {
        for (Object subscriber : subscribers) {
            for (Method method : subscriber.getClass().getMethods()) {
                rh0 mark = method.getAnnotation(rh0.class);
                if (mark == null || method.getParameterTypes().length != 1
                        || !method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                if (mark.threadMode() == ThreadMode.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
                    new Handler(Looper.getMainLooper()).post(() -> deliver(subscriber, method, event));
                } else {
                    deliver(subscriber, method, event);
                }
            }
        }
    }

    private void deliver(Object subscriber, Method method, Object event) {
        if (!subscribers.contains(subscriber)) {
            return;
        }
        try {
            method.invoke(subscriber, event);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}

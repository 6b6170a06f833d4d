/*
 * Marks a method that cl delivers events to; its one parameter names the event type, and
 * threadMode says on which thread it runs.
 */
package androidx.base;

import org.greenrobot.eventbus.ThreadMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface rh0 {
    ThreadMode threadMode() default ThreadMode.POSTING;
}

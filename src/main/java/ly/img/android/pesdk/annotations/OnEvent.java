package ly.img.android.pesdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that is called on the named events. The calls are made by the class's
 * hand-written {@code $Class_EventAccessor}; this annotation documents them.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface OnEvent {

    /**
     * @return the event names, "Class.EVENT"
     */
    String[] value() default {};

    /**
     * @return true to replay the call at registration for events that were already dispatched
     */
    boolean doInitCall() default true;

    /**
     * @return true to skip the call for events dispatched by a revert
     */
    boolean ignoreReverts() default false;

    /**
     * @return delay in milliseconds; calls within the delay are merged into one
     */
    int triggerDelay() default 0;
}

/*
 * Static helpers shared across the library: a logging wrapper that tags each line with the calling
 * class and method, JSONObject text reads that tolerate null, and fade animations that report
 * their end. Log finds its caller in a fresh stack trace, so each public logging method must call
 * log directly. The fade helpers build an AlphaAnimation, attach a listener and start it on the
 * view; the listener's onAnimationEnd runs the callback.
 */
package com.miravo.library.utility;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import org.json.JSONObject;

public final class General {

    private General() { }

    /** android.util.Log with the calling class as tag and the calling method opening the message. */
    public static final class Log {

        private Log() { }

        public static void v() { log(android.util.Log.VERBOSE, null); }

        public static void v(String message) { log(android.util.Log.VERBOSE, message); }

        public static void d(String message) { log(android.util.Log.DEBUG, message); }

        public static void i(String message) { log(android.util.Log.INFO, message); }

        public static void w(String message) { log(android.util.Log.WARN, message); }

        private static void log(int priority, String message) {
            // [0] is this method, [1] the public one, [2] its caller.
            StackTraceElement caller = new Throwable().getStackTrace()[2];
            // Index 2 holds only because every public method calls log directly; an extra wrapper
            // level would tag the wrong frame.
            String className = caller.getClassName();
            // The tag is the simple class name, so com.miravo.library.LocalModel gives LocalModel;
            // the message is the method name, plus ": " and the text when one is given.
            android.util.Log.println(priority, className.substring(className.lastIndexOf('.') + 1),
                    caller.getMethodName() + (message == null ? "" : ": " + message));
        }
    }

    public interface IFadeViewCallback {
        void onFadeViewInEnd(View view);
        void onFadeViewOutEnd(View view);
    }

    // No Log.v here: called for every field of every clip.
    public static String getText(JSONObject jsonObject, String key) {
        return getText(jsonObject, key, "");
    }

    /** The value's text; objects, arrays and booleans come back as their JSON text. */
    public static String getText(JSONObject jsonObject, String key, String defaultValue) {
        // isNull is true for both a missing key and JSON null, so both return the default.
        if (jsonObject == null || key == null || jsonObject.isNull(key)) {
            return defaultValue;
        }
        // String.valueOf of the raw value: the number 3 gives "3", and a nested object gives its
        // JSON text.
        return String.valueOf(jsonObject.opt(key));
    }

    public static void fadeViewOut(final IFadeViewCallback callback, final View view, float toAlpha, long duration, boolean fillAfter) {
        try { Log.v(); } catch (Exception e) { }
        // Always starts from full opacity, whatever alpha the view is currently drawn at.
        fade(view, 1.0f, toAlpha, duration, fillAfter, new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onFadeViewOutEnd(view);
            }
        });
    }

    public static void fadeViewIn(final IFadeViewCallback callback, final View view, long duration, boolean fillAfter) {
        try { Log.v(); } catch (Exception e) { }
        fade(view, 0.0f, 1.0f, duration, fillAfter, new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onFadeViewInEnd(view);
            }
        });
    }

    private static void fade(View view, float fromAlpha, float toAlpha, long duration, boolean fillAfter, final Runnable onEnd) {
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(duration);
        // When fillAfter is true, the final alpha stays after the animation ends; when it is
        // false, the view is drawn as before.
        animation.setFillAfter(fillAfter);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) { }

            @Override
            public void onAnimationEnd(Animation a) { onEnd.run(); }

            @Override
            public void onAnimationRepeat(Animation a) { }
        });
        view.startAnimation(animation);
    }
}

/*
 * Static front for crash logs and analytics that forwards to Crashlytics, Answers and Firebase
 * Analytics only when the matching flag in App is set. Every method that checks a flag calls
 * App.getInstance(), so it needs App.onCreate to have run. Each analytics event goes to both
 * Answers and Firebase with the tag under the key "TAG". logUiEvent and logErrorWithException are
 * built on logCrashlytics and logException, so they follow the crash-reporting flag.
 */
package de.brivavel.android.wolmanager.util;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.brivavel.android.wolmanager.App;

public class Logger {

    public static void logAnalyticsEvent(String tag, String event) {
        if (App.getInstance().getAnalyticsEnabled()) {
            try {
                // Any exception from Answers is swallowed so that it cannot stop the Firebase
                // event below from being logged.
                Answers.getInstance()
                        .logCustom(new CustomEvent(event)
                                .putCustomAttribute("TAG", tag));
            } catch (Exception e) {
                /** never mind */
            }
            Bundle bundle = new Bundle();
            bundle.putString("TAG", tag);
            FirebaseAnalytics.getInstance(App.getInstance()).logEvent(event, bundle);
        }
    }

    public static void logAnalyticsEventWithAttribute(
            String tag, String event, String key, String value
    ) {
        if (App.getInstance().getAnalyticsEnabled()) {
            try {
                Answers.getInstance()
                        .logCustom(new CustomEvent(event)
                                .putCustomAttribute("TAG", tag)
                                .putCustomAttribute(key, value));
            } catch (Exception e) {
                /** never mind */
            }
            Bundle bundle = new Bundle();
            // The Bundle is a key map, so if key equals "TAG" the later putString of the tag
            // replaces the value.
            bundle.putString(key, value);
            bundle.putString("TAG", tag);
            FirebaseAnalytics.getInstance(App.getInstance()).logEvent(event, bundle);
        }
    }

    public static void logAnalyticsEventWithIntAttribute(String tag, String event, String key, int value) {
        if (App.getInstance().getAnalyticsEnabled()) {
            try {
                Answers.getInstance()
                        .logCustom(new CustomEvent(event)
                                .putCustomAttribute("TAG", tag)
                                .putCustomAttribute(key, value));
            } catch (Exception e) {
                /** never mind */
            }
            Bundle bundle = new Bundle();
            // putInt keeps the value numeric in the Firebase event instead of turning it into a
            // string.
            bundle.putInt(key, value);
            bundle.putString("TAG", tag);
            FirebaseAnalytics.getInstance(App.getInstance()).logEvent(event, bundle);
        }
    }

    /**
     * The tag is not used; only the throwable is sent.
     */
    public static void logException(String tag, Throwable throwable) {
        if (App.getInstance().getCrashlyticsEnabled()) {
            Crashlytics.logException(throwable);
        }
    }

    public static void logVerbose(String tag, String message) {
    }

    public static void logDebug(String tag, String message) {
    }

    public static void logInfo(String tag, String message) {
    }

    public static void logNotice(String tag, String message) {
    }

    public static void logWarning(String tag, String message) {
    }

    /**
     * Messages are sent as "tag: message", for example DeleteTask with "delete group" becomes
     * "DeleteTask: delete group".
     */
    public static void logCrashlytics(String tag, String message) {
        if (App.getInstance().getCrashlyticsEnabled()) {
            Crashlytics.log(tag + ": " + message);
        }
    }

    /**
     * The result reads "tag: UI: message", so UI events can be told apart in the crash log.
     */
    public static void logUiEvent(String tag, String message) {
        logCrashlytics(tag, "UI: " + message);
    }

    /**
     * The message is logged first, so in the Crashlytics log it comes before the recorded
     * exception; both calls are skipped when crash reporting is off.
     */
    public static void logErrorWithException(String tag, String message, Throwable throwable) {
        logCrashlytics(tag, message);
        logException(tag, throwable);
    }

    public static void logWarningWithException(String tag, String message, Throwable throwable) {
    }

}

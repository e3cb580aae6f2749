package de.brivavel.android.wolmanager;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brivavel.android.wolmanager.ui.MainActivity;
import de.brivavel.android.wolmanager.ui.device.DeviceListFragment;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * What the tests and the launcher read off the screen, and the wait for the app's background
 * tasks, whose results come back through the main looper.
 */
public final class Screen {

    /**
     * Launches ui.MainActivity as the launcher does and waits until its device list has loaded.
     */
    public static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        waitFor(() -> deviceList(activity) != null && deviceList(activity).getDeviceAdapter() != null, 10);
        return activity;
    }

    /**
     * The device list fragment that the activity shows, or null.
     */
    public static DeviceListFragment deviceList(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DeviceListFragment && fragment.getView() != null) {
                return (DeviceListFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Lets the main looper and its clock run until the condition holds; fails after the timeout.
     */
    public static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + seconds + " s");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /**
     * The texts of the shown views under root, in layout order.
     */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The texts of the dialog shown last, or null when none shows.
     */
    public static List<String> dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : texts(dialog.getWindow().getDecorView());
    }
}

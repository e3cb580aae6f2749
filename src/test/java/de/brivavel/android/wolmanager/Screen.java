/*
 * Helpers shared by the Robolectric tests and Launcher for driving the app and reading its screen.
 * start builds MainActivity and polls through waitFor until the device list fragment has an
 * adapter. The app finishes its work on background threads and posts results to the main looper,
 * so tests must wait with waitFor rather than a single idle call. Lists are read by forcing a
 * fixed 480x800 layout in holder, which makes row holders exist without a real window. texts walks
 * the visible view tree to report what the screen shows.
 */
package de.brivavel.android.wolmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import de.brivavel.android.wolmanager.ui.MainActivity;
import de.brivavel.android.wolmanager.ui.device.AddDeviceActivity;
import de.brivavel.android.wolmanager.ui.device.DeviceListFragment;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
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
        // Uses the same action and category the home screen's launcher sends, so the activity
        // takes its normal start path.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Starts ui.MainActivity with the intent and waits until its device list has loaded.
     */
    public static MainActivity start(Intent intent) throws Exception {
        // wake packets and vendor lookups go to this machine only
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putString("ip_broadcast", "127.0.0.1")
                .putString("vendor_api_url", "http://127.0.0.1:8080")
                .commit();
        // setup runs create, start, post-create, resume and visible, so the fragments exist, but
        // their data still loads asynchronously.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Having an adapter on the fragment marks the list as loaded; if that does not happen
        // within 10 s, an AssertionError is thrown.
        waitFor(() -> deviceList(activity) != null && deviceList(activity).getDeviceAdapter() != null, 10);
        return activity;
    }

    /**
     * The device list fragment that the activity shows, or null.
     */
    public static DeviceListFragment deviceList(MainActivity activity) {
        return list(activity, DeviceListFragment.class);
    }

    /**
     * The list fragment of the type that the activity shows, or null.
     */
    public static <T extends Fragment> T list(MainActivity activity, Class<T> type) {
        // Skips fragments whose view has not been created yet, and returns the first match in the
        // fragment manager's order.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /**
     * The rows of a list that shows on screen.
     */
    public static RecyclerView rows(Fragment list) {
        // Assumes the fragment's root view is the RecyclerView itself; any other root throws
        // ClassCastException.
        return (RecyclerView) list.getView();
    }

    /**
     * The texts of the list's row at index, laid out as the screen shows it.
     */
    public static List<String> row(RecyclerView list, int index) {
        return texts(holder(list, index).itemView);
    }

    /**
     * Long-presses the row at index and picks the option of the dialog that opens.
     */
    public static void longPress(RecyclerView list, int index, int option) {
        // The long click opens an item dialog; clickOnItem picks by position in that dialog's item
        // list, so option is zero-based.
        holder(list, index).itemView.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    /**
     * The row's holder, once the list is laid out for its current items.
     */
    public static RecyclerView.ViewHolder holder(RecyclerView list, int index) {
        // Without a measure and layout pass the RecyclerView binds no rows and
        // findViewHolderForAdapterPosition returns null. Rows that do not fit in the 800 px height
        // still return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index);
    }

    /**
     * Types the device's fields into the add-device form.
     */
    public static void fill(AddDeviceActivity form, String name, String ip, String mac, String port) {
        ((EditText) form.findViewById(R.id.input_name)).setText(name);
        ((EditText) form.findViewById(R.id.input_ip)).setText(ip);
        ((EditText) form.findViewById(R.id.input_mac)).setText(mac);
        ((EditText) form.findViewById(R.id.input_port)).setText(port);
    }

    /**
     * Lets the main looper and its clock run until the condition holds; fails after the timeout.
     */
    public static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        // The multiplication is done in long, so large timeouts cannot overflow int; for example,
        // 30 gives an end 30000 ms from now.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + seconds + " s");
            }
            // Each round runs main-looper tasks due within the next 100 ms of looper time, then
            // sleeps 20 ms so background threads can progress before the condition is checked
            // again.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // A final idle once the condition holds runs tasks that are already queued, before the
        // caller asserts.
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
        // A view that is not VISIBLE is skipped together with its whole subtree, and this includes
        // root itself.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are dropped, so a blank field adds nothing. EditTexts are TextViews, so
        // typed input is collected too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // An AdapterView is read through its adapter's items via String.valueOf, not through its
        // child views. Items scrolled out of view are therefore included, and a null item appears
        // as "null".
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                texts.add(String.valueOf(adapter.getItem(i)));
            }
        } else if (view instanceof ViewGroup) {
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
        // Returns null for a dismissed dialog as well as for none; otherwise the decor view yields
        // the title, message, list items and button labels in layout order.
        return dialog == null || !dialog.isShowing() ? null : texts(dialog.getWindow().getDecorView());
    }
}

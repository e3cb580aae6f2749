/*
 * Launches the app through Screen.start, which first points wake packets and vendor lookups at
 * this machine and then waits for the device list. It then prints the visible texts of the
 * toolbar, tab strip, main container and topmost dialog, so a launch can be inspected without any
 * assertion deciding the outcome.
 */
package de.brivavel.android.wolmanager;

import de.brivavel.android.wolmanager.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): does the host's part, launching the app as Android does (App, then
 * the launcher ui.MainActivity) under Robolectric, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Screen.start();
        System.out.println("toolbar: " + Screen.texts(activity.findViewById(R.id.toolbar)));
        System.out.println("tabs: " + Screen.texts(activity.findViewById(R.id.tabs)));
        System.out.println("list: " + Screen.texts(activity.findViewById(R.id.container)));
        // Prints null when no dialog is showing, because Screen.dialog returns null for a
        // dismissed dialog as well as for none.
        System.out.println("dialog: " + Screen.dialog());
    }
}

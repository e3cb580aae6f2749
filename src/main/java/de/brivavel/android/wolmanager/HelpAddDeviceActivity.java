/*
 * Reuses the help screen; the constructor swaps text before onCreate reads it.
 */
package de.brivavel.android.wolmanager;

/**
 * Shows the help for the add-device screen.
 */
public class HelpAddDeviceActivity extends HelpMainActivity {
	public HelpAddDeviceActivity() {
		text = R.string.help_add_device;
	}
}

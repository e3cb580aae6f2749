/*
 * Reuses the help screen; text is set here, before onCreate displays it.
 */
package de.brivavel.android.wolmanager;

/**
 * Shows the help for the add-timer screen.
 */
public class HelpAddTimerActivity extends HelpMainActivity {
	public HelpAddTimerActivity() {
		text = R.string.help_add_timer;
	}
}

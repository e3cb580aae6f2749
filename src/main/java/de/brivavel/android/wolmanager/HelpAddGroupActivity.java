/*
 * Reuses the help screen; the constructor sets text before onCreate shows it.
 */
package de.brivavel.android.wolmanager;

/**
 * Shows the help for the add-group screen.
 */
public class HelpAddGroupActivity extends HelpMainActivity {
	public HelpAddGroupActivity() {
		text = R.string.help_add_group;
	}
}

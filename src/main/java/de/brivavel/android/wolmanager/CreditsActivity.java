/*
 * Reuses the help screen, setting text before onCreate displays it.
 */
package de.brivavel.android.wolmanager;

/**
 * Shows the credits.
 */
public class CreditsActivity extends HelpMainActivity {
	public CreditsActivity() {
		text = R.string.credits_text;
	}
}

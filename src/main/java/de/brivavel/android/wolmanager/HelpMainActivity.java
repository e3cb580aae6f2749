/*
 * Displays one string resource in the help layout; subclasses change only the protected text
 * field, which their constructors set before Android calls onCreate.
 */
package de.brivavel.android.wolmanager;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the help for the main screen. The other help screens and the credits are this screen with
 * another text.
 */
public class HelpMainActivity extends Activity {
	/** The string resource this screen shows. */
	protected int text = R.string.help_main;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, otherwise findViewById finds no help_text view to fill.
		setContentView(R.layout.help);
		((TextView) findViewById(R.id.help_text)).setText(text);
	}
}

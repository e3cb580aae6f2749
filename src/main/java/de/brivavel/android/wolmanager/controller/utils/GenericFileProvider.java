/*
 * Subclasses FileProvider without adding anything, so all behavior is inherited.
 */
package de.brivavel.android.wolmanager.controller.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}

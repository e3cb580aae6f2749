/*
 * Immutable message telling subscribers whether a JSON import succeeded; a null argument would
 * fail when it is unboxed into the primitive field.
 */
package de.brivavel.android.wolmanager.tasks;

public class ImportResultEvent {
  private final boolean jsonImportSuccessful;

  ImportResultEvent(Boolean jsonImportSuccessful) {
    this.jsonImportSuccessful = jsonImportSuccessful;
  }

  public boolean isJsonImportSuccessful() {
    return jsonImportSuccessful;
  }

}

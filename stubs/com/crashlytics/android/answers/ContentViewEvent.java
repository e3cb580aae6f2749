/*
 * Keeps all fields in one insertion-ordered map, so a custom key named contentName overwrites that
 * field.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for an Answers content view event: its fields, which Answers logs.
 */
public class ContentViewEvent {
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public ContentViewEvent putContentName(String name) {
        attributes.put("contentName", name);
        return this;
    }

    public ContentViewEvent putContentId(String id) {
        attributes.put("contentId", id);
        return this;
    }

    public ContentViewEvent putContentType(String type) {
        attributes.put("contentType", type);
        return this;
    }

    public ContentViewEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return "ContentView " + attributes;
    }
}

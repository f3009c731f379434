/*
 * The base of every config section wrapper.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * One section of the site's config reply; a key it lacks reads as null.
 */
class JsonPart {
    final JSONObject json;

    JsonPart(JSONObject json) {
        this.json = json;
    }

    String text(String key) {
        // isNull is true both for a missing key and for JSON null, so neither becomes the text
        // "null"; numbers come back as their text.
        return json.isNull(key) ? null : json.optString(key);
    }
}

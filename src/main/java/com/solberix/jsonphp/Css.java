/*
 * Wraps the css section; JsonPhp.getCss returns null instead of this wrapper when the section is
 * absent.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * The colours of the site's own chat pages.
 */
public class Css extends JsonPart {

    Css(JSONObject json) {
        super(json);
    }

    public String getTabTitleBackground() {
        return text("tab_title_background");
    }
}

/*
 * Reads the config section. JsonPhp.getConfig passes an empty object when that section is missing,
 * so both getters then return null instead of failing.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * The site's chat settings: the transport that carries typing notices and read ticks
 * ("cometservice" or "cometservice-selfhosted"), and whether typing notices are on ("1").
 */
public class Config extends JsonPart {

    Config(JSONObject json) {
        super(json);
    }

    public String getTRANSPORT() {
        return text("TRANSPORT");
    }

    public String gettypingEnabled() {
        return text("typingEnabled");
    }
}

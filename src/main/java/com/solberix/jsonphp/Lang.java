/*
 * Wraps the lang section, split into the mobile, block and chatrooms sub-sections. Section accepts
 * a null object and uses an empty one instead, so getMobile and getChatrooms always return a
 * wrapper. getBlock returns null, so callers can tell its sub-section is absent. Each Section
 * getter reads the key spelled by its own number and returns null when that key is missing.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * The site's language strings, in sections whose keys are numbers.
 */
public class Lang extends JsonPart {

    Lang(JSONObject json) {
        super(json);
    }

    public Section getMobile() {
        return new Section(json.optJSONObject("mobile"));
    }

    /** The strings of blocking users; null when the site has none. */
    public Section getBlock() {
        return json.optJSONObject("block") == null ? null : new Section(json.optJSONObject("block"));
    }

    public Section getChatrooms() {
        return new Section(json.optJSONObject("chatrooms"));
    }

    public static class Section extends JsonPart {

        Section(JSONObject json) {
            // Substituting an empty object here keeps text from failing on a null json when a
            // sub-section is missing.
            super(json == null ? new JSONObject() : json);
        }

        /**
         * The keys are strings of digits, not array positions: get3 reads the key "3" whatever
         * order the keys have.
         */
        public String get3() {
            return text("3");
        }

        public String get6() {
            return text("6");
        }

        public String get24() {
            return text("24");
        }

        public String get30() {
            return text("30");
        }

        public String get35() {
            return text("35");
        }

        public String get32() {
            return text("32");
        }

        public String get48() {
            return text("48");
        }

        public String get67() {
            return text("67");
        }

        public String get70() {
            return text("70");
        }

        public String get80() {
            return text("80");
        }

        public String get149() {
            return text("149");
        }

        public String get69() {
            return text("69");
        }

        public String get157() {
            return text("157");
        }

        public String get21() {
            return text("21");
        }

        public String get26() {
            return text("26");
        }

        public String get38() {
            return text("38");
        }

        public String get50() {
            return text("50");
        }

        public String get184() {
            return text("184");
        }

        public String get71() {
            return text("71");
        }

        public String get73() {
            return text("73");
        }
    }
}

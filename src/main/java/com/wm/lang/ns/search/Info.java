package com.wm.lang.ns.search;

import java.util.Objects;

/**
 * A note on a search result or item: a code and a message.
 */
public class Info {

    public static enum InfoCode {
        INFO, WARNING, ERROR;

        /**
         * The code with the name; null for null or an unknown name.
         */
        public static InfoCode getInfoCode(String name) {
            for (InfoCode code : values()) {
                if (code.name().equals(name)) {
                    return code;
                }
            }
            return null;
        }
    }

    private final InfoCode code;
    private final String message;

    public Info(InfoCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public InfoCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Info && code == ((Info)o).code && Objects.equals(message, ((Info)o).message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, message);
    }
}

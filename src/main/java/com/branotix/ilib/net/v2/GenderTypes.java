package com.branotix.ilib.net.v2;

/** The gender values the server knows, sent as their code: 0 female, 1 male, -1 unknown. */
public class GenderTypes {

    public enum GenderCode {
        UNKNOWN(-1), MALE(1), FEMALE(0);

        public final int code;

        GenderCode(int code) {
            this.code = code;
        }

        /** From a name ("MALE", "female") or a code ("1"). */
        public static GenderCode fromString(String s) {
            if (s != null) {
                for (GenderCode g : values()) {
                    if (g.name().equalsIgnoreCase(s.trim())) {
                        return g;
                    }
                }
            }
            return fromCode(s);
        }

        public static GenderCode fromKey(String key) {
            return fromCode(key);
        }

        public static GenderCode fromCode(String code) {
            if (code != null) {
                for (GenderCode g : values()) {
                    if (String.valueOf(g.code).equals(code.trim())) {
                        return g;
                    }
                }
            }
            return UNKNOWN;
        }
    }
}

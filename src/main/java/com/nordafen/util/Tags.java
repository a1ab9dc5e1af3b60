/*
 * Tag holds a string prefixed with a fixed package path and has no accessor.
 */
package com.nordafen.util;

public final class Tags
{
    public static final class Tag {
        private String value;

        /**
         * "Utils" becomes "com.nordafen.miwidgets/Utils".
         */
        public Tag(String value) { this.value = "com.nordafen.miwidgets/" + value; }

    }
}

// Stand-in for Fyber's RequestError (obfuscated as com.fyber.h.d).
package com.fyber.h;

public class d {
    private final String description;

    public d(String description) {
        this.description = description;
    }

    /** getDescription */
    public String a() {
        return description;
    }
}

// Stand-in for Ion's body-parameter builder (obfuscated as e): adds a form field to the request.
package com.d.b.b;

public interface e {
    e d(String name, String value);
}

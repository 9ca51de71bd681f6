// Stand-in for Ion's UrlEncodedBuilder (com.koushikdutta.ion.builder.UrlEncodedBuilder): adds a form field to the request.
package com.koushikdutta.ion.builder;

public interface UrlEncodedBuilder {
    UrlEncodedBuilder setBodyParameter(String name, String value);
}

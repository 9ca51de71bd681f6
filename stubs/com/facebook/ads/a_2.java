// Stand-in for Facebook Audience Network's Ad interface (obfuscated as a_2).
package com.facebook.ads;

public interface a_2 {
}

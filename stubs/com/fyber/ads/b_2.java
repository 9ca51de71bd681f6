// Stand-in for Fyber's AdFormat (obfuscated as b_2).
package com.fyber.ads;

public enum b_2 {
    REWARDED_VIDEO
}

// Stand-in for the Facebook SDK's FacebookCallback (obfuscated as h).
package com.facebook;

public interface h<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(k error);
}

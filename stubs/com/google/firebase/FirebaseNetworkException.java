// Stand-in for Firebase's FirebaseNetworkException: a network error, such as no connection.
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {
    public FirebaseNetworkException(String message) {
        super(message);
    }
}

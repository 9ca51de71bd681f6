// Stand-in for google-api-client-android's GooglePlayServicesAvailabilityIOException; a UserRecoverableAuthIOException as in the library, which the catch order of UtilsYoutube needs.
package com.google.api.client.googleapis.extensions.android.gms.auth;

public class GooglePlayServicesAvailabilityIOException extends UserRecoverableAuthIOException {
    public GooglePlayServicesAvailabilityIOException(String message) {
        super(message);
    }
}

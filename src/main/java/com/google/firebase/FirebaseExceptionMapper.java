/*
 * Turns a Status into an exception, reading its integer code from status.a and its message from
 * status.b. Code 8 yields a FirebaseException and every other code yields a
 * FirebaseApiNotAvailableException. A message carried by the status is kept unchanged. A missing
 * message is replaced by a name chosen from the code, or by "unknown status code: " and the number
 * when the code has no name.
 */
package com.google.firebase;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.StatusExceptionMapper;

@KeepForSdk
public class FirebaseExceptionMapper implements StatusExceptionMapper {

    /**
     * Code 8 is handled first and returns at once, so every other code goes through the naming
     * step below.
     */
    @Override
    public final Exception a(Status status) {
        int i = status.a;
        String str = status.b;
        if (i == 8) {
            // A missing message becomes "INTERNAL_ERROR", the name of status 8.
            if (str == null) {
                str = "INTERNAL_ERROR";
            }
            return new FirebaseException(str);
        }
        // The switch runs only when the status has no message. For example, code 7 with no message
        // gives "NETWORK_ERROR", while code 7 with a message keeps that message.
        if (str == null) {
            switch (i) {
                case -1:
                    str = "SUCCESS_CACHE";
                    break;
                case 0:
                    str = "SUCCESS";
                    break;
                case 1:
                // Codes 1, 9, 11 and 12 have no name here and share the default text. Code 9 gives
                // "unknown status code: 9", as does any value outside -1..22 with its own number.
                case 9:
                case 11:
                case 12:
                default:
                    str = "unknown status code: " + i;
                    break;
                case 2:
                    str = "SERVICE_VERSION_UPDATE_REQUIRED";
                    break;
                case 3:
                    str = "SERVICE_DISABLED";
                    break;
                case 4:
                    str = "SIGN_IN_REQUIRED";
                    break;
                case 5:
                    str = "INVALID_ACCOUNT";
                    break;
                case 6:
                    str = "RESOLUTION_REQUIRED";
                    break;
                case 7:
                    str = "NETWORK_ERROR";
                    break;
                case 8:
                    str = "INTERNAL_ERROR";
                    break;
                case 10:
                    str = "DEVELOPER_ERROR";
                    break;
                case 13:
                    str = "ERROR";
                    break;
                case 14:
                    str = "INTERRUPTED";
                    break;
                case 15:
                    str = "TIMEOUT";
                    break;
                case 16:
                    str = "CANCELED";
                    break;
                case 17:
                    str = "API_NOT_CONNECTED";
                    break;
                case 18:
                    str = "DEAD_CLIENT";
                    break;
                case 19:
                    str = "REMOTE_EXCEPTION";
                    break;
                case 20:
                    str = "CONNECTION_SUSPENDED_DURING_CALL";
                    break;
                case 21:
                    str = "RECONNECTION_TIMED_OUT_DURING_UPDATE";
                    break;
                case 22:
                    str = "RECONNECTION_TIMED_OUT";
                    break;
            }
        }
        // Every code except 8 ends here, including the success codes 0 and -1, which still produce
        // an exception.
        return new FirebaseApiNotAvailableException(str);
    }
}

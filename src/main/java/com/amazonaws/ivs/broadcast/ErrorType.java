package com.amazonaws.ivs.broadcast;

import java.util.HashMap;
import java.util.Map;

public enum ErrorType {
    OK(0),
    ERROR(1),
    ERROR_NOT_SUPPORTED(2),
    ERROR_NO_SOURCE(3),
    ERROR_INVALID_DATA(4),
    ERROR_INVALID_STATE(5),
    ERROR_INVALID_PARAMETER(6),
    ERROR_TIMEOUT(7),
    ERROR_NETWORK(8),
    ERROR_NETWORK_IO(9),
    ERROR_AUTHORIZATION(10),
    ERROR_NOT_AVAILABLE(11),
    ERROR_WOULD_BLOCK(12),
    ERROR_CONNECTION_RESET(13),
    ERROR_CONNECTION_ABORTED(14),
    ERROR_NOT_CONNECTED(15),
    ERROR_DEVICE_DISCONNECTED(16),
    END_OF_FILE(17),
    ERROR_WRONG_THREAD(18),
    /**
     * Codes must stay unique, because the reverse map keeps only the last constant for each code.
     */
    ERROR_TYPE_UNKNOWN(19);

    private final int errorCode;

    /**
     * Filled once by the static block below, which runs after every constant exists; the map is
     * read-only afterwards.
     */
    private static final Map<Integer, ErrorType> codeToError = new HashMap<>();

    ErrorType(int code) {
        errorCode = code;
    }

    static {
        for (ErrorType t : values()) {
            codeToError.put(t.getErrorCode(), t);
        }
    }

    /**
     * Converts the integer error code into an ErrorType enum value.
     *
     * @param code The error code to convert.
     * @return The corresponding ErrorType enum value, or ErrorType.ERROR_TYPE_UNKNOWN if not found.
     */
    public static ErrorType fromInt(int code) {
        // Codes with no matching constant, such as negative values or 20 and above, map to
        // ERROR_TYPE_UNKNOWN instead of null.
        ErrorType t = codeToError.get(code);
        if (t == null) {
            return ERROR_TYPE_UNKNOWN;
        }
        return t;
    }

    /**
     * Retrieves the integer error code associated with this ErrorType enum value.
     *
     * @return The integer error code for this ErrorType.
     */
    public int getErrorCode() {
        return errorCode;
    }
}

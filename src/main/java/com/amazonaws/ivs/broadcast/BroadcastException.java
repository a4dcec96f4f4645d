package com.amazonaws.ivs.broadcast;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * An exception coming from the broadcast SDK. Suggested handling is based on errorType and uid, and can vary with context.
 */
public final class BroadcastException extends RuntimeException {
    /**
     * Sentinel reported by getUid() and put in the message when the caller supplies no uid.
     */
    private static final int UNKNOWN_UID = -1;

    private final String source, message;
    private final ErrorType errorType;
    private final int uid, code;
    private final boolean fatal;

    /**
     * Integer error types are mapped through ErrorType.fromInt, so the stored type is always an
     * ErrorType value.
     */
    BroadcastException(@NonNull String source, int errorType, int code, @NonNull String message, boolean fatal) {
        this(source, ErrorType.fromInt(errorType), code, UNKNOWN_UID, message, fatal);
    }

    BroadcastException(@NonNull String source, int errorType, int code, int uid, @NonNull String message, boolean fatal) {
        this(source, ErrorType.fromInt(errorType), code, uid, message, fatal);
    }

    BroadcastException(@NonNull String source, @NonNull ErrorType errorType, int code, int uid, @NonNull String message, boolean fatal) {
        // The formatted message orders uid before code, e.g. "[FATAL] [BroadcastSession] ... (-1 -
        // 0): Not ready". Locale.US keeps the digits ASCII on every device.
        super(String.format(Locale.US, "[%s] [%s] %s (%d - %d): %s", (fatal ? "FATAL" : "ERR"), source, errorType, uid, code, message));
        this.source = source;
        this.errorType = errorType;
        this.message = message;
        this.uid = uid;
        this.code = code;
        this.fatal = fatal;
    }

    /**
     * Same as the uid-taking constructor, with uid fixed to UNKNOWN_UID.
     */
    BroadcastException(@NonNull String source, @NonNull ErrorType errorType, int code, @NonNull String message, boolean fatal) {
        super(String.format(Locale.US, "[%s] [%s] %s (%d - %d): %s", (fatal ? "FATAL" : "ERR"), source, errorType, UNKNOWN_UID, code, message));
        this.source = source;
        this.errorType = errorType;
        this.message = message;
        this.uid = UNKNOWN_UID;
        this.code = code;
        this.fatal = fatal;
    }


    /**
     * Additional information about the error without a user identifiable message.
     * @return A code that may be used to debug the problem.
     */
    public int getCode() {
        return code;
    }

    /**
     * Human readable descriptive string. {@link #getError()} and
     * {@link #getUid()} should be used to determine the appropriate message to present to the user rather
     * than showing the string directly.
     */
    public String getDetail() {
        return message;
    }

    /**
     * General classification of the error.
     */
    public ErrorType getError() {
        return errorType;
    }

    /**
     * The source of the error.
     */
    public String getSource() {
        return source;
    }

    /**
     * Unique identifier of the error.
     *
     * @return -1 if the uid is unknown, otherwise the uid associated with the error.
     */
    public int getUid() {
        return uid;
    }

    /**
     * Whether or not this error is fatal
     */
    public boolean isFatal() {
        return fatal;
    }

    @Override
    public String toString() {
        // Differs from getMessage(): this omits the fatal flag and error type and shows only the
        // bare detail text.
        return String.format(Locale.US, "Error is: %s; code=%d; uid=%d; source=%s", message, code, uid, source);
    }
}

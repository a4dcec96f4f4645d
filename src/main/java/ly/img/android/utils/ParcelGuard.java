package ly.img.android.utils;

import android.os.Parcel;

/**
 * Marks where an object's data starts in a parcel, so that a read that has slipped out of step
 * fails at once instead of reading garbage.
 */
public final class ParcelGuard {
    private ParcelGuard() {
    }

    public static void startWriteOf(Class<?> type, Parcel parcel) {
        // The name must be read back by startReadOf at this same place in the parcel.
        parcel.writeString(type.getName());
    }

    public static void startReadOf(Class<?> type, Parcel parcel) {
        String name = parcel.readString();
        // Comparing on the expected name also rejects a null read.
        if (!type.getName().equals(name)) {
            throw new IllegalStateException("Parcel out of step: expected " + type.getName() + ", found " + name);
        }
    }
}

/*
 * Holds a fraction as a pair of longs that cannot change after construction. It can be copied,
 * turned into a double, or printed as "numerator/denominator".
 */
package ly.img.android.pesdk.backend.exif;

public class Rational {

    private final long mNumerator;
    private final long mDenominator;

    public Rational(long numerator, long denominator) {
        mNumerator = numerator;
        mDenominator = denominator;
    }

    public Rational(Rational r) {
        mNumerator = r.mNumerator;
        mDenominator = r.mDenominator;
    }

    public long getDenominator() {
        return mDenominator;
    }

    public long getNumerator() {
        return mNumerator;
    }

    public double toDouble() {
        // This uses floating-point division, so a zero denominator yields infinity or NaN rather
        // than throwing; 1/3 gives about 0.333.
        return (double) mNumerator / (double) mDenominator;
    }

    @Override
    public String toString() {
        return mNumerator + "/" + mDenominator;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        // The stored fields are compared as they are, without reducing, so 1/2 and 2/4 are not
        // equal.
        return o instanceof Rational && mNumerator == ((Rational) o).mNumerator
                && mDenominator == ((Rational) o).mDenominator;
    }
}

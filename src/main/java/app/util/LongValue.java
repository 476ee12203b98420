/*
 * A mutable long holder that is zero until set and whose setter returns itself for chaining.
 */
package app.util;

public final class LongValue {

    private long value;

    public long getValue() {
        return value;
    }

    public LongValue setValue(long value) {
        this.value = value;
        return this;
    }
}

/*
 * An immutable value recording one lifecycle event: its type, the intent action, data string and
 * referrer, whether the intent had already been handled, and a timestamp. The constructors, copy,
 * equals, hashCode and toString behave like a Kotlin data class, with two mask-driven helpers that
 * fill in defaults. Two getters exist for each field, and each pair returns the same field.
 */
package co.ab180.airbridge.internal;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Chunk {
    private final String action;
    private final String dataString;
    private final boolean disposed;
    private final String referrer;
    /**
     * Milliseconds since the epoch; the defaulting constructor fills it from
     * System.currentTimeMillis() when bit 32 is set.
     */
    private final long timeInMillis;
    private final LifecycleEvent.Type type;

    public Chunk(LifecycleEvent.Type type, String action, String dataString, String referrer, boolean disposed, long timeInMillis) {
        this.type = type;
        this.action = action;
        this.dataString = dataString;
        this.referrer = referrer;
        this.disposed = disposed;
        this.timeInMillis = timeInMillis;
    }

    // Bits set in the mask select the default value of the matching argument.
    public Chunk(LifecycleEvent.Type type, String action, String dataString, String referrer, boolean disposed, long currentTimeMillis, int mask, DefaultConstructorMarker marker) {
        // Bit 1 is never checked, so type is always taken as given. For example, mask 56 (8+16+32)
        // keeps action and dataString, sets referrer to null and disposed to false, and ignores
        // the passed time in favour of the current clock.
        this(type, (mask & 2) != 0 ? null : action, (mask & 4) != 0 ? null : dataString, (mask & 8) != 0 ? null : referrer, (mask & 16) != 0 ? false : disposed, (mask & 32) != 0 ? System.currentTimeMillis() : currentTimeMillis);
    }

    public final LifecycleEvent.Type getType() {
        return this.type;
    }

    public final String getAction() {
        return this.action;
    }

    public final String getDataString() {
        return this.dataString;
    }

    public final String getReferrer() {
        return this.referrer;
    }

    public final boolean isDisposed() {
        return this.disposed;
    }

    public final long getTimeInMillis() {
        return this.timeInMillis;
    }

    /**
     * Each set bit keeps the source chunk's field instead of the passed argument. For example,
     * mask 62 keeps every field except type, so only the type changes. superCall is ignored.
     */
    public static Chunk copy$default(Chunk chunk, LifecycleEvent.Type type, String action, String dataString, String referrer, boolean disposed, long currentTimeMillis, int mask, Object superCall) {
        if ((mask & 1) != 0) {
            type = chunk.type;
        }
        if ((mask & 2) != 0) {
            action = chunk.action;
        }
        if ((mask & 4) != 0) {
            dataString = chunk.dataString;
        }
        if ((mask & 8) != 0) {
            referrer = chunk.referrer;
        }
        if ((mask & 16) != 0) {
            disposed = chunk.disposed;
        }
        if ((mask & 32) != 0) {
            currentTimeMillis = chunk.timeInMillis;
        }
        return chunk.copy(type, action, dataString, referrer, disposed, currentTimeMillis);
    }

    public final Chunk copy(LifecycleEvent.Type type, String action, String dataString, String referrer, boolean disposed, long timeInMillis) {
        return new Chunk(type, action, dataString, referrer, disposed, timeInMillis);
    }

    public final String actionValue() {
        return this.action;
    }

    public final String dataStringValue() {
        return this.dataString;
    }

    public final boolean disposedValue() {
        return this.disposed;
    }

    public final String referrerValue() {
        return this.referrer;
    }

    public final long timeInMillisValue() {
        return this.timeInMillis;
    }

    public final LifecycleEvent.Type typeValue() {
        return this.type;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Chunk) {
                Chunk chunk = (Chunk) other;
                // Every field takes part, including the timestamp, so two chunks built from the
                // same intent at different moments are not equal.
                if (Intrinsics.areEqual(this.type, chunk.type) && Intrinsics.areEqual(this.action, chunk.action) && Intrinsics.areEqual(this.dataString, chunk.dataString) && Intrinsics.areEqual(this.referrer, chunk.referrer) && this.disposed == chunk.disposed) {
                    if (this.timeInMillis == chunk.timeInMillis) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        LifecycleEvent.Type type = this.type;
        // Folds the fields in equals order with a multiplier of 31. A null field counts as 0 and
        // disposed counts as 1 or 0, so equal chunks always hash alike.
        int hashCode = (type != null ? type.hashCode() : 0) * 31;
        String action = this.action;
        int hashCode2 = (hashCode + (action != null ? action.hashCode() : 0)) * 31;
        String dataString = this.dataString;
        int hashCode3 = (hashCode2 + (dataString != null ? dataString.hashCode() : 0)) * 31;
        String referrer = this.referrer;
        int hashCode4 = (hashCode3 + (referrer != null ? referrer.hashCode() : 0)) * 31;
        int disposedHash = this.disposed ? 1 : 0;
        return ((hashCode4 + disposedHash) * 31) + Long.hashCode(this.timeInMillis);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Chunk(type=");
        sb.append(this.type);
        sb.append(", action=");
        sb.append(this.action);
        sb.append(", dataString=");
        sb.append(this.dataString);
        sb.append(", referrer=");
        sb.append(this.referrer);
        sb.append(", disposed=");
        sb.append(this.disposed);
        sb.append(", timeInMillis=");
        sb.append(this.timeInMillis);
        sb.append(")");
        return sb.toString();
    }
}

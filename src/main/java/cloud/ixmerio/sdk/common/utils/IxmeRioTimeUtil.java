/*
 * Formats durations as clock strings. convertSecondsToTime takes seconds, and encodeConvertTime
 * takes milliseconds and appends a three-digit millisecond part. Both cap at 99:59:59 once the
 * hour count passes 99.
 */
package cloud.ixmerio.sdk.common.utils;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class IxmeRioTimeUtil {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private final String unitFormat(int i) {
            // Pads 0 to 9 with a leading zero, so 5 becomes "05". Other values, including
            // negatives, are left as they are.
            return i >= 0 && i < 10 ? "0" + i : String.valueOf(i);
        }

        public final String convertSecondsToTime(long seconds) {
            String time;
            if (seconds <= (long)0) {
                time = "0:00";
            } else {
                int toSecond = (int)seconds;
                int minutes = toSecond / 60;
                // Under an hour the minutes are not padded, so 125 seconds gives "2:05". 3725
                // seconds gives 1 hour, 2 minutes and 5 seconds, or "1:02:05".
                if (minutes < 60) {
                    time = minutes + ":" + this.unitFormat(toSecond % 60);
                } else {
                    int hours = minutes / 60;
                    if (hours > 99) {
                        return "99:59:59";
                    } else {
                        int remainingMinutes = minutes % 60;
                        time = hours + ":" + this.unitFormat(remainingMinutes) + ":" + this.unitFormat((int)(seconds - hours * 3600 - remainingMinutes * 60));
                    }
                }
            }
            return time;
        }

        @NotNull
        public final String encodeConvertTime(long milliseconds) {
            String time;
            long second = milliseconds / (long)1000;
            // Any input under 1000 ms, including positive ones, returns the zero string and drops
            // its milliseconds.
            if (second <= (long)0) {
                return "00:00:00.000";
            } else {
                int seconds = (int)second;
                int minutes = seconds / 60;
                if (minutes < 60) {
                    // Under an hour, a "0:" hour prefix and padded minutes are used. For example,
                    // 65432 ms gives 65 seconds and "0:01:05", then ".432" is appended.
                    time = "0:" + this.unitFormat(minutes) + ":" + this.unitFormat(seconds % 60);
                } else {
                    int hours = minutes / 60;
                    if (hours > 99) {
                        return "99:59:59.000";
                    }

                    int remainingMinutes = minutes % 60;
                    time =  hours + ":" + this.unitFormat(remainingMinutes) + ":" +
                            this.unitFormat((int)(second - hours * 3600 - remainingMinutes * 60));
                }
            }
            Object[] args = new Object[]{milliseconds % (long)1000};
            String millis = String.format("%03d", Arrays.copyOf(args, args.length))
                   ;
            return time + "." + millis;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}

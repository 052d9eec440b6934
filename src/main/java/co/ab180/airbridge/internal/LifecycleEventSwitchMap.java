/*
 * Maps each LifecycleEvent.Type ordinal to a dense case number from 1 to 4, so a switch over the
 * enum can index this array instead of relying on ordinals directly.
 */
package co.ab180.airbridge.internal;

public final class LifecycleEventSwitchMap {
    public static final int[] $SwitchMap$co$ab180$airbridge$internal$LifecycleEvent$Type;

    static {
        LifecycleEvent.Type.values();
        // One slot per constant, so adding a constant to the enum requires resizing this array and
        // adding its entry.
        $SwitchMap$co$ab180$airbridge$internal$LifecycleEvent$Type = new int[4];
        $SwitchMap$co$ab180$airbridge$internal$LifecycleEvent$Type[LifecycleEvent.Type.LAUNCHED.ordinal()] = 1;
        $SwitchMap$co$ab180$airbridge$internal$LifecycleEvent$Type[LifecycleEvent.Type.FOREGROUNDED.ordinal()] = 2;
        $SwitchMap$co$ab180$airbridge$internal$LifecycleEvent$Type[LifecycleEvent.Type.BACKGROUNDED.ordinal()] = 3;
        $SwitchMap$co$ab180$airbridge$internal$LifecycleEvent$Type[LifecycleEvent.Type.STOPPED.ordinal()] = 4;
    }
}

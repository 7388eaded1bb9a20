package com.android.server.am.pli;

import android.app.ActivityManager;
import android.content.pm.ServiceInfo;

import java.util.function.IntFunction;

/**
 * Packs per-process lifecycle facts into a single {@code long}: the process state, freeze state,
 * foreground service (FGS) types, binding reason flags, UI visibility flags and whether the
 * process is a PCC sandbox process.
 *
 * <p>Bit 63 is never used, so packed states are non-negative; {@code -1} stands for an unknown
 * state.
 */
public abstract class ProcessLifecycleInfo {
    /** Packed state used for a process without a record. */
    static final long INITIAL_STATE_UNKNOWN = -1L;
    /** All bits a packed state may use (bit 63 excluded). */
    static final long MASK_ALL_BITS = 0x7fffffffffffffffL;

    /** Unpacked process state meaning "unknown". */
    static final int PROCESS_STATE_UNKNOWN = -1;

    /**
     * Freeze states must fit the 2-bit field. FREEZE_UNKNOWN (-1) has no pattern of its own and
     * packs to 3, the same bits as FREEZE_RESERVED.
     */
    static final int FREEZE_UNKNOWN = -1;
    static final int FREEZE_UNFROZEN = 0;
    /** Freeze was requested but has not completed yet. */
    static final int FREEZE_PENDING = 1;
    static final int FREEZE_FROZEN = 2;
    static final int FREEZE_RESERVED = 3;

    // Process state (no flags) [procState, bits 0-4]; all ones means unknown
    static final int BITS_PROCESS_STATE = 0;
    /**
     * Five bits hold 0..30. The value 31 (all ones) marks an unknown state, so a real state of 31
     * or more cannot be stored as itself.
     */
    static final int NUM_BITS_PROCESS_STATE = 5;

    // Freeze state (no flags) [freezeState, bits 5-6]
    static final int NUM_BITS_FREEZE_STATE = 2;
    static final int BITS_FREEZE_STATE =
            BITS_PROCESS_STATE + NUM_BITS_PROCESS_STATE;
    /** All freeze state bits. */
    static final long BITS_FREEZE_STATE_ALL =
            ((1L << NUM_BITS_FREEZE_STATE) - 1) << BITS_FREEZE_STATE;

    // FgsTypes (presence flags) [fgsTypes, bits 7-21]
    static final int NUM_BITS_FGS_TYPES = 15;
    static final int BITS_FGS_TYPES =
            BITS_FREEZE_STATE + NUM_BITS_FREEZE_STATE;
    /**
     * The lowest 14 FGS type bits are stored as they are; the last slot of the field holds
     * {@link #FGS_TYPE_HIGH_BIT}.
     */
    static final int NUM_FGS_TYPES_STORED = NUM_BITS_FGS_TYPES - 1;
    /**
     * This is bit 21, the fifteenth slot of the FGS field, and it holds FGS_TYPE_HIGH_BIT.
     */
    static final int BITS_FGS_TYPE_DYNAMIC = BITS_FGS_TYPES + NUM_FGS_TYPES_STORED;

    static final int NUM_BITS_FGS_TYPE_DYNAMIC = 1;
    /** FGS type bit kept in the dynamic slot. */
    static final int FGS_TYPE_HIGH_BIT = 0x40000000;

    // 'none' FGS type (presence flag) [fgsNone, bit 22]
    // Set when the process runs a foreground service of type none.
    static final int BITS_HAS_TYPE_NONE =
            BITS_FGS_TYPE_DYNAMIC + NUM_BITS_FGS_TYPE_DYNAMIC;
    static final int NUM_BITS_HAS_TYPE_NONE = 1;

    /** All FGS bits, including the 'none' type flag. */
    static final long BITS_FGS_ALL =
            ((1L << (NUM_BITS_FGS_TYPES + NUM_BITS_HAS_TYPE_NONE)) - 1) << BITS_FGS_TYPES;

    // Binding reason flags (presence flags) [bindingFlags, bits 23-39]
    static final int BITS_BINDING_FLAGS = BITS_HAS_TYPE_NONE + NUM_BITS_HAS_TYPE_NONE;
    /**
     * The 17 bits start at bit 23 and end at bit 39, so bits 40-48 stay unused.
     */
    static final int NUM_BITS_BINDING_FLAGS = 17;

    // UI visibility (presence flags) [uiVisibility, bits 49-52]
    static final int NUM_BITS_UI_VISIBILITY = 4;
    /**
     * This position is fixed rather than derived from the binding field, which leaves the gap
     * after bit 39.
     */
    static final int BITS_UI_VISIBILITY = 49;

    // Is entire process considered as a PCC sandbox process [bit 53]
    static final int BITS_PCC_SANDBOX = BITS_UI_VISIBILITY +
            NUM_BITS_UI_VISIBILITY;

    // UI visibility flags
    static final int UI_VISIBILITY_VISIBLE_ACTIVITY = 1;
    static final int UI_VISIBILITY_SHOWING_UI_BINDING = 2;
    static final int UI_VISIBILITY_VISIBLE_NOT_PINNED = 4;
    static final int UI_VISIBILITY_OVERLAY_OR_TOP_UI = 8;

    /**
     * All five bits set, as in INITIAL_STATE_UNKNOWN, reads back as PROCESS_STATE_UNKNOWN.
     */
    public static int unpackProcState(final long state) {
        final int procState = (int)(state & ((1L << NUM_BITS_PROCESS_STATE) - 1));
        return procState == ((1 << NUM_BITS_PROCESS_STATE) - 1) ?
                PROCESS_STATE_UNKNOWN : procState;
    }

    /**
     * A negative state packs to 0x1f. Any other value is cut to its low five bits, so 33 packs as
     * 1.
     */
    public static long packProcState(final int procState) {
        return (long) (procState < 0 ? (1 << NUM_BITS_PROCESS_STATE) - 1 : procState) &
                ((1 << NUM_BITS_PROCESS_STATE) - 1);
    }

    public static int unpackFreezeState(final long state) {
        return (int)((state >>> BITS_FREEZE_STATE) & ((1 << NUM_BITS_FREEZE_STATE) - 1));
    }

    /**
     * Only the low two bits are kept. For example, FREEZE_FROZEN (2) becomes 2 << 5 = 0x40.
     */
    public static long packFreezeState(final int freezeState) {
        return ((long) (freezeState & ((1 << NUM_BITS_FREEZE_STATE) - 1))) << BITS_FREEZE_STATE;
    }

    /**
     * The result holds type bits only; the 'none' flag is not included.
     */
    public static int unpackFgsTypes(final long state) {
        if (state == INITIAL_STATE_UNKNOWN) {
            return 0;
        }

        final int fgsTypes = (int)((state & BITS_FGS_ALL) >>> BITS_FGS_TYPES);
        int types = fgsTypes & ((1 << NUM_FGS_TYPES_STORED) - 1);
        // The dynamic slot stands for the high type bit.
        if ((fgsTypes & (1 << NUM_FGS_TYPES_STORED)) != 0) {
            types |= FGS_TYPE_HIGH_BIT;
        }
        return types;
    }

    /**
     * Packs an int bitfield of foreground-service types into the fgsTypes field. The lowest
     * 14 type bits are stored 1:1, {@link #FGS_TYPE_HIGH_BIT} goes to the dynamic slot and
     * {@code hasTypeNone} to the 'none' flag. Other type bits are dropped.
     */
    public static long packFgsTypes(final int fgsTypesBitField, final boolean hasTypeNone) {
        // A negative bit field (bit 31 set) counts as no types at all, so none of its other bits
        // survive.
        final int types = fgsTypesBitField < 0 ? 0 : fgsTypesBitField;
        int fgsTypes = types & ((1 << NUM_FGS_TYPES_STORED) - 1);
        if ((types & FGS_TYPE_HIGH_BIT) != 0) {
            fgsTypes |= 1 << NUM_FGS_TYPES_STORED; // dynamic slot
        }

        // For example, 0x40000001 with hasTypeNone gives 0x1 | 0x4000 | 0x8000 = 0xC001, which is
        // shifted by 7 to 0x600080.
        return ((long)(hasTypeNone
                ? (fgsTypes | (1 << (NUM_FGS_TYPES_STORED + NUM_BITS_FGS_TYPE_DYNAMIC)))
                : fgsTypes)
                   << BITS_FGS_TYPES); // bits 7-22
    }

    /**
     * Packs the binding reason flags (17 bits) into the bindingFlags field.
     */
    public static long packBindingFlags(final int bindingFlagsRaw) {
        return ((long) (bindingFlagsRaw & ((1 << NUM_BITS_BINDING_FLAGS) - 1)))
                << BITS_BINDING_FLAGS;
    }

    public static int unpackBindingFlags(final long state) {
        if (state == ProcessLifecycleInfo.INITIAL_STATE_UNKNOWN) {
            return 0;
        }

        return (int) ((state >>> BITS_BINDING_FLAGS) &
                ((1 << NUM_BITS_BINDING_FLAGS) - 1));
    }

    public static long packUiVisibility(final int uiVisibility) {
        return ((long) (uiVisibility & ((1 << NUM_BITS_UI_VISIBILITY) - 1))) <<
                BITS_UI_VISIBILITY;
    }

    public static int unpackUiVisibility(final long state) {
        if (state == INITIAL_STATE_UNKNOWN) {
            return 0;
        }
        return (int)((state >>> BITS_UI_VISIBILITY) & ((1 << NUM_BITS_UI_VISIBILITY) - 1));
    }

    /**
     * These readers test for -1 first because every bit is set in it, so it would otherwise report
     * every flag as present.
     */
    public static boolean isPccSandbox(final long state) {
        return state != INITIAL_STATE_UNKNOWN && (state & (1L << BITS_PCC_SANDBOX)) != 0L;
    }

    public static boolean hasForegroundServices(final long state) {
        // Any FGS type bit, the dynamic slot or the 'none' flag
        return state != INITIAL_STATE_UNKNOWN && (state & BITS_FGS_ALL) != 0L;
    }

    public static boolean hasTypeNoneFgs(final long state) {
        return state != INITIAL_STATE_UNKNOWN && ((state & (1L << BITS_HAS_TYPE_NONE)) != 0);
    }

    /**
     * Packs the FGS fields in one call via {@link #packFgsTypes}. When {@code foreground} is
     * false, returns 0; without any type, the 'none' flag is set.
     */
    public static long packFgs(final boolean foreground, final int foregroundServiceTypes,
            final boolean hasTypeNoneFgs) {
        // Negative types count as no types. If there is no type and no explicit 'none', the 'none'
        // flag is still set, so a foreground process always has at least one FGS bit. With
        // BITS_FGS_ALL as the mask, the 0 returned for a non-foreground process clears every FGS
        // bit.
        return !foreground
                ? 0L
                : packFgsTypes(Math.max(foregroundServiceTypes, 0), hasTypeNoneFgs
                        || (Math.max(foregroundServiceTypes, 0)) == 0);
    }

    /**
     * Creates the default initial state: unknown process state, unfrozen, no foreground
     * services, bindings or UI visibility.
     */
    public static long getDefaultInitialState() {
        // This evaluates to 0x1f: the procState field is all ones and every other field is zero.
        return packProcState(PROCESS_STATE_UNKNOWN) |
                packFreezeState(FREEZE_UNFROZEN) |
                packFgs(false, 0, false);
    }

    public static String freezeStateToString(int freezeState) {
        return switch (freezeState) {
            case FREEZE_FROZEN          -> "FROZEN";
            case FREEZE_PENDING         -> "FREEZING_PENDING";
            case FREEZE_UNFROZEN        -> "UNFROZEN";
            case FREEZE_RESERVED        -> "RESERVED";
            case FREEZE_UNKNOWN         -> "UNKNOWN";
            default                     -> "UNKNOWN(" + freezeState + ")";
        };
    }
    /**
     * Formats packed packFgsTypes as a dumpsys-style, delimiter-separated string
     */
    public static String fgsTypesToString(final long state) {
        // This also covers INITIAL_STATE_UNKNOWN.
        if (hasForegroundServices(state) == false) {
            return "0x0";
        }

        final var fgsTypesPacked = unpackFgsTypes(state);
        final var hasTypeNone = hasTypeNoneFgs(state);
        final StringBuilder sb = new StringBuilder();
        int remaining = fgsTypesPacked;
        while (remaining != 0) {
            // Labels come out in ascending bit order, so FGS_TYPE_HIGH_BIT is always the last type
            // listed.
            final int bit = Integer.lowestOneBit(remaining);
            if (sb.length() > 0) {
                sb.append('|');
            }

            sb.append(ServiceInfo.foregroundServiceTypeToLabel(bit));
            remaining &= ~bit;
        }
        if (hasTypeNone) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(ServiceInfo.foregroundServiceTypeToLabel(0/*FOREGROUND_SERVICE_TYPE_NONE*/));
        }
        // The hex value excludes the 'none' flag, so a process with only that flag prints its
        // label followed by (0x0).
        return  sb.append(" (0x").append(Integer.toHexString(fgsTypesPacked)).append(')').toString();
    }

    /**
     * Formats the packed binding reason flags as a dumpsys-style, delimiter-separated
     * label list.
     */
    public static String bindingFlagsToString(final long state) {
        return flagsToString(unpackBindingFlags(state),
                ProcessLifecycleInfo::bindingFlagToLabel);
    }

    private static String bindingFlagToLabel(final int bit) {
        return switch (bit) {
            case 1 -> "accountSync";
            case 1 << 1 -> "ime";
            case 1 << 2 -> "accessibility";
            case 1 << 3 -> "notificationListener";
            case 1 << 4 -> "wallpaper";
            case 1 << 5 -> "voiceInteraction";
            case 1 << 6 -> "appFunction";
            case 1 << 7 -> "companionDevice";
            case 1 << 8 -> "autofill";
            case 1 << 9 -> "credentialProvider";
            case 1 << 10 -> "vpn";
            case 1 << 11 -> "telecom";
            case 1 << 12 -> "callScreening";
            case 1 << 13 -> "dream";
            case 1 << 14 -> "widgetRemoteViews";
            case 1 << 15 -> "appToApp";
            case 1 << 16 -> "onDeviceInference";
            default -> "0x" + Integer.toHexString(bit);
        };
    }

    /**
     * Formats packed UI visibility bits stored at {@link #BITS_UI_VISIBILITY} as a dumpsys-style,
     * delimiter-separated list.
     */
    public static String uiVisibilityToString(final long state) {
        return flagsToString(ProcessLifecycleInfo.unpackUiVisibility(state),
                ProcessLifecycleInfo::uiVisibilityFlagToLabel);
    }

    private static String uiVisibilityFlagToLabel(final int bit) {
        return switch (bit) {
            case UI_VISIBILITY_VISIBLE_ACTIVITY -> "visibleActivity";
            case UI_VISIBILITY_SHOWING_UI_BINDING -> "showingUiBinding";
            case UI_VISIBILITY_VISIBLE_NOT_PINNED -> "visibleNotPinned";
            case UI_VISIBILITY_OVERLAY_OR_TOP_UI -> "overlayOrTopUi";
            default -> "0x" + Integer.toHexString(bit);
        };
    }

    /**
     * Formats a flag bitfield (binding reasons, UI visibility) as a dumpsys-style,
     * delimiter-separated flag list.
     */
    private static String flagsToString(final int flags, final IntFunction<String> flagToLabel) {
        if (flags == 0) {
            return "0x0";
        }

        final StringBuilder sb = new StringBuilder();
        int remaining = flags;
        while (remaining != 0) {
            // The lowest bit comes first. UI visibility 0x5 gives
            // "visibleActivity|visibleNotPinned (0x5)".
            final int bit = Integer.lowestOneBit(remaining);
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(flagToLabel.apply(bit));
            remaining &= ~bit;
        }
        return sb.append(" (0x").append(Integer.toHexString(flags)).append(')').toString();
    }

    /**
     * Produces a human-readable summary of the process state. Suitable for logging and debugging.
     *
     * <pre>
     * e.g. "procState=FOREGROUND_SERVICE (10), freezeState=UNFROZEN, ..."
     * </pre>
     */
    public static String formatState(final long state) {
        // For INITIAL_STATE_UNKNOWN, procState reads -1, and the FGS, binding, UI and PCC readers
        // all report nothing set.
        final int procState = unpackProcState(state);
        final int freeze = unpackFreezeState(state);
        return "procState=" + ActivityManager.procStateToString(procState) + " (" + procState + ")" +
                ", freezeState=" + freezeStateToString(freeze) +
                ", fgsTypes=" + fgsTypesToString(state) +
                ", bindingFlags=" + bindingFlagsToString(state) +
                ", uiVisibility=" + uiVisibilityToString(state) +
                ", pccSandbox=" + isPccSandbox(state);
    }

    public static long applyMasked(final long oldState, final long mask, final long update) {
        final long effectiveMask = mask & MASK_ALL_BITS;
        // Masked bits take update's value and the rest keep oldState's. Bit 63 is cleared, so
        // the result is never -1. Example: old 0x1f, mask 0x60, update 0x40 gives 0x5f.
        return (oldState & ~effectiveMask | effectiveMask & update) & MASK_ALL_BITS;
    }

}

/*
 * Saved instance state for a bottom sheet: it captures peek height, state and the fit-to-contents,
 * hideable and skip-collapsed flags from a BottomSheetBehavior and carries them through a Parcel.
 * The parcel constructor reads the fields in exactly the order writeToParcel writes them, after
 * the superclass's own data, so the two must change together.
 */
package app.sheet;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class BottomSheetState extends androidx.customview.view.AbsSavedState {
    /**
     * The ClassLoader overload passes its loader on to the superclass; the plain overload passes
     * null.
     */
    public static final Parcelable.Creator<BottomSheetState> CREATOR = new Parcelable.ClassLoaderCreator<BottomSheetState>() {
        @Override
        public BottomSheetState createFromParcel(Parcel source, ClassLoader loader) {
            return new BottomSheetState(source, loader);
        }

        @Override
        public BottomSheetState createFromParcel(Parcel source) {
            return new BottomSheetState(source, null);
        }

        @Override
        public BottomSheetState[] newArray(int size) {
            return new BottomSheetState[size];
        }
    };
    public final int peekHeight;
    public final int state;
    public final boolean fitToContents;
    public final boolean hideable;
    public final boolean skipCollapsed;

    public BottomSheetState(Parcel source, ClassLoader loader) {
        super(source, loader);
        peekHeight = source.readInt();
        state = source.readInt();
        // Booleans travel as ints, 1 for true; any other value reads as false.
        fitToContents = source.readInt() == 1;
        hideable = source.readInt() == 1;
        skipCollapsed = source.readInt() == 1;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(peekHeight);
        out.writeInt(state);
        out.writeInt(fitToContents ? 1 : 0);
        out.writeInt(hideable ? 1 : 0);
        out.writeInt(skipCollapsed ? 1 : 0);
    }

    public BottomSheetState(BottomSheetBehavior<?> behavior) {
        // Uses the framework's empty state as the superstate, so no parent view state is carried
        // along.
        super(AbsSavedState.EMPTY_STATE);
        peekHeight = behavior.getPeekHeight();
        state = behavior.getState();
        fitToContents = behavior.isFitToContents();
        hideable = behavior.isHideable();
        skipCollapsed = behavior.getSkipCollapsed();
    }
}

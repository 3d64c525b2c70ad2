/*
 * Checks that a BottomSheetState built from a configured BottomSheetBehavior keeps the peek
 * height, state and three flags through a Parcel round trip.
 */
package app.sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BottomSheetStateTest {

    @Test
    public void stateTakenFromABehaviorSurvivesAParcel() {
        BottomSheetBehavior<?> behavior = new BottomSheetBehavior<>();
        behavior.setPeekHeight(123);
        behavior.setFitToContents(false);
        behavior.setHideable(true);
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        Parcel parcel = Parcel.obtain();
        new BottomSheetState(behavior).writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the start of what was written.
        parcel.setDataPosition(0);
        BottomSheetState read = BottomSheetState.CREATOR.createFromParcel(parcel);
        // The values are already copied into the read object, so the parcel can be recycled before
        // the checks run.
        parcel.recycle();
        assertEquals(123, read.peekHeight);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, read.state);
        assertFalse(read.fitToContents);
        assertTrue(read.hideable);
        assertTrue(read.skipCollapsed);
    }
}

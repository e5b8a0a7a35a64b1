/*
 * Checks ICMessage's parceling and pooling. filled() sets every field, and assertSameFields checks
 * each one after a round trip through either CREATOR or readFromParcel. The recycle test confirms
 * that the defaults are restored and that obtain reuses the instance.
 */
package ICommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ICMessageTest {

    /**
     * Built with new rather than obtain, so the instance does not come from the pool.
     */
    private static ICMessage filled() {
        Bundle data = new Bundle();
        data.putInt(ICMessage.KEY_DATA_a, 7);
        return new ICMessage().setIntent(new Intent("act")).setCMD(ICMessage.CMD_SAVE_PERMANENT)
                .isAsync(false).setStrings("x", "y").setData(data).setInteger(42);
    }

    private static void assertSameFields(ICMessage expected, ICMessage actual) {
        assertEquals("act", actual.getIntent().getAction());
        // filled() does not set the timestamp, so it is compared with the sent message's value
        // rather than a constant.
        assertEquals(expected.getTimestamp(), actual.getTimestamp());
        assertEquals(ICMessage.CMD_SAVE_PERMANENT, actual.getCMD());
        assertFalse(actual.checkIsAsync());
        assertArrayEquals(new String[] {"x", "y"}, actual.getStrings());
        assertEquals(7, actual.getData().getInt(ICMessage.KEY_DATA_a));
        assertEquals(42, actual.getInteger());
    }

    @Test
    public void everyFieldCrossesAParcel() {
        ICMessage sent = filled();
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);

        // Rewinds so the same bytes are read twice, once by CREATOR and once by readFromParcel.
        parcel.setDataPosition(0);
        assertSameFields(sent, ICMessage.CREATOR.createFromParcel(parcel));

        parcel.setDataPosition(0);
        ICMessage read = new ICMessage();
        read.readFromParcel(parcel);
        assertSameFields(sent, read);
        parcel.recycle();
    }

    @Test
    public void recycleRestoresTheDefaultsAndObtainHandsTheInstanceBack() {
        // Empty the pool, which other tests may have filled, so the recycled instance has room.
        for (int i = 0; i < 10; i++) {
            ICMessage.obtain();
        }
        ICMessage message = filled();

        message.recycle();
        assertEquals(ICMessage.IntDefaultValue, message.getCMD());
        assertEquals(-1, message.getInteger());
        assertTrue(message.checkIsAsync());
        assertEquals(0, message.getStrings().length);
        assertTrue(message.getData().isEmpty());
        // Recycling clears the timestamp, and obtain below sets a new one.
        assertEquals(null, message.getTimestamp());

        // The pool was emptied above, so the next obtain returns the instance just recycled.
        assertSame(message, ICMessage.obtain());
        assertNotNull(message.getTimestamp());
    }
}

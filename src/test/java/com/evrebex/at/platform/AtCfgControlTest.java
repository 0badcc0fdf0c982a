/*
 * Robolectric tests of the static AtCfgControl key store, addressed by its IDX_ string constants.
 * eraseStore empties the store before every test, so each key starts unavailable and no test
 * depends on another's leftovers. The tests cover name-to-place lookup, round trips of four value
 * kinds, single-key reset, the two group resets and full erase.
 */
package com.evrebex.at.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AtCfgControlTest {

    @Before
    public void eraseStore() {
        // Asserting the result means a store that cannot be wiped fails every test, not just the
        // one that meets stale entries.
        assertTrue(AtCfgControl.eraseAll());
    }

    @Test
    public void namesMapToTheirPlaceAndUnknownNamesToMinusOne() {
        // Places are fixed (first key 0, IDX_BOARD_SN 19, IDX_UPGRADE_IMPORT_CH 42), so moving a
        // key breaks this test.
        assertEquals(0, AtCfgControl.getIdxByName(AtCfgControl.IDX_ATCFG_CHECK));
        assertEquals(19, AtCfgControl.getIdxByName(AtCfgControl.IDX_BOARD_SN));
        assertEquals(42, AtCfgControl.getIdxByName(AtCfgControl.IDX_UPGRADE_IMPORT_CH));
        // An unknown name gives -1, and the next lines expect a set on it to be refused and a read
        // to give null.
        assertEquals(-1, AtCfgControl.getIdxByName("IDX_NO_SUCH_KEY"));
        assertFalse(AtCfgControl.setString("IDX_NO_SUCH_KEY", "x"));
        assertNull(AtCfgControl.getString("IDX_NO_SUCH_KEY"));
    }

    @Test
    public void eachValueTypeReadsBackWhatWasStored() {
        // The values aim at edges: a negative int, Integer.MAX_VALUE inside an array, bytes 0 and
        // 0xff that a signed or text encoding could alter, and non-ASCII text.
        assertTrue(AtCfgControl.setInteger(AtCfgControl.IDX_AT_RESULT, -123456));
        assertTrue(AtCfgControl.setIntegerArray(AtCfgControl.IDX_WB_HDMI, new int[] {1, 0x7fffffff, -2}));
        assertTrue(AtCfgControl.setDataBuff(AtCfgControl.IDX_HDCP_14_KEY, new byte[] {0, (byte) 0xff, 0, 7}));
        assertTrue(AtCfgControl.setString(AtCfgControl.IDX_CUS_PROJECT_NAME, "电视 Ünïcode ✓"));

        assertEquals(-123456, AtCfgControl.getInteger(AtCfgControl.IDX_AT_RESULT));
        assertArrayEquals(new int[] {1, 0x7fffffff, -2}, AtCfgControl.getIntegerArray(AtCfgControl.IDX_WB_HDMI));
        assertArrayEquals(new byte[] {0, (byte) 0xff, 0, 7}, AtCfgControl.getDataBuff(AtCfgControl.IDX_HDCP_14_KEY));
        assertEquals("电视 Ünïcode ✓", AtCfgControl.getString(AtCfgControl.IDX_CUS_PROJECT_NAME));
    }

    @Test
    public void isAvailableOnlyOnceSetAndResetToDefClearsOneKey() {
        // An unset key reads 0 through getInteger but null through getIntegerArray, so only
        // isAvailable tells a stored 0 from no value.
        assertFalse(AtCfgControl.isAvailable(AtCfgControl.IDX_BOARD_SN));
        assertEquals(0, AtCfgControl.getInteger(AtCfgControl.IDX_BOARD_SN));
        assertNull(AtCfgControl.getIntegerArray(AtCfgControl.IDX_BOARD_SN));
        assertTrue(AtCfgControl.setString(AtCfgControl.IDX_BOARD_SN, "SN1"));
        // A second key is set so the check after resetToDef shows only IDX_BOARD_SN was cleared.
        assertTrue(AtCfgControl.setString(AtCfgControl.IDX_CUS_SN, "SN2"));
        assertTrue(AtCfgControl.isAvailable(AtCfgControl.IDX_BOARD_SN));

        assertTrue(AtCfgControl.resetToDef(AtCfgControl.IDX_BOARD_SN));
        assertFalse(AtCfgControl.isAvailable(AtCfgControl.IDX_BOARD_SN));
        assertEquals("SN2", AtCfgControl.getString(AtCfgControl.IDX_CUS_SN));
    }

    @Test
    public void groupResetsClearOnlyTheirOwnGroup() {
        // The asserts below fix the grouping: resetFactory clears factory, resetPublic clears
        // customer, and neither clears project.
        String project = AtCfgControl.IDX_WIDEVINE_KEY;
        String[] factory = {AtCfgControl.IDX_BOARD_SN, AtCfgControl.IDX_ADC_SCART};
        String[] customer = {AtCfgControl.IDX_CUS_PROJECT_ID, AtCfgControl.IDX_UPGRADE_IMPORT_CH};
        for (String key : new String[] {project, factory[0], factory[1], customer[0], customer[1]}) {
            assertTrue(AtCfgControl.setInteger(key, 1));
        }

        assertTrue(AtCfgControl.resetFactory());
        assertFalse(AtCfgControl.isAvailable(factory[0]) || AtCfgControl.isAvailable(factory[1]));
        assertTrue(AtCfgControl.isAvailable(customer[0]) && AtCfgControl.isAvailable(customer[1]));

        // Set again so that, after resetPublic, it shows a factory key outliving the public reset.
        assertTrue(AtCfgControl.setInteger(factory[0], 1));
        assertTrue(AtCfgControl.resetPublic());
        assertFalse(AtCfgControl.isAvailable(customer[0]) || AtCfgControl.isAvailable(customer[1]));
        assertTrue(AtCfgControl.isAvailable(factory[0]));
        assertTrue(AtCfgControl.isAvailable(project));
    }

    @Test
    public void eraseAllRemovesEveryEntry() {
        assertTrue(AtCfgControl.setInteger(AtCfgControl.IDX_ETH_MAC, 5));
        assertTrue(AtCfgControl.setInteger(AtCfgControl.IDX_AT_RESULT, 5));
        assertTrue(AtCfgControl.setInteger(AtCfgControl.IDX_CUS_VERSION, 5));

        assertTrue(AtCfgControl.eraseAll());
        assertFalse(AtCfgControl.isAvailable(AtCfgControl.IDX_ETH_MAC));
        assertFalse(AtCfgControl.isAvailable(AtCfgControl.IDX_AT_RESULT));
        assertFalse(AtCfgControl.isAvailable(AtCfgControl.IDX_CUS_VERSION));
    }
}

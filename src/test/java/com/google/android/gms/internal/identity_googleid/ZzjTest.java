/*
 * Tests the read-only `List` contract of `zzj` through a `zzk` built over a four-element array.
 * The test covers equality and hashing against ordinary lists, index searches, sub-list views,
 * iteration in both directions, rejection of changes, and index bounds. `zzk.zza` is the shared
 * empty instance, and an empty sub-list is expected to return it rather than a new view.
 */
package com.google.android.gms.internal.identity_googleid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

/** zzj's read-only List behaviour, on an array-backed zzk. */
public class ZzjTest {

    @Test
    public void behavesAsAReadOnlyList() {
        zzj list = new zzk(new Object[]{"a", "b", "a", "c"}, 4);
        List<Object> same = Arrays.asList("a", "b", "a", "c");

        // Equality follows the `List` contract: equal elements in the same order match both an
        // array-backed list and a `LinkedList`.
        assertTrue(list.equals(same) && list.equals(new java.util.LinkedList<>(same)));
        assertEquals(same.hashCode(), list.hashCode());
        assertEquals(0, list.indexOf("a"));
        assertEquals(2, list.lastIndexOf("a"));
        // Searching for null finds nothing and returns -1 rather than throwing.
        assertEquals(-1, list.indexOf(null));
        // A sub-list covering the whole range returns the list itself, and an empty range returns
        // the shared empty instance.
        assertSame(list, list.subList(0, 4));
        assertSame(zzk.zza, list.subList(2, 2));
        assertEquals(Arrays.asList("b", "a"), list.subList(1, 3));
        List<Object> walked = new ArrayList<>();
        list.iterator().forEachRemaining(walked::add);
        assertEquals(same, walked);
        // Starting the iterator at index 4, the size, is allowed and places it after the last
        // element, so `previous()` gives "c".
        ListIterator<?> back = list.listIterator(4);
        assertEquals("c", back.previous());
        assertThrows(UnsupportedOperationException.class, () -> list.set(0, "z"));
        assertThrows(UnsupportedOperationException.class, () -> list.iterator().remove());
        // Index 5 is past the size of 4, and `subList(3, 2)` has its end before its start, so both
        // are rejected.
        assertThrows(IndexOutOfBoundsException.class, () -> list.listIterator(5));
        assertThrows(IndexOutOfBoundsException.class, () -> list.subList(3, 2));
        assertTrue(zzk.zza.isEmpty() && !zzk.zza.iterator().hasNext());
    }
}

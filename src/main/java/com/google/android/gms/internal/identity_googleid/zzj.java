/*
 * A read-only, random-access List base class: add, set and remove at an index throw
 * UnsupportedOperationException. contains, indexOf, lastIndexOf, equals, hashCode and array
 * filling are all built on size() and get(i), which subclasses supply. Iteration goes through
 * listIterator(i), which checks the index and then returns either a shared empty iterator or a new
 * zzh over this list.
 */
package com.google.android.gms.internal.identity_googleid;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.RandomAccess;

public abstract class zzj extends zzf implements List, RandomAccess {
    public static final int zzd = 0;
    /**
     * A single iterator shared by every empty instance, so iterating an empty list allocates
     * nothing.
     */
    private static final zzm EMPTY_ITERATOR = new zzh(zzk.zza, 0);

    zzj() {
    }

    @Override
    @Deprecated
    public final void add(int i, Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final boolean addAll(int i, Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean contains(Object obj) {
        // Because indexOf returns -1 for null, contains(null) is always false.
        return indexOf(obj) >= 0;
    }

    @Override
    public final boolean equals(Object obj) {
        int size;
        if (obj == this) {
            return true;
        }
        // Lists of different sizes are unequal before any element is compared.
        if (!(obj instanceof List) || (size = size()) != ((List) obj).size()) {
            return false;
        }
        // Index-based comparison is used only when the other list also supports fast get.
        if (obj instanceof RandomAccess) {
            for (int i = 0; i < size; i++) {
                if (!Objects.equals(get(i), ((List) obj).get(i))) {
                    return false;
                }
            }
            return true;
        }
        // The walk ends equal only when both iterators run out together after every element has
        // matched.
        Iterator it = iterator();
        Iterator it2 = ((List) obj).iterator();
        do {
            if (!it.hasNext()) {
                return !it2.hasNext();
            }
        } while (it2.hasNext() && Objects.equals(it.next(), it2.next()));
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses the List hash formula; for [a, b] the result is 31 * (31 + a.hashCode()) +
        // b.hashCode(). Elements are assumed non-null here.
        int size = size();
        int i = 1;
        for (int i2 = 0; i2 < size; i2++) {
            i = (i * 31) + get(i2).hashCode();
        }
        return i;
    }

    @Override
    public final int indexOf(Object obj) {
        // This list never reports null as found, so indexOf and lastIndexOf both return -1 for it.
        if (obj == null) {
            return -1;
        }
        int size = size();
        for (int i = 0; i < size; i++) {
            if (obj.equals(get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final Iterator iterator() {
        return listIterator(0);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (obj == null) {
            return -1;
        }
        for (int size = size() - 1; size >= 0; size--) {
            if (obj.equals(get(size))) {
                return size;
            }
        }
        return -1;
    }

    @Override
    public final ListIterator listIterator() {
        return listIterator(0);
    }

    @Override
    @Deprecated
    public final Object remove(int i) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final Object set(int i, Object obj) {
        throw new UnsupportedOperationException();
    }

    /**
     * Copies the elements into the array from index 0 and returns the count written.
     */
    @Override
    int zza(Object[] objArr, int i) {
        int size = size();
        for (int i2 = 0; i2 < size; i2++) {
            objArr[i2] = get(i2);
        }
        return size;
    }

    @Override
    public final zzl zzd() {
        return listIterator(0);
    }

    @Override
    public zzj subList(int i, int i2) {
        zza.zzc(i, i2, size());
        int i3 = i2 - i;
        // A range covering the whole list returns this list itself.
        if (i3 == size()) {
            return this;
        }
        // A zero-length range returns the shared zzk.zza rather than a new zzi.
        if (i3 == 0) {
            return zzk.zza;
        }
        return new zzi(this, i, i3);
    }

    @Override
    public final zzm listIterator(int i) {
        zza.zzb(i, size(), "index");
        // An empty list returns the shared EMPTY_ITERATOR after the index check.
        if (isEmpty()) {
            return EMPTY_ITERATOR;
        }
        return new zzh(this, i);
    }
}

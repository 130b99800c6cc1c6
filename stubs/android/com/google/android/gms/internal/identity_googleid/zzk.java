// Stand-in for the Play services identity library's array-backed list, which no registry serves
// under this name: written from zzj's calls alone.
package com.google.android.gms.internal.identity_googleid;

import java.util.Objects;

final class zzk extends zzj {
    /** The shared empty list. */
    static final zzj zza = new zzk(new Object[0], 0);

    private final Object[] array;
    private final int size;

    zzk(Object[] array, int size) {
        this.array = array;
        this.size = size;
    }

    @Override
    public Object get(int index) {
        Objects.checkIndex(index, size);
        return array[index];
    }

    @Override
    public int size() {
        return size;
    }
}

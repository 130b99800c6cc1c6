// Stand-in for the Play services identity library's read-only collection base, which no registry
// serves under this name: written from zzj's calls alone.
package com.google.android.gms.internal.identity_googleid;

import java.util.AbstractCollection;

public abstract class zzf extends AbstractCollection {
    zzf() {
    }

    /** Copies the elements into the array from the given offset and returns the next offset. */
    abstract int zza(Object[] objArr, int i);

    /** The collection's read-only iterator. */
    public abstract zzl zzd();
}

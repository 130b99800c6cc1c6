// Stand-in for the Play services identity library's read-only iterator, which no registry serves
// under this name: written from zzj's calls alone.
package com.google.android.gms.internal.identity_googleid;

import java.util.Iterator;

public abstract class zzl implements Iterator {
    zzl() {
    }

    @Override
    @Deprecated
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}

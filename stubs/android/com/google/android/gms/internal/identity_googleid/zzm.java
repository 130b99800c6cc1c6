// Stand-in for the Play services identity library's read-only list iterator, which no registry
// serves under this name: written from zzj's calls alone.
package com.google.android.gms.internal.identity_googleid;

import java.util.ListIterator;

public abstract class zzm extends zzl implements ListIterator {
    zzm() {
    }

    @Override
    @Deprecated
    public final void add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final void set(Object obj) {
        throw new UnsupportedOperationException();
    }
}

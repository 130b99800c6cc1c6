// Stand-in for the Play services identity library's sub-list view, which no registry serves under
// this name: written from zzj's calls alone.
package com.google.android.gms.internal.identity_googleid;

import java.util.Objects;

final class zzi extends zzj {
    private final zzj list;
    private final int offset;
    private final int length;

    zzi(zzj list, int offset, int length) {
        this.list = list;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public Object get(int index) {
        Objects.checkIndex(index, length);
        return list.get(offset + index);
    }

    @Override
    public int size() {
        return length;
    }
}

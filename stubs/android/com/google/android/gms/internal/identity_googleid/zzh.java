// Stand-in for the Play services identity library's index-walking list iterator, which no registry
// serves under this name: written from zzj's calls alone.
package com.google.android.gms.internal.identity_googleid;

import java.util.NoSuchElementException;

final class zzh extends zzm {
    private final zzj list;
    private int position;

    zzh(zzj list, int index) {
        this.list = list;
        this.position = index;
    }

    // zzj's shared empty iterator can be built while zzk is still initialising, with no list yet.
    private int size() {
        return list == null ? 0 : list.size();
    }

    @Override
    public boolean hasNext() {
        return position < size();
    }

    @Override
    public boolean hasPrevious() {
        return position > 0;
    }

    @Override
    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        return list.get(position++);
    }

    @Override
    public Object previous() {
        if (!hasPrevious()) throw new NoSuchElementException();
        return list.get(--position);
    }

    @Override
    public int nextIndex() {
        return position;
    }

    @Override
    public int previousIndex() {
        return position - 1;
    }
}

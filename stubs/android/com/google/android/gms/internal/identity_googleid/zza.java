// Stand-in for the Play services identity library's index checks, which no registry serves under
// this name: written from zzj's calls alone.
package com.google.android.gms.internal.identity_googleid;

final class zza {
    private zza() {
    }

    /** A position index, 0 to size inclusive. */
    static int zzb(int index, int size, String desc) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException(desc + " (" + index + ") must be between 0 and size (" + size + ")");
        }
        return index;
    }

    /** A range [start, end) within 0 to size. */
    static void zzc(int start, int end, int size) {
        if (start < 0 || start > size) {
            throw new IndexOutOfBoundsException("start index (" + start + ") must be between 0 and size (" + size + ")");
        }
        if (end < start || end > size) {
            throw new IndexOutOfBoundsException("end index (" + end + ") must be between start (" + start + ") and size (" + size + ")");
        }
    }
}

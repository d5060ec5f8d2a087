package me.dm7.barcodescanner.core;

/** AUTO-GENERATED FILE.  DO NOT MODIFY.
 */

public final class R {
    public static final class color {
        public static final int viewfinder_border=0x7f0400a0;
        public static final int viewfinder_laser=0x7f0400a1;
        public static final int viewfinder_mask=0x7f0400a2;
    }
    public static final class integer {
        public static final int viewfinder_border_length=0x7f080008;
        public static final int viewfinder_border_width=0x7f080009;
    }
}

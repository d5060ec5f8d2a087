package com.obvaria.schoolbustracker.supervisor;

public final class R {
    public static final class id {
        public static final int rlprogress = 2131165434;
        public static final int splash_logo_iv = 2131165472;
    }
}

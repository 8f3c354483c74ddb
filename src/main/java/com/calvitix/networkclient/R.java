package com.calvitix.networkclient;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f0a0001;
    }
    public static final class id {
        public static final int normal = 0x7f050013;
    }
    public static final class raw {
        public static final int opensans_bold = 0x7f090001;
        public static final int opensans_bolditalic = 0x7f090002;
        public static final int opensans_extrabold = 0x7f090003;
        public static final int opensans_extrabolditalic = 0x7f090004;
        public static final int opensans_italic = 0x7f090005;
        public static final int opensans_light = 0x7f090006;
        public static final int opensans_lightitalic = 0x7f090007;
        public static final int opensans_regular = 0x7f090008;
        public static final int opensans_semibold = 0x7f090009;
        public static final int opensans_semibolditalic = 0x7f09000a;
        public static final int staravalabskeystore = 0x7f09000b;
    }
}

package com.braveza.dria;

/**
 *  Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f080000;
    }
    public static final class string {
        private string() {}
        public static int app_name=0x7f090001;
    }
    public static final class style {
        private style() {}
        public static int Theme_DraIA=0x7f0a000a;
    }
}

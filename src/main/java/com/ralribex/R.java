package com.ralribex;

public final class R {

    private R() {
    }

    public static final class xml {

        public static int ralribex_file_paths = 0x7f14000a;

        private xml() {
        }

    }

}

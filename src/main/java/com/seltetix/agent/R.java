package com.seltetix.agent;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int background = 2130903042;
        public static int primary = 2130903047;
        public static int primary_dark = 2130903048;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 2131034118;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131296256;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131361793;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Agent = 2131427338;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131558400;
    }
}

// Stand-in for aspsine MultiThreadDownload (com.aspsine.multithreaddownload), which Maven Central does
// not serve: the library switches; only its debug flag is used.
package com.aspsine.multithreaddownload;

public final class Constants {
    private Constants() {
    }

    public static final class CONFIG {
        public static boolean DEBUG = false;

        private CONFIG() {
        }
    }
}

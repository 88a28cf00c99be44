/*
 * Holds the default relative root directory name, and a proxy that only manages the lifetime of a
 * native handle.
 */
package com.telmeno.naosdk.api;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class IPathHelper {
    /**
     * Relative path ending in a slash, so a file name can be appended without adding a separator.
     */
    public static final String DEFAULT_NAO_ROOT_DIR = ".nao/";

    private static final class CppProxy extends IPathHelper {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // Zero handles are rejected at construction.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void destroy() {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

    }
}

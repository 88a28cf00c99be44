/*
 * Declares GATT client operations addressed by a device address string: connect, disconnect,
 * service discovery, characteristic read and write, and clearing state. The private CppProxy
 * implements them by forwarding each call, with its stored nativeRef handle, to a matching native
 * method, and it returns the native boolean where there is one. A proxy owns its native object.
 * destroy releases that object once, finalize calls destroy as a fallback, and no method may be
 * called after destroy.
 */
package com.telmeno.naosdk.gatt;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GattInterface {
    public abstract boolean connect(String address, boolean notifyStateChanged);

    public abstract void disconnect(String address);

    public abstract boolean discoverServices(String address);

    public abstract boolean read(String address, String serviceUUID, String charUUID);

    public abstract boolean write(String address, String serviceUUID, String charUUID, byte[] value);

    public abstract void clearGatt();

    /**
     * Java peer of a native object. All six overrides follow one pattern: assert the proxy is not
     * destroyed, then call native_<name>(nativeRef, ...).
     */
    private static final class CppProxy extends GattInterface {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // Rejecting zero here means every later native call receives a nonzero handle.
            if (nativeRef == 0) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void destroy() {
            // getAndSet swaps in true atomically, so only the first of repeated or concurrent
            // destroy calls sees false and runs nativeDestroy. For example, destroy() followed by
            // finalize() frees the native object once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) {
                nativeDestroy(this.nativeRef);
            }
        }

        @SuppressWarnings({"deprecation", "removal"})
        @Override
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public boolean connect(String address, boolean notifyStateChanged) {
            // The assert runs only when assertions are enabled, so callers must themselves stop
            // using the proxy once destroy has run.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_connect(this.nativeRef, address, notifyStateChanged);
        }

        private native boolean native_connect(long nativeRef, String address, boolean notifyStateChanged);

        @Override
        public void disconnect(String address) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_disconnect(this.nativeRef, address);
        }

        private native void native_disconnect(long nativeRef, String address);

        @Override
        public boolean discoverServices(String address) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_discoverServices(this.nativeRef, address);
        }

        private native boolean native_discoverServices(long nativeRef, String address);

        @Override
        public boolean read(String address, String serviceUUID, String charUUID) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_read(this.nativeRef, address, serviceUUID, charUUID);
        }

        private native boolean native_read(long nativeRef, String address, String serviceUUID, String charUUID);

        @Override
        public boolean write(String address, String serviceUUID, String charUUID, byte[] value) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_write(this.nativeRef, address, serviceUUID, charUUID, value);
        }

        private native boolean native_write(long nativeRef, String address, String serviceUUID, String charUUID, byte[] value);

        @Override
        public void clearGatt() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_clearGatt(this.nativeRef);
        }

        private native void native_clearGatt(long nativeRef);
    }
}

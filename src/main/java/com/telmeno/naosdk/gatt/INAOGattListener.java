/*
 * Declares the callbacks for GATT events keyed by device address: connection, disconnection,
 * discovered service UUIDs, a read value, a completed write and an integer error code. The private
 * CppProxy implements each callback by passing its arguments, with the stored nativeRef handle, to
 * a native method, so each event reaches a native listener object. Its lifetime follows fixed
 * rules: a zero handle is refused, destroy frees the native object at most once, and finalize
 * calls destroy if it was never called.
 */
package com.telmeno.naosdk.gatt;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class INAOGattListener {

    public abstract void onConnected(String address);

    public abstract void onDisconnected(String address);

    /**
     * Receives the whole set of discovered service UUIDs in a single call rather than one call per
     * service.
     */
    public abstract void onServicesDiscovered(String address, HashSet<String> serviceUUIDs);

    public abstract void onReadAttribute(String address, String charUUID, byte[] value);

    public abstract void onWriteAttribute(String address, String charUUID);

    public abstract void onGattError(String address, int gattErrorCode);

    /**
     * Each override asserts that the proxy is not destroyed, then hands its arguments unchanged to
     * native_<name> together with nativeRef.
     */
    private static final class CppProxy extends INAOGattListener {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle is refused at construction, so no native call below ever receives
            // zero.
            if (nativeRef == 0) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void destroy() {
            // Only the caller that flips the flag from false to true frees the native object, so a
            // later finalize after an explicit destroy does nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) {
                nativeDestroy(this.nativeRef);
            }
        }

        /**
         * Fallback release for a proxy that is collected without destroy having been called. The
         * deprecation and removal warnings for finalize are suppressed.
         */
        @SuppressWarnings({"deprecation", "removal"})
        @Override
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public void onConnected(String address) {
            // Checked only when assertions are enabled, so the listener must not be used after
            // destroy.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onConnected(this.nativeRef, address);
        }

        private native void native_onConnected(long nativeRef, String address);

        @Override
        public void onDisconnected(String address) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onDisconnected(this.nativeRef, address);
        }

        private native void native_onDisconnected(long nativeRef, String address);

        @Override
        public void onServicesDiscovered(String address, HashSet<String> serviceUUIDs) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onServicesDiscovered(this.nativeRef, address, serviceUUIDs);
        }

        private native void native_onServicesDiscovered(long nativeRef, String address, HashSet<String> serviceUUIDs);

        @Override
        public void onReadAttribute(String address, String charUUID, byte[] value) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onReadAttribute(this.nativeRef, address, charUUID, value);
        }

        private native void native_onReadAttribute(long nativeRef, String address, String charUUID, byte[] value);

        @Override
        public void onWriteAttribute(String address, String charUUID) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onWriteAttribute(this.nativeRef, address, charUUID);
        }

        private native void native_onWriteAttribute(long nativeRef, String address, String charUUID);

        @Override
        public void onGattError(String address, int gattErrorCode) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onGattError(this.nativeRef, address, gattErrorCode);
        }

        private native void native_onGattError(long nativeRef, String address, int gattErrorCode);
    }
}

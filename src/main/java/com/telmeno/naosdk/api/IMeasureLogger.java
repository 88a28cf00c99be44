/*
 * Measurement logging to a file. Start is given a file path and a flag for MEMS data, and state
 * can be queried before stopping. The log file name can be made or read, MEMS recording can be
 * toggled, and each new LocationFix is fed in with a matching time. CppProxy forwards all seven
 * calls with its native handle to native code and releases that handle at most once.
 */
package com.telmeno.naosdk.api;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class IMeasureLogger {

    /**
     * The logMems flag chooses, at start, whether MEMS data is logged along with the other
     * measurements.
     */
    public abstract void startLoggingMeasurements(String filePath, boolean logMems);

    /**
     * Lets callers check whether logging is active, for example before calling start or stop
     * again.
     */
    public abstract boolean isLoggingMeasurements();

    public abstract void stopLoggingMeasurements();

    /**
     * Returns a name produced by the implementation; this class keeps no file name of its own.
     */
    public abstract String makeLogFileName();

    public abstract String getLogFileName();

    /**
     * Toggles MEMS recording separately from the logMems flag given at start.
     */
    public abstract void setMemsRecording(boolean isGyroRequested);

    /**
     * matchingTime is an int whose unit this class does not define.
     */
    public abstract void onNewUserLoc(LocationFix userLoc, int matchingTime);

    private static final class CppProxy extends IMeasureLogger
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet ensures a single nativeDestroy even when destroy and finalize race.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void startLoggingMeasurements(String filePath, boolean logMems)
        {
            // Each forwarding method repeats this assertion, which runs only with assertions
            // enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_startLoggingMeasurements(this.nativeRef, filePath, logMems);
        }
        private native void native_startLoggingMeasurements(long _nativeRef, String filePath, boolean logMems);

        @Override
        public boolean isLoggingMeasurements()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isLoggingMeasurements(this.nativeRef);
        }
        private native boolean native_isLoggingMeasurements(long _nativeRef);

        @Override
        public void stopLoggingMeasurements()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_stopLoggingMeasurements(this.nativeRef);
        }
        private native void native_stopLoggingMeasurements(long _nativeRef);

        @Override
        public String makeLogFileName()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_makeLogFileName(this.nativeRef);
        }
        private native String native_makeLogFileName(long _nativeRef);

        @Override
        public String getLogFileName()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getLogFileName(this.nativeRef);
        }
        private native String native_getLogFileName(long _nativeRef);

        @Override
        public void setMemsRecording(boolean isGyroRequested)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setMemsRecording(this.nativeRef, isGyroRequested);
        }
        private native void native_setMemsRecording(long _nativeRef, boolean isGyroRequested);

        @Override
        public void onNewUserLoc(LocationFix userLoc, int matchingTime)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The LocationFix object is passed to native code by reference, with no copy made
            // here.
            native_onNewUserLoc(this.nativeRef, userLoc, matchingTime);
        }
        private native void native_onNewUserLoc(long _nativeRef, LocationFix userLoc, int matchingTime);
    }
}

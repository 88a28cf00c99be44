/*
 * Builds paths under the ".nao" folder in the app's external files storage; each call asks the
 * platform again, and the log path is that folder, a separator and a fixed file name.
 */
package com.telmeno.helpers;

import android.content.Context;

import java.io.File;

public class NaoFilePaths {
    private Context context;

    public NaoFilePaths(final Context context) {
        this.context = context.getApplicationContext();
    }

    public String getDirectoryWithSeparator() {
        return getDirectory() + File.separator;
    }

    public String getDirectory() {
        return context.getExternalFilesDir(".nao").getAbsolutePath();
    }

    public String getLogFilePath() {
        return getDirectoryWithSeparator() + "naoServices.naolog";
    }
}

package com.telmeno.helpers;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files of the app's assets into folders on disk.
 */
public class AssetCopier {
    private final AssetManager assets;

    public AssetCopier(Context context) {
        this.assets = context.getAssets();
    }

    /**
     * Copies the asset named assetPath into destDir under its own name. Returns false when the
     * asset does not exist or cannot be written.
     */
    public boolean copyAssetFile(String assetPath, String destDir) {
        // Only the asset's file name is kept, so a/b/x.bin lands in destDir/x.bin.
        File dest = new File(destDir, new File(assetPath).getName());
        // The asset is opened first, so a missing one creates no folder.
        try (InputStream in = assets.open(assetPath)) {
            dest.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            return true;
        } catch (IOException e) {
            Log.restricted(AssetCopier.class.getName(), "no asset copied for " + assetPath + " : " + e.getMessage());
            return false;
        }
    }

    /**
     * Copies the asset folder assetDir, sub-folders included, into destDir; existing files are
     * replaced only when overwrite is set. Returns whether any file was copied.
     */
    public boolean copyAssetDirectory(String assetDir, String destDir, boolean overwrite) {
        boolean copied = false;
        try {
            String[] names = assets.list(assetDir);
            if (names == null) {
                return false;
            }
            for (String name : names) {
                String assetPath = assetDir + "/" + name;
                String[] children = assets.list(assetPath);
                // An empty listing is taken as a file.
                if (children != null && children.length > 0) {
                    // A subfolder goes to destDir/name, keeping the tree.
                    copied |= copyAssetDirectory(assetPath, destDir + File.separator + name, overwrite);
                } else if (overwrite || !new File(destDir, name).exists()) {
                    copied |= copyAssetFile(assetPath, destDir);
                }
            }
        } catch (IOException e) {
            // Files copied before the failure still count in the return value.
            Log.restricted(AssetCopier.class.getName(), "no asset folder " + assetDir + " : " + e.getMessage());
        }
        return copied;
    }
}

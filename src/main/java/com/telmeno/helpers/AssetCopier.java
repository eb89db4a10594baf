/*
 * Copies an Android asset folder tree onto disk under a destination root, recursing into
 * subfolders, and keeps files already there unless overwrite is set.
 */
package com.telmeno.helpers;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AssetCopier {

    private final Context context;

    public AssetCopier(Context context) {
        this.context = context;
    }

    /**
     * Copies the asset folder assetDir, with its subfolders, into destPath/assetDir.
     */
    public void copyAssetDirectory(String assetDir, String destPath, boolean overwrite) {
        AssetManager assets = context.getAssets();
        try {
            File dest = new File(destPath, assetDir);
            dest.mkdirs();
            for (String name : assets.list(assetDir)) {
                String asset = assetDir + "/" + name;
                File file = new File(dest, name);
                // Only a folder has listed children; a plain file lists none.
                if (assets.list(asset).length > 0) {
                    // The full asset path and the same root are passed on, so assetDir/sub lands
                    // at destPath/assetDir/sub.
                    copyAssetDirectory(asset, destPath, overwrite);
                } else if (overwrite || !file.exists()) {
                    try (InputStream in = assets.open(asset)) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (IOException e) {
            // An IOException ends this call's loop at that entry and is only logged, so the caller
            // is not told.
            Log.alwaysWarn(getClass().getSimpleName(), "Cannot copy assets " + assetDir + ": " + e.getMessage());
        }
    }
}

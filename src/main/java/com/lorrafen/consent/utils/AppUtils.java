/*
 * Wipes the app's local data by deleting everything inside the parent of the internal cache
 * directory and, when there is one, the parent of the external cache directory, except top-level
 * entries named lib. Directories are deleted depth-first so each one is empty before it is
 * removed.
 */
package com.lorrafen.consent.utils;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppUtils {

    public static void clearApplicationData(Context context) {
        List<File> appDirs = new ArrayList<>();
        appDirs.add(context.getCacheDir().getParentFile());

        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            appDirs.add(externalCacheDir.getParentFile());
        }

        for (File it : appDirs) {
            if (!it.exists()) {
                continue;
            }
            for (String s : it.list()) {
                // Only lib entries directly under each root are kept; a lib folder deeper down is
                // deleted with its parent.
                if (!s.equals("lib")) {
                    deleteFile(new File(it, s));
                }
            }
        }
    }

    /**
     * Returns true only if the file, or the directory and everything below it, was deleted; a null
     * file counts as success.
     */
    private static boolean deleteFile(File file) {
        boolean deletedAll = true;
        if (file != null) {
            if (file.isDirectory()) {
                String[] children = file.list();
                for (String child : children) {
                    // The recursive call comes before the && so that one failure does not skip
                    // deleting the remaining children.
                    deletedAll = deleteFile(new File(file, child)) && deletedAll;
                }
                deletedAll = file.delete() && deletedAll;
            } else {
                deletedAll = file.delete();
            }
        }

        return deletedAll;
    }
}

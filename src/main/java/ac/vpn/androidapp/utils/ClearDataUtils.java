package ac.vpn.androidapp.utils;

import android.content.Context;

import java.io.File;

public final class ClearDataUtils {

    private ClearDataUtils() {
    }

    /**
     * Deletes the files that an older version left in the app's cache and files folders, e.g. the
     * engine's executables, config and management socket.
     *
     * @param fileNames names of the files to delete
     * @param recursive also look in the sub-folders
     */
    public static void clearOutdatedApplicationData(Context context, String[] fileNames, boolean recursive) {
        for (File folder : new File[]{context.getCacheDir(), context.getFilesDir()}) {
            clearFolder(folder, fileNames, recursive);
        }
    }

    private static void clearFolder(File folder, String[] fileNames, boolean recursive) {
        File[] files = folder != null ? folder.listFiles() : null;
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    clearFolder(file, fileNames, true);
                }
                continue;
            }
            for (String fileName : fileNames) {
                if (file.getName().equals(fileName)) {
                    file.delete();
                }
            }
        }
    }
}

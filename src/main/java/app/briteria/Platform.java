package app.briteria;

import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Facts about the running operating system and JVM, read from the system properties.
 */
public final class Platform {

    public enum OsFamily { WINDOWS, MACOSX, SOLARIS, LINUX, OTHER }

    public static String osName() {
        return System.getProperty("os.name");
    }

    public static String arch() {
        return System.getProperty("os.arch");
    }

    public static OsFamily osFamily() {
        String name = osName().toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) return OsFamily.WINDOWS;
        if (name.startsWith("mac")) return OsFamily.MACOSX;
        if (name.startsWith("sunos") || name.startsWith("solaris")) return OsFamily.SOLARIS;
        if (name.startsWith("linux")) return OsFamily.LINUX;
        return OsFamily.OTHER;
    }

    public static boolean isLinux() {
        return osFamily() == OsFamily.LINUX;
    }

    public static boolean isMac() {
        return osFamily() == OsFamily.MACOSX;
    }

    public static boolean is64Bit() {
        return arch().contains("64");
    }

    /**
     * The directories of java.library.path, in their order; empty entries are dropped.
     */
    public static List<String> libraryDirectories() {
        List<String> dirs = new ArrayList<>();
        String path = System.getProperty("java.library.path");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                if (!dir.isEmpty()) dirs.add(dir);
            }
        }
        return dirs;
    }

    /**
     * True where the desktop hands the program the URIs it is opened with, as macOS does.
     */
    public static boolean hasUriEvents() {
        try {
            return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_URI);
        } catch (RuntimeException e) {
            return false;
        }
    }
}

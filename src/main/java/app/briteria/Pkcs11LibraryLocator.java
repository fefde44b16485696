/*
 * Finds a PKCS#11 library file for the running OS and loads it through TokenManager. A lazily
 * built singleton holds an ordered table of library names per platform. loadLibrary turns one
 * table entry into an OS-specific file name and tries each candidate directory in order. It
 * returns the first TokenManager that loads, or null. addIfExists builds that directory set from
 * paths that exist, and ModuleLocatedListener is a callback type that receives the resulting
 * TokenManager.
 */
package app.briteria;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.logging.Level;

public final class Pkcs11LibraryLocator {

    private static final Log log = Log.forCaller();

    /**
     * Created on the first getInstance call.
     */
    private static Pkcs11LibraryLocator instance;

    /**
     * Known PKCS#11 libraries. Each entry holds the Windows name, optionally followed by the
     * Linux/Unix name and the macOS name. A name that contains a "." is taken as the full file name.
     */
    ArrayList<String[]> libraryNames = new ArrayList<>();

    public static Pkcs11LibraryLocator getInstance() {
        if (instance == null)
            instance = new Pkcs11LibraryLocator();
        return instance;
    }

    private Pkcs11LibraryLocator() {
        // Order of insertion is the order of the list. Single-name entries rely on libraryFileName
        // to derive the Unix and macOS file names.
        libraryNames.add(new String[]{"IDPrimePKCS11"});
        libraryNames.add(new String[]{"eTPkcs11"});
        libraryNames.add(new String[]{"aetpkss1", "libaetpkss.so.3", "libaetpkss"});
        libraryNames.add(new String[]{"gclib"});
        // The macOS name here contains a dot, so it is searched exactly as written, with no .dylib
        // suffix added.
        libraryNames.add(new String[]{ "mcard-pkcs11", "mcard-pkcs11", "mcard-pkcs11.so"});
        libraryNames.add(new String[]{        "pwpw-card-pkcs11", "pwpw-card-pkcs11", "pwpw-card-pkcs11.so"});
        libraryNames.add(new String[]{ "OTLvP11", "otlv-pkcs11", "otlv-pkcs11"});
        libraryNames.add(new String[]{ "OcsCryptoki"});

        libraryNames.add(new String[]{ "dkck201"});
        libraryNames.add(new String[]{ "enigmap11", "libencardp11", "libencardp11"});
        libraryNames.add(new String[]{ "cmP11"});
        libraryNames.add(new String[]{ "cvP11"});
        libraryNames.add(new String[]{ "P11TCOS3SigG32", "libpkcs11tcos3SigG64-1.8.0", "libpkcs11tcos3SigG_x86_x64-1.8.0"});
        libraryNames.add(new String[]{ "CCGraphiteP11", "libPKCS11Graphite", "libPKCS11Graphite"});
        libraryNames.add(new String[]{ "Graphitep11"});
        libraryNames.add(new String[]{ "ccpkip11"});
        libraryNames.add(new String[]{ "cryptoCertum3PKCS"});
        libraryNames.add(new String[]{ "cryptoCertumPKCS11"});
        libraryNames.add(new String[]{ "crypto3PKCS"});
        libraryNames.add(new String[]{ "SecureStorePkcs11"});
        libraryNames.add(new String[]{ "proidqcm11"});
        libraryNames.add(new String[]{ "ASignP11"});

        libraryNames.add(new String[]{ "cryptoki"});
        libraryNames.add(new String[]{ "personal"});
        libraryNames.add(new String[]{ "bit4ipki"});
        libraryNames.add(new String[]{ "bit4xpki"});
        libraryNames.add(new String[]{ "beidpkcs11"});
        libraryNames.add(new String[]{ "DNIe_P11", "libpkcs11-fnmtdnie.so", "libpkcs11-fnmtdnie.so"});
        libraryNames.add(new String[]{ "FNMT_P11"});
        libraryNames.add(new String[]{ "pkcs11_x86", "libpkcs11_x64", "libPkcs11"});
        libraryNames.add(new String[]{ "idoPKCS", "libidop11", "libidop11"});
        libraryNames.add(new String[]{ "opensc-pkcs11", "opensc-pkcs11", "opensc-pkcs11.so"});
    }

    /**
     * Keeps only paths that exist. LinkedHashSet keeps first-insertion order and ignores repeats,
     * which fixes the order in which loadLibrary tries the directories.
     */
    static void addIfExists(LinkedHashSet<String> toPut, String path) {
        if (Files.exists(Paths.get(path))) toPut.add(path);
    }

    /**
     * Looks for the platform file of the given library in each directory and loads the first one found.
     */
    static TokenManager loadLibrary(String[] libraryName, LinkedHashSet<String> dirList) {
        String fileName;
        // The default branch covers every OS family other than Windows and macOS, using the second
        // name and a .so suffix.
        switch (Platform.osFamily()) {
            case WINDOWS -> fileName = libraryFileName(libraryName, 0, ".dll");
            case MACOSX -> fileName = libraryFileName(libraryName, 2, ".dylib");
            default -> fileName = libraryFileName(libraryName, 1, ".so");
        }
        for (String dir : dirList) {
            File libraryFile = new File(dir, fileName);
            // Skips missing paths and directories with that name.
            if (libraryFile.isFile()) {
                try {
                    // An IOException is logged at CONFIG level and the next directory is tried.
                    // Other exceptions are not caught here.
                    TokenManager tokenManager = TokenManager.getInstance(libraryFile);
                    log.info("Using PKCS#11 library {0} by {1}",
                            tokenManager.canonicalPath,
                            tokenManager.loadInfo() ? tokenManager.manufacturer : null);
                    return tokenManager;
                } catch (IOException e) {
                    log.log(Level.CONFIG, e, "Error loading library {0}", libraryFile);
                }
            }
        }
        return null;
    }

    /**
     * Returns the file name to search for: the platform name as is when it contains a ".",
     * otherwise the platform name (or "lib" + the first name) followed by the suffix.
     */
    private static String libraryFileName(String[] libraryNames, int platformIndex, String suffix) {
        String platformLibraryName = null;
        // The assignment in the condition runs only when the index is in range. Trace: for {"abc"}
        // on Linux, index 1 is past the end, so the name stays null and the result is libabc.so;
        // on Windows it is abc.dll. For {"a1", "liba.so.3", "liba"}, Linux returns liba.so.3
        // unchanged and macOS returns liba.dylib.
        if (platformIndex < libraryNames.length && ((platformLibraryName = libraryNames[platformIndex]) != null) && platformLibraryName.contains("."))
            return platformLibraryName;
        // The lib prefix is added only when the entry has no name for this platform. Index 0
        // always exists, so Windows names never get it.
        if (platformLibraryName == null) platformLibraryName = "lib" + libraryNames[0];
        return platformLibraryName + suffix;
    }


    public interface ModuleLocatedListener {

        void moduleLocated(TokenManager tokenManager);
    }
}

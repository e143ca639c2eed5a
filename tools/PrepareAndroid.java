// Build step run by exec-maven-plugin: puts the classes of the AAR libraries on the class path,
// links the app's and the libraries' resources with Debian's aapt for Robolectric.
// Arguments: <compile AAR list> <test AAR list> <project base dir>.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class PrepareAndroid {
    /**
     * Both are set once in main from the third argument, and all output paths resolve against
     * them.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[2]);
        target = base.resolve("target");
        List<String> compile = readList(args[0]);
        List<String> extraPackages = new ArrayList<>();
        // Sets up the base aapt link. It uses the app manifest copy written below and the system
        // framework resources. It writes resources.ap_, puts R.java in -m package folders under
        // generated-sources/aapt, and writes R.txt symbols into target/android. The res folder of
        // each library is added later as another -S.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "target/android/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", "target/android/resources.ap_", "-J", "target/generated-sources/aapt",
                "--output-text-symbols", "target/android", "-S", "src/main/res"));
        for (String aar : compile) {
            // For example, /repo/core-1.9.0.aar unpacks its resources to aar-res/core-1.9.0.
            String name = Paths.get(aar).getFileName().toString().replace(".aar", "");
            Path res = target.resolve("aar-res/" + name);
            String pkg = unpack(aar, target.resolve("classes"), res);
            if (Files.isDirectory(res.resolve("res"))) {
                aapt.add("-S");
                // The path is relative to base because aapt runs with base as its working
                // directory.
                aapt.add(base.relativize(res.resolve("res")).toString());
            }
            // A package enters --extra-packages only once, and only when its AAR has a non-empty
            // R.txt.
            if (pkg != null && !extraPackages.contains(pkg)) extraPackages.add(pkg);
        }
        for (String aar : readList(args[1])) {
            // Test-only AARs give only classes, to test-classes; AARs also in the compile list are
            // already unpacked into classes.
            if (!compile.contains(aar)) unpack(aar, target.resolve("test-classes"), null);
        }
        // The linked manifest is the app's plus the activity that Compose UI tests host screens in.
        Files.createDirectories(target.resolve("android"));
        Files.createDirectories(target.resolve("generated-sources/aapt"));
        String manifest = Files.readString(base.resolve("src/main/AndroidManifest.xml"));
        Files.writeString(target.resolve("android/AndroidManifest.xml"), manifest.replace("</application>",
                "<activity android:name=\"androidx.activity.ComponentActivity\" android:exported=\"true\"/></application>"));
        aapt.add("--extra-packages");
        // The packages are colon-joined, for example a.b:c.d, so aapt also generates R classes for
        // them.
        aapt.add(String.join(":", extraPackages));
        Process process = new ProcessBuilder(aapt).directory(base.toFile()).inheritIO().start();
        // A non-zero exit throws out of main before R.java is deleted.
        if (process.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // R.java in src/ is the app's own, with its fixed ids.
        Files.deleteIfExists(target.resolve("generated-sources/aapt/com/dalvovo/innoadb/R.java"));
    }

    static List<String> readList(String file) throws IOException {
        String text = Files.readString(Paths.get(file)).trim();
        // Entries are split on the platform path separator; an empty or blank file gives an empty
        // list, not one empty entry.
        return text.isEmpty() ? List.of() : Arrays.asList(text.split(File.pathSeparator));
    }

    /** Unzips the AAR's jars into classesDir and its res/ into resDir; returns its R package or null. */
    static String unpack(String aar, Path classesDir, Path resDir) throws IOException {
        String pkg = null;
        boolean hasR = false;
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                // classes.jar and every jar under libs/ are flattened into the same classes
                // directory.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    unzipJar(zip.getInputStream(entry), classesDir);
                } else if (resDir != null && name.startsWith("res/") && !entry.isDirectory()) {
                    // Resources are copied only when resDir is given, and they keep their res/...
                    // path under it.
                    Path out = resDir.resolve(name);
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(entry).readAllBytes();
                    // In values XML, <id name=...> becomes <item type="id" name=...> and empty
                    // android:lStar attr declarations are removed; all other files are copied
                    // unchanged.
                    if (name.endsWith(".xml") && name.contains("/values")) {
                        String xml = new String(data, "UTF-8")
                                .replaceAll("<id name=", "<item type=\"id\" name=")
                                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                        data = xml.getBytes("UTF-8");
                    }
                    Files.write(out, data);
                } else if (name.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                            .matcher(new String(zip.getInputStream(entry).readAllBytes(), "UTF-8"));
                    if (m.find()) pkg = m.group(1);
                } else if (name.equals("R.txt")) {
                    // getSize returns -1 when the size is unknown, which counts as having no
                    // R.txt.
                    hasR = entry.getSize() > 0;
                }
            }
        }
        // The package is returned only with a non-empty R.txt, whichever order the manifest and
        // R.txt entries come in.
        return hasR ? pkg : null;
    }

    static void unzipJar(InputStream in, Path dir) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            // Directory entries are skipped because parent folders are created for each file; jar
            // manifests are not copied.
            if (entry.isDirectory() || entry.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path out = dir.resolve(entry.getName());
            Files.createDirectories(out.getParent());
            // Copies only the current entry; REPLACE_EXISTING lets a later jar overwrite a class
            // of the same name.
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}

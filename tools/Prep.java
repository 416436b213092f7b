/*
 * Copies the compiled classes of the Android library archives in target/aar-files/main and
 * target/aar-files/test into the matching class directories. For the main archives it also copies
 * their resource files into target/aar/<name>/res and gathers the package of each archive that has
 * a non-empty R.txt. main then builds a single aapt command from the app manifest, the app
 * resources, those library resource directories, the filtered assets and the framework package.
 * aapt writes the R sources into target/generated-sources/r and the package into
 * target/app-resources.ap_. Assets left out of the aapt run are copied into the finished package
 * afterwards.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build step run by antrun: explodes the AARs' classes into the class directories, extracts their
 * resources (patched for aapt v1) and runs aapt to make R and the resource package Robolectric loads
 * (assets: src/main/assets plus target/generated-assets, which the build unpacks from served jars).
 * Usage: java tools/Prep.java <basedir> <framework-res.apk>
 */
public class Prep {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        String framework = args[1];
        Path target = base.resolve("target");
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        // Test archives pass null for every resource output, so only their classes.jar is
        // unpacked.
        explode(target.resolve("aar-files/main"), target.resolve("classes"), target.resolve("aar"), resDirs, packages);
        explode(target.resolve("aar-files/test"), target.resolve("test-classes"), null, null, null);

        Path rOut = target.resolve("generated-sources/r");
        Files.createDirectories(rOut);
        // -m writes R.java into package folders under the -J directory, and --auto-add-overlay
        // accepts resources that appear only in a later -S directory.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString()));
        Path appRes = base.resolve("src/main/res");
        // The app's own res goes first; with several -S directories aapt keeps the first match, so
        // app resources win over library ones.
        if (Files.isDirectory(appRes)) cmd.addAll(List.of("-S", appRes.toString()));
        for (String d : resDirs) cmd.addAll(List.of("-S", d));
        // aapt v1 refuses asset names outside printable ASCII (the story avatars are named in Chinese):
        // it gets a copy of the asset dir without them, and they are added to the package afterwards.
        Path assets = base.resolve("src/main/assets");
        List<Path> nonAscii = new ArrayList<>();
        if (Files.isDirectory(assets)) {
            Path plain = target.resolve("aapt-assets");
            // Sorting in reverse visits children before their parents, so each directory is empty
            // when it is deleted. This also keeps Files.copy below from throwing on files left
            // over from an earlier run.
            if (Files.isDirectory(plain)) {
                try (var old = Files.walk(plain)) {
                    for (Path f : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
                }
            }
            try (var all = Files.walk(assets)) {
                for (Path f : (Iterable<Path>) all.filter(Files::isRegularFile)::iterator) {
                    Path rel = assets.relativize(f);
                    // The test covers the whole relative path, so a non-ASCII folder name excludes
                    // every file beneath it; "fonts/a.ttf" passes, since '/' is printable.
                    if (rel.toString().chars().allMatch(c -> c >= 0x20 && c < 0x7f)) {
                        Files.createDirectories(plain.resolve(rel).getParent());
                        Files.copy(f, plain.resolve(rel));
                    } else {
                        nonAscii.add(rel);
                    }
                }
            }
            // plain exists only if at least one file was copied, so an assets folder holding only
            // excluded names adds no -A.
            if (Files.isDirectory(plain)) cmd.addAll(List.of("-A", plain.toString()));
        }
        Path generatedAssets = target.resolve("generated-assets");
        if (Files.isDirectory(generatedAssets)) cmd.addAll(List.of("-A", generatedAssets.toString()));
        cmd.addAll(List.of("-I", framework, "-J", rOut.toString()));
        // aapt writes an extra R class for each package, joined by ':'; the TreeSet keeps them
        // sorted and without duplicates.
        if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        cmd.addAll(List.of("-F", target.resolve("app-resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // This check runs before the package is reopened, so a failed run never gets the extra
        // assets.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        if (!nonAscii.isEmpty()) {
            // Opens the .ap_ as a zip file system; the copied entries are written when it closes.
            try (FileSystem apk = FileSystems.newFileSystem(target.resolve("app-resources.ap_"))) {
                for (Path rel : nonAscii) {
                    Path to = apk.getPath("assets", rel.toString());
                    Files.createDirectories(to.getParent());
                    Files.copy(assets.resolve(rel), to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void explode(Path aars, Path classesOut, Path resOut, List<String> resDirs, Set<String> packages)
            throws IOException {
        // A missing archive directory is a no-op, as for builds with no test archives.
        if (!Files.isDirectory(aars)) return;
        Files.createDirectories(classesOut);
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aars, "*.aar")) { ds.forEach(files::add); }
        // Sorting fixes the order, and since unjar never overwrites, the alphabetically first
        // archive that provides a class keeps it.
        Collections.sort(files);
        for (Path aar : files) {
            // Each archive gets its own folder under resOut, so identical res paths from different
            // archives do not collide.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            boolean hasRes = false;
            boolean hasR = false;
            String pkg = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                    ZipEntry e = en.nextElement();
                    String n = e.getName();
                    if (n.equals("classes.jar")) {
                        unjar(zip.getInputStream(e), classesOut);
                    } else if (n.equals("AndroidManifest.xml")) {
                        String m = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        java.util.regex.Matcher mt = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                        if (mt.find()) pkg = mt.group(1);
                    } else if (n.equals("R.txt")) {
                        // getSize can be -1 when unknown, so reading one byte confirms the file is
                        // not empty.
                        hasR = e.getSize() != 0 && zip.getInputStream(e).read() != -1;
                    } else if (resOut != null && n.startsWith("res/") && !e.isDirectory()) {
                        Path out = resOut.resolve(name).resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        if (n.startsWith("res/values") && n.endsWith(".xml")) data = patchValues(data);
                        Files.write(out, data);
                        hasRes = true;
                    }
                }
            }
            // Entries keep their "res/" prefix in out, so the directory passed to aapt ends in
            // res.
            if (hasRes && resDirs != null) resDirs.add(resOut.resolve(name).resolve("res").toString());
            if (hasR && pkg != null && packages != null) packages.add(pkg);
        }
    }

    static byte[] patchValues(byte[] data) {
        String s = new String(data, StandardCharsets.UTF_8);
        // Example: <id name="title"/> becomes <item name="title" type="id"/>.
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
        // This first removes whole lines holding only the lStar declaration, line break included,
        // and the next line removes any that sit inline.
        s = s.replaceAll("(?m)^.*<attr name=\"android:lStar\"\\s*/>.*\\R", "");
        s = s.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void unjar(InputStream in, Path out) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                Path f = out.resolve(e.getName()).normalize();
                // normalize plus startsWith drops entries whose names climb above out with "..";
                // files that already exist are kept.
                if (!f.startsWith(out) || Files.exists(f)) continue;
                Files.createDirectories(f.getParent());
                // Copies only the current entry's bytes from the stream.
                Files.copy(zin, f);
            }
        }
    }
}

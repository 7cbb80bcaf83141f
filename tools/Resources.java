/*
 * Prepares Android resources and library classes for a Maven build that compiles and tests outside
 * the Android toolchain. The main method walks each AAR once, using marker files so that unpacking
 * and res rewriting are skipped on later runs. It then runs aapt only when an input is newer than
 * the packed resources, and derives the holder classes from the app's freshly written R.java. The
 * holders therefore depend on the aapt run, and the Robolectric properties file is rewritten on
 * every run. Class files pass through jetify while they are being unzipped.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build (run by exec-maven-plugin in generate-sources as
 * `java tools/Resources.java <target> <basedir>`):
 * 1. unpacks each AAR that Maven copied to target/aar-files, and puts its classes.jar and libs/*.jar
 *    on the class path by extracting them into target/classes (a class built on the old support
 *    library names the AndroidX classes instead, as Jetifier would make it);
 * 2. copies each library's res/ to target/lib-res, rewritten so that aapt 1 (against Android 10's
 *    framework) reads it;
 * 3. runs aapt over the app's res and every library's res: R for the app package and for each
 *    library package, and the packed resources in target/res/resources.ap_;
 * 4. writes the resource holders that tools/holders.txt names, each one of R's inner classes under
 *    another name;
 * 5. writes com/android/tools/test_config.properties, where Robolectric finds the packed resources.
 */
public class Resources {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path base = Paths.get(args[1]).toAbsolutePath();
        Path aarFiles = target.resolve("aar-files");
        Path aars = target.resolve("aars");
        Path libRes = target.resolve("lib-res");
        Path classes = target.resolve("classes");
        Path gen = target.resolve("generated-sources/r");
        Path apk = target.resolve("res/resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");

        // Sorting fixes the order of the AARs, and with it the order of the -S directories and the
        // extra packages, so repeated runs give aapt the same command.
        List<Path> aarList = list(aarFiles).filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        for (Path aar : aarList) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = aars.resolve(name);
            // The .done marker is written only after the AAR and its jars are fully extracted, so
            // an interrupted run unpacks that AAR again next time.
            if (!Files.exists(dir.resolve(".done"))) {
                unzip(aar, dir, e -> true);
                Path cj = dir.resolve("classes.jar");
                if (Files.exists(cj)) unzip(cj, classes, Resources::isClassEntry);
                for (Path lib : list(dir.resolve("libs")).filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList()))
                    unzip(lib, classes, Resources::isClassEntry);
                Files.writeString(dir.resolve(".done"), "");
            }
            Path res = dir.resolve("res");
            // Only AARs with a non-empty res directory add a resource directory and an R package;
            // a library with no resources, or with no manifest package, gets no R of its own.
            if (Files.isDirectory(res) && list(res).findAny().isPresent()) {
                String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
                Path out = libRes.resolve(name);
                if (!Files.exists(libRes.resolve(name + ".done"))) {
                    rewriteLibraryRes(res, out);
                    Files.writeString(libRes.resolve(name + ".done"), "");
                }
                resDirs.add(out);
                // A package named by two AARs is listed once, so --extra-packages never repeats
                // it.
                if (pkg != null && !packages.contains(pkg)) packages.add(pkg);
            }
        }

        // The newest modification time among app res, assets, manifest, the AAR files, this script
        // and holders.txt; editing any of them forces aapt to run again.
        long newest = Math.max(Math.max(newestIn(appRes), newestIn(base.resolve("src/main/assets"))), Math.max(Files.getLastModifiedTime(manifest).toMillis(),
                Math.max(newestIn(aarFiles), Math.max(Files.getLastModifiedTime(base.resolve("tools/Resources.java")).toMillis(),
                        Files.getLastModifiedTime(base.resolve("tools/holders.txt")).toMillis()))));
        // aapt also reruns when the generated-sources directory is gone, even if the apk is
        // current, since the R files and holders live there.
        if (!Files.exists(apk) || Files.getLastModifiedTime(apk).toMillis() < newest || !Files.isDirectory(gen)) {
            // Clearing gen first drops R and holder files for packages or holders that are no
            // longer named.
            deleteTree(gen);
            Files.createDirectories(gen);
            Files.createDirectories(apk.getParent());
            List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                    "-J", gen.toString(), "-M", manifest.toString(), "-I", FRAMEWORK, "-F", apk.toString()));
            if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
            for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
            Path assets = base.resolve("src/main/assets");
            if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
            List<String> rPackages = new ArrayList<>(packages);
            rPackages.addAll(wholeRCopies(base.resolve("tools/holders.txt")));
            // aapt takes the extra packages as one colon-separated list and writes a full R class
            // into each of them, besides the manifest package.
            if (!rPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", rPackages)); }
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
            // This must follow aapt, because the holders are cut from the R.java it has just
            // written.
            writeHolders(base.resolve("tools/holders.txt"), gen, manifestPackage(manifest));
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
                + "android_custom_package=" + manifestPackage(manifest) + "\n");
    }

    /** The packages of holders.txt's `package.R R` lines: aapt writes a whole R there, as for a library. */
    static List<String> wholeRCopies(Path spec) throws IOException {
        // For example, the line "com.example.R R" adds "com.example"; a line whose first word does
        // not end in ".R" is ignored even when its second word is R.
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(spec)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length >= 2 && !parts[0].startsWith("#") && parts[1].equals("R") && parts[0].endsWith(".R"))
                out.add(parts[0].substring(0, parts[0].length() - 2));
        }
        return out;
    }

    /**
     * Each line of holders.txt, `package.Holder rclass`, makes Holder a copy of R.rclass; further words
     * `name=field` add name as another name of R.rclass.field. `package.R R` lines are written by aapt.
     */
    static void writeHolders(Path spec, Path gen, String appPackage) throws IOException {
        // The holders copy from the app package's R, so every rclass named in holders.txt must
        // exist there.
        Path rFile = gen.resolve(appPackage.replace('.', '/')).resolve("R.java");
        String r = Files.readString(rFile);
        for (String line : Files.readAllLines(spec)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+");
            // Each line that is not blank and not a comment needs at least two words: the holder's
            // full name and the R inner class.
            String fqcn = parts[0], rClass = parts[1];
            if (rClass.equals("R")) continue;
            int dot = fqcn.lastIndexOf('.');
            String pkg = fqcn.substring(0, dot), simple = fqcn.substring(dot + 1);
            // The non-greedy match takes the class body up to the first closing brace indented
            // four spaces, which is how aapt's R.java closes an inner class; if no class matches,
            // the holder holds only the aliases.
            Matcher m = Pattern.compile("public static final class " + rClass + " \\{(.*?)\n    \\}", Pattern.DOTALL).matcher(r);
            String body = m.find() ? m.group(1) : "";
            for (int i = 2; i < parts.length; i++) {
                String[] alias = parts[i].split("=", 2);
                // The part after "=" is copied in as it stands, so "old_name=new_name" gives
                // "old_name = new_name" and resolves against the fields copied just above; a word
                // with no "=" leaves alias with a single element.
                body += "\n        public static final int " + alias[0] + " = " + alias[1] + ";";
            }
            String src = "package " + pkg + ";\n\n/** Made by the build from R." + rClass + " (tools/holders.txt). */\npublic final class "
                    + simple + " {" + body + "\n}\n";
            Path out = gen.resolve(pkg.replace('.', '/')).resolve(simple + ".java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src);
        }
    }

    static boolean isClassEntry(String name) {
        // Inside META-INF only Kotlin module files and service registrations are kept, so jar
        // manifests and signatures don't land in target/classes; outside it, every file entry is
        // kept.
        if (name.startsWith("META-INF/")) return name.endsWith(".kotlin_module") || name.startsWith("META-INF/services/");
        return !name.endsWith("/");
    }

    static final Pattern QUALIFIER_API = Pattern.compile("-v(\\d+)$");
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    static final Pattern ID_REF = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");
    static final Pattern ID_DECL = Pattern.compile("<item[^>]*type=\"id\"[^>]*name=\"([^\"]+)\"|<item[^>]*name=\"([^\"]+)\"[^>]*type=\"id\"");

    /** Copies one library's res/ with the rewrites aapt 1 needs (../shared/BUILD-NOTES.md). */
    static void rewriteLibraryRes(Path res, Path out) throws IOException {
        deleteTree(out);
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        // Walking the tree once and sorting the paths gives both passes the same stable file
        // order.
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
        for (Path f : files) {
            if (f.toString().endsWith(".xml")) {
                // Macros are gathered from every XML file before any file is written, so a
                // reference can use a macro defined in another file.
                Matcher m = MACRO.matcher(Files.readString(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
        Set<String> referenced = new TreeSet<>(), declared = new HashSet<>();
        for (Path f : files) {
            String folder = f.getParent().getFileName().toString();
            Matcher q = QUALIFIER_API.matcher(folder);
            // Folders with an API qualifier of 30 or more, such as values-v31, are left out of the
            // copy entirely.
            if (q.find() && Integer.parseInt(q.group(1)) >= 30) continue;
            Path dest = out.resolve(res.relativize(f).toString());
            Files.createDirectories(dest.getParent());
            if (!f.toString().endsWith(".xml")) { Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING); continue; }
            String t = Files.readString(f);
            // Macro definitions are removed from the output once their values have been recorded.
            t = MACRO.matcher(t).replaceAll("");
            // Each pass replaces one level of macro references, so macros nested up to five deep
            // get resolved; a name with no definition is put back unchanged, and the loop stops
            // early once none remain.
            for (int i = 0; i < 5 && t.contains("@macro/"); i++) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(t);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                t = sb.toString();
            }
            // The two patterns cover both attribute orders, leaving android: attributes declared
            // by name alone without a format.
            t = t.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
            t = t.replaceAll("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"", "<attr name=\"$1\"");
            t = t.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            // A dimen whose value ends in "%" becomes an item with the fraction format.
            t = t.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            // The lStar attribute declaration is renamed to android_lStar, and every use of it, as
            // an XML attribute or as a style item, is then removed.
            t = t.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            t = t.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
            t = t.replaceAll("<item name=\"android:lStar\">[^<]*</item>", "");
            Matcher d = ID_DECL.matcher(t);
            while (d.find()) declared.add(d.group(1) != null ? d.group(1) : d.group(2));
            Matcher r = ID_REF.matcher(t);
            while (r.find()) {
                int at = r.start();
                // A reference immediately preceded by "android:" is not collected, so no local id
                // is created for it.
                if (at >= 8 && t.startsWith("android:", at - 8)) continue;
                referenced.add(r.group(1));
            }
            Files.writeString(dest, t);
        }
        // Ids that are referenced but not declared as id items are declared in an extra values
        // file; the TreeSet keeps that file sorted, so its content stays the same from run to run.
        referenced.removeAll(declared);
        if (!referenced.isEmpty()) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            for (String id : referenced) sb.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
            sb.append("</resources>\n");
            Path ids = out.resolve("values/zz_build_ids.xml");
            Files.createDirectories(ids.getParent());
            Files.writeString(ids, sb.toString());
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        // A missing manifest or one with no package attribute gives null; main then leaves that
        // library out of the package list.
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static void unzip(Path zip, Path dest, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !keep.test(e.getName())) continue;
                // Entries whose normalized path would land outside dest are skipped.
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) continue;
                Files.createDirectories(out.getParent());
                // Only .class entries go through jetify; every other kept entry is copied byte for
                // byte.
                if (e.getName().endsWith(".class")) Files.write(out, jetify(in.readAllBytes()));
                else Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The old support library's classes that a library built on it names, and their AndroidX names. */
    static final String[][] SUPPORT_TO_ANDROIDX = {
            {"android/support/annotation/", "androidx/annotation/"},
            {"android/support/v4/util/SparseArrayCompat", "androidx/collection/SparseArrayCompat"},
            {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
            {"android/support/v4/view/PagerAdapter", "androidx/viewpager/widget/PagerAdapter"},
    };

    /**
     * What Jetifier does to a library built on the old support library (material-calendarview
     * 1.4.3): the class file's constant-pool strings that name a support class name its AndroidX
     * class instead. Other class files come back unchanged.
     */
    static byte[] jetify(byte[] b) throws IOException {
        // Reading the bytes as ISO-8859-1 maps each byte to exactly one char, so this check is a
        // cheap byte search, and files without the prefix are returned untouched.
        if (!new String(b, StandardCharsets.ISO_8859_1).contains("android/support/")) return b;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(b.length + 256);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(in.readLong()); // magic and version
        int count = in.readUnsignedShort();
        out.writeShort(count);
        // Constant-pool indexes start at 1, so count entries occupy slots 1 to count-1.
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            // Tag 1 entries hold the pool's strings; the ISO-8859-1 round trip keeps any non-ASCII
            // bytes as they are, while the ASCII replacements change the length, which is
            // recomputed before writing.
            if (tag == 1) {
                byte[] utf = new byte[in.readUnsignedShort()];
                in.readFully(utf);
                String s = new String(utf, StandardCharsets.ISO_8859_1);
                for (String[] m : SUPPORT_TO_ANDROIDX) s = s.replace(m[0], m[1]);
                utf = s.getBytes(StandardCharsets.ISO_8859_1);
                out.writeShort(utf.length);
                out.write(utf);
            } else {
                // Every other tag is copied by its fixed payload size, since only its length is
                // needed to stay aligned with the next entry.
                int size = tag == 5 || tag == 6 ? 8 : tag == 3 || tag == 4 || (tag >= 9 && tag <= 12) || tag == 17 || tag == 18 ? 4 : tag == 15 ? 3 : 2;
                byte[] rest = new byte[size];
                in.readFully(rest);
                out.write(rest);
                if (size == 8) i++; // a long or double takes two slots
            }
        }
        // The rest of the class refers to the pool only by index; the entries keep their count and
        // order, so those indexes stay valid.
        out.write(in.readAllBytes());
        return bytes.toByteArray();
    }

    static Stream<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return Stream.empty();
        // The listing is collected before the directory stream closes, so callers get a stream
        // that needs no closing; a missing directory gives an empty stream.
        try (Stream<Path> s = Files.list(dir)) { return s.collect(Collectors.toList()).stream(); }
    }

    static long newestIn(Path dir) throws IOException {
        if (!Files.exists(dir)) return 0;
        try (Stream<Path> s = Files.walk(dir)) {
            // Directories are counted as well as files, so a deletion that touches a folder's time
            // also counts; a missing tree gives 0.
            return s.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each child before its parent, so every directory is already empty
            // when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}

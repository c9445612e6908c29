import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Android steps of the Maven build, run by exec-maven-plugin as a single-file Java program
 * ({@code java tools/AndroidBuild.java <command> --opt=value ...}); needs nothing but the JDK.
 *
 * <pre>
 * unpack --aars=DIR_OF_.aar_FILES --into=EXPLODED_DIR --classes=CLASS_DIR
 *     explodes each AAR into EXPLODED_DIR/NAME/ and unzips its classes.jar and libs/*.jar
 *     into CLASS_DIR (target/classes for main AARs, target/test-classes for test-only ones).
 * aapt --aapt= --framework= --manifest= --res= --aars=EXPLODED_DIR --gen= --apk=
 *     runs aapt package over the app's res and every AAR's res/: R.java for the app package, an
 *     R.java for each AAR package whose R.txt is non-empty (its own symbols, the app's values),
 *     and the resource apk (-F) that Robolectric loads.
 * </pre>
 */
public class AndroidBuild {
  private static final Pattern PACKAGE = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"");

  public static void main(String[] args) throws Exception {
    if (args.length == 0) throw new IllegalArgumentException("usage: unpack|aapt --opt=value...");
    Map<String, String> o = new LinkedHashMap<>();
    for (int k = 1; k < args.length; k++) {
      String a = args[k];
      int i = a.indexOf('=');
      if (!a.startsWith("--") || i < 0) throw new IllegalArgumentException("bad option " + a);
      o.put(a.substring(2, i), a.substring(i + 1));
    }
    switch (args[0]) {
      case "unpack": unpack(o); break;
      case "aapt": aapt(o); break;
      default: throw new IllegalArgumentException("unknown command " + args[0]);
    }
  }

  // ---------------------------------------------------------------- unpack
  static void unpack(Map<String, String> o) throws IOException {
    Path files = Paths.get(o.get("aars"));
    Path into = Paths.get(o.get("into"));
    Path classes = Paths.get(o.get("classes"));
    Files.createDirectories(into);
    Files.createDirectories(classes);
    if (!Files.isDirectory(files)) {
      System.out.println("[unpack] no AARs in " + files);
      return;
    }
    List<Path> aars;
    try (Stream<Path> s = Files.list(files)) {
      aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
    int jars = 0;
    for (Path aar : aars) {
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      Path dir = into.resolve(name);
      Path stamp = dir.resolve(".unpacked");
      if (!Files.exists(stamp)
          || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0) {
        deleteTree(dir);
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(aar))) {
          extract(z, dir, n -> true);
        }
        fixResourcesForAapt1(dir.resolve("res"));
        Files.write(stamp, new byte[0]);
      }
      List<Path> classJars = new ArrayList<>();
      if (Files.isRegularFile(dir.resolve("classes.jar"))) classJars.add(dir.resolve("classes.jar"));
      if (Files.isDirectory(dir.resolve("libs"))) {
        try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
          s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(classJars::add);
        }
      }
      // marker inside the class dir: a fresh target/classes gets the classes again, an
      // unchanged one is left alone (so the compiler's stale check sees nothing new)
      Path marker = classes.resolve("META-INF/aar/" + name + ".extracted");
      if (Files.exists(marker)
          && Files.getLastModifiedTime(marker).compareTo(Files.getLastModifiedTime(stamp)) >= 0) {
        continue;
      }
      for (Path jar : classJars) {
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(jar))) {
          extract(z, classes, n -> !n.equals("META-INF/MANIFEST.MF") && !n.endsWith("module-info.class"));
        }
        jars++;
      }
      Files.createDirectories(marker.getParent());
      Files.write(marker, new byte[0]);
    }
    System.out.println("[unpack] " + aars.size() + " AARs -> " + into + "; " + jars + " jars (re)extracted -> " + classes);
  }

  private static final Pattern ATTR_TAG = Pattern.compile("<attr\\b[^>]*>");
  private static final Pattern ID_TAG = Pattern.compile("<id\\s+(name=\"[^\"]+\")\\s*/>");
  private static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");

  /**
   * AARs are built with aapt2, which accepts things aapt (v1) rejects.  Known fix-ups:
   * a declare-styleable that re-declares a framework attribute with a format
   * (&lt;attr format="float" name="android:alpha"/&gt;, constraintlayout 2.x) makes aapt v1 fail with
   * 'Attribute "android:alpha" has already been defined': drop the format of android: attrs;
   * and aapt2's &lt;id name="x"/&gt; shorthand becomes &lt;item type="id" name="x"/&gt;.
   */
  static void fixResourcesForAapt1(Path res) throws IOException {
    if (!Files.isDirectory(res)) return;
    // aapt2 lets a layout refer forward to an id declared later (@id/x before @+id/x; material
    // 1.3+); aapt v1 says 'No resource found that matches the given name': use @+id everywhere.
    List<Path> layouts;
    try (Stream<Path> s = Files.walk(res)) {
      layouts = s.filter(p -> p.getParent().getFileName().toString().startsWith("layout")
          && p.toString().endsWith(".xml")).collect(Collectors.toList());
    }
    for (Path l : layouts) {
      String text = new String(Files.readAllBytes(l), StandardCharsets.UTF_8);
      String fixed = text.replace("\"@id/", "\"@+id/");
      if (!fixed.equals(text)) Files.write(l, fixed.getBytes(StandardCharsets.UTF_8));
    }
    List<Path> values;
    try (Stream<Path> s = Files.walk(res)) {
      values = s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
          && p.toString().endsWith(".xml")).collect(Collectors.toList());
    }
    for (Path v : values) {
      String text = new String(Files.readAllBytes(v), StandardCharsets.UTF_8);
      Matcher m = ATTR_TAG.matcher(text);
      StringBuffer out = new StringBuffer();
      boolean changed = false;
      while (m.find()) {
        String tag = m.group();
        if (tag.contains("name=\"android:") && tag.contains("format=")) {
          tag = FORMAT.matcher(tag).replaceAll("");
          changed = true;
        }
        m.appendReplacement(out, Matcher.quoteReplacement(tag));
      }
      m.appendTail(out);
      String fixed = out.toString();
      // aapt2's <id name="x"/> shorthand (savedstate 1.1, lifecycle 2.3+): aapt v1 says
      // 'Found tag id where item is expected'; write it the long way.
      String longIds = ID_TAG.matcher(fixed).replaceAll("<item type=\"id\" $1/>");
      if (!longIds.equals(fixed)) { fixed = longIds; changed = true; }
      if (changed) Files.write(v, fixed.getBytes(StandardCharsets.UTF_8));
    }
  }

  interface NameFilter { boolean accept(String name); }

  static void extract(ZipInputStream z, Path dest, NameFilter filter) throws IOException {
    Path root = dest.toAbsolutePath().normalize();
    for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
      if (!filter.accept(e.getName())) continue;
      Path out = root.resolve(e.getName()).normalize();
      if (!out.startsWith(root)) throw new IOException("bad zip entry " + e.getName());
      if (e.isDirectory()) {
        Files.createDirectories(out);
      } else {
        Files.createDirectories(out.getParent());
        Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    try (Stream<Path> s = Files.walk(dir)) {
      for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
    }
  }

  // ---------------------------------------------------------------- aapt
  static void aapt(Map<String, String> o) throws Exception {
    Path manifest = Paths.get(o.get("manifest"));
    String appPackage = packageOf(manifest);
    List<String> resDirs = new ArrayList<>();
    TreeSet<String> extraPackages = new TreeSet<>();
    List<Path> aars;
    try (Stream<Path> s = Files.list(Paths.get(o.get("aars")))) {
      aars = s.filter(Files::isDirectory).sorted().collect(Collectors.toList());
    }
    for (Path aar : aars) {
      Path m = aar.resolve("AndroidManifest.xml");
      if (!Files.isRegularFile(m)) continue;
      Path res = aar.resolve("res");
      if (Files.isDirectory(res) && hasFiles(res)) resDirs.add(res.toString());
      // A library needs its own R class when its R.txt names any symbol (its own resources or
      // those of its dependencies that its code references).
      Path rTxt = aar.resolve("R.txt");
      if (Files.isRegularFile(rTxt) && Files.size(rTxt) > 0) extraPackages.add(packageOf(m));
    }
    extraPackages.remove(appPackage);

    Path gen = Paths.get(o.get("gen"));
    Path apk = Paths.get(o.get("apk"));
    Path appRes = Paths.get(o.get("res"));
    // up to date?  (the apk and R.java are newer than the manifest, every res file and every AAR)
    if (Files.exists(apk) && Files.isDirectory(gen)) {
      long built = Files.getLastModifiedTime(apk).toMillis();
      List<Path> inputs = new ArrayList<>();
      inputs.add(manifest);
      for (Path aar : aars) inputs.add(aar.resolve(".unpacked"));
      if (Files.isDirectory(appRes)) {
        try (Stream<Path> s = Files.walk(appRes)) { s.forEach(inputs::add); }
      }
      Path assetDir = appRes.resolveSibling("assets");
      if (Files.isDirectory(assetDir)) {
        try (Stream<Path> s = Files.walk(assetDir)) { s.forEach(inputs::add); }
      }
      boolean stale = false;
      for (Path in : inputs) {
        if (!Files.exists(in) || Files.getLastModifiedTime(in).toMillis() > built) { stale = true; break; }
      }
      if (!stale) {
        System.out.println("[aapt] up to date: " + apk);
        return;
      }
    }
    deleteTree(gen);
    Files.createDirectories(gen);
    Files.createDirectories(apk.getParent());
    List<String> cmd = new ArrayList<>(List.of(
        o.getOrDefault("aapt", "aapt"), "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", o.get("framework"),
        "-J", gen.toString(), "-F", apk.toString()));
    if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); } // first -S wins
    Path assets = appRes.resolveSibling("assets"); if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
    Path symbols = gen.resolveSibling("r-symbols");
    Files.createDirectories(symbols);
    cmd.add("--output-text-symbols"); cmd.add(symbols.toString());
    System.out.println("[aapt] app res + " + resDirs.size() + " AAR res dirs; R for " + appPackage
        + " + " + extraPackages.size() + " library packages");
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    int rc = p.waitFor();
    if (rc != 0) {
      System.err.println("[aapt] failed (exit " + rc + "): " + String.join(" ", cmd));
      System.exit(rc);
    }
    // each library's R holds only the symbols its R.txt names, with the app's values (as the
    // Android Gradle plugin does): --extra-packages would copy every id into every package
    Map<String, String> values = new HashMap<>();
    for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
      String[] f = line.split(" ", 4);
      if (f.length == 4) values.put(f[1] + " " + f[2], f[3]);
    }
    for (Path aar : aars) {
      Path rTxt = aar.resolve("R.txt");
      Path m = aar.resolve("AndroidManifest.xml");
      if (!Files.isRegularFile(m) || !Files.isRegularFile(rTxt) || Files.size(rTxt) == 0) continue;
      String pkg = packageOf(m);
      if (pkg.equals(appPackage)) continue;
      TreeMap<String, StringBuilder> classes = new TreeMap<>();
      for (String line : Files.readAllLines(rTxt)) {
        String[] f = line.split(" ", 4);
        if (f.length < 4) continue;
        String v = values.get(f[1] + " " + f[2]);
        if (v == null) continue;
        classes.computeIfAbsent(f[1], k -> new StringBuilder()).append("    public static final ")
            .append(f[0]).append(' ').append(f[2]).append(" = ").append(v).append(";\n");
      }
      StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
      for (Map.Entry<String, StringBuilder> c : classes.entrySet()) {
        java.append("  public static final class ").append(c.getKey()).append(" {\n")
            .append(c.getValue()).append("  }\n");
      }
      Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(out.getParent());
      Files.write(out, java.append("}\n").toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  static String packageOf(Path manifest) throws IOException {
    Matcher m = PACKAGE.matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
    if (!m.find()) throw new IllegalStateException("no package= in " + manifest);
    return m.group(1);
  }

  static boolean hasFiles(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) {
      return s.anyMatch(Files::isRegularFile);
    }
  }
}

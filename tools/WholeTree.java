import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The whole-tree measure (profile "whole"): {@code java tools/WholeTree.java <mavenHome> <basedir> <buildDir>}.
 * Compiles the whole first-commit tree (the staged.out list included) and stubs/ in a nested Maven build
 * under buildDir/whole, then prints the compile errors per top folder and in total. Never fails its caller.
 * buildDir/whole/errors.txt holds every error once; buildDir/whole/errors-by-file.txt the count per file.
 */
public class WholeTree {
  public static void main(String[] args) throws Exception {
    Path base = Path.of(args[1]).toAbsolutePath();
    Path dir = Path.of(args[2]).toAbsolutePath().resolve("whole");
    Files.createDirectories(dir);
    Path log = dir.resolve("compile.log");
    String mvn = args[0] + File.separator + "bin" + File.separator + "mvn";
    Process p = new ProcessBuilder(mvn, "-B", "-f", base.resolve("pom.xml").toString(), "compile",
        "-Dstaged.mode=whole", "-Dbuild.dir=" + dir)
        .redirectErrorStream(true).redirectOutput(log.toFile()).start();
    int rc = p.waitFor();

    Pattern kotlin = Pattern.compile("^\\[ERROR\\] (?:file://)?(/\\S+?\\.(?:kt|java)):(\\d+):(\\d+) (.*)$");
    Pattern javac = Pattern.compile("^\\[ERROR\\] (/\\S+?\\.java):\\[(\\d+),(\\d+)\\] (.*)$");
    Set<String> errors = new LinkedHashSet<>();
    Map<String, Integer> byFile = new TreeMap<>();
    Map<String, Integer> byTop = new TreeMap<>();
    String staged = dir.resolve("staged-src").toString() + "/";
    for (String line : Files.readAllLines(log)) {
      Matcher m = kotlin.matcher(line);
      if (!m.matches()) m = javac.matcher(line);
      if (!m.matches()) continue;
      String file = m.group(1);
      if (file.startsWith(staged)) file = file.substring(staged.length());
      else if (file.startsWith(base + "/")) file = file.substring(base.toString().length() + 1);
      if (!errors.add(file + ":" + m.group(2) + ":" + m.group(3) + " " + m.group(4))) continue;
      byFile.merge(file, 1, Integer::sum);
      byTop.merge(file.contains("/") ? file.substring(0, file.indexOf('/')) : file, 1, Integer::sum);
    }
    Files.write(dir.resolve("errors.txt"), errors);
    List<String> perFile = new ArrayList<>();
    byFile.forEach((f, n) -> perFile.add(n + "\t" + f));
    Files.write(dir.resolve("errors-by-file.txt"), perFile);
    System.out.println("[whole] compile errors per top folder (nested build exit " + rc + ", log " + log + "):");
    byTop.forEach((t, n) -> System.out.printf("[whole] %7d  %s%n", n, t));
    System.out.printf("[whole] %7d  total, in %d files%n", errors.size(), byFile.size());
  }
}

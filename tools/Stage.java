import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Staged inclusion of the first commit's sources: run by pom.xml (phase generate-sources) as
 * {@code java tools/Stage.java <basedir> <outDir> <mode> <list> [test]}.
 * Mirrors src/main/java into outDir, leaving out the paths of the list (the pom property staged.out:
 * first-commit files not yet compiled, relative to src/main/java) unless mode is "whole". With "test" it
 * mirrors src/test/java instead and leaves out the list's entries written "test/<path>": tests of classes
 * still on the list wait there with them.
 * Only changed files are copied and files no longer wanted are deleted, so the compilers see a stable tree.
 */
public class Stage {
  public static void main(String[] args) throws IOException {
    boolean tests = args.length > 4 && args[4].equals("test");
    Path src = Path.of(args[0]).resolve(tests ? "src/test/java" : "src/main/java");
    Path out = Path.of(args[1]);
    boolean whole = args[2].equals("whole");
    Set<String> left = new TreeSet<>(Arrays.stream(args.length > 3 ? args[3].split("\\s+") : new String[0])
        .filter(s -> !s.isBlank() && s.startsWith("test/") == tests)
        .map(s -> tests ? s.substring("test/".length()) : s).collect(Collectors.toList()));
    if (!Files.exists(src)) Files.createDirectories(src);
    List<String> unknown = new ArrayList<>();
    for (String p : left) if (!Files.exists(src.resolve(p))) unknown.add(p);
    if (!unknown.isEmpty()) throw new IllegalStateException("staged.out names files that do not exist: " + unknown);

    Set<String> wanted = new TreeSet<>();
    try (Stream<Path> s = Files.walk(src)) {
      for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
        String rel = src.relativize(f).toString().replace('\\', '/');
        if (!whole && left.contains(rel)) continue;
        wanted.add(rel);
        Path t = out.resolve(rel);
        if (Files.exists(t) && Files.size(t) == Files.size(f) && Arrays.equals(Files.readAllBytes(t), Files.readAllBytes(f))) continue;
        Files.createDirectories(t.getParent());
        Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    int removed = 0;
    if (Files.exists(out)) {
      try (Stream<Path> s = Files.walk(out)) {
        for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
          if (!wanted.contains(out.relativize(f).toString().replace('\\', '/'))) { Files.delete(f); removed++; }
        }
      }
    }
    System.out.println("[stage] " + (tests ? "tests: " : "") + (whole ? "whole tree: " : "") + wanted.size() + " source files staged, "
        + (whole ? 0 : left.size()) + " left out (staged.out), " + removed + " stale removed");
  }
}

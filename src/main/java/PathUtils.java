import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

public class PathUtils {

    // ------------------------------------------------------------------------------------------
    // CREATE DIRECTORY
    // creates the directory with its parents
    // ------------------------------------------------------------------------------------------
    public static void createDirectory(String path) throws IOException {
        Files.createDirectories(Paths.get(path));
    }

    // ------------------------------------------------------------------------------------------
    // DELETE DIRECTORY
    // ------------------------------------------------------------------------------------------
    public static void delete(String path, boolean recursive) throws IOException {
        if (!recursive) {
            // Fails, naming the path, when the directory is missing or not empty.
            Files.delete(Paths.get(path));
            return;
        }
        // Links are deleted, not followed. Deepest entries come first, the directory itself last.
        try (Stream<Path> paths = Files.walk(Paths.get(path))) {
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }
}

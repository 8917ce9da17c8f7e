import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    // ------------------------------------------------------------------------------------------
    // EXISTS
    // true for a file or a directory
    // ------------------------------------------------------------------------------------------
    public static boolean exists(String path) {
        return Files.exists(Paths.get(path));
    }

    // ------------------------------------------------------------------------------------------
    // DELETE FILE
    // ------------------------------------------------------------------------------------------
    public static void delete(String path) throws IOException {
        Files.delete(Paths.get(path));
    }

    // ------------------------------------------------------------------------------------------
    // COPY
    // a file onto a file, or the contents of a directory into a directory
    // ------------------------------------------------------------------------------------------
    public static void copy(String source, String target, boolean recursive) throws IOException {
        Path from = Paths.get(source);
        Path to = Paths.get(target);
        if (!Files.isDirectory(from, LinkOption.NOFOLLOW_LINKS)) {
            // A missing source throws NoSuchFileException with its path. Existing files are
            // replaced.
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        // The target directory is created when missing. Subdirectories are copied only when
        // recursive, and then with everything in them.
        Files.createDirectories(to);
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(from)) {
            for (Path entry : entries) {
                if (recursive || !Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                    copy(entry.toString(), to.resolve(entry.getFileName().toString()).toString(), recursive);
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // DELETE WILDCARD
    // deletes the files directly in a directory whose whole name matches a regular expression
    // ------------------------------------------------------------------------------------------
    public static void deleteWildcard(String path, String pattern) throws IOException {
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(Paths.get(path))) {
            for (Path entry : entries) {
                if (!Files.isDirectory(entry) && entry.getFileName().toString().matches(pattern)) {
                    Files.delete(entry);
                }
            }
        }
    }
}

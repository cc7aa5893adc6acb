/* Stand-in for the HR library's file store: files live in the folder of system property hies.file.dir (default <tmp>/hies-files); a file's absolute path is its URL. */
package kd.hr.hies.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class ImportFileUtil {
    private ImportFileUtil() {
    }

    /** The folder all stored files live in, created on demand. */
    public static Path getFileDir() throws IOException {
        String dir = System.getProperty("hies.file.dir", new File(System.getProperty("java.io.tmpdir"), "hies-files").getPath());
        Path path = Paths.get(dir);
        Files.createDirectories(path);
        return path;
    }

    /** Stores the stream under a unique sub folder keeping the file name; returns the stored file's path (its URL). */
    public static String upload(String fileName, InputStream in) throws IOException {
        Path folder = Files.createDirectories(getFileDir().resolve(UUID.randomUUID().toString()));
        Path target = folder.resolve(new File(fileName).getName());
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        return target.toAbsolutePath().toString();
    }

    /** Stores a local file; returns the stored file's path (its URL). */
    public static String uploadFile(String localPath) throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get(localPath))) {
            return upload(new File(localPath).getName(), in);
        }
    }

    /** Copies the stored file to a new local temp file and returns the copy's path. */
    public static String downloadFile(String url) throws IOException {
        Path source = Paths.get(url);
        if (!Files.isRegularFile(source)) {
            throw new IOException("file not found: " + url);
        }
        String name = source.getFileName().toString();
        int dot = name.lastIndexOf('.');
        Path copy = Files.createTempFile("hies-", dot >= 0 ? name.substring(dot) : ".tmp");
        Files.copy(source, copy, StandardCopyOption.REPLACE_EXISTING);
        return copy.toAbsolutePath().toString();
    }

    public static void deleteLocalTempFile(String localPath) throws IOException {
        if (localPath != null) {
            Files.deleteIfExists(Paths.get(localPath));
        }
    }
}

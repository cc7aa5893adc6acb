/* Stand-in for the host platform's temporary file cache: files are written to the folder of system property hies.file.dir (default <tmp>/hies-files); the "URL" is the file's absolute path. */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class TempFileCache {
    public static Path getDir() {
        return Paths.get(System.getProperty("hies.file.dir", Paths.get(System.getProperty("java.io.tmpdir"), "hies-files").toString()));
    }

    /** Writes the stream to a new sub-folder (so equal names do not clash) under the file name and returns its absolute path. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            Path dir = Files.createDirectories(getDir().resolve(UUID.randomUUID().toString()));
            Path file = dir.resolve(Paths.get(name).getFileName().toString());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toAbsolutePath().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String saveAsFullUrl(String name, InputStream in, int timeout) {
        return saveAsUrl(name, in, timeout);
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(Paths.get(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void remove(String url) {
        try {
            Files.deleteIfExists(Paths.get(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

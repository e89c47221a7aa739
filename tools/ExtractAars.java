import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper: Maven puts no Android library archive (AAR) on a class path, so this copies the
 * classes of each AAR in a folder (its classes.jar and libs/*.jar) into a class folder.
 * Usage: java tools/ExtractAars.java AAR_FOLDER CLASS_FOLDER
 */
public class ExtractAars {
    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[1]).toAbsolutePath().normalize();
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        if (aars == null) return;
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (!name.equals("classes.jar") && !(name.startsWith("libs/") && name.endsWith(".jar"))) continue;
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(entry))) {
                        for (ZipEntry item; (item = jar.getNextEntry()) != null; ) {
                            Path target = out.resolve(item.getName()).normalize();
                            if (item.isDirectory() || !target.startsWith(out)) continue;
                            Files.createDirectories(target.getParent());
                            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }
}

// Build step: rewrites the pre-AndroidX support-library references in the classes of a served
// library (sectioned-recyclerview 0.5.0) to their AndroidX names, in place. Usage: Jetify DIR
import java.nio.file.*;
import java.util.stream.Stream;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class Jetify {
    public static void main(String[] args) throws Exception {
        // Each substring index equals its prefix's length, so only the package prefix is swapped
        // and the rest of the internal name is kept; for example,
        // "android/support/annotation/NonNull" cut at 27 gives "androidx/annotation/NonNull".
        // Names matching no prefix pass through unchanged.
        Remapper remapper = new Remapper() {
            @Override public String map(String name) {
                if (name.startsWith("android/support/annotation/")) return "androidx/annotation/" + name.substring(27);
                if (name.startsWith("android/support/v4/util/")) return "androidx/collection/" + name.substring(24);
                if (name.startsWith("android/support/v7/widget/")) return "androidx/recyclerview/widget/" + name.substring(26);
                return name;
            }
        };
        // Walks args[0] and all its subfolders; the try closes the stream and the directory
        // handles it holds.
        try (Stream<Path> files = Files.walk(Paths.get(args[0]))) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // With flags 0, no frames or max stack values are recomputed; they stay valid
                // because remapping changes only names.
                ClassWriter writer = new ClassWriter(0);
                new ClassReader(Files.readAllBytes(p)).accept(new ClassRemapper(writer, remapper), 0);
                // Overwrites each class file in place, so running the step again finds no support
                // names left to change.
                Files.write(p, writer.toByteArray());
            }
        }
    }
}

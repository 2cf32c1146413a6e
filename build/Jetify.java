/*
 * Rewrites each AAR path given on the command line with one Jetifier processor built from the
 * default config. Paths are handled one at a time in argument order, and with no arguments nothing
 * is written.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

/** Rewrites android.support references in the AARs named on the command line to AndroidX, in place. */
public class Jetify {
    public static void main(String[] args) throws Exception {
        // config, reversedMode, rewritingSupportLib, useFallbackIfTypeIsMissing, allowAmbiguousPackages,
        // stripSignatures, dataBindingVersion
        Processor processor = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
        for (String arg : args) {
            // The rewritten copy goes to a sibling file named after the input with a .jetified
            // suffix.
            File aar = new File(arg), out = new File(arg + ".jetified");
            processor.transform2(Set.of(new FileMapping(aar, out)), true, false);
            // The move comes only after transform2 returns, so a transform that throws leaves the
            // input untouched and skips the remaining paths.
            Files.move(out.toPath(), aar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}

/*
 * Reads the bytes of the file named by the first argument through the repairing stream and copies
 * them to standard output. With no argument, args[0] throws an index exception.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.branotec.core.xml.SurrogateCharacterReferences;

/** Copies the XML file named by the argument to standard output with its surrogate character references repaired. */
public class RepairXml {
    public static void main(final String[] args) throws IOException {
        try (InputStream in = SurrogateCharacterReferences.repairing(new FileInputStream(args[0]))) {
            in.transferTo(System.out);
        }
    }
}

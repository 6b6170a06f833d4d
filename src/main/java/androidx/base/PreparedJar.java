/*
 * A jar ready to be taken up: host is the file that holds it now, target the file it ends in. A
 * staged jar is checked when made (validate) and committed to the target by commit(), which
 * records src beside it; one reused from the target is there already. discard() drops a staged host.
 */
package androidx.base;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class PreparedJar {
    public final File host;
    public final File target;
    public final String src;

    public PreparedJar(File host, File target, String src, boolean validate, Operation operation)
            throws IOException {
        if (validate) {
            JarValidator.checkJar(host, operation);
        }
        this.host = host;
        this.target = target;
        this.src = src;
    }

    public static PreparedJar fromExisting(File target, String src, Operation operation) throws IOException {
        return new PreparedJar(target, target, src, false, operation);
    }

    /** Moves a staged host onto the target, replacing it, and records its source. */
    public File commit() throws JarException {
        if (!host.equals(target)) {
            try {
                Files.move(host.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.write(JarValidator.sourceRecord(target).toPath(), src.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new JarException(JarException.Reason.COMMIT_FAILED);
            }
        }
        return target;
    }

    public void discard() {
        if (!host.equals(target)) {
            host.delete();
        }
    }
}

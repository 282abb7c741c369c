package example;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Starts the bundle in Equinox through the start, with settings written for each test. */
public abstract class BundleTestSupport {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Start.Host host;

    protected File spaceRoot() {
        return new File(folder.getRoot(), "space");
    }

    /** Writes the settings (key=value lines; the space root comes first) and starts the bundle. */
    protected Start.Host start(String... settings) throws Exception {
        File file = new File(folder.getRoot(), "platform.properties");
        try (Writer out = new FileWriter(file)) {
            out.write("platform.spaceRoot=" + spaceRoot().getPath().replace('\\', '/') + "\n");
            for (String line : settings) {
                out.write(line + "\n");
            }
        }
        host = Start.launch(file);
        return host;
    }

    /** Writes a file under the test's folder. */
    protected File write(String name, String text) throws IOException {
        File file = new File(folder.getRoot(), name);
        file.getParentFile().mkdirs();
        try (Writer out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    /** Copies the test directory data into the test's folder and gives the settings of the WIM stand-in. */
    protected String wimData() throws IOException {
        File data = new File(folder.getRoot(), "directory.xml");
        try (InputStream in = getClass().getResourceAsStream("/wim-directory.xml")) {
            Files.copy(in, data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return "wim.dataFile=" + data.getPath().replace('\\', '/');
    }

    /** The bundle's Activator.getDefault(). */
    protected Object activator() throws Exception {
        return host.bundle().loadClass("com.ibm.mm.was.user.service.Activator").getMethod("getDefault").invoke(null);
    }

    /** The simple class name of the handler the activator chooses now, or null. */
    protected String chosenHandler() throws Exception {
        Object handler = activator().getClass().getMethod("getWASUserHandler").invoke(activator());
        return handler == null ? null : handler.getClass().getSimpleName();
    }

    @After
    public void stopHost() throws Exception {
        if (host != null) {
            host.close();
        }
    }
}

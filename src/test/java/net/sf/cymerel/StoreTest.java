package net.sf.cymerel;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import browser.AppletPage;
import server.FileServer;

/** The file-store stand-in on a free loopback port over a temporary folder, and a page for an applet */
abstract class StoreTest {
    @TempDir
    File temp;
    File store;
    String root;
    HttpServer server;
    Page page;

    @BeforeEach
    void startStore() throws IOException {
        store = new File(temp, "store");
        store.mkdir();
        server = FileServer.start(0, store);
        root = "http://localhost:" + server.getAddress().getPort() + "/files";
    }

    @AfterEach
    void stopStore() {
        if (page != null)
            page.close();
        server.stop(0);
    }

    /** A page that records the applet's JavaScript callbacks */
    static class Page extends AppletPage {
        final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
        final List<String> seen = new CopyOnWriteArrayList<String>();
        /** What the page's script does on each callback, on the applet's thread */
        Consumer<String> script = line -> {};

        Page(Applet applet, Map<String, String> parameters) {
            super(applet, parameters);
        }

        protected void show(String line) {
            script.accept(line);
            calls.add(line);
        }

        /** Waits for the next callback of that name, keeping the ones before it in seen */
        String await(String name) throws InterruptedException {
            String line;
            do {
                line = calls.poll(20, TimeUnit.SECONDS);
                assertNotNull(line, "no call of " + name);
                seen.add(line);
            } while (!line.startsWith(name + "("));
            return line;
        }

        /** Whether the applet called that callback, once those queued on the event thread have run */
        boolean called(String name) throws Exception {
            SwingUtilities.invokeAndWait(() -> {});
            return Stream.concat(seen.stream(), calls.stream()).anyMatch(line -> line.startsWith(name + "("));
        }
    }

    /** Starts the applet in a page with parameters name=value */
    Page open(Applet applet, String... parameters) {
        Map<String, String> map = new HashMap<String, String>();
        for (String parameter : parameters)
            map.put(parameter.substring(0, parameter.indexOf('=')), parameter.substring(parameter.indexOf('=') + 1));
        page = new Page(applet, map);
        page.open();
        return page;
    }

    /** Waits for the open file chooser, selects the files and approves; returns the folder it opened in */
    static File choose(File... files) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
                    JFileChooser chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                    File openedIn = chooser.getCurrentDirectory();
                    SwingUtilities.invokeAndWait(() -> {
                        if (chooser.isMultiSelectionEnabled())
                            chooser.setSelectedFiles(files);
                        else
                            chooser.setSelectedFile(files[0]);
                        chooser.approveSelection();
                    });
                    return openedIn;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no file chooser");
    }

    /** Calls the applet until it takes the call: the work before it ends just after its last callback */
    static void whenIdle(Callable<Boolean> call) throws Exception {
        for (int i = 0; !call.call(); i++) {
            assertTrue(i < 100);
            Thread.sleep(50);
        }
    }

    /** The arguments of a recorded callback */
    static List<?> args(String line) {
        return (List<?>) JSON.decode("[" + line.substring(line.indexOf('(') + 1, line.length() - 1) + "]");
    }

    /** The action of each scanned entry and sub-entry by its path */
    @SuppressWarnings("unchecked")
    static Map<String, Object> actions(Object entries) {
        Map<String, Object> actions = new TreeMap<String, Object>();
        for (Map<String, Object> entry : (List<Map<String, Object>>) entries) {
            actions.put(entry.get("dir") + "/" + entry.get("name"), entry.get("action"));
            actions.putAll(actions(entry.get("entries")));
        }
        return actions;
    }

    /** The store's listing of a folder with deleted names and history */
    Object listing(String path) throws IOException {
        return JSON.read(new InputStreamReader(new URL(root + path + "?deleted=1&history=1").openStream(), StandardCharsets.UTF_8));
    }

    static File write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}

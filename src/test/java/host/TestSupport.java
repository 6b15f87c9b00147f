package host;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Class: TestSupport
 * Description: Drives the program's window as a user would, from the test thread, and stands a socat
 * pseudo-terminal pair in for the camera's serial bridge. Tests run in a scratch working directory.
 */
final class TestSupport {

    /**
     * Absolute, so the path given to RXTX and to socat is the same string matched in the port
     * list.
     */
    static final File PORT = new File("ports/host").getAbsoluteFile();	/* the end the program opens */
    static final File CAMERA = new File("ports/camera").getAbsoluteFile();	/* the end the camera writes into */
    static final File RECORDINGS = new File("recordings");
    /**
     * One thread keeps writes in the order sent; a daemon thread, so a write blocked on a closed
     * end does not keep the JVM running.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    static {
        // Names the pair's end so RXTX lists it as a serial port; set here, before any test opens
        // the window.
        System.setProperty("gnu.io.rxtx.SerialPorts", PORT.getPath());
        PORT.getParentFile().mkdirs();
        RECORDINGS.mkdirs();
        try {
            // The window loads startupImg.jpg from the working directory, which is a scratch one.
            Files.copy(Paths.get(System.getProperty("project.root"), "startupImg.jpg"), Paths.get("startupImg.jpg"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs a call on the event dispatch thread and returns its result.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        // get rethrows a failure inside the call, an AssertionError included, wrapped in
        // ExecutionException, so the test fails.
        return task.get();
    }

    /**
     * Waits up to 15 s for a condition, checked on the event dispatch thread.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // 50 ms polls for up to 15000 ms; the condition reads Swing state, so it runs on the event
        // dispatch thread.
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Opens the program's window as HostManager.main does, and records each image the Display shows.
     */
    static HostManager start(List<Icon> shown) throws Exception {
        HostManager host = onEdt(HostManager::new);
        onEdt(() -> {
            // Icons set before this listener, the startup image among them, are not recorded; it
            // runs on whatever thread sets the icon.
            display(host).addPropertyChangeListener("icon", evt -> shown.add((Icon) evt.getNewValue()));
            return null;
        });
        return host;
    }

    /**
     * Disconnects the window if it is connected, so that its port is free again, and closes it.
     */
    static void close(HostManager host) throws Exception {
        // Only a connected window has a Disconnect button.
        if (onEdt(() -> button(host, "Disconnect")) != null) {
            click(host, "Disconnect");
            // Waits until the port is closed, so the next test can open it again.
            waitFor("Connect", () -> button(host, "Connect") != null);
        }
        onEdt(() -> {
            host.dispose();
            return null;
        });
    }

    /**
     * Finds the first component of a type under a container that matches a test.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            // Depth first: a match is returned before its children are searched; null if none
            // matches.
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Finds a button, or in the window's menus an item, by its text.
     */
    static AbstractButton button(Container root, String text) {
        AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()));
        // Menu items sit in each menu's popup, which is not in the window's component tree, so the
        // menus are searched after the window.
        for (int i = 0; b == null && root instanceof HostManager && i < ((HostManager) root).getJMenuBar().getMenuCount(); i++) {
            b = find(((HostManager) root).getJMenuBar().getMenu(i).getPopupMenu(), AbstractButton.class, x -> text.equals(x.getText()));
        }
        return b;
    }

    /**
     * Clicks a button later on the event dispatch thread, so that a dialog it opens does not block the test.
     */
    static void click(AbstractButton b) {
        // A direct doClick on a button that opens a modal dialog would block the test until the
        // dialog closed.
        SwingUtilities.invokeLater(b::doClick);
    }

    /**
     * Clicks the window's button with the given text.
     */
    static void click(HostManager host, String text) throws Exception {
        click(onEdt(() -> button(host, text)));
    }

    /**
     * Waits for a dialog with a JOptionPane and returns the pane.
     */
    static JOptionPane dialog() throws Exception {
        JOptionPane[] pane = new JOptionPane[1];
        waitFor("a dialog", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    pane[0] = find((JDialog) w, JOptionPane.class, x -> true);
                }
            }
            return pane[0] != null;
        });
        return pane[0];
    }

    /**
     * Clicks a dialog's button, named by its key in UIManager ("OptionPane.okButtonText", ...).
     */
    static void answer(JOptionPane pane, String key) throws Exception {
        // The button text comes from UIManager, so it matches the look and feel's wording.
        click(onEdt(() -> button(pane, UIManager.getString(key))));
        waitFor("the dialog to close", () -> !pane.isShowing());
    }

    /**
     * Connects the program to the camera's port as a user would: Connect, pick the port, OK.
     */
    static void connect(HostManager host) throws Exception {
        click(host, "Connect");
        JOptionPane pane = dialog();
        onEdt(() -> {
            JComboBox<?> ports = find(pane, JComboBox.class, x -> true);
            for (int i = 0; i < ports.getItemCount(); i++) {
                // The trailing " - " stops a port whose path only begins with PORT's path from
                // being picked.
                if (ports.getItemAt(i).toString().startsWith(PORT.getPath() + " - ")) {
                    ports.setSelectedIndex(i);
                }
            }
            return null;
        });
        answer(pane, "OptionPane.okButtonText");
        // Only the prefix is compared; the full text is "Connected. Serial connection is active."
        waitFor("Connected", () -> status(host).startsWith("Connected."));
    }

    /**
     * Opens the playlist as a user would, picks an item and closes it; returns the items it listed.
     */
    static List<String> pick(HostManager host, String item) throws Exception {
        return onEdt(() -> {
            JComboBox<?> list = find(host, JComboBox.class, x -> true);
            // The items are read with the popup open, as a user would see them.
            list.showPopup();
            List<String> items = new ArrayList<>();
            for (int i = 0; i < list.getItemCount(); i++) {
                items.add((String) list.getItemAt(i));
            }
            // On a non-editable combo box an item not in the list leaves the selection unchanged.
            list.setSelectedItem(item);
            list.hidePopup();
            return items;
        });
    }

    /**
     * Returns the text of the Status field.
     */
    static String status(HostManager host) {
        // Status is taken to be the window's first text field.
        return find(host, JTextField.class, x -> true).getText();
    }

    /**
     * Returns the Display's label.
     */
    static JLabel display(HostManager host) {
        // The Display is taken to be the first label with an icon.
        return find(host, JLabel.class, x -> x.getIcon() != null);
    }

    /**
     * Starts a socat pair standing in for the camera's bridge, and waits for both of its ends.
     */
    static Process camera() throws Exception {
        // raw and echo=0 pass bytes unchanged and echo nothing back; link= gives each end a fixed
        // path; socat's errors go to the test output.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + CAMERA)
                .inheritIO().start();
        // The links exist only once socat has opened both ends.
        waitFor("the pair", () -> PORT.exists() && CAMERA.exists());
        return socat;
    }

    /**
     * Returns a 248x192 BMP with an 8-bit palette, its left half one gray and its right half another.
     */
    static byte[] frame(int left, int right) throws IOException {
        // 8-bit indexed pixels: 248 * 192 = 47616 bytes, with no row padding because 248 is a
        // multiple of 4.
        BufferedImage image = new BufferedImage(248, 192, BufferedImage.TYPE_BYTE_INDEXED);
        for (int x = 0; x < 248; x++) {
            for (int y = 0; y < 192; y++) {
                int g = x < 124 ? left : right;
                // The indexed model stores the nearest palette colour, so the gray read back can
                // differ slightly from g.
                image.setRGB(x, y, g << 16 | g << 8 | g);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "bmp", out);
        return out.toByteArray();
    }

    /**
     * Writes bytes into the camera's end of the pair, in the order given, on a thread of their own: a write
     * blocks while the program's end is closed, until the pair stops.
     */
    static void sendRaw(byte[] bytes) {
        WRITER.execute(() -> {
            // The camera end is opened anew for each write.
            try (FileOutputStream out = new FileOutputStream(CAMERA)) {
                out.write(bytes);
            } catch (IOException e) {
                // Failures on this thread cannot fail the test directly; they show only as frames
                // never shown.
                e.printStackTrace();
            }
        });
    }

    /**
     * Writes a frame into the camera's end framed as DataAnalyzer reads it: preamble, BMP, trailer.
     */
    static void send(byte[] bmp) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The frame's bytes must reach the program exactly as written for it to find the frame's
        // start and end.
        out.write(new byte[] {0x00, 0x00, (byte) 0xBE, 0x36});
        out.write(bmp);
        out.write(new byte[] {(byte) 0xAA, 0x55, (byte) 0xA5, 0x5A});
        sendRaw(out.toByteArray());
    }

    /**
     * Returns the gray of an image's pixel (its red component).
     */
    static int gray(BufferedImage image, int x, int y) {
        // Bits 16 to 23 of the ARGB value hold red.
        return image.getRGB(x, y) >> 16 & 0xff;
    }

    /**
     * Returns the image of an icon the Display showed.
     */
    static BufferedImage image(Icon icon) {
        // The cast holds only for an icon that wraps a BufferedImage.
        return (BufferedImage) ((ImageIcon) icon).getImage();
    }

    /**
     * Returns a list safe to fill from the Display's listener.
     */
    static List<Icon> shownList() {
        // Filled from the thread that sets the Display's icon while the test thread reads it.
        return Collections.synchronizedList(new ArrayList<>());
    }
}

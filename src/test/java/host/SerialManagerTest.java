package host;

import static host.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Class: SerialManagerTest
 * Description: Connect, Show frames, Auto-reconnect and Disconnect, with a socat pair for the camera.
 */
public class SerialManagerTest {

    /**
     * Each test has its own socat pair on the same link paths.
     */
    private Process camera_;
    private HostManager host_;
    private List<Icon> shown_ = shownList();

    /**
     * Starts the camera's pair and opens the window.
     */
    @Before
    public void setUp() throws Exception {
        camera_ = camera();
        host_ = start(shown_);
    }

    /**
     * Disconnects, closes the window and stops the pair.
     */
    @After
    public void tearDown() throws Exception {
        // Disconnect before stopping the pair, so the program's port is closed while its end still
        // exists.
        close(host_);
        camera_.destroy();
        // The pair must end before the next test starts another on the same paths.
        camera_.waitFor();
    }

    /**
     * Connect: the chosen port opens, the light turns green, Rec is enabled; Cancel leaves it disconnected.
     */
    @Test
    public void connectOpensChosenPortAndCancelDoesNot() throws Exception {
        click(host_, "Connect");
        answer(dialog(), "OptionPane.cancelButtonText");
        waitFor("disconnected", () -> status(host_).equals("Serial communication is disconnected."));
        assertFalse(onEdt(() -> button(host_, "Rec").isEnabled()));

        connect(host_);
        onEdt(() -> {
            assertEquals("Connected. Serial connection is active.", status(host_));
            assertTrue(button(host_, "Rec").isEnabled());
            assertNotNull(button(host_, "Disconnect"));
            return null;
        });
    }

    /**
     * Show frames: a whole frame is shown mirrored left-right, in the Display and in recordings/image.jpg;
     * a frame one byte short or one byte long is dropped.
     */
    @Test
    public void wholeFrameIsShownMirroredAndOtherSizesDropped() throws Exception {
        connect(host_);
        // Left black, right white; mirrored left-right, column 20 takes column 227's white (247 -
        // 20 = 227).
        send(frame(0, 255));
        waitFor("a frame", () -> shown_.size() == 1);
        for (BufferedImage image : new BufferedImage[] {image(shown_.get(0)), ImageIO.read(new File("recordings/image.jpg"))}) {
            assertTrue(gray(image, 20, 96) > 230);
            assertTrue(gray(image, 227, 96) < 25);
        }
        assertEquals("Capturing image...", onEdt(() -> status(host_)));

        byte[] whole = frame(255, 255);
        send(Arrays.copyOf(whole, whole.length - 1));
        // The long copy ends with one extra zero byte; neither it nor the short copy has the whole
        // frame's size.
        send(Arrays.copyOf(whole, whole.length + 1));
        // An all-black frame, so what is shown second can be told from the dropped white ones.
        send(frame(0, 0));
        waitFor("the next frame", () -> shown_.size() == 2);
        // Gives a late frame time to show, so the count of 2 proves both odd sizes were dropped.
        Thread.sleep(500);
        assertEquals(2, shown_.size());
        assertTrue(gray(image(shown_.get(1)), 20, 96) < 25);
    }

    /**
     * Auto-reconnect: after more than 30000 bytes with no preamble, AA re-opens the port; the frame that
     * follows is dropped by the resync and the next one is shown.
     */
    @Test
    public void longSilenceThenAaReconnects() throws Exception {
        connect(host_);
        // 30001 bytes of 0x01, none a preamble byte, pass the 30000-byte limit, then 0xAA at index
        // 30001.
        byte[] noise = new byte[30002];
        Arrays.fill(noise, (byte) 0x01);
        noise[30001] = (byte) 0xAA;
        sendRaw(noise);
        waitFor("Auto reconnect", () -> status(host_).equals("Auto reconnect..."));
        // Time for the port to reopen; writes to the closed end wait until then.
        Thread.sleep(1000);
        send(frame(255, 255));
        send(frame(0, 0));
        waitFor("a frame", () -> shown_.size() == 1);
        // Black means the white frame just after the reconnect was the one dropped.
        assertTrue(gray(image(shown_.get(0)), 20, 96) < 25);
    }

    /**
     * Disconnect: the port closes, the button reads Connect again and a frame sent then is not shown.
     */
    @Test
    public void disconnectClosesPort() throws Exception {
        connect(host_);
        click(host_, "Disconnect");
        waitFor("disconnected", () -> status(host_).equals("Serial communication is disconnected."));
        assertNotNull(onEdt(() -> button(host_, "Connect")));
        send(frame(0, 255));
        // Long enough for a frame to have been shown had the port still been open.
        Thread.sleep(1500);
        assertTrue(shown_.isEmpty());
    }
}

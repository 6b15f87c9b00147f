/*
 * Checks the window's starting layout and the Help > About message. It drives the window through
 * the TestSupport helpers. Each test gets a new window in setUp and closes it in tearDown, and
 * every Swing read runs on the event dispatch thread.
 */
package host;

import static host.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Class: HostManagerTest
 * Description: The window as it starts, and Help > About.
 */
public class HostManagerTest {

    private HostManager host_;

    /**
     * Opens the window.
     */
    @Before
    public void setUp() throws Exception {
        host_ = start(shownList());
    }

    /**
     * Disconnects and closes the window.
     */
    @After
    public void tearDown() throws Exception {
        close(host_);
    }

    /**
     * Start: the titled window holds Display (startupImg.jpg), Status and Controls, only Connect enabled.
     */
    @Test
    public void startShowsDisplayStatusAndControls() throws Exception {
        // Components are read on the event dispatch thread; the callable returns null because
        // onEdt must return a value.
        onEdt(() -> {
            assertEquals("Wireless Video Camera", host_.getTitle());
            for (String title : new String[] {"Display", "Status", "Controls"}) {
                assertNotNull(title, find(host_, JPanel.class, p -> p.getBorder() instanceof TitledBorder
                        && title.equals(((TitledBorder) p.getBorder()).getTitle())));
            }
            // The display is the first label with an icon, so this is the startup image.
            Icon startup = display(host_).getIcon();
            assertEquals(248, startup.getIconWidth());
            assertEquals(192, startup.getIconHeight());
            assertTrue(button(host_, "Connect").isEnabled());
            for (String name : new String[] {"Rec", "Play", "Delete"}) {
                assertFalse(name, button(host_, name).isEnabled());
            }
            // The light is the first opaque label, and it is red before any connection.
            assertEquals(Color.red, find(host_, JLabel.class, l -> l.isOpaque()).getBackground());
            assertEquals("Select and play", find(host_, JComboBox.class, c -> true).getItemAt(0));
            return null;
        });
    }

    /**
     * Help > About: a message with the program's name and version.
     */
    @Test
    public void aboutShowsVersion() throws Exception {
        // click posts the click with invokeLater, so the modal About dialog does not block the
        // test while dialog() waits for it.
        click(host_, "About");
        JOptionPane pane = dialog();
        // The message is an Object array with one element, so Arrays.toString adds the brackets.
        assertEquals("[Wireless Video Camera Ver 1.0]", Arrays.toString((Object[]) pane.getMessage()));
        answer(pane, "OptionPane.okButtonText");
    }
}

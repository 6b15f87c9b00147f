package host;

import static host.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Class: RecorderTest
 * Description: Record, Playlist, Play and Delete.
 */
public class RecorderTest {

    private HostManager host_;
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private List<Icon> shown_ = shownList();

    /**
     * Opens the window.
     */
    @Before
    public void setUp() throws Exception {
        host_ = start(shown_);
    }

    /**
     * Disconnects and closes the window.
     */
    @After
    public void tearDown() throws Exception {
        close(host_);
    }

    /**
     * Writes frames of growing gray into a recording folder as files named in the order given, the last
     * first, and returns the folder.
     */
    private File recording(String name, String... files) throws Exception {
        File folder = new File(RECORDINGS, name);
        folder.mkdirs();
        // Writing the last file first makes creation order the reverse of name order, so a player
        // that followed creation order would show the frames backwards.
        for (int i = files.length - 1; i >= 0; i--) {
            // Frame i is one gray, i*120, on both halves: 0, 120, 240.
            Files.write(new File(folder, files[i]).toPath(), frame(i * 120, i * 120));
        }
        return folder;
    }

    /**
     * Record: Rec, two frames, Stop gives one new folder holding both frames, and the playlist lists it.
     */
    @Test
    public void recordStoresEachFrameShownInNewFolder() throws Exception {
        Process camera = camera();
        try {
            connect(host_);
            // Folders that exist before Rec; the recording's folder is the one not among them.
            List<String> before = Arrays.asList(RECORDINGS.list());
            click(host_, "Rec");
            File[] folder = new File[1];
            waitFor("a new folder", () -> {
                for (File f : RECORDINGS.listFiles(File::isDirectory)) {
                    // A one-slot array lets the lambda keep the new folder it found.
                    folder[0] = before.contains(f.getName()) ? folder[0] : f;
                }
                return folder[0] != null;
            });
            byte[] first = frame(0, 255);
            byte[] second = frame(255, 0);
            send(first);
            send(second);
            // Both files must be stored before Stop, or Stop could cut off the second frame.
            waitFor("two stored frames", () -> folder[0].list().length == 2);
            click(host_, "Stop");
            waitFor("the recording to stop", () -> status(host_).equals("Recording stopped"));

            File[] files = folder[0].listFiles();
            // File order is by path name, which the test takes as the order recorded.
            Arrays.sort(files);
            assertArrayEquals(first, Files.readAllBytes(files[0].toPath()));
            assertArrayEquals(second, Files.readAllBytes(files[1].toPath()));
            assertTrue(pick(host_, "Select and play").contains(folder[0].getName()));
        } finally {
            camera.destroy();
        }
    }

    /**
     * Playlist: it lists "Select and play" and each recording; picking one enables Play and Delete,
     * picking "Select and play" disables them.
     */
    @Test
    public void playlistListsRecordingsAndEnablesPlayAndDelete() throws Exception {
        recording("listed");
        // RECORDINGS is shared, so folders left by other tests count too; the list is read after
        // "listed" exists.
        List<String> expected = new ArrayList<>(Arrays.asList(RECORDINGS.list((dir, name) -> new File(dir, name).isDirectory())));
        List<String> items = pick(host_, "listed");
        assertEquals("Select and play", items.get(0));
        // One more item than folders: the "Select and play" entry at index 0.
        assertEquals(expected.size(), items.size() - 1);
        assertTrue(items.containsAll(expected));
        assertTrue(onEdt(() -> button(host_, "Play").isEnabled() && button(host_, "Delete").isEnabled()));

        pick(host_, "Select and play");
        assertFalse(onEdt(() -> button(host_, "Play").isEnabled() || button(host_, "Delete").isEnabled()));
    }

    /**
     * Play: the frames are shown in the order recorded up to "Played 100%", Stop halts it; an empty
     * recording is "Invalid recording".
     */
    @Test
    public void playShowsFramesInOrderRecorded() throws Exception {
        recording("played", "1000.bmp", "2000.bmp", "3000.bmp");
        pick(host_, "played");
        click(host_, "Play");
        waitFor("Played 100%", () -> status(host_).equals("Played 100%"));
        assertEquals(3, shown_.size());
        for (int i = 0; i < 3; i++) {
            // Both halves share one gray, so the centre pixel (124, 96) stands for the frame; the
            // 25 tolerance allows for palette rounding in frame.
            assertEquals(i * 120, gray(image(shown_.get(i)), 124, 96), 25);
        }
        click(host_, "Stop");
        waitFor("Playback stopped", () -> status(host_).equals("Playback stopped"));

        // A folder with no frames must play as "Invalid recording".
        recording("empty");
        pick(host_, "empty");
        click(host_, "Play");
        waitFor("Invalid recording", () -> status(host_).equals("Invalid recording"));
    }

    /**
     * Delete: confirmed, the recording's folder is removed; a folder gone already gives "Unable to delete".
     */
    @Test
    public void deleteRemovesConfirmedRecording() throws Exception {
        File deleted = recording("deleted", "1000.bmp");
        pick(host_, "deleted");
        click(host_, "Delete");
        answer(dialog(), "OptionPane.yesButtonText");
        waitFor("Delete successful", () -> status(host_).equals("Delete successful"));
        assertFalse(deleted.exists());

        File gone = recording("gone");
        pick(host_, "gone");
        // The folder goes after it was picked, so Delete meets a recording that is listed but no
        // longer on disk.
        gone.delete();
        click(host_, "Delete");
        answer(dialog(), "OptionPane.yesButtonText");
        waitFor("Unable to delete", () -> status(host_).equals("Unable to delete"));
    }
}

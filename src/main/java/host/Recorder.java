package host;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * A class for saving images to disk under a unique directory for each recording.
 */
public class Recorder {

	private Panel panel_;
	// Specifies the folder under which the current recording will be saved
	private String folderPathName_;
	// Default value of isRecording_ is set to false
	private boolean isRecording_ = false;

	public Recorder(Panel panel) {
		panel_ = panel;
	}

	// Typically when user hits the "Record" button
	public void start() {
		// Set the folderPathName_
		isRecording_ = true;
		// The name comes from the clock down to milliseconds, so each start gets its own folder.
		// The path is relative to the working directory.
		folderPathName_ = "recordings/" + getUniqueIdentifier();
		
		File folder = new File(folderPathName_);
		folder.mkdirs();
	}

	/*
	 * 1. Takes an image path and saves the image
	 * 2. Sets the path name of the saved images 
	 */
	public void store(File input) {
		if (isRecording_) {
			// Each frame is named by the current millisecond. createNewFile returns false when
			// that name already exists, so a second store in the same millisecond is dropped.
			File fileSave = new File(folderPathName_ + "/" + System.currentTimeMillis() + ".bmp");
			
			try {
				boolean success = fileSave.createNewFile();
				if(success) {
					copyFile(input, fileSave);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// Set the state to not record
	public void stop() {
		isRecording_ = false;
		
		// As each recording is finished, let Panel know to add the folderName to the playList
		panel_.updatePlaylist();
	}

	/**
	 * Reads images saved to disk and passes them one by one to another display manager
	 */
	public void retrieve(String playFolderName) {
		
		// Load the recorded images
		File[] files = getRecFiles(playFolderName);
		
		// listFiles gives null when the folder does not exist and an empty array when it holds no
		// frames; both are reported the same way.
		if (files == null || files.length == 0) {
			panel_.getStatusTF().setText("Invalid recording");
		}
		else {
			int pctPlayed = 0;
			
			// The playing flag is checked before each frame, so a stop takes effect only after the
			// current 3 s pause ends.
			for (int i = 0; (i < files.length) && panel_.getIsPlaying(); i++) {
				panel_.initDisplay(files[i]);
				// The division is integer, so the value is truncated before the ceil: with 3 files
				// the frames show 33%, 66% and 100%.
				pctPlayed = (int) Math.ceil((((i+1)*100)/files.length));
				panel_.getStatusTF().setText("Played " + pctPlayed + "%");
				
				// Pause the thread for 3s
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Returns a list of saved recordings
	protected File[] getRecFolders() {
		File dir = new File("recordings/");
		
		// Create a filter to select only folders
		FileFilter fileFilter = new FileFilter() {
			
			@Override
			public boolean accept(File file) {
				return (file.isDirectory());
			}
		};
		
		File files[] = dir.listFiles(fileFilter);
		
		return files;
	}
	
	/**
	 * @param folderName - name of the folder of which recordings are required
	 * @return - a list of al files in that folder
	 */
	private File[] getRecFiles(String folderName) {
		File dir = new File("recordings/" + folderName);
		File files[] = dir.listFiles();
		if (files != null) {
			// Each file is named by the millis at which it was stored: sort them into the order recorded
			Arrays.sort(files);
		}
		return files;
	}
	
	protected void deleteFolder(String folderName) {
		File dir = new File("recordings/" + folderName);
		
		boolean delSuccessful = deleteDir(dir);
		
		if(delSuccessful) {
			panel_.getStatusTF().setText("Delete successful");
		}
		else {
			panel_.getStatusTF().setText("Unable to delete");
		}
	}

	/**
	 * Children are deleted before their directory, depth first. The first failure stops the walk
	 * and leaves anything already deleted gone.
	 */
	private boolean deleteDir(File dir) {
		 
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
 
        // The directory is now empty so delete it
        return dir.delete();
	}

	private String getUniqueIdentifier() {		
		// Generate a unique name
		DateFormat format = new SimpleDateFormat("ddMMMyyyy_hhmmss_SSSa");
		System.out.println("check uniqueIdentifier" + format.format(new Date()));
		return format.format(new Date());
	}

	private void copyFile(File src, File dst) {
		InputStream in;
		try {
			in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

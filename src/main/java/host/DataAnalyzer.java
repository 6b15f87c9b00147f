package host;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Class: DataAnalyzer
 * Description: Processes data provided to the Host Computer to determine when an image has finished uploading
 */
public class DataAnalyzer {

    private Panel panel_;
    private SerialManager serialManager_;
    /**
     * 0 to 3 count preamble bytes matched so far, 4 means capturing image bytes, 5 to 7 count
     * trailer bytes matched, and 8 means the trailer is complete.
     */
    private int preambleByteCount_ = 0;		/* this is a state indicator for searching for the preamble */
    public static final int BMP_SIZE = 48694;	/* # of bytes in destination file */
    private ConcurrentLinkedQueue<Integer> queue_= null;	/* contains the byte-stream */
    private int idleByteCount_ =0;			/* counts bytes received while no preamble is in progress */

    /**
     * Constructor for DataAnalyzer
     * 
     * @param p pointer to the associated Panel object
     * @param sM pointer to the associated SerialManager object
     */
    public DataAnalyzer(Panel p, SerialManager sM) {
	panel_ = p;
        serialManager_ = sM;
	queue_ = new ConcurrentLinkedQueue<>();
    }

    /**
     * Contains a State Machine-like sequence of dectections to determine when an image has finished uploading.
     * 
     * Description: Detects preamble, buffers data, tracks number of bytes, detects preamble, and displays captured image.
     *			  
     * @param inByte integer representing a byte from the captured image being uploaded
     */
    public void rxData(int inByte){
        detectPreamble(inByte);
        System.out.println(preambleByteCount_);
        // Bytes are queued from the last preamble byte on, so a full frame holds 1 + 48694 image
        // bytes + 4 trailer bytes = 48699.
        if(preambleByteCount_ >= 4 && preambleByteCount_ <=8)
            queue_.add(inByte);
        if(preambleByteCount_ == 8)
        {
            System.out.println("qS: " + queue_.size());
            // Frames of any other size are dropped. The state and queue are reset either way.
            if(queue_.size() == (BMP_SIZE+5))
                createPic();
            preambleByteCount_ = 0;
            queue_.clear();
            System.out.println("qS: " + queue_.size());
        }
    }

    /**
     * Converts a signed integer to its corresponding hex value as a string.
     *  
     * @param i integer representing a byte from the captured image video stream
     * 
     * @return the corresponding hex-value, as a string, of the given input integer
     */
    private String intToHex(int i)
    {
        // OR-ing in 0x100 forces three hex digits before the first one is cut off, e.g. 5 gives
        // "105" then "05", and -1 gives "1ff" then "ff".
        String s = Integer.toHexString((0xff & i) | 0x100).substring(1);
        if(s.length() == 1)
            return "0" + s;
        else
            return s;
    }
    
    /**
     * Calls Panel's initDisplay(File input) subroutine for display.
    */
    private void createPic(){
        File f = new File("recordings/temp.bmp");
        try {
            FileOutputStream fos = new FileOutputStream(f);
            // this removes the byte encoding for the preamble
            queue_.poll();
            Integer[] array = queue_.toArray(new Integer[0]);
            // this removes the byte encoding for the subsequent preamble
            for(int i=0; i<array.length-4; i++){
                // write(int) keeps only the low eight bits of each value.
                fos.write(array[i]);
            }
            panel_.initDisplay(f);
            fos.close();
            fos=null;
            System.out.println("initDisplay carried out");
        } catch (FileNotFoundException e) {
            // Exceptions are only printed. The reset below runs whether or not writing succeeded.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        preambleByteCount_ = 0;
        queue_.clear();
    }
    
    /**
     * Contains a State Machine sequence to search for a preamble, which consist of counting the incoming 
     * byte for predetermined preambles.
     */
    private void detectPreamble(int inByte){
        if(intToHex(inByte).equals("00") && preambleByteCount_ == 0)
            preambleByteCount_++;
        else if(intToHex(inByte).equals("00") && preambleByteCount_ == 1)
            preambleByteCount_++;
        else if(intToHex(inByte).equals("be") && preambleByteCount_ == 2)
            preambleByteCount_++;
        else if(intToHex(inByte).equals("36") && preambleByteCount_ == 3){
            preambleByteCount_++;
            System.out.println("Found preamble");
            panel_.getStatusTF().setText("Capturing image...");
        }
        else if(intToHex(inByte).equals("aa") && preambleByteCount_ == 4)
            preambleByteCount_ = 5;
        else if(intToHex(inByte).equals("aa") && preambleByteCount_ == 0 && idleByteCount_ > 30000){
            preambleByteCount_ = 5;
            serialManager_.autoReconnect();
            panel_.getStatusTF().setText("Auto reconnect...");
        }
        else if(intToHex(inByte).equals("55") && preambleByteCount_ == 5)
            preambleByteCount_ = 6;
        else if(intToHex(inByte).equals("a5") && preambleByteCount_ == 6)
            preambleByteCount_ = 7;
        else if(intToHex(inByte).equals("5a") && preambleByteCount_ == 7){
            preambleByteCount_ = 8;
            idleByteCount_=0;
            System.out.println("Found subsequent preamble");
        }
        else if(preambleByteCount_ > 3 && preambleByteCount_ != 8)
            preambleByteCount_ = 4;
        else{
            // A mismatch before the preamble completes restarts the search and counts as an idle
            // byte.
            preambleByteCount_ = 0;
            idleByteCount_++;
        }
    }
}

package host;

/**
 * Class: PlayThread
 * Description: Creates a thread to allow playback of previously recorded frames. Implemented as a separate thread, 
 * so that it does not obstruct the display update for the Panel. 
 */
class PlayThread extends Thread {
    
    private Recorder recorder_;
    private String playlistSelected_;
    
    /**
     * Constructor for PlayThread class
     * 
     * @param rec Recorder object folder/file are located in
     * @param s String describing name of folder within the Recorder where files are located
     */
    public PlayThread(Recorder rec, String s){
        recorder_ = rec;
        // This is the folder name taken from the selected playlist entry.
        playlistSelected_ = s;
    }
    
    /**
     * Run function for PlayThread class.
     * 
     * Description: Calls retrieve from the Recorder, to populate the Panel's image display window.
     */
    public void run(){
        // Each Play press needs a new instance, because a Thread can be started only once.
        recorder_.retrieve(playlistSelected_);
    }
    
}

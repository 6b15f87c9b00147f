package host;

/**
 * Class: AutoReconnectThread
 * Description: Creates a thread to allow disconnected serial communication to retry to reconnect
 */
class AutoReconnectThread extends Thread {
    
    private SerialManager serialManager_;
    
    /**
     * Constructor for AutoReconnectThread.
     * 
     * @param sM pointer to the associated SerialManager object
     */
    public AutoReconnectThread(SerialManager sM){
        serialManager_ = sM;
    }
    
    /**
     * Run function for the AutoReconnectThread.
     * 
     * Description: Call's the SerialManager's converse() subroutine, to allow for another reconnect attempt and does 
     * so in a separate thread so not to obstruct Panel's display
     */
    public void run(){
        // Runs converse() once and ends. A Thread can be started only once, so each reconnect
        // attempt needs a new instance.
        System.out.println("Auto-reconnecting");
        serialManager_.converse();
    }
    
}

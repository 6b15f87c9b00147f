package host;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Class: HostManager
 * Description: Manages the Wireless Video Camera viewing window on the Host Computer.
*/
public class HostManager extends JFrame {

    private static final long serialVersionUID = 1L;
    private Panel panel_;
    private DataAnalyzer dataAnalyzer_;
    /**
     * This is created by the field initializer before the constructor body, so Panel and
     * DataAnalyzer can share it. panel_ and dataAnalyzer_ are still null while its constructor
     * runs.
     */
    private SerialManager serialManager_ = new SerialManager(this);
    private JMenuItem helpMenuAbout_;
    private JMenuItem fileMenuExit_;
    private JMenu fileMenu_;
    private JMenu helpMenu_;
    private JMenuBar menuBar_;
    public static final String PROJECT_NAME = "Wireless Video Camera";

    /**
     * Constructor for HostManager class.
     *  
     * @throws IOException
     * @throws UnsupportedCommOperationException
     * @throws PortInUseException
    */	
    public HostManager() throws IOException, UnsupportedCommOperationException, PortInUseException {
        // Panel comes first because DataAnalyzer takes it. initComponents needs panel_ to fill the
        // content pane.
        panel_ = new Panel(serialManager_);
        dataAnalyzer_ = new DataAnalyzer(panel_, serialManager_);
        initComponents();
    }

    /**
     * Sets the frame's title, size, etc..
    */
    private void initComponents() {
        // Closing the window ends the whole JVM, including any serial or playback threads.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setBackground(new java.awt.Color(255, 255, 255));
        setResizable(false);
        setTitle(PROJECT_NAME);
        getContentPane().add(panel_, BorderLayout.CENTER);
        initMenu();
        initListeners();
        // pack sizes the frame to the panel's preferred layout. It must come after the content and
        // menu bar are added and before the window is shown.
        pack();
        setLocation(250, 250);
        setVisible(true);
    }
    
    /**
     * Generates the File and Help menu buttons
    */
    private void initMenu() {
        menuBar_ = new JMenuBar();
		fileMenu_ = new JMenu();
		fileMenuExit_ = new JMenuItem();
		helpMenu_ = new JMenu();
		helpMenuAbout_ = new JMenuItem();

		fileMenu_.setText("File");
		fileMenuExit_.setText("Exit");
		fileMenu_.add(fileMenuExit_);
		menuBar_.add(fileMenu_);
		helpMenu_.setText("Help");
		helpMenuAbout_.setText("About");
		helpMenu_.add(helpMenuAbout_);
		menuBar_.add(helpMenu_);
	    setJMenuBar(menuBar_);
    }
    
    /**
     * Creates actionListeners for the File and Help menu options.
    */
    private void initListeners() {
        fileMenuExit_.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fileMenuExitActionPerformed(evt);
            }
        });

        helpMenuAbout_.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                helpMenuAboutActionPerformed(evt);
            }
        });
        
    }
    
    /**
     * Exits the program
    */
    private void fileMenuExitActionPerformed(java.awt.event.ActionEvent evt) {
        System.exit(0);
    }
    
    /**
     * Create an about prompt
    */
    private void helpMenuAboutActionPerformed(java.awt.event.ActionEvent evt) {
        // Each array element is shown as a separate line in the dialog.
        String[] msg = {"Wireless Video Camera Ver 1.0"};
        JOptionPane.showMessageDialog(this, msg, "About", JOptionPane.INFORMATION_MESSAGE);
    }
    
    /**
     * Returns the DataAnalyzer associated with this HostManager.
     * 
     * @return A pointer to the DataAnalyzer associated with this HostManager.
     */
    public DataAnalyzer getDataAnalyzer(){
    	// This is null until the constructor has created it.
    	return dataAnalyzer_;
    }
    
    /** 
     * A single main method.
     * 
     * @param argv command line arguments passed to the program
     * 
     * @throws IOException
     * @throws UnsupportedCommOperationException
     * @throws PortInUseException	
    */
    public static void main(String argv[]) throws IOException, UnsupportedCommOperationException, PortInUseException {
       new HostManager();
    }
}

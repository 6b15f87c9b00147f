/*
 * Builds the camera window and links the buttons to the serial link, the recorder and playback.
 * Connect calls SerialManager.enableSerial or disconnect and sets the buttons, status text and
 * indicator colour from the result. DataAnalyzer hands each finished image file to initDisplay,
 * which mirrors it, shows it, and passes the file to the Recorder while the isRecording_ flag is
 * set. The playlist is rebuilt from the Recorder's folders each time its popup opens. Play starts
 * a PlayThread on the selected folder. Components must exist before listeners are attached and
 * before the first icon is set, so the constructor's order matters.
 */
package host;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;
import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.border.TitledBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Class: Panel
 * Description: Creates a window and displays to user.
 */
public class Panel extends JPanel {

    private static final long serialVersionUID = 1L;
    private SerialManager serialManager_;
    /**
     * Created last in the constructor, so it is null while initComponents and addListeners run;
     * nothing there may use it.
     */
    private Recorder recorder_;
    /**
     * Holds whatever enableSerial or disconnect last returned, and the connect handler sets the
     * button text, Rec button and indicator colour from it.
     */
    private boolean isConnected_ = false;
    /**
     * Read by initDisplay for every incoming frame to decide whether the frame file is handed to
     * the Recorder.
     */
    private boolean isRecording_ = false;
    /**
     * Changed only by the Play button; the PlayThread never resets it, so it stays true until Play
     * is pressed again.
     */
    private boolean isPlaying_ = false;
    private JButton connectButton_;
    private JLabel connectionLabel_;
    private JPanel controlsPanel_;
    private JButton deleteButton_;
    private JLabel picWindowLabel_;
    private JButton playButton_;
    private JComboBox<String> playlistComboBox_;
    private JButton recButton_;
    private JPanel statusPanel_;
    private JTextField statusTF_;
    private JPanel topPanel_;
    
    /**
     * Constructor for Panel.
     *  
     * @param sM pointer to the associated SerialManager object
     * 
     * @throws IOException
     */	
    public Panel(SerialManager sM) throws IOException{
        // initComponents creates every widget, addListeners attaches handlers to them, and the
        // icon is set on picWindowLabel_; reordering these would dereference null fields.
        serialManager_ = sM;
        initComponents();
        addListeners();
        // The path is relative, so the startup image is looked up in the process's working
        // directory.
        ImageIcon display = new ImageIcon("startupImg.jpg", "Display video");
        picWindowLabel_.setIcon(display);
        //Define a new Recorder obj to handle recd pics and vids
        recorder_ = new Recorder(this);
    }

    /**
     * Creation of the different Panels objects, and their order in the window.
     * 
     * Description: creates the different panels, e.g. 'topPanel_', 'controlsPanel_', etc., and the order that they are listed in.
     */		
    @SuppressWarnings({ "unchecked"})
    private void initComponents() {

        topPanel_ = new JPanel();
        picWindowLabel_ = new JLabel();
        statusPanel_ = new JPanel();
        statusTF_ = new JTextField();
        controlsPanel_ = new JPanel();
        connectionLabel_ = new JLabel();
        recButton_ = new JButton();
        playButton_ = new JButton();
        // Created without a type argument, which is why initComponents suppresses unchecked
        // warnings.
        playlistComboBox_ = new JComboBox();
        connectButton_ = new JButton();
        deleteButton_ = new JButton();

        topPanel_.setBorder(BorderFactory.createTitledBorder(null, "Display", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 11), new Color(0, 153, 255))); // NOI18N

        GroupLayout topPanelLayout = new GroupLayout(topPanel_);
        topPanel_.setLayout(topPanelLayout);
        // Gives the image label a fixed preferred size of 248 by 192, the area every received or
        // replayed frame is shown in.
        topPanelLayout.setHorizontalGroup(
            topPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(topPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(picWindowLabel_, GroupLayout.PREFERRED_SIZE, 248, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        topPanelLayout.setVerticalGroup(
            topPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(topPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(picWindowLabel_, GroupLayout.PREFERRED_SIZE, 192, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        statusPanel_.setBorder(BorderFactory.createTitledBorder(null, "Status", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 11), new Color(0, 153, 255))); // NOI18N

        // Pressing Enter in the status field goes to an empty handler, so the field is effectively
        // display only.
        statusTF_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                statusTF_ActionPerformed(evt);
            }
        });

        GroupLayout statusPanelLayout = new GroupLayout(statusPanel_);
        statusPanel_.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusTF_, GroupLayout.PREFERRED_SIZE, 251, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(7, Short.MAX_VALUE))
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, statusPanelLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(statusTF_, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        controlsPanel_.setBorder(BorderFactory.createTitledBorder(null, "Controls", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 11), new Color(0, 153, 255))); // NOI18N

        // The label works as a coloured lamp: red when disconnected, yellow while connecting,
        // green when connected. Opaque is needed because a JLabel paints no background otherwise.
        connectionLabel_.setBackground(Color.red);
        connectionLabel_.setForeground(Color.red);
        connectionLabel_.setOpaque(true);

        recButton_.setText("Rec");
        // Rec stays disabled until a connection succeeds; the connect handler enables it from
        // isConnected_.
        recButton_.setEnabled(false);
        recButton_.setMaximumSize(new Dimension(60, 23));
        recButton_.setMinimumSize(new Dimension(60, 23));
        recButton_.setPreferredSize(new Dimension(60, 23));

        playButton_.setText("Play");
        // Play and Delete are enabled only after the playlist popup closes on something other than
        // the placeholder entry.
        playButton_.setEnabled(false);
        playButton_.setMaximumSize(new Dimension(60, 23));
        playButton_.setMinimumSize(new Dimension(60, 23));
        playButton_.setPreferredSize(new Dimension(60, 23));

        // A placeholder model; updatePlaylist replaces all of it the first time the popup opens.
        playlistComboBox_.setModel(new DefaultComboBoxModel(new String[] { "Select and play", " ", " " }));

        connectButton_.setText("Connect");
        connectButton_.setMaximumSize(new Dimension(100, 23));
        connectButton_.setMinimumSize(new Dimension(100, 23));
        connectButton_.setPreferredSize(new Dimension(100, 23));

        deleteButton_.setText("Delete");
        deleteButton_.setEnabled(false);
        deleteButton_.setMaximumSize(new Dimension(60, 23));
        deleteButton_.setMinimumSize(new Dimension(60, 23));
        deleteButton_.setPreferredSize(new Dimension(60, 23));

        GroupLayout controlsPanelLayout = new GroupLayout(controlsPanel_);
        controlsPanel_.setLayout(controlsPanelLayout);
        controlsPanelLayout.setHorizontalGroup(
            controlsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(controlsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(controlsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(controlsPanelLayout.createSequentialGroup()
                        .addComponent(recButton_, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(playButton_, GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(deleteButton_, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
                    .addGroup(controlsPanelLayout.createSequentialGroup()
                        .addComponent(connectButton_, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(30, 30, 30)
                        .addComponent(connectionLabel_, GroupLayout.PREFERRED_SIZE, 118, GroupLayout.PREFERRED_SIZE))
                    .addComponent(playlistComboBox_, 0, 248, Short.MAX_VALUE))
                .addContainerGap())
        );
        controlsPanelLayout.setVerticalGroup(
            controlsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(controlsPanelLayout.createSequentialGroup()
                .addGroup(controlsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(controlsPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(controlsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(connectionLabel_, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(connectButton_, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addGroup(controlsPanelLayout.createSequentialGroup()
                        .addGap(52, 52, 52)
                        .addComponent(playlistComboBox_, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addGap(18, 18, 18)
                .addGroup(controlsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(recButton_, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(deleteButton_, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(playButton_, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // The outer layout stacks display, status and controls top to bottom, all sharing one
        // leading edge.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(controlsPanel_, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(topPanel_, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(statusPanel_, 0, 280, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(topPanel_, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(statusPanel_, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(controlsPanel_, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    private void statusTF_ActionPerformed(ActionEvent evt) {
    }

    /**
     * Initializes actions to take for when the connection button is pressed.
     */
    private void connectButton_ActionPerformed(ActionEvent evt) throws IOException, UnsupportedCommOperationException, PortInUseException {
        /* this branch initiates a Connect */
        if(connectButton_.getText().equals("Connect"))			
        {
            // The yellow lamp and this text show only until the handler returns, when the result
            // of enableSerial replaces them.
            statusTF_.setText("Connecting...");
            connectionLabel_.setBackground(Color.yellow);
            // If enableSerial returns false, control falls to the else branch below, which
            // restores the Connect label and the red lamp.
            isConnected_ = serialManager_.enableSerial();		/* enables serial transmission, see SerialManager */
        }
        /* this branch initiates a Disconnect */
        else
        {
            // Recording is stopped before the link is closed, so the Recorder is told to stop even
            // though no more frames can arrive.
            if(isRecording_)
            {
                isRecording_ = false;
                recorder_.stop();
            }
            // The return value is stored as the connection state, so the window shows whatever
            // disconnect reports rather than assuming it succeeded.
            isConnected_ = serialManager_.disconnect();			/* disables serial transmission, see SerialManager */
        }
        // Rec follows the connection state: enabled after a successful connect, disabled
        // otherwise.
        recButton_.setEnabled(isConnected_);
        if(isConnected_){
            connectButton_.setText("Disconnect");
            statusTF_.setText("Connected. " + "Serial connection is active.");
            connectionLabel_.setBackground(Color.green);
            // Resets the label to Rec because any earlier session was stopped on disconnect.
            recButton_.setText("Rec");
        }
        else{
            connectButton_.setText("Connect");
            statusTF_.setText("Serial communication is disconnected.");
            connectionLabel_.setBackground(Color.red);
            // Clearing the flag makes initDisplay stop handing frames to the Recorder.
            isRecording_ = false;
        }
    }

    private void recButton_ActionPerformed(ActionEvent evt) {
        // Toggles between the two states; the button text tells which branch the next press will
        // take.
        if(isRecording_){ 
            recButton_.setText("Rec");
            statusTF_.setText("Recording stopped");
            isRecording_ = false;
            recorder_.stop();
        }
        else{
            recButton_.setText("Stop");
            statusTF_.setText("Recording");
            isRecording_ = true;
            recorder_.start();
        }
    }

    private void playButton_ActionPerformed(ActionEvent evt) {
        // Stopping only changes the flag and the label; a PlayThread that is already running is
        // not told to stop here.
        if(isPlaying_){
            playButton_.setText("Play");
            statusTF_.setText("Playback stopped");
            isPlaying_ = false;
        }
        else{
            playButton_.setText("Stop");
            statusTF_.setText("Playing");
            isPlaying_ = true;
            // Play is enabled only when the selection is not the placeholder, so this is normally
            // a recording folder name.
            String playSelected = (String)playlistComboBox_.getSelectedItem();
            // A new thread each time keeps Recorder.retrieve off the event thread so the window
            // can keep repainting.
            PlayThread play = new PlayThread(recorder_, playSelected);
            play.start();
        }
    }

    private void playlistComboBox_Popup(PopupMenuEvent evt) {
        // Rebuilt on each open so folders recorded since the last open show up.
        updatePlaylist();
    }

    private void playlistComboBox_PopupClosed(PopupMenuEvent evt) {
        // updatePlaylist always adds the placeholder first, so the selection is never empty;
        // choosing it disables Play and Delete again.
        if(playlistComboBox_.getSelectedItem().equals("Select and play")){
            playButton_.setEnabled(false);
            deleteButton_.setEnabled(false);
        }
        else{
            playButton_.setEnabled(true);
            deleteButton_.setEnabled(true);
        }
    }

    private void deleteButton_ActionPerformed(ActionEvent evt) {
        // With a null parent the dialog is not tied to this window; only YES deletes, while NO,
        // CANCEL or closing the dialog do nothing.
        int proceed = JOptionPane.showConfirmDialog(null, "Do you really want to delete selected recording?");
        if(proceed == JOptionPane.YES_OPTION){
            // The list is not refreshed here; the deleted folder disappears the next time the
            // popup opens.
            recorder_.deleteFolder((String)playlistComboBox_.getSelectedItem());
        }   
    }
    
    /** 
     * Initializes actions for the buttons on the HostManager.
     * 
     * Description: Matches the different actions from each button to the respective button being pressed.
     */
    private void addListeners() {

        // ActionListener cannot throw checked exceptions, so serial errors are caught and printed
        // here; in that case the status may stay at Connecting... with a yellow lamp.
        connectButton_.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                try {
                    connectButton_ActionPerformed(evt);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (UnsupportedCommOperationException e) {
                    e.printStackTrace();
                } catch (PortInUseException e) {
                    e.printStackTrace();
                }
            }
        });

        recButton_.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                recButton_ActionPerformed(evt);
            }
        });

        playButton_.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                playButton_ActionPerformed(evt);
            }
        });

        // Before the popup shows, the items are rebuilt; as it hides, the buttons are enabled or
        // disabled to match the selection.
        playlistComboBox_.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
                playlistComboBox_PopupClosed(evt);
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
                playlistComboBox_Popup(evt);
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent evt) {
            }

        });
        
        deleteButton_.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteButton_ActionPerformed(evt);
            }
        });
    }

    /**
     * Displays the received image.
     * 
     * Description: the isRecording_ is checked after the data is displayed, and if required, the Recorder is called to save the data frame.
     */	
    protected void initDisplay(File input) {
        try {
            // The input is the bitmap DataAnalyzer writes. It is mirrored, saved as
            // recordings/image.jpg and read back, so the label shows the JPEG copy.
            BufferedImage image = flipH(ImageIO.read(input));
            File output = new File("recordings/image.jpg");

            ImageIO.write(image, "jpg", output);
            ImageIcon display = new ImageIcon(ImageIO.read(output));
            picWindowLabel_.setIcon(display);
            // The Recorder gets the original unmirrored input file, not the JPEG shown on screen.
            if(isRecording_){
                recorder_.store(input);	/* save frame */
            }
        } catch (IOException e) {
            // On a read or write error the previous icon stays on screen and only a message and
            // stack trace are printed.
            System.out.println("cannot display");

            e.printStackTrace();
        }
    }

    /**
     * Flips the newly created image horizontally.
     */
    private BufferedImage flipH(BufferedImage bi){
        // Column i of the source becomes column width-1-i of the copy, with rows unchanged; for a
        // width of 4, column 0 goes to 3 and column 3 goes to 0.
        int  width = bi.getWidth();
        int height = bi.getHeight();

        // Uses the source image type so the copied RGB values keep the same pixel layout.
        BufferedImage biFlip = new BufferedImage(width, height, bi.getType());

        for(int i=0; i<width; i++)
            for(int j=0; j<height; j++)
                biFlip.setRGB(width-1-i, j, bi.getRGB(i, j));

        return biFlip;
    }	

    /**
     * Drives the Recorder through two start/store/stop sessions with fixed files, three frames
     * then one, and then retrieves every recording folder it lists.
     */
    protected void testRecorder(){
        recorder_.start();
        recorder_.store(new File("recordings/temp.bmp"));
        recorder_.store(new File("recordings/temp2.bmp"));
        recorder_.store(new File("recordings/picTest4.bmp"));
        recorder_.stop();
        recorder_.start();
        recorder_.store(new File("recordings/picTest5.bmp"));
        recorder_.stop();
        // Each folder name is printed, then passed to retrieve, the same call PlayThread makes for
        // playback.
        File[] folders = recorder_.getRecFolders();
        for(int i=0; i<folders.length; i++){
            System.out.println("folder names "+i+": "+folders[i].getName());
            recorder_.retrieve(folders[i].getName());
        }
    }

    protected void updatePlaylist(){
        // The placeholder is always index 0, and playlistComboBox_PopupClosed compares against
        // this exact text, so the two strings must stay identical.
        playlistComboBox_.removeAllItems();
        playlistComboBox_.addItem("Select and play");
        // One entry per folder the Recorder returns, in the order of the returned array.
        File[] folders = recorder_.getRecFolders();
        for(int i=0; i<folders.length; i++){
            String folderName = folders[i].getName();
            playlistComboBox_.addItem(folderName);
        }
    }

    /**
     * Exposes the playback flag that only the Play button changes.
     */
    protected boolean getIsPlaying(){
        return isPlaying_;
    }

    /**
     * DataAnalyzer uses this field to show capture and auto-reconnect progress while bytes arrive.
     */
    protected JTextField getStatusTF(){
        return statusTF_;
    }
}

package host;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.swing.JOptionPane;

public class SerialManager implements SerialPortEventListener {
	
	private HostManager hostManager_;
	
	// Comm Variables
	private SerialPort serialPort_ = null;
	private String comPort_ = null;
	
	private InputStream inputStream_ = null;
	private OutputStream outputStream_ = null;
	
	// Serial Parameters
	private static final int PARITY = SerialPort.PARITY_NONE;
	private static final int STOPBITS = SerialPort.STOPBITS_2;
	private static final int BAUD = 38400;
	private static final int DATABITS = SerialPort.DATABITS_8;
	
	public SerialManager(HostManager hostManager) {
		hostManager_ = hostManager;
	}
	
	/*
	 * Prompts the user to select the serial port to which the bridge is connected
	 * 
	 * @param msg A String specifying the message that needs to be displayed on the prompt box
	 */
	private String selectPort(String msg) {
		
		// All serial ports
		Object[] list = listPorts(true);
		String port = null;
		
		if (list.length > 0) {
			// showInputDialog returns null when the user cancels, and that is treated like having
			// no ports.
			port = (String) JOptionPane.showInputDialog(null, msg, "Input", JOptionPane.INFORMATION_MESSAGE, null, list, list[0]);
		}
		else {
			System.out.println("Must connect a serial port");
		}
		
		if (port == null) {
			System.out.println("Exiting");
		}
		else {
			// This strips the " - Serial" suffix that listPorts adds, so the bare name can be
			// matched against getName() in converse. Every listed entry contains " - ".
			port = port.substring(0, port.indexOf(" - "));
			System.out.println(port);
		}
		return port;
	}
	
	/**
	 * Constructs a list of serial ports to be passed to the Java JOptionsPane
	 * 
	 * @param available A boolean specifying whether all available ports must be listed
	 * @return list An array of all available serial ports 
	 */
	
	private Object[] listPorts(boolean available) {
		Vector<String> result = new Vector<String>();	// String based array list
		Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
		while (portEnum.hasMoreElements()) {
			CommPortIdentifier com = (CommPortIdentifier)portEnum.nextElement();
			if (available) {
				// When available is true, only serial ports are tested and listed; other types are
				// skipped.
				switch (com.getPortType()) {
				case CommPortIdentifier.PORT_SERIAL:
					try {
						// The port is opened for at most 50 ms only to test that it is free. Ports
						// in use throw and are left off the list.
						CommPort thePort = com.open("commtest", 50);
						thePort.close();
						result.add(com.getName()+ " - " + 
								getPortTypeName(com.getPortType()));
					} catch (PortInUseException e) {
						System.err.println(e);	// report port in use
					}
					catch (Exception e) {
						System.err.println(e);
					}
					break;
				}
			}
			else {
				result.add(com.getName()+ " - " + 
						getPortTypeName(com.getPortType()));
			}
		}
		return result.toArray();
	}
	
	private String getPortTypeName (int portType) {
		switch (portType) {
		case CommPortIdentifier.PORT_I2C:
			return "I2C";
		case CommPortIdentifier.PORT_PARALLEL:
			return "Parallel";
		case CommPortIdentifier.PORT_RAW:
			return "Raw";
		case CommPortIdentifier.PORT_RS485:
			return "RS485";
		case CommPortIdentifier.PORT_SERIAL:
			return "Serial";
		default:
			return "unknown type";
		}
	}
	
	protected boolean enableSerial(){
		System.out.println("Initializing serial... ");
		
		// Select serial port to connect to
		comPort_ = selectPort("Select Serial Port");
		
		if (comPort_ == null) {
			return false;
		}
		else {
			return converse();
		}
	}
	
	/**
	 * Set up connection for Serial Communication
	 */
	protected boolean converse(){
		// For containing a serial port
		CommPortIdentifier portId = null;
		Enumeration portList = null;
		boolean portFound = false;
		boolean portOpened = false;
		
		// Any earlier port is closed first, so the same port can be opened again on reconnect.
		if (serialPort_ != null) {
			serialPort_.close();
		}
		// Obtain a listing of serial ports
		portList = CommPortIdentifier.getPortIdentifiers();
		
		// Search the list for serial ports
		while(portList.hasMoreElements() && !portFound) {
			portId = (CommPortIdentifier) portList.nextElement();
			
			if(portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				if(portId.getName().equals(comPort_)) {
					portFound = true;	// port was found
					
					try {
						// close port if it's open
						if (serialPort_ != null) {
							serialPort_.close();
						}
						
						// This waits up to 10 s for another owner to release the port.
						serialPort_ = (SerialPort) portId.open("videoCam port", 10000);
						
						// Set serial port parameters
						serialPort_.setSerialPortParams(BAUD, DATABITS, STOPBITS, PARITY);
						serialPort_.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
						
						// open the streams (link output of bridge to host manager)
						inputStream_ = serialPort_.getInputStream();
						outputStream_ = serialPort_.getOutputStream();
						
						// add event listeners
						serialPort_.addEventListener(this);
						serialPort_.notifyOnDataAvailable(true);
						portOpened = true;
						
					} catch (PortInUseException e) {
						System.out.println("Serial Port already in use.");
						System.err.println(e);
						
					} catch (IOException e) {
						System.out.println("An IO Exception occurred.");
						System.err.println(e);
					} catch (TooManyListenersException e) {
						System.out.println("too many listeners.");
						System.err.println(e);
					} catch (UnsupportedCommOperationException e) {
						System.out.println("Some Unknown Comm Exception Occurred.");
						System.err.println(e);
					}
				}
			}
		}
		if(!portFound) {
			System.out.println("Port " + comPort_ + " was not found!");
		}
		// This is true only if the port was found, opened and fully configured. A port that was
		// found but failed setup still gives false.
		return portOpened;
	}
	
	/**
	 * Receives data from the serial port, one byte at a time
	 */
	public void serialEvent(SerialPortEvent event){
		switch (event.getEventType()) {
		
		// The line-status cases fall through, so all of them print the same message and are
		// otherwise ignored.
		case SerialPortEvent.BI:
		
		case SerialPortEvent.OE:
			
		case SerialPortEvent.FE:
			
		case SerialPortEvent.PE:
			
		case SerialPortEvent.CD:
			
		case SerialPortEvent.CTS:
			
		case SerialPortEvent.DSR:
			
		case SerialPortEvent.RI:
			System.out.println("Bad data received. Ignoring the most recent received data packet");
			break;
			
		case SerialPortEvent.DATA_AVAILABLE: {
			try {
				// This drains every byte buffered so far and passes each one (0 to 255) to rxData
				// in arrival order.
				while(inputStream_.available() > 0) {
					int i = inputStream_.read();
					System.out.println("     " + intToHex(i));
					hostManager_.getDataAnalyzer().rxData(i);
				}
				
			} catch (IOException e) {
				System.err.println("IO Exception occurred while trying to read the data from inputStream.");
				System.err.println(e);
			}
			break;
		}
		}
	}
	
	/**
	 * disconnect from the serial port
	 */
	public boolean disconnect() {
		serialPort_.close();
		// The result is always false.
		return false;
	}
	
	/*
	 * Auto-reconnect to the COM port (in case of disconnects)
	 */
	public void autoReconnect() {
		// Each call starts a new thread.
		AutoReconnectThread aRecon = new AutoReconnectThread(this);
		aRecon.start();
	}
	
	private String intToHex(int i)  {
		  // The 0x0100 bit forces three hex digits before the first is cut off. For example, 0x0A
		  // becomes 0x010A, then "10a", then "0a".
		  String hex = Integer.toHexString(0x0100 | (0xff & i)).substring(1);
		  if(hex.length() == 1) {
			  hex = "0" + hex;
		  }
		  
		  return hex;
	}
}

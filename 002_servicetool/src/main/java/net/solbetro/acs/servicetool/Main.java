package net.solbetro.acs.servicetool;

import java.net.SocketException;

public class Main {

	/**
	 * @throws SocketException when socket issue
	 * @param args the command line arguments
	 */
	public static void main(String[] args) throws SocketException {
		// The constructor may end the process on bad arguments before doService runs.
		new Wrapper(args).doService();
	}

}

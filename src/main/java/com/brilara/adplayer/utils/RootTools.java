/*
 * Sends raw command bytes to the loopback service program over a new socket for each call; any
 * connect or write failure is printed and never reaches the caller.
 */
package com.brilara.adplayer.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class RootTools {

	/** Port of the board's service program, the root daemon that runs each command it receives. */
	public static final int SERVICE_PROGRAM_PORT = 8919;

	/**
	 * Sends one command to the service program on localhost, one connection per command.
	 */
	public static void sendDataToServiceProgram(byte[] data) {
		// Closing the socket right after the write ends the stream, and that end is how a reader
		// knows the whole command has arrived.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), SERVICE_PROGRAM_PORT)) {
			socket.getOutputStream().write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

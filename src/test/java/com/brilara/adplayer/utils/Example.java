/*
 * A manual smoke run that does more than print: it really sets the clock through the service
 * program. If the tty property is given, it also sends a line to that serial device and waits for
 * one line back.
 */
package com.brilara.adplayer.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A caller of the package, run on Robolectric as its Android host: mvn -q test -Dtest=Example
 * It prints the CPU ID and sets the system time to now through the service program; given
 * -Dtty=PATH, it writes a line to that serial device and prints what reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws IOException {
		System.out.println("CPU ID: " + HardwareInterface.GetCpuID());
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so the +1 turns December (11) into the 12 that
		// SetSystemTime expects.
		HardwareInterface.SetSystemTime(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
				now.get(Calendar.SECOND));

		// Without -Dtty the property is null and the serial part is skipped.
		String tty = System.getProperty("tty");
		if (tty != null) {
			HardWareCommunicationUtils serialPort = new HardWareCommunicationUtils();
			// A false return means the port did not open, and the test then writes and reads
			// nothing.
			if (serialPort.openSerialPort(new File(tty), 115200, 0)) {
				serialPort.getOutputStream().write("hello serial port\n".getBytes());
				BufferedReader reader = new BufferedReader(new InputStreamReader(serialPort.getInputStream()));
				// readLine blocks until a newline comes back, so the device must echo (a loopback,
				// for example) or this call never returns.
				System.out.println("Read back: " + reader.readLine());
				serialPort.closeSerialPort();
			}
		}
	}
}

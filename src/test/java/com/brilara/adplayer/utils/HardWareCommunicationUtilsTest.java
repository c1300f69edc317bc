package com.brilara.adplayer.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** Plain JUnit: uart-jni loads into one class loader only. Serial devices are socat loopback ptys. */
public class HardWareCommunicationUtilsTest {

	private static final File DEVICE = new File("/tmp/ttyLoopTest");
	private static final byte[] DATA = "hello uart".getBytes();

	/**
	 * The socat process for the current test, or null if that test never started one.
	 */
	private Process socat;

	private void startLoopbackDevice() throws Exception {
		// In raw mode with echo off, the bytes come back through cat once and unchanged.
		socat = new ProcessBuilder("socat", "PTY,link=" + DEVICE + ",raw,echo=0", "EXEC:cat").start();
		// Waits for the link to appear, at most 100 × 50 ms = 5 s, then carries on even if it
		// still does not exist.
		for (int i = 0; i < 100 && !DEVICE.exists(); i++) {
			Thread.sleep(50);
		}
	}

	@After
	public void stopLoopbackDevice() throws InterruptedException {
		if (socat != null) {
			// waitFor makes sure the process has ended before the next test starts a new socat
			// process on the same link path.
			socat.destroy();
			socat.waitFor();
		}
	}

	@Test
	public void uartWritesAndReadsBack() throws Exception {
		startLoopbackDevice();
		int fd = HardWareCommunicationUtils.initUart(DEVICE.getPath().getBytes(), 115200);
		assertTrue(fd >= 0);
		assertEquals(DATA.length, HardWareCommunicationUtils.writeUart(fd, DATA));
		// The two extra bytes and the offset of 2 check that readUart stores data at the offset it
		// is given, not at index 0.
		byte[] buffer = new byte[DATA.length + 2];
		// A single read may return fewer bytes than asked for, so the loop keeps reading until all
		// 10 bytes are in.
		for (int got = 0; got < DATA.length;) {
			got += HardWareCommunicationUtils.readUart(fd, buffer, 2 + got, DATA.length - got);
		}
		assertEquals("hello uart", new String(buffer, 2, DATA.length));
		assertEquals(0, HardWareCommunicationUtils.deinitUart(fd));

		// A device that does not exist gives -1, not an exception.
		assertEquals(-1, HardWareCommunicationUtils.initUart("/tmp/noSuchTty".getBytes(), 115200));
	}

	@Test
	public void serialPortStreamsReadBackWhatIsWritten() throws Exception {
		startLoopbackDevice();
		HardWareCommunicationUtils port = new HardWareCommunicationUtils();
		assertTrue(port.openSerialPort(DEVICE, 9600, 0));
		port.getOutputStream().write(DATA);
		byte[] buffer = new byte[DATA.length];
		InputStream in = port.getInputStream();
		for (int got = 0; got < DATA.length;) {
			got += in.read(buffer, got, DATA.length - got);
		}
		assertArrayEquals(DATA, buffer);
		port.closeSerialPort();

		assertFalse(new HardWareCommunicationUtils().openSerialPort(new File("/tmp/noSuchTty"), 9600, 0));
	}

	@Test
	public void gpioWritesToDriverNode() throws IOException {
		File node = new File("/dev/gpio");
		node.createNewFile();
		try {
			HardWareCommunicationUtils.initGpio();
			// The return value is the number of bytes written, so three bytes give 3.
			assertEquals(3, HardWareCommunicationUtils.operateGpio(new byte[] { 1, 0, 1 }));
			HardWareCommunicationUtils.deinitGpio();
			// The file is read after deinitGpio and must hold exactly the three bytes written.
			assertArrayEquals(new byte[] { 1, 0, 1 }, Files.readAllBytes(node.toPath()));
		} finally {
			node.delete();
		}
	}
}

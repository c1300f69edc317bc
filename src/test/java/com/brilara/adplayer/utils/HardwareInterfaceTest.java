/*
 * Checks which shell commands HardwareInterface sends and when it sends them. The test plays the
 * part of the service program by binding its port on loopback before each test. Afterwards it
 * collects what was sent. Robolectric provides the Android side: PowerManager's interactive state
 * and Build.SERIAL. The CPU ID tests also create /data/cpuinfo on the host.
 */
package com.brilara.adplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HardwareInterfaceTest {

	private ServerSocket serviceProgram;
	private Context context;

	@Before
	public void setUp() throws IOException {
		// Binding fails if something else already listens on this port, such as the ServiceProgram
		// stub. The backlog of 50 holds connections until sentCommands accepts them.
		serviceProgram = new ServerSocket(RootTools.SERVICE_PROGRAM_PORT, 50, InetAddress.getLoopbackAddress());
		// This timeout is how sentCommands knows that nothing more is coming.
		serviceProgram.setSoTimeout(500);
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws IOException {
		// Releases the port so the next test's setUp can bind it again.
		serviceProgram.close();
	}

	/** The commands that reached the service program port, in the order they were sent. */
	private List<String> sentCommands() throws IOException {
		// Each send is its own connection, read to its end. Connections queue in the backlog in
		// the order they were sent, and the loop stops after 500 ms with no new connection.
		List<String> commands = new ArrayList<>();
		try {
			while (true) {
				try (Socket client = serviceProgram.accept()) {
					commands.add(new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
				}
			}
		} catch (SocketTimeoutException e) {
			return commands;
		}
	}

	private void setScreenOn(boolean on) {
		// Sets the interactive state that the ShutDown and ShutUp tests depend on.
		shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
	}

	@Test
	public void setSystemTimeSendsPaddedDateCommand() throws IOException {
		HardwareInterface.SetSystemTime(2026, 12, 16, 9, 5, 7);
		HardwareInterface.SetSystemTime(987, 123, 1, 0, 0, 0);
		// The year is padded to four digits (0987). For the out-of-range month 123, the test
		// expects only its last two digits, 23.
		assertEquals(Arrays.asList("date -s \"20261216.090507\"", "date -s \"09872301.000000\""), sentCommands());
	}

	@Test
	public void shutDownSendsPowerKeyAndUsbUnbindsOnlyWithScreenOn() throws IOException {
		setScreenOn(true);
		HardwareInterface.ShutDown(context);
		assertEquals(Arrays.asList("input keyevent 26", "echo 1-1 > /sys/bus/usb/drivers/usb/unbind",
				"echo 2-1 > /sys/bus/usb/drivers/usb/unbind"), sentCommands());

		setScreenOn(false);
		HardwareInterface.ShutDown(context);
		// With the screen off, ShutDown sends nothing at all.
		assertEquals(Collections.emptyList(), sentCommands());
	}

	@Test
	public void shutUpRebootsOnlyWithScreenOff() throws IOException {
		setScreenOn(true);
		HardwareInterface.ShutUp(context);
		assertEquals(Collections.emptyList(), sentCommands());

		setScreenOn(false);
		HardwareInterface.ShutUp(context);
		HardwareInterface.Reboot();
		// ShutUp with the screen off sends the same "reboot" as Reboot.
		assertEquals(Arrays.asList("reboot", "reboot"), sentCommands());
	}

	@Test
	public void upgradeInstallsOnlyAnExistingApk() throws IOException {
		File apk = File.createTempFile("player", ".apk");
		apk.deleteOnExit();
		// Neither a null path nor a missing file sends any command.
		assertFalse(HardwareInterface.Upgrade(null, null));
		assertFalse(HardwareInterface.Upgrade(apk.getPath() + ".missing", null));
		assertEquals(Collections.emptyList(), sentCommands());

		// An empty launch string gives the bare install command, while a non-empty one is added
		// after '|'.
		assertTrue(HardwareInterface.Upgrade(apk.getPath(), ""));
		assertTrue(HardwareInterface.Upgrade(apk.getPath(), "com.brilara.adplayer/.MainActivity"));
		assertEquals(Arrays.asList("pm install -r " + apk.getPath(),
				"pm install -r " + apk.getPath() + "|com.brilara.adplayer/.MainActivity"), sentCommands());
	}

	@Test
	public void getCpuIdFallsBackToMd5OfBuildSerial() {
		// Without a /data/cpuinfo file, the ID must come from this serial number.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "ABC123");
		assertEquals("b32a917afd236656", HardwareInterface.GetCpuID());
	}

	@Test
	public void getCpuIdReadsFirst64BytesOfDataCpuinfo() throws IOException {
		File data = new File("/data");
		// /data is removed afterwards only if this test created it.
		boolean madeData = data.mkdir();
		File cpuinfo = new File(data, "cpuinfo");
		try {
			// The text up to the end of "fedcba9876543210" is 14 + 17 + 17 + 16 = 64 bytes, so "
			// and more" falls past the 64-byte cut and must not change the result.
			Files.write(cpuinfo.toPath(), "rk3188 cpu id 0123456789abcdef 0123456789abcdef fedcba9876543210 and more"
					.getBytes(StandardCharsets.US_ASCII));
			assertEquals("000022a901768c56", HardwareInterface.GetCpuID());
		} finally {
			cpuinfo.delete();
			if (madeData) {
				data.delete();
			}
		}
	}

	@Test
	public void calMd5GivesLowercaseHex() throws Exception {
		// The digest is in lowercase hex, 32 characters for the 16 bytes of MD5.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", HardwareInterface.calMd5("abc".getBytes()));
	}
}

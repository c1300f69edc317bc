/*
 * Device-level helpers that build shell command strings (set date, screen off with USB unbind,
 * reboot, package install) and hand their bytes to RootTools.sendDataToServiceProgram, plus a
 * 16-character lowercase hex device ID. GetCpuID tries /data/cpuinfo, then /proc/cpuinfo, then
 * Build.SERIAL, running each later stage only while the ID still equals its fallback literal.
 * calMd5 supplies the hex MD5 that all three stages use.
 */
package com.brilara.adplayer.utils;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HardwareInterface {

	public static void SetSystemTime(int year, int month, int day, int hour, int min, int second) {
		String command = "date -s ";

		// Each field gets leading zeros and is then cut to its last digits, e.g. year 987 gives
		// "000987" then "0987", month 7 gives "07", month 12 gives "012" then "12".
		String strYear = "000" + year;
		String strMon = "0" + month;
		String strDay = "0" + day;

		String strHour = "0" + hour;
		String strMin = "0" + min;
		String strSec = "0" + second;

		if (strYear.length() > 4) {
			strYear = strYear.substring(strYear.length() - 4);
		}

		if (strMon.length() != 2) {
			strMon = strMon.substring(strMon.length() - 2);
		}

		if (strDay.length() != 2) {
			strDay = strDay.substring(strDay.length() - 2);
		}

		if (strHour.length() != 2) {
			strHour = strHour.substring(strHour.length() - 2);
		}

		if (strMin.length() != 2) {
			strMin = strMin.substring(strMin.length() - 2);
		}

		if (strSec.length() != 2) {
			strSec = strSec.substring(strSec.length() - 2);
		}

		// Yields a quoted argument shaped YYYYMMDD.hhmmss after "date -s ".
		String strParam = "\"" + strYear + strMon + strDay + "." + strHour + strMin + strSec + "\"";

		command = command + strParam;

		Log.v("goods", " set time=" + command);

		RootTools.sendDataToServiceProgram(command.getBytes());

	}

	/**
	 * 关机
	 */
	public static void ShutDown(Context context) {
		PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// Acts only when the screen is on: sends Android's power key code 26, then unbinds USB
		// devices 1-1 and 2-1.
		boolean isScreenOn = powerManager.isScreenOn();
		if (isScreenOn) {
			RootTools.sendDataToServiceProgram("input keyevent 26".getBytes());
			RootTools.sendDataToServiceProgram("echo 1-1 > /sys/bus/usb/drivers/usb/unbind".getBytes());
			RootTools.sendDataToServiceProgram("echo 2-1 > /sys/bus/usb/drivers/usb/unbind".getBytes());
		}
	}

	/**
	 * 开机
	 */
	public static void ShutUp(Context context) {
		PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// Does nothing while the screen is on; otherwise the device is rebooted.
		boolean isScreenOn = powerManager.isScreenOn();
		if (!isScreenOn) {
			Reboot();
		}
	}

	/**
	 * 重启
	 */
	public static void Reboot() {
		RootTools.sendDataToServiceProgram("reboot".getBytes());
	}

	/**
	 * 获取CPUID
	 * 
	 * @return
	 */
	public static String GetCpuID() {

		// Fallback ID that also serves as a sentinel: each later stage runs only while strID still
		// equals this literal.
		String strID = "0000123456780305";

		File f = new File("/data/cpuinfo");
		if (f.exists()) {
			int tLen = 4096;
			int tRkFileLen = 0;
			byte[] rkBuffer = new byte[tLen];
			try {
				FileInputStream cpuFis = new FileInputStream(f);
				tRkFileLen = cpuFis.read(rkBuffer);
				// A single read must return at least 64 bytes; the ID is "0000" + the last 8 MD5
				// hex digits of those bytes + 2 hex digits of their byte sum + 2 of their XOR,
				// 4+8+2+2 = 16 characters.
				if (tRkFileLen >= 64) {
					String Rk3188CpuId = new String(rkBuffer, 0, 64);
					byte rkAdd = 0;
					byte rkXor = 0;
					StringBuffer rkSb = new StringBuffer("0000");

					String csMd5 = calMd5(Rk3188CpuId.getBytes());
					rkSb.append(csMd5.substring(24, 32));

					for (int j = 0; j < 64; j++) {
						// Sum and XOR wrap in byte arithmetic; masking with 0xf0 and 0xf picks the
						// nibbles, so a sum of -1 (0xFF) prints as "ff".
						rkAdd += rkBuffer[j];
						rkXor ^= rkBuffer[j];
					}

					rkSb.append(Character.forDigit((rkAdd & 0xf0) >> 4, 16));
					rkSb.append(Character.forDigit(rkAdd & 0xf, 16));
					rkSb.append(Character.forDigit((rkXor & 0xf0) >> 4, 16));
					rkSb.append(Character.forDigit(rkXor & 0xf, 16));
					// Only a complete 16-character result replaces the fallback.
					if (rkSb.length() == 16) {
						strID = rkSb.toString();
					}
				}
				cpuFis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		if ("0000123456780305".equals(strID)) {
			File file = new File("/proc/cpuinfo");
			if (file.exists()) {
				Log.v("goods", " content length=" + file.length());

				int tFileLen = 4096;
				byte[] buffer = new byte[tFileLen];
				try {
					FileInputStream fis = new FileInputStream(file);

					tFileLen = fis.read(buffer);

					String strContent = new String(buffer, 0, tFileLen);

					/* search serial */
					int index = strContent.indexOf("Serial");

					// Skips the six characters of "Serial", then any colons, spaces or tabs, to
					// reach the value.
					if (index > 0) {
						index += 6;
						int i = 0;

						/* skip the separators after the key */
						for (i = index; i < tFileLen; i++) {
							if (strContent.charAt(i) != ':' && strContent.charAt(i) != ' ' && strContent.charAt(i) != '\t') {
								break;
							}
						}

						/* get number */
						String strTemp = strContent.substring(i);

						byte[] p = strTemp.getBytes();

						byte add = 0;
						byte xor = 0;

						StringBuffer sb = new StringBuffer("0000");

						try {
							String csMd5 = calMd5(strTemp.getBytes());
							sb.append(csMd5.substring(24, 32));
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						}

						for (i = 0; i < strTemp.length(); i++) {
							add += p[i];
							xor ^= p[i];
						}
						sb.append(Character.forDigit((add & 0xf0) >> 4, 16));
						sb.append(Character.forDigit(add & 0xf, 16));
						sb.append(Character.forDigit((xor & 0xf0) >> 4, 16));
						sb.append(Character.forDigit(xor & 0xf, 16));

						if (sb.length() == 16) {
							strID = sb.toString();
						}

					}
					fis.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if ("0000123456780305".equals(strID)) {
			// Last resort: the last 16 hex digits of the MD5 of Build.SERIAL, with no "0000"
			// prefix; an MD5 hex string is 32 characters, so the length check passes.
			String serialNumber = Build.SERIAL;

			try {

				String csMd5 = calMd5(serialNumber.getBytes());
				if (csMd5.length() >= 16) {
					Log.v("goods", "sn:" + csMd5.substring(csMd5.length() - 16));
					strID = csMd5.substring(csMd5.length() - 16);
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		return strID;

	}

	public static String GetInternalFullPath() {
		return "/mnt/sdcard";
	}

	public static String GetExternalFullPath() {
		return "/mnt/external_sd";
	}

	/**
	 * 指定apk包名或路径
	 * 
	 */
	public static boolean Upgrade(String apkFullPath, String firstActivityName) {

		boolean result = false; // 返回值
		// Returns false only for a null path or a missing file; once the install command is sent
		// it returns true whatever the install's outcome.
		if (null == apkFullPath) {
			return result;
		}

		File file = new File(apkFullPath);
		if (!file.exists()) {
			return result;
		}

		// 执行安装Apk命令
		if ((firstActivityName == null) || (firstActivityName.length() == 0)) {
			RootTools.sendDataToServiceProgram(("pm install -r " + apkFullPath).getBytes());
		} else {
			// The activity name rides in the same command string after a "|" separator.
			RootTools.sendDataToServiceProgram(("pm install -r " + apkFullPath + "|" + firstActivityName).getBytes());
		}

		result=true;

		return result;
	}

	/**
	 * Produces lowercase hex, two characters per digest byte (32 for MD5); the 0xf0 mask before
	 * shifting keeps negative bytes correct, e.g. 0xA3 gives "a3".
	 */
	public static String calMd5(byte[] pData) throws NoSuchAlgorithmException {
		MessageDigest alga = MessageDigest.getInstance("MD5");

		alga.update(pData);

		byte[] digesta = alga.digest();

		StringBuffer sb = new StringBuffer(digesta.length * 2);
		for (int i = 0; i < digesta.length; i++) {
			sb.append(Character.forDigit((digesta[i] & 0xf0) >> 4, 16));
			sb.append(Character.forDigit(digesta[i] & 0xf, 16));
		}

		return sb.toString();
	}

}

/*
 * Wraps a native "uart-jni" library in two styles: static natives drive UART and GPIO through
 * integer descriptors and byte arrays, while an instance opens a serial device natively and
 * exposes it as Java streams. openSerialPort must succeed before getInputStream or getOutputStream
 * return anything other than null, and closeSerialPort releases the native side first and then
 * both streams.
 */
package com.brilara.adplayer.utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HardWareCommunicationUtils {
	
	static{
		// Runs once at class initialization, so every native method below is bound before any of
		// them is called.
		System.loadLibrary("uart-jni");
	}

	public static native int initUart(byte[] path,int baudrate);
	public static native int deinitUart(int fd);
	public static native int writeUart(int fd,byte[] data);
	public static native int readUart(int fd, Object data,int start,int size);
	public static native void initGpio();

	public static native void deinitGpio();
	public static native int operateGpio(byte[] data );
	
	
	
	private FileDescriptor mFd;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	private static native FileDescriptor SerialPortOpen(String path, int baudrate, int flags);

	public native void SerialPortClose();

	/**
	 * Returns false when the native open yields no descriptor; a SecurityException is only printed
	 * and leaves mFd unchanged, so the null check below decides the result.
	 */
	public boolean openSerialPort(File device, int baudrate, int flags) {
		boolean res=true;
		try {
			mFd = SerialPortOpen(device.getAbsolutePath(), baudrate, flags);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		
		if(mFd==null){
			res=false;
		}else{
		// Both streams share the one descriptor mFd, so reads and writes go to the same open
		// device.
		mFileInputStream = new FileInputStream(mFd);
		mFileOutputStream = new FileOutputStream(mFd);
		}
		return res;
	}

	public void closeSerialPort() {
		// The native close runs before the streams are closed; stream close failures are printed
		// and do not stop the other stream from closing.
		SerialPortClose();
		if (mFileInputStream != null)
			try {
				mFileInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		if (mFileOutputStream != null)
			try {
				mFileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}
}

/*
 * Runs USBTester.main with standard output captured in memory and checks the dump for the vendor
 * ID in decimal (43981 is 0xABCD), the manufacturer string, both pipe kinds and the closing END!
 * marker; finally restores the previous stream even if main throws.
 */
package com.garreno.USBTester;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * Runs USBTester on the stand-in device (stubs/usbdevice) and checks its dump.
 */
public class USBTesterTest
	{

	@Test
	public void dumpsTheDeviceDownToEnd()
		{
		PrintStream stOut = System.out;
		ByteArrayOutputStream baOutput = new ByteArrayOutputStream();
		System.setOut(new PrintStream(baOutput, true));
		try
			{
			USBTester.main(new String[0]);
			}
		finally
			{
			System.setOut(stOut);
			}
		String sDump = baOutput.toString();
		for (String sLine : new String[] { "Device Vendor ID 43981", "Garreno", "BULK PIPE", "ISOCHRONOUS PIPE", "END!" })
			assertTrue(sDump.contains(sLine), "missing '" + sLine + "' in:\n" + sDump);
		}
	}

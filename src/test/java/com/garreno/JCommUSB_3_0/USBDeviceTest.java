/*
 * Exercises USBDevice end to end against the one attached loopback device: openDevice gives each
 * test a fresh handle on DEVICE_PATH, and tests then read descriptors, strings and endpoint data,
 * or write through an out pipe and expect the same bytes back through its paired in pipe. Pipe
 * indexes are resolved against the interface's current alternate setting, so the tests that select
 * setting 1 select setting 0 again before returning. Endpoint-zero requests halt, clear and query
 * endpoint features, and a table of out-of-range buffer slices checks that the eight buffered
 * transfer methods refuse them with one message prefix.
 */
package com.garreno.JCommUSB_3_0;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Tests of USBDevice on the stand-in loopback device of stubs/usbdevice, whose interface 0
 * holds bulk 0x01/0x81 and interrupt 0x02/0x82 in setting 0 and isochronous 0x03/0x83 in setting 1.
 */
public class USBDeviceTest
	{
	/**
	 * Path of the only device enumeration is expected to report, at index 0; every test opens this
	 * path.
	 */
	private static final String DEVICE_PATH = "/dev/bus/usb/001/002";
	/**
	 * Language ID passed to queryString, and the only entry expected in the device's language
	 * table.
	 */
	private static final short US_ENGLISH = 0x0409;
	/**
	 * Feature selector used with setE0FeatureControl to halt or clear an endpoint;
	 * getE0StatusControl then reads 1 while halted and 0 once cleared.
	 */
	private static final short ENDPOINT_HALT = 0;
	private USBDevice myUSB;

	/**
	 * Runs before every test, so no test shares its handle with another.
	 */
	@BeforeEach
	public void openDevice() throws USBException
		{
		myUSB = new USBDevice(DEVICE_PATH);
		}

	/**
	 * Builds a repeatable byte sequence for loopback comparison: byte i is i*7+1 truncated to 8
	 * bits, so index 0 gives 1, index 1 gives 8, and index 40 gives 281, which wraps to 25.
	 */
	private static byte[] pattern(int _iLength)
		{
		byte[] baData = new byte[_iLength];
		for (int i = 0; i < _iLength; ++i)
			baData[i] = (byte) (i * 7 + 1);
		return baData;
		}

	@Test
	public void listsTheAttachedDevices() throws USBException
		{
		// Enumeration is static and must find exactly one device, whose path is the one openDevice
		// uses.
		assertEquals(1, USBDevice.getNumAttachedDevices());
		assertEquals(DEVICE_PATH, USBDevice.getAttachedDevicePath(0));
		}

	@Test
	public void refusesUnknownDevicesAndSurvivesTheirFinalization() throws USBException
		{
		// Index 1 is past the single attached device, and a path with no device behind it must
		// fail in the constructor itself.
		assertThrows(USBException.class, () -> USBDevice.getAttachedDevicePath(1));
		assertThrows(USBException.class, () -> new USBDevice("/dev/bus/usb/009/009"));
		// Forcing garbage collection and finalization of the abandoned handles, including the one
		// whose constructor threw, checks that a new open of the real path still works afterwards.
		System.gc();
		System.runFinalization();
		assertTrue(new USBDevice(USBDevice.getAttachedDevicePath(0)).deviceIsConnected());
		}

	@Test
	public void readsTheDeviceDescriptorUnsigned() throws USBException
		{
		// Descriptor fields must come back unsigned: 0xFF is 255 rather than -1, and vendor 0xABCD
		// is 43981 rather than a negative short.
		assertEquals(0xFF, myUSB.getDeviceClass());
		assertEquals(1, myUSB.getDeviceSubClass());
		assertEquals(2, myUSB.getDeviceProtocol());
		assertEquals(64, myUSB.getDeviceE0MaxPacketSize());
		assertEquals(0xABCD, myUSB.getDeviceVendorID());
		assertEquals(0x1234, myUSB.getDeviceProductID());
		assertEquals(0x0100, myUSB.getDeviceVersion());
		assertEquals(1, myUSB.getDeviceManufacturerStringIndex());
		assertEquals(2, myUSB.getDeviceProductStringIndex());
		assertEquals(3, myUSB.getDeviceSerialStringIndex());
		assertEquals(1, myUSB.getDeviceNumConfigs());
		}

	@Test
	public void readsTheActiveConfiguration() throws USBException
		{
		assertEquals(1, myUSB.getConfigCurrentIndex());
		assertEquals(50, myUSB.getConfigMaxPower());
		assertEquals(1, myUSB.getConfigNumInterfaces());
		assertEquals(4, myUSB.getConfigStringDescIndex());
		}

	@Test
	public void readsStringsAndLanguages() throws USBException
		{
		// US English is the only language; string index 0 is the language table rather than a
		// string, so queryString refuses it, and index 9 names no string.
		assertArrayEquals(new short[] { US_ENGLISH }, myUSB.getSupportedLangIDs());
		assertEquals("Garreno", myUSB.queryString(1, US_ENGLISH));
		assertEquals("USB Loopback", myUSB.queryString(2, US_ENGLISH));
		assertEquals("0001", myUSB.queryString(3, US_ENGLISH));
		// Index 4 is taken from the configuration descriptor, tying the configuration's string
		// index to its text.
		assertEquals("Loopback", myUSB.queryString(myUSB.getConfigStringDescIndex(), US_ENGLISH));
		assertThrows(USBException.class, () -> myUSB.queryString(0, US_ENGLISH));
		assertThrows(USBException.class, () -> myUSB.queryString(9, US_ENGLISH));
		}

	@Test
	public void checksResetsAndPowerCyclesTheDevice() throws USBException
		{
		assertTrue(myUSB.deviceIsConnected());
		// Power cycling runs on the same handle right after a reset, so the handle must stay
		// usable through a reset.
		assertTrue(myUSB.deviceReset());
		assertTrue(myUSB.devicePowerCycle());
		}

	@Test
	public void readsAndSelectsAlternateSettings() throws USBException
		{
		// Getters take (interface, setting) and read any setting without selecting it: setting 0
		// has four endpoints, setting 1 has two.
		assertEquals(2, myUSB.getInterfaceNumAlternateSettings(0));
		assertEquals(4, myUSB.getInterfaceNumEndpoints(0, 0));
		assertEquals(2, myUSB.getInterfaceNumEndpoints(0, 1));
		assertEquals((byte) 0xFF, myUSB.getInterfaceClass(0, 1));
		assertEquals(3, myUSB.getInterfaceSubClass(0, 0));
		assertEquals(6, myUSB.getInterfaceProtocol(0, 1));
		assertEquals(4, myUSB.getInterfaceStringIndex(0, 1));
		// Selecting setting 1 changes which endpoint each pipe index maps to.
		assertTrue(myUSB.setInterfaceCurrentSetting(0, 1));
		assertEquals(1, myUSB.getInterfaceCurrentSetting(0));
		// pipe calls now take setting 1's endpoints: pipe 1 is 0x83
		assertTrue(myUSB.setE0FeatureControl(USBDevice.BMREQUEST_TO_ENDPOINT, ENDPOINT_HALT, (short) 0x83, true));
		// pipeReset(0, 1) must clear the halt just set on 0x83, showing that pipe 1 now resolves
		// to setting 1's endpoint rather than setting 0's 0x81.
		assertTrue(myUSB.pipeReset(0, 1));
		assertEquals(0, myUSB.getE0StatusControl(USBDevice.BMREQUEST_TO_ENDPOINT, (short) 0x83));
		assertTrue(myUSB.setInterfaceCurrentSetting(0, 0));
		assertEquals(0, myUSB.getInterfaceCurrentSetting(0));
		// Interface 1 does not exist, setting 2 is past the two settings, and a negative setting
		// is refused.
		assertThrows(USBException.class, () -> myUSB.getInterfaceNumAlternateSettings(1));
		assertThrows(USBException.class, () -> myUSB.getInterfaceNumEndpoints(0, 2));
		assertThrows(USBException.class, () -> myUSB.setInterfaceCurrentSetting(0, -1));
		}

	@Test
	public void readsEndpoints() throws USBException
		{
		// Indexes are (interface, setting, endpoint); in setting 0, endpoint 1 is bulk 0x81, 2 is
		// interrupt with packet size 8 and 3 is interrupt with interval 10. Addresses come back as
		// signed bytes, hence the cast.
		assertEquals((byte) 0x81, myUSB.getEndpointAddress(0, 0, 1));
		assertEquals(10, myUSB.getEndpointInterval(0, 0, 3));
		assertEquals(8, myUSB.getEndpointMaxPacketSize(0, 0, 2));
		assertEquals(USBDevice.PIPE_BULK, myUSB.getEndpointPipeType(0, 0, 0));
		assertEquals(USBDevice.PIPE_INTERRUPT, myUSB.getEndpointPipeType(0, 0, 3));
		assertEquals(USBDevice.PIPE_ISOCHRONOUS, myUSB.getEndpointPipeType(0, 1, 1));
		assertTrue(myUSB.pipeReset(0, 1));
		// Setting 1 has only two endpoints, so endpoint index 2 is out of range.
		assertThrows(USBException.class, () -> myUSB.getEndpointAddress(0, 1, 2));
		}

	@Test
	public void loopsBulkAndInterruptDataBack() throws USBException
		{
		// Out pipes sit at even indexes with their in partners one above: 0 to 1 is bulk, 2 to 3
		// is interrupt.
		for (int iOutIdx : new int[] { 0, 2 })
			{
			byte[] baSent = pattern(8);
			byte[] baRead = new byte[12];
			assertEquals(8, myUSB.writePipeBulkInterrupt(0, iOutIdx, baSent, 0, 8));
			// The read lands at offset 4 of a 12-byte array, so bytes 4 to 11 must equal the 8
			// bytes sent.
			assertEquals(8, myUSB.readPipeBulkInterrupt(0, iOutIdx + 1, baRead, 4, 8));
			assertArrayEquals(baSent, Arrays.copyOfRange(baRead, 4, 12));
			// Once the echo is consumed, a further read returns 0 rather than throwing.
			assertEquals(0, myUSB.readPipeBulkInterrupt(0, iOutIdx + 1, baRead, 0, 8));
			}
		// Direction is checked: reading the out pipe 0 or writing the in pipe 1 throws.
		assertThrows(USBException.class, () -> myUSB.readPipeBulkInterrupt(0, 0, new byte[8], 0, 8));
		assertThrows(USBException.class, () -> myUSB.writePipeBulkInterrupt(0, 1, new byte[8], 0, 8));
		}

	@Test
	public void loopsIsochronousDataBack() throws USBException
		{
		byte[] baSent = pattern(100);
		byte[] baRead = new byte[128];
		assertEquals(0, myUSB.getDeviceIsochronousMaxFrameOffset());
		// Isochronous endpoints exist only in setting 1; the finally block restores setting 0 even
		// when an assertion fails.
		assertTrue(myUSB.setInterfaceCurrentSetting(0, 1));
		try
			{
			assertEquals(100, myUSB.writePipeIsochronous(0, 0, 40, 0, baSent, 0, 100));
			// The read offers 128 bytes but returns the 100 written, and only those are compared.
			assertEquals(100, myUSB.readPipeIsochronous(0, 1, 64, 0, baRead, 0, 128));
			assertArrayEquals(baSent, Arrays.copyOf(baRead, 100));
			// The maximum frame offset is 0, so offset 1 is refused; the device also gives no
			// current frame number.
			assertThrows(USBException.class, () -> myUSB.writePipeIsochronous(0, 0, 40, myUSB.getDeviceIsochronousMaxFrameOffset() + 1, baSent, 0, 100));
			assertThrows(USBException.class, () -> myUSB.getCurrentFrameNumber());
			}
		finally
			{
			myUSB.setInterfaceCurrentSetting(0, 0);
			}
		}

	@Test
	public void sendsVendorAndClassRequestsOnEndpointZero() throws USBException
		{
		byte[] baSent = pattern(6);
		byte[] baRead = new byte[6];
		// A vendor write and read with the same request fields must round-trip all 6 bytes.
		assertEquals(6, myUSB.writeE0VendorControl(USBDevice.BMREQUEST_TO_DEVICE, (short) 1, (short) 2, (short) 0, baSent, 0, 6));
		assertEquals(6, myUSB.readE0VendorControl(USBDevice.BMREQUEST_TO_DEVICE, (short) 1, (short) 2, (short) 0, baRead, 0, 6));
		assertArrayEquals(baSent, baRead);
		// The class write sends the slice at offset 3, length 3 (the last three pattern bytes);
		// the read asks for 6, gets 3, and they land at the start of baRead.
		assertEquals(3, myUSB.writeE0ClassControl(USBDevice.BMREQUEST_TO_INTERFACE, (short) 1, (short) 0, (short) 0, baSent, 3, 3));
		assertEquals(3, myUSB.readE0ClassControl(USBDevice.BMREQUEST_TO_INTERFACE, (short) 1, (short) 0, (short) 0, baRead, 0, 6));
		assertArrayEquals(Arrays.copyOfRange(baSent, 3, 6), Arrays.copyOf(baRead, 3));
		}

	@Test
	public void haltsAndClearsAnEndpoint() throws USBException
		{
		// Masking with 0xFF widens address 0x81 to 129 instead of -127.
		short sEndpoint = (short) (myUSB.getEndpointAddress(0, 0, 1) & 0xFF);
		assertTrue(myUSB.setE0FeatureControl(USBDevice.BMREQUEST_TO_ENDPOINT, ENDPOINT_HALT, sEndpoint, true));
		assertEquals(1, myUSB.getE0StatusControl(USBDevice.BMREQUEST_TO_ENDPOINT, sEndpoint));
		// While the endpoint is halted, a bulk read fails, and the message carries libusb's
		// LIBUSB_ERROR_PIPE name.
		USBException ex = assertThrows(USBException.class, () -> myUSB.readPipeBulkInterrupt(0, 1, new byte[8], 0, 8));
		assertTrue(ex.getMessage().contains("LIBUSB_ERROR_PIPE"), ex.getMessage());
		// pipeReset clears the halt the device reports, after which a read succeeds and returns 0
		// as nothing is queued.
		assertTrue(myUSB.pipeReset(0, 1));
		assertEquals(0, myUSB.getE0StatusControl(USBDevice.BMREQUEST_TO_ENDPOINT, sEndpoint));
		assertEquals(0, myUSB.readPipeBulkInterrupt(0, 1, new byte[8], 0, 8));
		assertTrue(myUSB.setE0FeatureControl(USBDevice.BMREQUEST_TO_ENDPOINT, ENDPOINT_HALT, sEndpoint, true));
		// Clearing the feature with false is a second route back to status 0.
		assertTrue(myUSB.setE0FeatureControl(USBDevice.BMREQUEST_TO_ENDPOINT, ENDPOINT_HALT, sEndpoint, false));
		assertEquals(0, myUSB.getE0StatusControl(USBDevice.BMREQUEST_TO_ENDPOINT, sEndpoint));
		// the device has no remote wakeup (feature 1) to set, so it refuses
		assertFalse(myUSB.setE0FeatureControl(USBDevice.BMREQUEST_TO_DEVICE, (short) 1, (short) 0, true));
		}

	@Test
	public void keepsTimeOuts() throws USBException
		{
		// Both timeouts start at 5000, and each setter changes only its own value.
		assertEquals(5000, myUSB.getControlTimeOut());
		assertEquals(5000, myUSB.getReadWriteTimeOut());
		assertTrue(myUSB.setControlTimeOut(1234));
		assertTrue(myUSB.setReadWriteTimeOut(2345));
		assertEquals(1234, myUSB.getControlTimeOut());
		assertEquals(2345, myUSB.getReadWriteTimeOut());
		}

	@Test
	public void refusesBufferRangesPastTheArray() throws USBException
		{
		byte[] baArray = new byte[8];
		short sNone = 0;
		// Each call asks for 5 bytes from offset 4 of an 8-byte array, reaching index 8, one past
		// the end; the last asks from offset -1.
		Executable[] badRanges = {
			() -> myUSB.readPipeBulkInterrupt(0, 1, baArray, 4, 5),
			() -> myUSB.writePipeBulkInterrupt(0, 0, baArray, 4, 5),
			() -> myUSB.readPipeIsochronous(0, 1, 8, 0, baArray, 4, 5),
			() -> myUSB.writePipeIsochronous(0, 0, 8, 0, baArray, 4, 5),
			() -> myUSB.readE0VendorControl(sNone, sNone, sNone, sNone, baArray, 4, 5),
			() -> myUSB.writeE0VendorControl(sNone, sNone, sNone, sNone, baArray, 4, 5),
			() -> myUSB.readE0ClassControl(sNone, sNone, sNone, sNone, baArray, 4, 5),
			() -> myUSB.writeE0ClassControl(sNone, sNone, sNone, sNone, baArray, 4, 5),
			() -> myUSB.writePipeBulkInterrupt(0, 0, baArray, -1, 1) };
		for (Executable call : badRanges)
			{
			USBException ex = assertThrows(USBException.class, call);
			assertTrue(ex.getMessage().startsWith("Invalid Request for this buffer"), ex.getMessage());
			}
		// Offset 4 with length 4 ends exactly at the array's end and is accepted, so the bound
		// still admits the last byte.
		assertEquals(4, myUSB.writePipeBulkInterrupt(0, 0, baArray, 4, 4));
		assertEquals(4, myUSB.readPipeBulkInterrupt(0, 1, baArray, 4, 4));
		}
	}

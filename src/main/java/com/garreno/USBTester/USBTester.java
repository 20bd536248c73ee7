/*
 * Prints a nested dump of descriptor data for the USB device at index 0 to standard output, using
 * the USBDevice accessors. main only constructs the object, and the constructor does all the work
 * inside one try block. It opens the device by its path, then prints the device descriptor and the
 * current configuration. It then walks each interface, alternate setting and endpoint, and ends
 * with the language IDs and timeouts. Any exception stops the dump at that point and prints a
 * single message line.
 */
package com.garreno.USBTester;

import com.garreno.JCommUSB_3_0.USBDevice;

public class USBTester 
	{

	public static void main(String[] args)
		{
		new USBTester();
		}

	/**
	 * The whole dump runs here and nothing is stored in fields, so each new USBTester repeats
	 * every query from scratch.
	 */
	public USBTester()
		{
		System.out.println("Start USBTester!");
		int i = 0;
		String szPath = "";
		try
			{
			i = USBDevice.getNumAttachedDevices();
			// Index 0 is always the device examined, and its path string is what the USBDevice
			// constructor receives on the lines below.
			szPath = USBDevice.getAttachedDevicePath(0);
			System.out.println("Device Path of Device at index 0 = " + szPath);
			USBDevice myUSB = new USBDevice(szPath);
			System.out.println("\n\nDevice Desc Data\n");
			//device descriptor; strings are queried in US English (0x0409)
			System.out.println("Device Class " + myUSB.getDeviceClass());
			System.out.println("Device Sub Class " + myUSB.getDeviceSubClass());
			System.out.println("Device E0 max packet size " + myUSB.getDeviceE0MaxPacketSize());
			System.out.println("Device Manufacturer String index " + myUSB.getDeviceManufacturerStringIndex());
			// Under the USB standard, string index 0 means there is no string descriptor, so the
			// text is queried only for a positive index; the same guard repeats for the product,
			// serial, configuration and interface strings.
			if(myUSB.getDeviceManufacturerStringIndex() > 0)
				System.out.println(myUSB.queryString(myUSB.getDeviceManufacturerStringIndex(), (short)0x0409));
			System.out.println("Device Num Configs " + myUSB.getDeviceNumConfigs());
			System.out.println("Device Vendor ID " + myUSB.getDeviceVendorID());
			System.out.println("Device Product ID " + myUSB.getDeviceProductID());
			System.out.println("Device Product String Index " + myUSB.getDeviceProductStringIndex());
			if(myUSB.getDeviceProductStringIndex() > 0)
				System.out.println(myUSB.queryString(myUSB.getDeviceProductStringIndex(), (short)0x0409));
			System.out.println("Device Protocol " + myUSB.getDeviceProtocol());
			System.out.println("Device Version " + myUSB.getDeviceVersion());
			System.out.println("Device Serial Number String Index " + myUSB.getDeviceSerialStringIndex());
			if(myUSB.getDeviceSerialStringIndex() > 0)
				System.out.println(myUSB.queryString(myUSB.getDeviceSerialStringIndex(), (short)0X0409));
			//Config descriptor
			System.out.println("\n\nConfig Desc Data\n");
			
			//we are always going to use the config that is current
			System.out.println("Conf Current Index " + myUSB.getConfigCurrentIndex());
			System.out.println("Conf Max Power " + myUSB.getConfigMaxPower());
			System.out.println("Conf Num Interfaces " + myUSB.getConfigNumInterfaces());
			System.out.println("Conf String Desc Index " + myUSB.getConfigStringDescIndex());
			if(myUSB.getConfigStringDescIndex() > 0)
				System.out.println(myUSB.queryString(myUSB.getConfigStringDescIndex(), (short)0X0409));
			int numInterfaces = myUSB.getConfigNumInterfaces();
			// Three nested loops walk interface i, alternate setting p and endpoint q, and each
			// loop is bounded by a count read from the device for its enclosing level. For
			// example, 2 interfaces where interface 0 has 1 setting with 3 endpoints print 3
			// endpoint blocks under interface 0, setting 0.
			for(i = 0; i < numInterfaces; ++i)
				{
				System.out.println("\n\nInterface Index " + i + " Current Setting " + myUSB.getInterfaceCurrentSetting(i));
				//for each interface, go through each alternate setting
				int iNumSettings = myUSB.getInterfaceNumAlternateSettings(i);
				
				for(int p = 0; p < iNumSettings; ++p)
					{
					System.out.println("Interface Data for Interface index " + i + ", Setting Index " + p);
					System.out.println("Interface Class " + myUSB.getInterfaceClass(i,p));
					System.out.println("Interface SubClass " +  myUSB.getInterfaceSubClass(i,p));
					System.out.println("Interface Num Alternate Settings " +  myUSB.getInterfaceNumAlternateSettings(i));
					System.out.println("Interface Num Endpoints " +  myUSB.getInterfaceNumEndpoints(i,p));
					System.out.println("Interface Protocol " +  myUSB.getInterfaceProtocol(i,p));
					System.out.println("Interface String Index " + myUSB.getInterfaceStringIndex(i,p));
					if(myUSB.getInterfaceStringIndex(i,p) > 0)
						System.out.println(myUSB.queryString(myUSB.getInterfaceStringIndex(i, p),(short)0X0409));
					//endpoints
					int iEndpoints = myUSB.getInterfaceNumEndpoints(i,p);
					System.out.println("");
					for(int q = 0; q < iEndpoints; ++q)
							{
							System.out.println("Endpoint Info for Interface Index " + i + ", Setting Index " + p + ", Endpoint Index " + q);
							System.out.println("Endpoint Address " + myUSB.getEndpointAddress(i,p,q));
							System.out.println("Endpoint Interval " + myUSB.getEndpointInterval(i,p,q));
							System.out.println("Endpoint MaxPacket Size " + myUSB.getEndpointMaxPacketSize(i,p,q));
							System.out.println("Endpoint Pipe Type: " + myUSB.getEndpointPipeType(i,p,q));
							// Only the PIPE_ constants of USBDevice get a name; any other value prints
							// just the number from the line above.
							switch(myUSB.getEndpointPipeType(i,p,q))
								{
								case USBDevice.PIPE_INVALID:
									System.out.println("INVALID PIPE");
									break;
								case USBDevice.PIPE_CONTROL:
									System.out.println("CONTROL PIPE");
									break;
								case USBDevice.PIPE_ISOCHRONOUS:
									System.out.println("ISOCHRONOUS PIPE");
									break;
								case USBDevice.PIPE_BULK:
									System.out.println("BULK PIPE");
									break;
								case USBDevice.PIPE_INTERRUPT:
									System.out.println("INTERRUPT PIPE");
									break;
								}
							System.out.println("");
							}
					}
				}
			System.out.println("\n\nOther Data\n");
			//other stuff
			//supported languages, etc
			short[] myLangs = myUSB.getSupportedLangIDs();
			// The reset is needed because the interface loop left i equal to numInterfaces;
			// without it, the language loop would start at that offset and skip the first entries.
			i = 0;
			System.out.println("Supported Languages");
			// An empty array prints only the heading, and each ID prints as a signed short in
			// decimal.
			for(; i < (myLangs.length); ++i)
				{
				System.out.println("LangID " + i + " " + myLangs[i]);
				}
			System.out.println("ReadWrite Time Out " + myUSB.getReadWriteTimeOut());
			System.out.println("Control Time Out " + myUSB.getControlTimeOut());
			System.out.println("Max Iso Frame Range = " + myUSB.getDeviceIsochronousMaxFrameOffset());
			System.out.println("\nEND!\n");
			}
		catch (Exception e)
			{
			// getMessage may return null, which prints as "Exception!! null"; after any failure,
			// every later section of the dump is skipped.
			System.out.println("Exception!! " + e.getMessage());
			}
		}
	}

package com.garreno.JCommUSB_3_0;

/**
 * This class is the main entry point to use the JComUSB (Java Serial over USB Communication Library)
 * applications. It should be initilaized with the static methods getNumAttachedDevices and 
 * getAttachedDevicePath.
 */
public class USBDevice
{
    private native long initCPPNat();
    private native void initUSBNat(long _iPTR, String _sDevicePath) throws USBException;
    private native void destroyCPPNat(long _iPTR);
    private static native int getNumDevsNat() throws USBException;
    private static native String getDevicePathNat(int _iDevIdx) throws USBException;

    private native int getConfigNumInterfacesNat(long _iPTR) throws USBException;
    private native int getConfigCurrentIndexNat(long _iPTR) throws USBException;
    private native int getConfigStringDescIndexNat(long _iPTR) throws USBException;
    private native byte getConfigAttributesNat(long _iPTR) throws USBException;
    private native int getConfigMaxPowerNat(long _iPTR) throws USBException;

    private native byte getDeviceClassNat(long _iPTR) throws USBException;
    private native byte getDeviceSubClassNat(long _iPTR) throws USBException;
    private native byte getDeviceProtocolNat(long _iPTR) throws USBException;
    private native byte getDeviceE0MaxPacketSizeNat(long _iPTR) throws USBException;
    private native short getDeviceVendorIDNat(long _iPTR) throws USBException;
    private native short getDeviceProductIDNat(long _iPTR) throws USBException;
    private native short getDeviceVersionNat(long _iPTR) throws USBException;
    private native int getDeviceManufacturerStringIndexNat(long _iPTR) throws USBException;
    private native int getDeviceProductStringIndexNat(long _iPTR) throws USBException;
    private native int getDeviceSerialStringIndexNat(long _iPTR) throws USBException;
    private native int getDeviceNumConfigsNat(long _iPTR) throws USBException;

    private native String queryStringNat(long _iPTR, int _iIdx, short _sLanguageID) throws USBException;
    private native short[] getSupportedLangIDsNat(long _iPTR) throws USBException;
    private native boolean isDeviceConnectedNat(long _iPTR) throws USBException;
    private native boolean resetDeviceNat(long _iPTR) throws USBException;
    private native boolean powerCycleDeviceNat(long _iPTR) throws USBException;
    
    private native int getInterfaceNumAlternateSettingsNat(long _iPTR,int _iIntIdx) throws USBException;
    private native int getInterfaceNumFromIndexNat(long _iPTR,int _iIntIdx) throws USBException;
    private native int getInterfaceNumEndpointsNat(long _iPTR, int _iIntIdx, int _iSetIdx) throws USBException;
    private native byte getInterfaceClassNat(long _iPTR, int _iIntIdx, int _iSetIdx) throws USBException;
    private native byte getInterfaceSubClassNat(long _iPTR, int _iIntIdx, int _iSetIdx) throws USBException;
    private native byte getInterfaceProtocolNat(long _iPTR, int _iIntIdx, int _iSetIdx) throws USBException;
    private native int getInterfaceStringIndexNat(long _iPTR, int _iIntIdx, int _iSetIdx) throws USBException;
    private native int getInterfaceCurrentSettingNat(long _iPTR, int _iIntIdx) throws USBException;
    private native boolean setInterfaceCurrentSettingNat(long _iPTR, int _iIntIdx, int _iSettingIdx) throws USBException;
    
    private native long readPipeBulkInterruptNat(long _iPTR, int _iIntIdx, int _iEpIdx, byte[] _baArray, long _iArrayOffset, long _iNumBytes) throws USBException;
    private native long writePipeBulkInterruptNat(long _iPTR, int _iIntIdx, int _iEpIdx, byte[] _baArray, long _iArrayOffset, long _iNumBytes) throws USBException;
    
    private native long readPipeIsochronousNat(long _iPTR, int _iIntIdx, int _iEpIdx, long _iPacketSize, long _iFrameOffset, byte[] _baArray, long _iArrayOffset, long _iNumBytes) throws USBException;
    private native long writePipeIsochronousNat(long _iPTR, int _iIntIdx, int _iEpIdx, long _iPacketSize, long _iFrameOffset, byte[] _baArray, long _iArrayOffset, long _iNumBytes) throws USBException;
    private native long getDeviceIsochronousFrameOffsetNat(long _iPTR) throws USBException;
    
    private native long writeE0VendorControlNat(long _iPTR, short _sRequestType, short _sRequest, short _sValue, short _sIndex, byte[] _baArray, long _iArrayOffset, long _iNumBytes) throws USBException;
    private native long readE0VendorControlNat(long _iPTR, short _sRequestType, short _sRequest, short _sValue, short _sIndex, byte[] _baArray, long _iArrayOffset, long _iNumBytes) throws USBException;
    private native long writeE0ClassControlNat(long _iPTR, short _sRequestType, short _sRequest, short _sValue, short _sIndex, byte[] _baArray, long _iArrayOffset, long _iNumBytes) throws USBException;
    private native long readE0ClassControlNat(long _iPTR, short _sRequestType, short _sRequest, short _sValue, short _sIndex, byte[] _baArray, long _iArrayOffset, long _iNumBytes) throws USBException;
    private native boolean setE0FeatureControlNat(long _iPTR, short _sRequestType, short _sFeature, short _sIndex, boolean _blSetClear) throws USBException;
    private native short getE0StatusControlNat(long _iPTR, short _sRequestType, short _sIndex) throws USBException;

    private native int getEndpointMaxPacketSizeNat(long _iPTR, int _iIntIdx, int _iSetIdx, int _iEpIdx) throws USBException;    
    private native byte getEndpointAddressNat(long _iPTR, int _iIntIdx, int _iSetIdx, int _iEpIdx) throws USBException;
    private native byte getEndpointIntervalNat(long _iPTR, int _iIntIdx, int _iSetIdx, int _iEpIdx) throws USBException;
    private native byte getEndpointPipeTypeNat(long _iPTR, int _iIntIdx, int _iSetIdx, int _iEpIdx) throws USBException;
    private native boolean resetPipeNat(long _iPTR, int _iIntIdx, int _iEpIdx) throws USBException;

    private native boolean setControlTimeOutNat(long _iPTR, long _iValue);
    private native boolean setReadWriteTimeOutNat(long _iPTR, long _iValue);
    private native long getControlTimeOutNat(long _iPTR);
    private native long getCurrentFrameNumberNat(long _iPTR);
    private native long getReadWriteTimeOutNat(long _iPTR);
    
    /**
     * Handle to the native object behind this device. It is created by initCPPNat and released by
     * destroyCPPNat. It is 0 until initCPPNat returns, and every instance method below passes it
     * to native code without checking it.
     */
    private long iPTR = 0;
    /**
     * Public constants for callers; no method in this class reads them.
     */
    public static final short BMREQUEST_TO_DEVICE = 0;
    public static final short BMREQUEST_TO_INTERFACE = 1;
    public static final short BMREQUEST_TO_ENDPOINT = 2;
    public static final short BMREQUEST_TO_OTHER = 3;
    
    /**
     * Values of the byte returned by getEndpointPipeType.
     */
    public static final byte PIPE_INVALID = 0;
    public static final byte PIPE_CONTROL = 1;
    public static final byte PIPE_ISOCHRONOUS = 2;
    public static final byte PIPE_BULK = 3;
    public static final byte PIPE_INTERRUPT = 4;
	// load the library with the native code.
    static
	{
    // Runs once when the class is initialised, so the library is bound before any native method,
    // static or instance, can be reached. If the library cannot be loaded, class initialisation
    // fails with UnsatisfiedLinkError and no method of USBDevice is usable, including the static
    // device-counting ones.
    System.loadLibrary("icasteCommUSBWin32_3_0_trial");
	}
    

    /**
     * Creates an instance of the USB Device class for the device selected by the parameter device
     * path. The device path must be one obtained by the getAttachedDevicePath static method.
     * @param _sDevicePath - String containing the path of the USB Device as obtained using the 
     * getAttachedDevicePath static method.
     * @throws USBException if the device does not exist (because it is already
     * in use or removed). Internally, this method uses WinUSB and initilaizes the device to use 
     * WinUSB,
     */
    public USBDevice(String _sDevicePath) throws USBException
	{
        // The handle is stored in iPTR before the device path is opened, so the catch block has
        // something to release if opening fails. The exception is rethrown unchanged, so the
        // caller never receives a reference to a half-opened object.
        try {
            this.iPTR = this.initCPPNat();
            this.initUSBNat(iPTR, _sDevicePath);
        } catch (USBException ex)
		{
            // Releases the handle made by initCPPNat before the failure propagates, and clears it
            // so that finalize does not release it again. Only USBException is caught here; any
            // other throwable from either native call passes through without this release.
            this.destroyCPPNat(this.iPTR);
            this.iPTR = 0;
            throw ex;
        }
    }
    
	/**
     * Method will return the number of USB devices attached to the system. Must be used first to
     * obtain a USB Device path if using windows. 
     * @return integer containing the number of connected devices. 
     * @throws USBException - if a problem occurs retriving the number of 
     * connected devices.
     */
    public static int getNumAttachedDevices() throws USBException
	{
        // Static and needs no instance, so it can run before any device is opened.
        return USBDevice.getNumDevsNat();
    }

	/**
     * Method will return the device's path for a device at a given index.
     * @param _iDeviceIndex - Integer, optimally a value between 0 and the number returned by
     * getNumAttachedDevices. If an invalid value is passed, a USBException is thrown.
     * @return 
     * <p/> 
     * If using WinUSB, it will return a string containing the device path 
     * for the device at the given location. This device path must be passed to the class 
     * constructor.<br>
     * <p/> 
     * This method can be used to obtain the list of connected devices otherwise, by searching
     * for the USB strings known by this particular device configuration.
     * @throws USBException - if a problem occurs retrieving the device path.
     */
    public static String getAttachedDevicePath(int _iDeviceIndex) throws USBException
	{
        // Static. The returned path is the value the constructor expects.
        return USBDevice.getDevicePathNat(_iDeviceIndex);
    }
   
    /**
     * Method called when object is being destroyed. This method is part of the java Object interface
     * and should not be called externally.
     */
    @Override
    protected void finalize()
	{
        // iPTR is still 0 if initCPPNat never returned a handle, so this guard skips the release
        // when no native object was ever stored.
        if (iPTR != 0) {
            destroyCPPNat(iPTR);
        }
    } 
    


    /**
     * Method will return the <b>number of interfaces</b> supported 
     * by the current device configuration.
     * @return Integer containing the number of interfaces supported by the device.
     * @throws USBException if a problem occurs retrieving the number
     * of interfaces.
     */
    public int getConfigNumInterfaces() throws USBException
	{
        return getConfigNumInterfacesNat(iPTR);
    }
    
    /**
     * Method will return the <b>index of the current configuration</b> of the current device.
     * @return Integer containing the current configuration in use.
     * @throws USBException - if there is a problem retrieving this
     * parameter.
     */
    public int getConfigCurrentIndex() throws USBException
	{
        return getConfigCurrentIndexNat(iPTR);
    }
    
    /**
     * Method will return the <b>string descriptor index of the current configuration.</b> 
     * The value can be passed to the queryString method to obtain a 
     * description string describing the current configuration.
     * @return index of the string descriptor to be used to query the
     * string descriptor index with the current configuration string
     * descriptor.
     * @throws USBException - If a problem occurs retrieving this parameter.
     */
    public int getConfigStringDescIndex() throws USBException
	{
        return getConfigStringDescIndexNat(iPTR);
    }
    
    
    /**
     * Method will return the <b>maximum power requested by the current configuration.</b> 
     * @return Value of maximum power requested by the current configuration.
     * @throws USBException - If a problem occurs retrieving this parameter.
     */
    public int getConfigMaxPower() throws USBException
	{
        return getConfigMaxPowerNat(iPTR);
    }
    
    
    /**
     * Method will return the USB Device Class of the device
     * @return integer containing the Device USB class of the device.
     * @throws USBException if a problem occurs obtaining this parameter.
     */
    public int getDeviceClass() throws USBException
	{
        // The native value is a byte; masked with 0xFF so that a class of 0xFF comes back as 255.
        return getDeviceClassNat(iPTR) & 0xFF;
    }
    
    /**
     * Method will return the USB Device SubClass of the device.
     * @return integer containing the Device USB subclass of the device in use.
     * @throws USBException if a problem occurs obtaining this parameter
     */
    public int getDeviceSubClass() throws USBException
	{
        // Masked with 0xFF like getDeviceClass.
        return getDeviceSubClassNat(iPTR) & 0xFF;
    }
    
    /**
     * Method will return the USB Device Protocol of the device.
     * @return integer containing the Device USB protocol of the device in use.
     * @throws USBException if a problem occurs obtaining this parameter
     */
    public int getDeviceProtocol() throws USBException
	{
        // Masked with 0xFF like getDeviceClass.
        return getDeviceProtocolNat(iPTR) & 0xFF;
    }
    
    /**
     * Method will return the <b>maximum Endpoint Zero packet size</b> of the device
     * @return integer containing the maximum packets size supported by Endpoint 0 of
     * the device.
     * @throws USBException if a problem occurs obtaining this parameter
     */
    public int getDeviceE0MaxPacketSize() throws USBException
	{
        // Masked with 0xFF, so a size of 128 or more does not come back negative.
        return  getDeviceE0MaxPacketSizeNat(iPTR) & 0xFF;
    }
    
    /**<b>
     * Method will return the VendorID of the current device</b>.<br>
     * @return integer containing the Vendor ID of the device.
     * @throws USBException if a problem occurs obtaining this parameter
     */
    public int getDeviceVendorID() throws USBException
	{
        // The native value is a short; masked with 0xFFFF so that a vendor ID of 0xABCD comes
        // back as 43981.
        return getDeviceVendorIDNat(iPTR) & 0xFFFF;
    }
    
    /**
     * Method will return the <b>productID of the current device.</b>
     * @return integer containing the Product ID of the current device.
     * @throws USBException - if a problem occurs obtaining this parameter.
     */
    public int getDeviceProductID() throws USBException
	{
        // Masked with 0xFFFF like getDeviceVendorID.
        return getDeviceProductIDNat(iPTR) & 0xFFFF;
    }
    
    /**
     * Method will return the Manufacturer String Descriptor <b>
     * index of the current device.</b>
     * @return integer containing index.
     * @throws USBException - if a problem occurs obtaining this parameter
     */
    public int getDeviceManufacturerStringIndex() throws USBException
	{
        return getDeviceManufacturerStringIndexNat(iPTR);
    }
    
    /**
     * Method will return the current device version.
     * @return integer containing the deviceVersion. 
     * @throws USBException if a problem occurs obtaining this parameter
     */
    public int getDeviceVersion() throws USBException
	{
        // Masked with 0xFFFF like getDeviceVendorID.
        return getDeviceVersionNat(iPTR) & 0xFFFF;
    }
    
    /**
     * Method will return the <b>Product String Descriptor index of the 
     * current device.</b>.
     * @return integer containing the product string descriptor index.
     * @throws USBException if a problem occurs obtaining this parameter.
     */
    public int getDeviceProductStringIndex() throws USBException
	{
        return getDeviceProductStringIndexNat(iPTR);
    }
    
    /**
     * Method will return <b>serial number string Descriptr index of the 
     * current device</b>.
     * @return integer containing index of the String descriptor containing
     * the serial number of the device.
     * @throws USBException if a problem occurs obtaining this parameter.
     */
    public int getDeviceSerialStringIndex() throws USBException
	{
        return getDeviceSerialStringIndexNat(iPTR);
    }
    
    /**
     * Method will return the <b>number of available configurations for the current
     * device.</b> the number of available configurations for the device.
     * @return Integer containing number of available configurations for the device.
     * @throws USBException if a problem occurs obtaining this parameter.
     */
    public int getDeviceNumConfigs() throws USBException
	{
        return getDeviceNumConfigsNat(iPTR);
    }
    
    /**
     * Method will return the <b>String descriptor defined by 
     * the Index</b> provided for the given language ID. 
     * Note: Index 0 is not a supported value to be passed as parameter.
     * @param _iIndex - integer containing index of the string to be queried.
     * @param _sLanguageID - Language to query the string with, to obtain list of supported
     * language ID's use getSupportedLangIDs method.
     * @return String of the string requested.
     * @throws USBException if invalid string Index is passed, or some other issue while obtaining parameters occurs.
     */
    public String queryString(int _iIndex, short _sLanguageID) throws USBException
	{
        // String index 0 is rejected before any native call. In USB it names the list of language
        // IDs, which getSupportedLangIDs returns instead.
        if (_iIndex == 0) {
            throw new USBException("Index 0 not a valid descriptor");
        }
        
        return queryStringNat(iPTR, _iIndex, _sLanguageID);
    }
    
    /**
     * Method will return the <b>list of Language ID values supported</b> by the current device.
     * @return Array of shorts with each supported language descriptor value.
     * @throws USBException if a problem occurs obtaining this parameter.
     */
    public short[] getSupportedLangIDs() throws USBException
	{
        return getSupportedLangIDsNat(iPTR);
    }
    
    
    /**
     * Method will return <b>true if the device is currently connected.</b> A device is
     * reported as not connected, if it has been abruptly disconnected from the system.
     * @return boolean indicating if the devices is still connected.
     * @throws USBException if any while checking if device is still connected
     */
    public boolean deviceIsConnected() throws USBException
	{
        return isDeviceConnectedNat(iPTR);
    }
    
    
    /**
     * Method will <b>reset the current USB</b> device.
     * @return boolean indicating if the device reset was performed successfully.
     * @throws USBException if a problem occurs trying to reset the device.
     */
    public boolean deviceReset() throws USBException
	{
        return resetDeviceNat(iPTR);
    }
    
    /**
     * Method will <b>power cycle the connected USB</b> Device. Imitating a disconnect
     * and reconnect of the device.<br>
     * This function does not reopen the device, so if after the call to this method 
     * you know that the device will not be available. You have to reinitialize the 
     * device with the getDevicePath and Class Constructor.
     * @return boolean indicating if the device reset was performed successfully.
     * @throws USBException - if a problem occurred during device reset
     */
    public boolean devicePowerCycle() throws USBException
	{
        return powerCycleDeviceNat(iPTR);
    }
    
    /**
     * Method will return <b>different number of Alternate Settings supported</b> by a given interface. This method
     * checks for alternate settings based on the given interface index. The interface index
     * ranges between 0 and getConfigNumInterfaces() results. 
     * @param _iIndex - Integer containing index to check.
     * @return Integer containing num Alternate Settings
     * @throws USBException - if a problem occurs obtaining parameter.
     */
    public int getInterfaceNumAlternateSettings(int _iIndex) throws USBException
	{
        return getInterfaceNumAlternateSettingsNat(iPTR, _iIndex);
    }
    
    /**
     * Method will return the number of endpoints provided on the current device
     * Interface. Each interface can provide a different number of endpoints on 
     * each interface. Note also that an interface can have a different number
     * of endpoints based on the alternate settings in use (ex. -- GPS/Data modems). 
     * @param _iIntIndex - Interface index (value between 0 and getNumInterfaces)
     * @param _iSetIndex - Interface setting index (value between 0 and getNumAlternateSettings) 
     * @return integer containing number of EP's for the current alternate setting.
     * @throws USBException - If invalid parameters are passed to or an additional problem occurs obtaining this parameter.
     */
    public int getInterfaceNumEndpoints(int _iIntIndex, int _iSetIndex) throws USBException
	{
        return getInterfaceNumEndpointsNat(iPTR, _iIntIndex, _iSetIndex);
    }
    
    /**
     * Method will return <b>the interface class of the device</b> at a given interface and
     * alternate setting position.
     * @param _iIntIndex - integer of interface index to check class.
     * @param _iSetIndex - integer of the alternate setting to check.
     * @return byte containing interface class.
     * @throws USBException if a problem occurs obtaining parameter.
     */
    public byte getInterfaceClass(int _iIntIndex, int _iSetIndex) throws USBException
	{
        return getInterfaceClassNat(iPTR, _iIntIndex, _iSetIndex);
    }
    
    /**
     * Method will return the <b>interface SUBClASS of the device</b>
     * @param _iIntIndex - integer of interface index to check class.
     * @param _iSetIndex - integer of the alternate setting to check.
     * @return byte containing the interface subclass
     * @throws USBException if a problem occurs obtaining parameter.
     */
    public byte getInterfaceSubClass(int _iIntIndex, int _iSetIndex) throws USBException
	{
        return getInterfaceSubClassNat(iPTR, _iIntIndex, _iSetIndex);
    }
    
    /**
     * Method will return the <b>interface Protocol of the device</b>
     * @param _iIntIndex - integer of interface index to check class.
     * @param _iSetIndex - integer of the alternate setting to check.
     * @return byte containing the interface protocol
     * @throws USBException if a problem occurs obtaining parameter.
     */
    public byte getInterfaceProtocol(int _iIntIndex, int _iSetIndex) throws USBException
	{
        return getInterfaceProtocolNat(iPTR, _iIntIndex, _iSetIndex);
    }
    
    /**
     * Method will return <b>the String Descriptor Index of the interface</b> at
     * a given interface and alternate setting position.
     * @param _iIntIndex - integer of interface index to check class.
     * @param _iSetIndex - integer of the alternate setting to check.
     * @return Integer containing the interface string descriptor index
     * @throws USBException if a problem occurs obtaining parameter.
     */
    public int getInterfaceStringIndex(int _iIntIndex, int _iSetIndex) throws USBException
	{
        return getInterfaceStringIndexNat(iPTR, _iIntIndex, _iSetIndex);
    }
    
    /**
     * Method will return the <b>current attached device alternate setting index </b> 
     * for the given interface
     * @param _iIntIndex - interface index to return current alternate setting index.
     * @return Integer containing the current alternate active index.
     * @throws USBException - if a problem occurs retrieving the current alternate setting. 
     */
    public int getInterfaceCurrentSetting(int _iIntIndex) throws USBException
	{
        return getInterfaceCurrentSettingNat(iPTR, _iIntIndex);
    }
    
    /**
     * Method will <b>configure an interface index with the indicated interface settings.</b> Note
     * this method will attempt configuring the interface for the alternate setting selected,
     * and will make the Endpoint properties for that given alternate setting active.
     * @param _iIntIndex - Interface index to be altered.
     * @param _iSetIdx - Interface alternate setting index.
     * @return Boolean indicating whether the operation was successful or not.
     * @throws USBException - if a problem occurs altering the interface settings.
     */
    public boolean setInterfaceCurrentSetting(int _iIntIndex, int _iSetIdx) throws USBException
	{
        return setInterfaceCurrentSettingNat(iPTR, _iIntIndex, _iSetIdx);
    }
    
    
    //Function calls for Endpoint Information, specifies which interface, altSetting and EndPOint.
    
    /**
     * Method will return <b>the Max Packet Size suported for the give EP at the given interface 
     * and alternate setting</b>.
     * @param _iIntIndex - Interface index to test. [0..numInterfaces-1]
     * @param _iSetIndex - Alternate interfaces setting to test. [0..numAltSettings-1]
     * @param _iEpIndex - Endpoint index offset from 0. [0..numEps]
     * @return Max Packet Size of the interface (in bytes).
     * @throws USBException - if a problem occurs obtaining this parameter.
     */
    public int getEndpointMaxPacketSize(int _iIntIndex,int _iSetIndex,int _iEpIndex) throws USBException
	{
        return getEndpointMaxPacketSizeNat(iPTR,_iIntIndex,_iSetIndex,_iEpIndex);
    }
    
    /**
     * Method will return <b>the address of the given Endpoint</b> at the given interface 
     * and alternate setting.
     * @param _iIntIndex - Interface index to test. [0..numInterfaces-1]
     * @param _iSetIndex - Alternate interfaces setting to test. [0..numAltSettings-1]
     * @param _iEpIndex - Endpoint index offset from 0. [0..numEps]
     * @return Address of the EndPoint
     * @throws USBException - if a problem occurs obtaining this parameter.
     */
    public byte getEndpointAddress(int _iIntIndex,int _iSetIndex,int _iEpIndex) throws USBException
	{
        // Returned as a signed byte. An address with bit 7 set, such as 0x81, comes back as -127,
        // so mask with 0xFF before comparing against unsigned values.
        return getEndpointAddressNat(iPTR,_iIntIndex,_iSetIndex,_iEpIndex);
    }
    
    /**
     * Method will return <b>the Interval of the given EndPoint</b> at the given interface 
     * and alternate setting.
     * @param _iIntIndex - Interface index to test. [0..numInterfaces-1]
     * @param _iSetIndex - Alternate interfaces setting to test. [0..numAltSettings-1]
     * @param _iEpIndex - EndpointIndex index offset from 0. [0..numEps]
     * @return Interval of the EndPoint.
     * @throws USBException - if a problem occurs obtaining this parameter.
     */
    public byte getEndpointInterval(int _iIntIndex,int _iSetIndex,int _iEpIndex) throws USBException
	{
        // Returned as a signed byte, so interval values above 127 come back negative.
        return getEndpointIntervalNat(iPTR,_iIntIndex,_iSetIndex,_iEpIndex);
    }
    
    
    /**
     * Method will return <b>the type of EndPoint at a given interface and alternate setting</b>
     * the values for the endpoint type can range in between the class constants.<br>
     * <p/> 
     * PIPE_INVALID - Invalid Pipe<br>
     * PIPE_CONTROL - Control Endpoint whatever direction it may have<br>
     * PIPE_ISOCHRONOUS - IN or OUT isochronous pipe<br>
     * PIPE_BULK - IN or OUT bulk Pipe<br>
     * PIPE_INTERRUPT - IN or OUT interrupt<br>
     * <p/> 
     * This value will be considerably different on how the system expects the incoming packet to be processed.
     * @param _iIntIndex - Interface index to test. [0..numInterfaces-1]
     * @param _iSetIndex - Alternate interfaces setting to test. [0..numAltSettings-1]
     * @param _iEpIndex - EndpointIndex index offset from 0. [0..numEps]
     * @return Endpoint Pipe Type byte indicating the type of pipe (isochronous/bulk/control/iterrupt)
     * @throws USBException if a problem occurs obtaining this parameter.
     */
    public byte getEndpointPipeType(int _iIntIndex,int _iSetIndex,int _iEpIndex) throws USBException
	{
        // The byte is one of the PIPE_ constants of this class and can be compared with them
        // directly.
        return getEndpointPipeTypeNat(iPTR,_iIntIndex,_iSetIndex,_iEpIndex);
    }
    
    /**
     * Method will <b>reset a given EP PIPE.</b> This method receives as parameter the interface and the PIPE index.
     * @param _iIntIndex - Interface index to test. [0..numInterfaces-1]
     * @param _iEpIndex - Pipe index offset from 0. [0..numEps]
     * @return Boolean indicating if operation was successful or not.
     * @throws USBException if there is a problem reseting the given pipe.
     */
    public boolean pipeReset(int _iIntIndex,int _iEpIndex) throws USBException
	{
        return resetPipeNat(iPTR,_iIntIndex,_iEpIndex);
    }

    
    //This interface implements functions to read or write from the BULK or INTERRUPT EP Pipes
            
	/**
     * Performs a bulk or interrupt transfer from the specified endpoint. 
     * Note that the endpoint is specified by the interface index and
     * endpoint index. The data is read to the provided array, beginning at
     * pointed location.
     * @param _iIntIndex - interface index. 
     * @param _iEpIndex - Endpoint Index. 
     * @param _baArray - array of bytes to acept the read data.
     * @param _iArrayOffset - Array offset byte index at which to start reading array.
     * @param _iNumBytes - number of bytes to be read from the device.
     * @return integer containing the number of bytes actully read.
     * @throws USBException - if a problem occurs reading from device (communication and timeout) or invalid parameters.
     */
    public int readPipeBulkInterrupt(int _iIntIndex, int _iEpIndex, byte[] _baArray, int _iArrayOffset, int _iNumBytes) throws USBException
	{
        boolean blInvalidParameters = false;
        // Both range checks run before the native call, so a bad range is reported as USBException
        // and never reaches native code. A null array fails on _baArray.length with
        // NullPointerException instead.
        blInvalidParameters |= (_iArrayOffset < 0);
        // The requested range must end within the array. For example, with a 64-byte array, offset
        // 60 plus 8 bytes ends at 68 and is rejected, while offset 0 plus 64 bytes ends exactly at
        // 64 and is accepted.
        blInvalidParameters |= ((_iArrayOffset + _iNumBytes ) > _baArray.length);
        
        if(blInvalidParameters)
            throw new USBException("Invalid Request for this buffer, check buffer length, offset and num bytes requested.");
            
        
        // The native count is a long and is narrowed to int here. The request size it answers is
        // itself an int.
        return (int)readPipeBulkInterruptNat(iPTR,_iIntIndex,_iEpIndex,_baArray, _iArrayOffset, _iNumBytes);
    }
    
	/**
     * Performs a bulk or interrupt transfer to the specified endpoint. Note
     * that the endpoint is specified by the interface index and
     * endpoint index. The data is read from the passed array, beginning on the
     * requested offset.
     * @param _iIntIndex - interface index. 
     * @param _iEpIndex - Endpoint Index. 
     * @param _baArray - array of bytes containing the data to be transmitted.
     * @param _iArrayOffset - Array offset byte index at which to start writing array.
     * @param _iNumBytes - number of bytes to be written to the device.
     * @return integer containing the number of bytes actually written.
     * @throws USBException - if a problem occurs writing to device (communication and timeout) or invalid parameters.
     */
    public int writePipeBulkInterrupt(int _iIntIndex, int _iEpIndex, byte[] _baArray, int _iArrayOffset, int _iNumBytes) throws USBException
	{
        boolean blInvalidParameters = false;
        // Same range rule as readPipeBulkInterrupt: the offset must be at least 0, and offset plus
        // count must be no greater than the array length.
        blInvalidParameters |= (_iArrayOffset < 0);
        blInvalidParameters |= ((_iArrayOffset + _iNumBytes ) > _baArray.length);
        
        if(blInvalidParameters)
            throw new USBException("Invalid Request for this buffer, check buffer length, offset and num bytes requested.");
        
        // Bytes actually written, narrowed from the native long to int. The count may be lower
        // than _iNumBytes without an exception being thrown here.
        return (int)writePipeBulkInterruptNat(iPTR,_iIntIndex,_iEpIndex,_baArray, _iArrayOffset, _iNumBytes);
    }
    
    
    //This interface implements functions to read or write from the ISOCHRONOUS EP PIPEs
    
    public int readPipeIsochronous(int _iIntIndex, int _iEpIndex, long _iPacketSize, long _iFrameOffset, byte[] _baArray, int _iArrayOffset, int _iNumBytes) throws USBException
	{
        // Isochronous read. Packet size and frame offset go to native code as given, and only the
        // buffer range is checked here, with the same rule as the bulk methods.
        boolean blInvalidParameters = false;
        blInvalidParameters |= (_iArrayOffset < 0);
        blInvalidParameters |= ((_iArrayOffset + _iNumBytes ) > _baArray.length);
        
        if(blInvalidParameters)
            throw new USBException("Invalid Request for this buffer, check buffer length, offset and num bytes requested.");
        
        // The two long parameters are passed in the same order as the native signature: packet
        // size first, then frame offset.
        return (int)readPipeIsochronousNat(iPTR,_iIntIndex,_iEpIndex,_iPacketSize,_iFrameOffset,_baArray, _iArrayOffset, _iNumBytes);
    }
    
    /**
     * Isochronous write of _iNumBytes taken from _baArray at _iArrayOffset. Packet size and frame
     * offset are passed through as given, and the returned count is narrowed from long to int.
     */
    public int writePipeIsochronous(int _iIntIndex, int _iEpIndex, long _iPacketSize, long _iFrameOffset, byte[] _baArray, int _iArrayOffset, int _iNumBytes) throws USBException
    {
        boolean blInvalidParameters = false;
        blInvalidParameters |= (_iArrayOffset < 0);
        // Same range rule as the other buffer methods. For example, a 100-byte array with offset
        // 90 and 20 bytes ends at 110 and is rejected before native code runs.
        blInvalidParameters |= ((_iArrayOffset + _iNumBytes ) > _baArray.length);
        
        if(blInvalidParameters)
            throw new USBException("Invalid Request for this buffer, check buffer length, offset and num bytes requested.");
        
        return (int)writePipeIsochronousNat(iPTR,_iIntIndex,_iEpIndex,_iPacketSize,_iFrameOffset,_baArray, _iArrayOffset, _iNumBytes);
    }
    
    /**
     * Returns the value of getDeviceIsochronousFrameOffsetNat as a long, unchanged.
     */
    public long getDeviceIsochronousMaxFrameOffset() throws USBException
	{
        return getDeviceIsochronousFrameOffsetNat(iPTR);
    }
    
    
    /** Endpoint Zero Methods. **/
    
    public int writeE0VendorControl(short _sRequestType, short _sRequest, short _sValue, short _sIndex, byte[] _baArray, int _iArrayOffset, int _iNumBytes) throws USBException
	{
        // Vendor control write on endpoint zero. The four shorts go to native code in the order
        // given, and the buffer range is checked first, as in the pipe methods.
        boolean blInvalidParameters = false;
        blInvalidParameters |= (_iArrayOffset < 0);
        blInvalidParameters |= ((_iArrayOffset + _iNumBytes ) > _baArray.length);
        
        if(blInvalidParameters)
            throw new USBException("Invalid Request for this buffer, check buffer length, offset and num bytes requested.");
        
        return (int)writeE0VendorControlNat(iPTR,_sRequestType,_sRequest, _sValue, _sIndex,_baArray, _iArrayOffset, _iNumBytes);
    }
    
    /**
     * Vendor control read on endpoint zero into _baArray. The range is checked before the native
     * call, and the count returned is narrowed from long to int.
     */
    public int readE0VendorControl(short _sRequestType, short _sRequest, short _sValue, short _sIndex, byte[] _baArray, int _iArrayOffset, int _iNumBytes) throws USBException
	{
        boolean blInvalidParameters = false;
        blInvalidParameters |= (_iArrayOffset < 0);
        blInvalidParameters |= ((_iArrayOffset + _iNumBytes ) > _baArray.length);
        
        if(blInvalidParameters)
            throw new USBException("Invalid Request for this buffer, check buffer length, offset and num bytes requested.");
        
        return (int)readE0VendorControlNat(iPTR,_sRequestType,_sRequest, _sValue, _sIndex,_baArray, _iArrayOffset, _iNumBytes);
    }
    
    /**
     * Class control write on endpoint zero. It uses the same argument order and buffer check as
     * writeE0VendorControl and differs only in the native call.
     */
    public int writeE0ClassControl(short _sRequestType, short _sRequest, short _sValue, short _sIndex, byte[] _baArray, int _iArrayOffset, int _iNumBytes) throws USBException
	{
        boolean blInvalidParameters = false;
        blInvalidParameters |= (_iArrayOffset < 0);
        blInvalidParameters |= ((_iArrayOffset + _iNumBytes ) > _baArray.length);
        
        if(blInvalidParameters)
            throw new USBException("Invalid Request for this buffer, check buffer length, offset and num bytes requested.");
        
        return (int)writeE0ClassControlNat(iPTR,_sRequestType,_sRequest, _sValue, _sIndex,_baArray, _iArrayOffset, _iNumBytes);
    }
    
    /**
     * Class control read on endpoint zero. It uses the same argument order and buffer check as
     * readE0VendorControl and differs only in the native call.
     */
    public int readE0ClassControl(short _sRequestType, short _sRequest, short _sValue, short _sIndex, byte[] _baArray, int _iArrayOffset, int _iNumBytes) throws USBException
	{
        boolean blInvalidParameters = false;
        blInvalidParameters |= (_iArrayOffset < 0);
        blInvalidParameters |= ((_iArrayOffset + _iNumBytes ) > _baArray.length);
        
        if(blInvalidParameters)
            throw new USBException("Invalid Request for this buffer, check buffer length, offset and num bytes requested.");
        
        return (int)readE0ClassControlNat(iPTR,_sRequestType,_sRequest, _sValue, _sIndex,_baArray, _iArrayOffset, _iNumBytes);
    }
    
    /**
     * Sets the feature _sFeature on the recipient _sRequestType at _sIndex, or clears it when
     * _blSetClear is false. No buffer is involved, so nothing is checked here.
     */
    public boolean setE0FeatureControl(short _sRequestType, short _sFeature, short _sIndex, boolean _blSetClear) throws USBException
	{
        return setE0FeatureControlNat(iPTR,_sRequestType,_sFeature,_sIndex,_blSetClear);
    }
    
    /**
     * Returns the native status as a short, unchanged. No buffer is involved, so there is no range
     * check.
     */
    public short getE0StatusControl(short _sRequestType, short _sIndex) throws USBException
	{
        return getE0StatusControlNat(iPTR,_sRequestType, _sIndex);
    }
    
    
    /** TimeOut Methods. **/
    
    public boolean setControlTimeOut(long _iTimeOutInMs) throws USBException
	{
        // Timeout in milliseconds, per the parameter name, passed to native code as given. The
        // boolean returned is the native result.
        return setControlTimeOutNat(iPTR,_iTimeOutInMs);
    }
    
    /**
     * Kept apart from the control timeout; each value is set by its own native call.
     */
    public boolean setReadWriteTimeOut(long _iTimeOutInMs) throws USBException
    {
        return setReadWriteTimeOutNat(iPTR,_iTimeOutInMs);
    }

    /**
     * Returns the value held by native code for read and write calls, in milliseconds per the
     * setter's parameter name.
     */
    public long getReadWriteTimeOut() throws USBException
    {
        return getReadWriteTimeOutNat(iPTR);
    }
    
    /**
     * Returns the value held by native code for control calls, in milliseconds per the setter's
     * parameter name.
     */
    public long getControlTimeOut() throws USBException
	{
        return getControlTimeOutNat(iPTR);
    }
        
    /**
     * Returned as the native long, unchanged.
     */
    public long getCurrentFrameNumber() throws USBException
	{
        return getCurrentFrameNumberNat(iPTR);
    }
}

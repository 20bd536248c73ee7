/*
 * JCommUSB 3.0 native half (libicasteCommUSBWin32_3_0_trial): the natives of
 * com.garreno.JCommUSB_3_0.USBDevice over libusb-1.0. Every failure of a call throws
 * com/garreno/JCommUSB_3_0/USBException with a message that names the call and the error.
 */
#include <cerrno>
#include <cstdio>
#include <cstring>
#include <map>
#include <set>
#include <string>
#include <vector>
#include <libusb-1.0/libusb.h>
#include "com_garreno_JCommUSB_3_0_USBDevice.h"

#define NATIVE(name) JNIEXPORT JNICALL Java_com_garreno_JCommUSB_13_10_USBDevice_##name

/* One C++ object per USBDevice, its address held by the Java object. */
class USBDeviceNative
{
public:
	libusb_device_handle *pHandle = NULL;
	libusb_config_descriptor *pConfig = NULL;
	std::string sPath;
	std::set<int> iClaimedInterfaces;
	std::map<int, int> iCurrentSettings;      // interface index -> setting index last selected
	jlong iControlTimeOut = 5000;
	jlong iReadWriteTimeOut = 5000;

	~USBDeviceNative()
	{
		if (pHandle != NULL)
		{
			for (int iInterface : iClaimedInterfaces)
				libusb_release_interface(pHandle, iInterface);
			libusb_close(pHandle);
		}
		libusb_free_config_descriptor(pConfig);
	}
};

static libusb_context *createContext()
{
	libusb_context *pContext = NULL;
	libusb_init(&pContext);
	return pContext;
}

/* One libusb context serves all devices. */
static libusb_context *context()
{
	static libusb_context *pContext = createContext();
	return pContext;
}

static USBDeviceNative *device(jlong _iPTR)
{
	return reinterpret_cast<USBDeviceNative *>(_iPTR);
}

static void throwUSBException(JNIEnv *_pEnv, const char *_sCall, const std::string &_sReason)
{
	std::string sMessage = std::string(_sCall) + ": " + _sReason;
	_pEnv->ThrowNew(_pEnv->FindClass("com/garreno/JCommUSB_3_0/USBException"), sMessage.c_str());
}

/* True if _iResult is a libusb error, which is then thrown. */
static bool failed(JNIEnv *_pEnv, const char *_sCall, int _iResult)
{
	if (_iResult >= 0)
		return false;
	throwUSBException(_pEnv, _sCall, std::string(libusb_error_name(_iResult)) + " (" + libusb_strerror(_iResult) + ")");
	return true;
}

/* Result of a call that answers with a boolean: false where the device refuses (a stall) or,
 * where _iAlsoFalse is LIBUSB_ERROR_NOT_FOUND, is gone; other errors throw. */
static jboolean succeeded(JNIEnv *_pEnv, const char *_sCall, int _iResult, int _iAlsoFalse = LIBUSB_ERROR_PIPE)
{
	if (_iResult == LIBUSB_ERROR_PIPE || _iResult == _iAlsoFalse)
		return JNI_FALSE;
	return failed(_pEnv, _sCall, _iResult) ? JNI_FALSE : JNI_TRUE;
}

static std::string devicePath(libusb_device *_pDevice)
{
	char sPath[32];
	snprintf(sPath, sizeof(sPath), "/dev/bus/usb/%03d/%03d", libusb_get_bus_number(_pDevice), libusb_get_device_address(_pDevice));
	return sPath;
}

/* The attached devices; empty (after throwing) if libusb cannot list them. */
static std::vector<libusb_device *> deviceList(JNIEnv *_pEnv, const char *_sCall)
{
	libusb_device **pList = NULL;
	ssize_t iCount = libusb_get_device_list(context(), &pList);
	if (failed(_pEnv, _sCall, (int) iCount))
		return {};
	std::vector<libusb_device *> pDevices(pList, pList + iCount);
	libusb_free_device_list(pList, 0);
	return pDevices;
}

static void unrefDevices(const std::vector<libusb_device *> &_pDevices)
{
	for (libusb_device *pDevice : _pDevices)
		libusb_unref_device(pDevice);
}

static libusb_device_descriptor deviceDescriptor(jlong _iPTR)
{
	libusb_device_descriptor stDescriptor;
	libusb_get_device_descriptor(libusb_get_device(device(_iPTR)->pHandle), &stDescriptor);
	return stDescriptor;
}

/* The active configuration descriptor, read on first use (the library never changes the
 * configuration) and kept, so that the descriptors it hands out stay valid; NULL after throwing. */
static const libusb_config_descriptor *config(JNIEnv *_pEnv, jlong _iPTR, const char *_sCall)
{
	USBDeviceNative *pDevice = device(_iPTR);
	if (pDevice->pConfig == NULL && failed(_pEnv, _sCall, libusb_get_active_config_descriptor(libusb_get_device(pDevice->pHandle), &pDevice->pConfig)))
		return NULL;
	return pDevice->pConfig;
}

static const libusb_interface *interface(JNIEnv *_pEnv, jlong _iPTR, jint _iIntIdx, const char *_sCall)
{
	const libusb_config_descriptor *pConfig = config(_pEnv, _iPTR, _sCall);
	if (pConfig == NULL)
		return NULL;
	if (_iIntIdx < 0 || _iIntIdx >= pConfig->bNumInterfaces)
	{
		throwUSBException(_pEnv, _sCall, "interface index " + std::to_string(_iIntIdx) + " out of range");
		return NULL;
	}
	return &pConfig->interface[_iIntIdx];
}

static const libusb_interface_descriptor *setting(JNIEnv *_pEnv, jlong _iPTR, jint _iIntIdx, jint _iSetIdx, const char *_sCall)
{
	const libusb_interface *pInterface = interface(_pEnv, _iPTR, _iIntIdx, _sCall);
	if (pInterface == NULL)
		return NULL;
	if (_iSetIdx < 0 || _iSetIdx >= pInterface->num_altsetting)
	{
		throwUSBException(_pEnv, _sCall, "setting index " + std::to_string(_iSetIdx) + " out of range");
		return NULL;
	}
	return &pInterface->altsetting[_iSetIdx];
}

static const libusb_endpoint_descriptor *endpoint(JNIEnv *_pEnv, jlong _iPTR, jint _iIntIdx, jint _iSetIdx, jint _iEpIdx, const char *_sCall)
{
	const libusb_interface_descriptor *pSetting = setting(_pEnv, _iPTR, _iIntIdx, _iSetIdx, _sCall);
	if (pSetting == NULL)
		return NULL;
	if (_iEpIdx < 0 || _iEpIdx >= pSetting->bNumEndpoints)
	{
		throwUSBException(_pEnv, _sCall, "endpoint index " + std::to_string(_iEpIdx) + " out of range");
		return NULL;
	}
	return &pSetting->endpoint[_iEpIdx];
}

/* Claims the interface at _iIntIdx on its first use; false after throwing. */
static bool claim(JNIEnv *_pEnv, jlong _iPTR, jint _iIntIdx, const char *_sCall)
{
	const libusb_interface_descriptor *pSetting = setting(_pEnv, _iPTR, _iIntIdx, 0, _sCall);
	if (pSetting == NULL)
		return false;
	USBDeviceNative *pDevice = device(_iPTR);
	int iNumber = pSetting->bInterfaceNumber;
	if (pDevice->iClaimedInterfaces.count(iNumber) == 0)
	{
		if (failed(_pEnv, _sCall, libusb_claim_interface(pDevice->pHandle, iNumber)))
			return false;
		pDevice->iClaimedInterfaces.insert(iNumber);
	}
	return true;
}

/* The endpoint at _iEpIdx of the setting last selected on the interface, its interface claimed;
 * NULL after throwing. With _iDirection, the endpoint must point that way. */
static const libusb_endpoint_descriptor *pipeEndpoint(JNIEnv *_pEnv, jlong _iPTR, jint _iIntIdx, jint _iEpIdx, const char *_sCall, int _iDirection = -1)
{
	const libusb_endpoint_descriptor *pEndpoint = endpoint(_pEnv, _iPTR, _iIntIdx, device(_iPTR)->iCurrentSettings[_iIntIdx], _iEpIdx, _sCall);
	if (pEndpoint == NULL || !claim(_pEnv, _iPTR, _iIntIdx, _sCall))
		return NULL;
	if (_iDirection >= 0 && (pEndpoint->bEndpointAddress & LIBUSB_ENDPOINT_DIR_MASK) != _iDirection)
	{
		throwUSBException(_pEnv, _sCall, _iDirection == LIBUSB_ENDPOINT_IN ? "endpoint is not an IN endpoint" : "endpoint is not an OUT endpoint");
		return NULL;
	}
	return pEndpoint;
}

/* Prepares the native buffer of a transfer: for an OUT transfer, the bytes of the Java array. */
static bool fetchBuffer(JNIEnv *_pEnv, const char *_sCall, jbyteArray _baArray, jlong _iArrayOffset, jlong _iNumBytes, bool _blIn, std::vector<unsigned char> &_baBuffer)
{
	if (_iNumBytes < 0)
	{
		throwUSBException(_pEnv, _sCall, "negative number of bytes");
		return false;
	}
	_baBuffer.resize(_iNumBytes);
	if (!_blIn)
		_pEnv->GetByteArrayRegion(_baArray, (jsize) _iArrayOffset, (jsize) _iNumBytes, (jbyte *) _baBuffer.data());
	return !_pEnv->ExceptionCheck();
}

static jlong bulkInterruptTransfer(JNIEnv *_pEnv, jlong _iPTR, jint _iIntIdx, jint _iEpIdx, jbyteArray _baArray, jlong _iArrayOffset, jlong _iNumBytes, bool _blIn, const char *_sCall)
{
	std::vector<unsigned char> baBuffer;
	const libusb_endpoint_descriptor *pEndpoint = pipeEndpoint(_pEnv, _iPTR, _iIntIdx, _iEpIdx, _sCall, _blIn ? LIBUSB_ENDPOINT_IN : LIBUSB_ENDPOINT_OUT);
	if (pEndpoint == NULL || !fetchBuffer(_pEnv, _sCall, _baArray, _iArrayOffset, _iNumBytes, _blIn, baBuffer))
		return 0;
	int iTransferred = 0;
	auto pTransfer = (pEndpoint->bmAttributes & LIBUSB_TRANSFER_TYPE_MASK) == LIBUSB_TRANSFER_TYPE_INTERRUPT ? libusb_interrupt_transfer : libusb_bulk_transfer;
	int iResult = pTransfer(device(_iPTR)->pHandle, pEndpoint->bEndpointAddress, baBuffer.data(), (int) _iNumBytes, &iTransferred, (unsigned int) device(_iPTR)->iReadWriteTimeOut);
	if (failed(_pEnv, _sCall, iResult))
		return 0;
	if (_blIn)
		_pEnv->SetByteArrayRegion(_baArray, (jsize) _iArrayOffset, iTransferred, (jbyte *) baBuffer.data());
	return iTransferred;
}

static void LIBUSB_CALL transferDone(libusb_transfer *_pTransfer)
{
	*static_cast<int *>(_pTransfer->user_data) = 1;
}

static jlong isochronousTransfer(JNIEnv *_pEnv, jlong _iPTR, jint _iIntIdx, jint _iEpIdx, jlong _iPacketSize, jlong _iFrameOffset, jbyteArray _baArray, jlong _iArrayOffset, jlong _iNumBytes, bool _blIn, const char *_sCall)
{
	std::vector<unsigned char> baBuffer;
	// libusb starts an isochronous transfer as soon as possible and cannot schedule it for a
	// later frame, so the only frame offset it can honour is 0.
	if (_iFrameOffset > 0)
	{
		throwUSBException(_pEnv, _sCall, "frame offset " + std::to_string(_iFrameOffset) + " past the maximum of 0");
		return 0;
	}
	if (_iPacketSize <= 0)
	{
		throwUSBException(_pEnv, _sCall, "packet size must be positive");
		return 0;
	}
	const libusb_endpoint_descriptor *pEndpoint = pipeEndpoint(_pEnv, _iPTR, _iIntIdx, _iEpIdx, _sCall, _blIn ? LIBUSB_ENDPOINT_IN : LIBUSB_ENDPOINT_OUT);
	if (pEndpoint == NULL || !fetchBuffer(_pEnv, _sCall, _baArray, _iArrayOffset, _iNumBytes, _blIn, baBuffer))
		return 0;
	int iPackets = (int) ((_iNumBytes + _iPacketSize - 1) / _iPacketSize);
	libusb_transfer *pTransfer = libusb_alloc_transfer(iPackets);
	int iDone = 0;
	libusb_fill_iso_transfer(pTransfer, device(_iPTR)->pHandle, pEndpoint->bEndpointAddress, baBuffer.data(), (int) _iNumBytes, iPackets, transferDone, &iDone, (unsigned int) device(_iPTR)->iReadWriteTimeOut);
	libusb_set_iso_packet_lengths(pTransfer, (unsigned int) _iPacketSize);
	if (iPackets > 0)
		pTransfer->iso_packet_desc[iPackets - 1].length = (unsigned int) (_iNumBytes - (iPackets - 1) * _iPacketSize);
	jlong iTransferred = 0;
	int iResult = libusb_submit_transfer(pTransfer);
	if (iResult == 0)
	{
		while (!iDone)
			libusb_handle_events_completed(context(), &iDone);
		if (pTransfer->status != LIBUSB_TRANSFER_COMPLETED)
			throwUSBException(_pEnv, _sCall, libusb_error_name(pTransfer->status));
		// a read's packets are packed into the array in order
		for (int i = 0; i < iPackets && pTransfer->status == LIBUSB_TRANSFER_COMPLETED; ++i)
		{
			unsigned int iLength = pTransfer->iso_packet_desc[i].actual_length;
			if (_blIn)
				_pEnv->SetByteArrayRegion(_baArray, (jsize) (_iArrayOffset + iTransferred), iLength, (jbyte *) libusb_get_iso_packet_buffer_simple(pTransfer, i));
			iTransferred += iLength;
		}
	}
	libusb_free_transfer(pTransfer);
	failed(_pEnv, _sCall, iResult);
	return iTransferred;
}

/* A vendor or class control transfer on endpoint zero, to or from the Java array. */
static jlong controlTransfer(JNIEnv *_pEnv, jlong _iPTR, int _iType, bool _blIn, jshort _sRequestType, jshort _sRequest, jshort _sValue, jshort _sIndex, jbyteArray _baArray, jlong _iArrayOffset, jlong _iNumBytes, const char *_sCall)
{
	std::vector<unsigned char> baBuffer;
	if (!fetchBuffer(_pEnv, _sCall, _baArray, _iArrayOffset, _iNumBytes, _blIn, baBuffer))
		return 0;
	uint8_t iRequestType = (_blIn ? LIBUSB_ENDPOINT_IN : LIBUSB_ENDPOINT_OUT) | _iType | (_sRequestType & 0x1F);
	int iResult = libusb_control_transfer(device(_iPTR)->pHandle, iRequestType, (uint8_t) _sRequest, (uint16_t) _sValue, (uint16_t) _sIndex, baBuffer.data(), (uint16_t) _iNumBytes, (unsigned int) device(_iPTR)->iControlTimeOut);
	if (failed(_pEnv, _sCall, iResult))
		return 0;
	if (_blIn)
		_pEnv->SetByteArrayRegion(_baArray, (jsize) _iArrayOffset, iResult, (jbyte *) baBuffer.data());
	return iResult;
}

/* A string descriptor into _baBuffer; its length, or -1 after throwing. */
static int stringDescriptor(JNIEnv *_pEnv, jlong _iPTR, int _iIndex, jshort _sLanguageID, unsigned char *_baBuffer, const char *_sCall)
{
	int iResult = libusb_get_string_descriptor(device(_iPTR)->pHandle, (uint8_t) _iIndex, (uint16_t) _sLanguageID, _baBuffer, 255);
	return failed(_pEnv, _sCall, iResult) ? -1 : iResult;
}

extern "C"
{

jlong NATIVE(initCPPNat)(JNIEnv *, jobject)
{
	return reinterpret_cast<jlong>(new USBDeviceNative());
}

void NATIVE(initUSBNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jstring _sDevicePath)
{
	const char *sPath = _pEnv->GetStringUTFChars(_sDevicePath, NULL);
	std::string sDevicePath = sPath;
	_pEnv->ReleaseStringUTFChars(_sDevicePath, sPath);
	std::vector<libusb_device *> pDevices = deviceList(_pEnv, "initUSB");
	if (_pEnv->ExceptionCheck())
		return;
	int iResult = LIBUSB_ERROR_NO_DEVICE;
	for (libusb_device *pDevice : pDevices)
		if (devicePath(pDevice) == sDevicePath)
			iResult = libusb_open(pDevice, &device(_iPTR)->pHandle);
	unrefDevices(pDevices);
	if (iResult == LIBUSB_ERROR_NO_DEVICE)
		throwUSBException(_pEnv, "initUSB", "no device at " + sDevicePath);
	else if (!failed(_pEnv, "initUSB", iResult))
	{
		device(_iPTR)->sPath = sDevicePath;
		libusb_set_auto_detach_kernel_driver(device(_iPTR)->pHandle, 1);
	}
}

void NATIVE(destroyCPPNat)(JNIEnv *, jobject, jlong _iPTR)
{
	delete device(_iPTR);
}

jint NATIVE(getNumDevsNat)(JNIEnv *_pEnv, jclass)
{
	std::vector<libusb_device *> pDevices = deviceList(_pEnv, "getNumDevs");
	unrefDevices(pDevices);
	return (jint) pDevices.size();
}

jstring NATIVE(getDevicePathNat)(JNIEnv *_pEnv, jclass, jint _iDevIdx)
{
	std::vector<libusb_device *> pDevices = deviceList(_pEnv, "getDevicePath");
	std::string sPath = _iDevIdx >= 0 && _iDevIdx < (jint) pDevices.size() ? devicePath(pDevices[_iDevIdx]) : "";
	unrefDevices(pDevices);
	if (_pEnv->ExceptionCheck())
		return NULL;
	if (sPath.empty())
	{
		throwUSBException(_pEnv, "getDevicePath", "device index " + std::to_string(_iDevIdx) + " out of range");
		return NULL;
	}
	return _pEnv->NewStringUTF(sPath.c_str());
}

jint NATIVE(getConfigNumInterfacesNat)(JNIEnv *_pEnv, jobject, jlong _iPTR)
{
	const libusb_config_descriptor *pConfig = config(_pEnv, _iPTR, "getConfigNumInterfaces");
	return pConfig != NULL ? pConfig->bNumInterfaces : 0;
}

jint NATIVE(getConfigCurrentIndexNat)(JNIEnv *_pEnv, jobject, jlong _iPTR)
{
	int iConfiguration = 0;
	failed(_pEnv, "getConfigCurrentIndex", libusb_get_configuration(device(_iPTR)->pHandle, &iConfiguration));
	return iConfiguration;
}

jint NATIVE(getConfigStringDescIndexNat)(JNIEnv *_pEnv, jobject, jlong _iPTR)
{
	const libusb_config_descriptor *pConfig = config(_pEnv, _iPTR, "getConfigStringDescIndex");
	return pConfig != NULL ? pConfig->iConfiguration : 0;
}

jint NATIVE(getConfigMaxPowerNat)(JNIEnv *_pEnv, jobject, jlong _iPTR)
{
	const libusb_config_descriptor *pConfig = config(_pEnv, _iPTR, "getConfigMaxPower");
	return pConfig != NULL ? pConfig->MaxPower : 0;
}

jbyte NATIVE(getDeviceClassNat)(JNIEnv *, jobject, jlong _iPTR)
{
	return (jbyte) deviceDescriptor(_iPTR).bDeviceClass;
}

jbyte NATIVE(getDeviceSubClassNat)(JNIEnv *, jobject, jlong _iPTR)
{
	return (jbyte) deviceDescriptor(_iPTR).bDeviceSubClass;
}

jbyte NATIVE(getDeviceProtocolNat)(JNIEnv *, jobject, jlong _iPTR)
{
	return (jbyte) deviceDescriptor(_iPTR).bDeviceProtocol;
}

jbyte NATIVE(getDeviceE0MaxPacketSizeNat)(JNIEnv *, jobject, jlong _iPTR)
{
	return (jbyte) deviceDescriptor(_iPTR).bMaxPacketSize0;
}

jshort NATIVE(getDeviceVendorIDNat)(JNIEnv *, jobject, jlong _iPTR)
{
	return (jshort) deviceDescriptor(_iPTR).idVendor;
}

jshort NATIVE(getDeviceProductIDNat)(JNIEnv *, jobject, jlong _iPTR)
{
	return (jshort) deviceDescriptor(_iPTR).idProduct;
}

jshort NATIVE(getDeviceVersionNat)(JNIEnv *, jobject, jlong _iPTR)
{
	return (jshort) deviceDescriptor(_iPTR).bcdDevice;
}

jint NATIVE(getDeviceManufacturerStringIndexNat)(JNIEnv *, jobject, jlong _iPTR)
{
	return deviceDescriptor(_iPTR).iManufacturer;
}

jint NATIVE(getDeviceProductStringIndexNat)(JNIEnv *, jobject, jlong _iPTR)
{
	return deviceDescriptor(_iPTR).iProduct;
}

jint NATIVE(getDeviceSerialStringIndexNat)(JNIEnv *, jobject, jlong _iPTR)
{
	return deviceDescriptor(_iPTR).iSerialNumber;
}

jint NATIVE(getDeviceNumConfigsNat)(JNIEnv *, jobject, jlong _iPTR)
{
	return deviceDescriptor(_iPTR).bNumConfigurations;
}

jstring NATIVE(queryStringNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jint _iIdx, jshort _sLanguageID)
{
	unsigned char baBuffer[255];
	int iLength = stringDescriptor(_pEnv, _iPTR, _iIdx, _sLanguageID, baBuffer, "queryString");
	if (iLength < 0)
		return NULL;
	// UTF-16LE after the two header bytes
	std::vector<jchar> sChars;
	for (int i = 2; i + 1 < iLength; i += 2)
		sChars.push_back((jchar) (baBuffer[i] | baBuffer[i + 1] << 8));
	return _pEnv->NewString(sChars.data(), (jsize) sChars.size());
}

jshortArray NATIVE(getSupportedLangIDsNat)(JNIEnv *_pEnv, jobject, jlong _iPTR)
{
	unsigned char baBuffer[255];
	int iLength = stringDescriptor(_pEnv, _iPTR, 0, 0, baBuffer, "getSupportedLangIDs");
	if (iLength < 0)
		return NULL;
	jsize iCount = iLength < 2 ? 0 : (iLength - 2) / 2;
	jshortArray sLangIDs = _pEnv->NewShortArray(iCount);
	for (jsize i = 0; i < iCount; ++i)
	{
		jshort sLangID = (jshort) (baBuffer[2 + 2 * i] | baBuffer[3 + 2 * i] << 8);
		_pEnv->SetShortArrayRegion(sLangIDs, i, 1, &sLangID);
	}
	return sLangIDs;
}

jboolean NATIVE(isDeviceConnectedNat)(JNIEnv *_pEnv, jobject, jlong _iPTR)
{
	std::vector<libusb_device *> pDevices = deviceList(_pEnv, "isDeviceConnected");
	bool blConnected = false;
	for (libusb_device *pDevice : pDevices)
		blConnected |= devicePath(pDevice) == device(_iPTR)->sPath;
	unrefDevices(pDevices);
	return blConnected;
}

jboolean NATIVE(resetDeviceNat)(JNIEnv *_pEnv, jobject, jlong _iPTR)
{
	return succeeded(_pEnv, "resetDevice", libusb_reset_device(device(_iPTR)->pHandle), LIBUSB_ERROR_NOT_FOUND);
}

jboolean NATIVE(powerCycleDeviceNat)(JNIEnv *_pEnv, jobject, jlong _iPTR)
{
	// Linux powers a device off and on again through its sysfs "authorized" attribute,
	// /sys/bus/usb/devices/<bus>-<port.port...>/authorized
	libusb_device *pDevice = libusb_get_device(device(_iPTR)->pHandle);
	uint8_t iPorts[8];
	int iCount = libusb_get_port_numbers(pDevice, iPorts, sizeof(iPorts));
	if (failed(_pEnv, "powerCycleDevice", iCount))
		return JNI_FALSE;
	std::string sPath = "/sys/bus/usb/devices/" + std::to_string(libusb_get_bus_number(pDevice));
	for (int i = 0; i < iCount; ++i)
		sPath += (i == 0 ? "-" : ".") + std::to_string(iPorts[i]);
	sPath += "/authorized";
	for (const char *sValue : { "0", "1" })
	{
		FILE *pFile = fopen(sPath.c_str(), "w");
		if (pFile == NULL || fputs(sValue, pFile) < 0 || fclose(pFile) != 0)
		{
			throwUSBException(_pEnv, "powerCycleDevice", sPath + ": " + strerror(errno));
			return JNI_FALSE;
		}
	}
	return JNI_TRUE;
}

jint NATIVE(getInterfaceNumAlternateSettingsNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jint _iIntIdx)
{
	const libusb_interface *pInterface = interface(_pEnv, _iPTR, _iIntIdx, "getInterfaceNumAlternateSettings");
	return pInterface != NULL ? pInterface->num_altsetting : 0;
}

jint NATIVE(getInterfaceNumEndpointsNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jint _iIntIdx, jint _iSetIdx)
{
	const libusb_interface_descriptor *pSetting = setting(_pEnv, _iPTR, _iIntIdx, _iSetIdx, "getInterfaceNumEndpoints");
	return pSetting != NULL ? pSetting->bNumEndpoints : 0;
}

jbyte NATIVE(getInterfaceClassNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jint _iIntIdx, jint _iSetIdx)
{
	const libusb_interface_descriptor *pSetting = setting(_pEnv, _iPTR, _iIntIdx, _iSetIdx, "getInterfaceClass");
	return pSetting != NULL ? pSetting->bInterfaceClass : 0;
}

jbyte NATIVE(getInterfaceSubClassNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jint _iIntIdx, jint _iSetIdx)
{
	const libusb_interface_descriptor *pSetting = setting(_pEnv, _iPTR, _iIntIdx, _iSetIdx, "getInterfaceSubClass");
	return pSetting != NULL ? pSetting->bInterfaceSubClass : 0;
}

jbyte NATIVE(getInterfaceProtocolNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jint _iIntIdx, jint _iSetIdx)
{
	const libusb_interface_descriptor *pSetting = setting(_pEnv, _iPTR, _iIntIdx, _iSetIdx, "getInterfaceProtocol");
	return pSetting != NULL ? pSetting->bInterfaceProtocol : 0;
}

jint NATIVE(getInterfaceStringIndexNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jint _iIntIdx, jint _iSetIdx)
{
	const libusb_interface_descriptor *pSetting = setting(_pEnv, _iPTR, _iIntIdx, _iSetIdx, "getInterfaceStringIndex");
	return pSetting != NULL ? pSetting->iInterface : 0;
}

jint NATIVE(getInterfaceCurrentSettingNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jint _iIntIdx)
{
	// standard GET_INTERFACE request to the device
	const libusb_interface_descriptor *pSetting = setting(_pEnv, _iPTR, _iIntIdx, 0, "getInterfaceCurrentSetting");
	unsigned char iAlternateSetting = 0;
	if (pSetting == NULL)
		return 0;
	int iResult = libusb_control_transfer(device(_iPTR)->pHandle, LIBUSB_ENDPOINT_IN | LIBUSB_RECIPIENT_INTERFACE, LIBUSB_REQUEST_GET_INTERFACE, 0, pSetting->bInterfaceNumber, &iAlternateSetting, 1, (unsigned int) device(_iPTR)->iControlTimeOut);
	return failed(_pEnv, "getInterfaceCurrentSetting", iResult) ? 0 : iAlternateSetting;
}

jboolean NATIVE(setInterfaceCurrentSettingNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jint _iIntIdx, jint _iSettingIdx)
{
	const libusb_interface_descriptor *pSetting = setting(_pEnv, _iPTR, _iIntIdx, _iSettingIdx, "setInterfaceCurrentSetting");
	if (pSetting == NULL || !claim(_pEnv, _iPTR, _iIntIdx, "setInterfaceCurrentSetting"))
		return JNI_FALSE;
	jboolean blSet = succeeded(_pEnv, "setInterfaceCurrentSetting", libusb_set_interface_alt_setting(device(_iPTR)->pHandle, pSetting->bInterfaceNumber, pSetting->bAlternateSetting));
	if (blSet)
		device(_iPTR)->iCurrentSettings[_iIntIdx] = _iSettingIdx;
	return blSet;
}

jlong NATIVE(readPipeBulkInterruptNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jint _iIntIdx, jint _iEpIdx, jbyteArray _baArray, jlong _iArrayOffset, jlong _iNumBytes)
{
	return bulkInterruptTransfer(_pEnv, _iPTR, _iIntIdx, _iEpIdx, _baArray, _iArrayOffset, _iNumBytes, true, "readPipeBulkInterrupt");
}

jlong NATIVE(writePipeBulkInterruptNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jint _iIntIdx, jint _iEpIdx, jbyteArray _baArray, jlong _iArrayOffset, jlong _iNumBytes)
{
	return bulkInterruptTransfer(_pEnv, _iPTR, _iIntIdx, _iEpIdx, _baArray, _iArrayOffset, _iNumBytes, false, "writePipeBulkInterrupt");
}

jlong NATIVE(readPipeIsochronousNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jint _iIntIdx, jint _iEpIdx, jlong _iPacketSize, jlong _iFrameOffset, jbyteArray _baArray, jlong _iArrayOffset, jlong _iNumBytes)
{
	return isochronousTransfer(_pEnv, _iPTR, _iIntIdx, _iEpIdx, _iPacketSize, _iFrameOffset, _baArray, _iArrayOffset, _iNumBytes, true, "readPipeIsochronous");
}

jlong NATIVE(writePipeIsochronousNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jint _iIntIdx, jint _iEpIdx, jlong _iPacketSize, jlong _iFrameOffset, jbyteArray _baArray, jlong _iArrayOffset, jlong _iNumBytes)
{
	return isochronousTransfer(_pEnv, _iPTR, _iIntIdx, _iEpIdx, _iPacketSize, _iFrameOffset, _baArray, _iArrayOffset, _iNumBytes, false, "writePipeIsochronous");
}

jlong NATIVE(getDeviceIsochronousFrameOffsetNat)(JNIEnv *, jobject, jlong)
{
	// libusb schedules isochronous transfers as soon as possible and cannot start one later
	return 0;
}

jlong NATIVE(writeE0VendorControlNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jshort _sRequestType, jshort _sRequest, jshort _sValue, jshort _sIndex, jbyteArray _baArray, jlong _iArrayOffset, jlong _iNumBytes)
{
	return controlTransfer(_pEnv, _iPTR, LIBUSB_REQUEST_TYPE_VENDOR, false, _sRequestType, _sRequest, _sValue, _sIndex, _baArray, _iArrayOffset, _iNumBytes, "writeE0VendorControl");
}

jlong NATIVE(readE0VendorControlNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jshort _sRequestType, jshort _sRequest, jshort _sValue, jshort _sIndex, jbyteArray _baArray, jlong _iArrayOffset, jlong _iNumBytes)
{
	return controlTransfer(_pEnv, _iPTR, LIBUSB_REQUEST_TYPE_VENDOR, true, _sRequestType, _sRequest, _sValue, _sIndex, _baArray, _iArrayOffset, _iNumBytes, "readE0VendorControl");
}

jlong NATIVE(writeE0ClassControlNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jshort _sRequestType, jshort _sRequest, jshort _sValue, jshort _sIndex, jbyteArray _baArray, jlong _iArrayOffset, jlong _iNumBytes)
{
	return controlTransfer(_pEnv, _iPTR, LIBUSB_REQUEST_TYPE_CLASS, false, _sRequestType, _sRequest, _sValue, _sIndex, _baArray, _iArrayOffset, _iNumBytes, "writeE0ClassControl");
}

jlong NATIVE(readE0ClassControlNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jshort _sRequestType, jshort _sRequest, jshort _sValue, jshort _sIndex, jbyteArray _baArray, jlong _iArrayOffset, jlong _iNumBytes)
{
	return controlTransfer(_pEnv, _iPTR, LIBUSB_REQUEST_TYPE_CLASS, true, _sRequestType, _sRequest, _sValue, _sIndex, _baArray, _iArrayOffset, _iNumBytes, "readE0ClassControl");
}

jboolean NATIVE(setE0FeatureControlNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jshort _sRequestType, jshort _sFeature, jshort _sIndex, jboolean _blSetClear)
{
	int iResult = libusb_control_transfer(device(_iPTR)->pHandle, LIBUSB_ENDPOINT_OUT | (_sRequestType & 0x1F), _blSetClear ? LIBUSB_REQUEST_SET_FEATURE : LIBUSB_REQUEST_CLEAR_FEATURE, (uint16_t) _sFeature, (uint16_t) _sIndex, NULL, 0, (unsigned int) device(_iPTR)->iControlTimeOut);
	return succeeded(_pEnv, "setE0FeatureControl", iResult);
}

jshort NATIVE(getE0StatusControlNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jshort _sRequestType, jshort _sIndex)
{
	unsigned char baStatus[2] = { 0, 0 };
	int iResult = libusb_control_transfer(device(_iPTR)->pHandle, LIBUSB_ENDPOINT_IN | (_sRequestType & 0x1F), LIBUSB_REQUEST_GET_STATUS, 0, (uint16_t) _sIndex, baStatus, 2, (unsigned int) device(_iPTR)->iControlTimeOut);
	return failed(_pEnv, "getE0StatusControl", iResult) ? 0 : (jshort) (baStatus[0] | baStatus[1] << 8);
}

jint NATIVE(getEndpointMaxPacketSizeNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jint _iIntIdx, jint _iSetIdx, jint _iEpIdx)
{
	const libusb_endpoint_descriptor *pEndpoint = endpoint(_pEnv, _iPTR, _iIntIdx, _iSetIdx, _iEpIdx, "getEndpointMaxPacketSize");
	return pEndpoint != NULL ? pEndpoint->wMaxPacketSize : 0;
}

jbyte NATIVE(getEndpointAddressNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jint _iIntIdx, jint _iSetIdx, jint _iEpIdx)
{
	const libusb_endpoint_descriptor *pEndpoint = endpoint(_pEnv, _iPTR, _iIntIdx, _iSetIdx, _iEpIdx, "getEndpointAddress");
	return pEndpoint != NULL ? pEndpoint->bEndpointAddress : 0;
}

jbyte NATIVE(getEndpointIntervalNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jint _iIntIdx, jint _iSetIdx, jint _iEpIdx)
{
	const libusb_endpoint_descriptor *pEndpoint = endpoint(_pEnv, _iPTR, _iIntIdx, _iSetIdx, _iEpIdx, "getEndpointInterval");
	return pEndpoint != NULL ? pEndpoint->bInterval : 0;
}

jbyte NATIVE(getEndpointPipeTypeNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jint _iIntIdx, jint _iSetIdx, jint _iEpIdx)
{
	const libusb_endpoint_descriptor *pEndpoint = endpoint(_pEnv, _iPTR, _iIntIdx, _iSetIdx, _iEpIdx, "getEndpointPipeType");
	// libusb's control, isochronous, bulk, interrupt (0 to 3) are PIPE_CONTROL to PIPE_INTERRUPT (1 to 4)
	return pEndpoint != NULL ? (pEndpoint->bmAttributes & LIBUSB_TRANSFER_TYPE_MASK) + 1 : 0;
}

jboolean NATIVE(resetPipeNat)(JNIEnv *_pEnv, jobject, jlong _iPTR, jint _iIntIdx, jint _iEpIdx)
{
	const libusb_endpoint_descriptor *pEndpoint = pipeEndpoint(_pEnv, _iPTR, _iIntIdx, _iEpIdx, "resetPipe");
	if (pEndpoint == NULL)
		return JNI_FALSE;
	return succeeded(_pEnv, "resetPipe", libusb_clear_halt(device(_iPTR)->pHandle, pEndpoint->bEndpointAddress));
}

jboolean NATIVE(setControlTimeOutNat)(JNIEnv *, jobject, jlong _iPTR, jlong _iValue)
{
	device(_iPTR)->iControlTimeOut = _iValue;
	return JNI_TRUE;
}

jboolean NATIVE(setReadWriteTimeOutNat)(JNIEnv *, jobject, jlong _iPTR, jlong _iValue)
{
	device(_iPTR)->iReadWriteTimeOut = _iValue;
	return JNI_TRUE;
}

jlong NATIVE(getControlTimeOutNat)(JNIEnv *, jobject, jlong _iPTR)
{
	return device(_iPTR)->iControlTimeOut;
}

jlong NATIVE(getCurrentFrameNumberNat)(JNIEnv *_pEnv, jobject, jlong)
{
	// Linux's usbfs gives user space no bus frame number, so libusb has none to read.
	throwUSBException(_pEnv, "getCurrentFrameNumber", "Linux gives user space no USB frame number");
	return 0;
}

jlong NATIVE(getReadWriteTimeOutNat)(JNIEnv *, jobject, jlong _iPTR)
{
	return device(_iPTR)->iReadWriteTimeOut;
}

}

/*
 * Stand-in for a USB device, which these machines lack (not part of the library).
 *
 * usbdevice FILE COMMAND [ARGS...] builds a umockdev testbed from the description FILE, answers
 * the usbdevfs ioctls of its one device as a loopback device and runs COMMAND inside the testbed
 * (LD_PRELOAD=libumockdev-preload.so.0); it exits with COMMAND's status. Strings come from the
 * device's sysfs attributes, endpoint halts and alternate settings are kept as the program sets
 * them, vendor and class requests hand back the data of the last OUT request, and data written to
 * endpoint N OUT is read back from endpoint N IN. Anything else stalls.
 */
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/wait.h>
#include <linux/usbdevice_fs.h>
#include <linux/usb/ch9.h>
#include <umockdev.h>

static gchar *sDeviceDir;                 /* the device's sysfs folder inside the testbed */
static guint8 iAltSettings[32];           /* per interface number */
static gboolean blHalted[32];             /* per endpoint: number, plus 16 for IN */
static GByteArray *baEndpointData[16];    /* loopback data per endpoint number */
static GByteArray *baControlData;         /* data of the last vendor or class OUT request */

/* The URBs an open device file submitted, all complete, awaiting REAPURB on that file. */
static GQueue *reapable(UMockdevIoctlClient *_pClient)
{
	GQueue *pQueue = g_object_get_data(G_OBJECT(_pClient), "reapable");
	if (pQueue == NULL)
	{
		pQueue = g_queue_new();
		g_object_set_data_full(G_OBJECT(_pClient), "reapable", pQueue, (GDestroyNotify) g_queue_free);
	}
	return pQueue;
}

static int endpointSlot(unsigned int _iEndpoint)
{
	return (_iEndpoint & 0x0F) | ((_iEndpoint & USB_DIR_IN) ? 16 : 0);
}

/* One of the device's sysfs attributes without its line end; NULL if the device has none. */
static gchar *readAttribute(const char *_sAttribute)
{
	gchar *sPath = g_build_filename(sDeviceDir, _sAttribute, NULL), *sText = NULL;

	g_file_get_contents(sPath, &sText, NULL, NULL);
	g_free(sPath);
	return sText != NULL ? g_strchomp(sText) : NULL;
}

/* Reads a number from one of the device's sysfs attributes. */
static int readNumber(const char *_sAttribute)
{
	gchar *sText = readAttribute(_sAttribute);
	int iValue = sText != NULL ? atoi(sText) : 0;

	g_free(sText);
	return iValue;
}

/* Fills _baBuffer with string descriptor _iIndex; returns its length, or -1 if there is none. */
static int stringDescriptor(int _iIndex, guint8 *_baBuffer)
{
	static const char *sAttributes[] = { NULL, "manufacturer", "product", "serial", "configuration" };
	gchar *sText;
	int iLength = 2;

	if (_iIndex == 0)
	{
		_baBuffer[2] = 0x09;          /* US English, 0x0409 */
		_baBuffer[3] = 0x04;
		iLength = 4;
	}
	else if (_iIndex < (int) G_N_ELEMENTS(sAttributes))
	{
		sText = readAttribute(sAttributes[_iIndex]);
		if (sText == NULL)
			return -1;
		for (const char *p = sText; *p != '\0' && iLength < 254; ++p, iLength += 2)
		{
			_baBuffer[iLength] = (guint8) *p;
			_baBuffer[iLength + 1] = 0;
		}
		g_free(sText);
	}
	else
		return -1;
	_baBuffer[0] = (guint8) iLength;
	_baBuffer[1] = USB_DT_STRING;
	return iLength;
}

/* Answers a control URB: _baBuffer holds the setup packet followed by the data stage. */
static int controlRequest(guint8 *_baBuffer, int *_iLength)
{
	struct usb_ctrlrequest *pSetup = (struct usb_ctrlrequest *) _baBuffer;
	guint8 *baData = _baBuffer + sizeof(*pSetup);
	int iValue = le16toh(pSetup->wValue), iIndex = le16toh(pSetup->wIndex);
	int iLength = le16toh(pSetup->wLength), iRecipient = pSetup->bRequestType & USB_RECIP_MASK;
	gboolean blIn = (pSetup->bRequestType & USB_DIR_IN) != 0;

	*_iLength = 0;
	if ((pSetup->bRequestType & USB_TYPE_MASK) != USB_TYPE_STANDARD)
	{
		if (!blIn)
			g_byte_array_append(g_byte_array_set_size(baControlData, 0), baData, *_iLength = iLength);
		else
			memcpy(baData, baControlData->data, *_iLength = MIN(iLength, (int) baControlData->len));
		return 0;
	}
	switch (pSetup->bRequest)
	{
	case USB_REQ_GET_DESCRIPTOR:
	{
		guint8 baString[256];
		int iStringLength = (iValue >> 8) == USB_DT_STRING ? stringDescriptor(iValue & 0xFF, baString) : -1;
		if (iStringLength < 0)
			return -EPIPE;
		memcpy(baData, baString, *_iLength = MIN(iLength, iStringLength));
		return 0;
	}
	case USB_REQ_GET_INTERFACE:
		if (iLength < 1 || iIndex >= 32)
			return -EPIPE;
		baData[0] = iAltSettings[iIndex];
		*_iLength = 1;
		return 0;
	case USB_REQ_GET_STATUS:
		if (iLength < 2)
			return -EPIPE;
		baData[0] = iRecipient == USB_RECIP_ENDPOINT && blHalted[endpointSlot(iIndex)];
		baData[1] = 0;
		*_iLength = 2;
		return 0;
	case USB_REQ_SET_FEATURE:
	case USB_REQ_CLEAR_FEATURE:
		if (iRecipient != USB_RECIP_ENDPOINT || iValue != USB_ENDPOINT_HALT)
			return -EPIPE;
		blHalted[endpointSlot(iIndex)] = pSetup->bRequest == USB_REQ_SET_FEATURE;
		return 0;
	}
	return -EPIPE;
}

/* Moves the data of a bulk, interrupt or isochronous packet through the loopback. */
static int loopback(unsigned int _iEndpoint, guint8 *_baBuffer, int _iLength)
{
	GByteArray *baQueue = baEndpointData[_iEndpoint & 0x0F];

	if (!(_iEndpoint & USB_DIR_IN))
	{
		g_byte_array_append(baQueue, _baBuffer, _iLength);
		return _iLength;
	}
	_iLength = MIN(_iLength, (int) baQueue->len);
	memcpy(_baBuffer, baQueue->data, _iLength);
	g_byte_array_remove_range(baQueue, 0, _iLength);
	return _iLength;
}

/* Completes a submitted URB at once and queues it for REAPURB. */
static void submitUrb(UMockdevIoctlData *_pArg, GQueue *_pReapable)
{
	gulong iUrbAddress = *(gulong *) _pArg->data;
	UMockdevIoctlData *pUrbData = umockdev_ioctl_data_resolve(_pArg, 0, sizeof(struct usbdevfs_urb), NULL);
	struct usbdevfs_urb *pUrb = (struct usbdevfs_urb *) pUrbData->data;
	UMockdevIoctlData *pBuffer;
	guint8 *baBuffer;

	if (pUrb->type == USBDEVFS_URB_TYPE_ISO)
	{
		/* the packet descriptors follow the struct: fetch it again with them, from the client's
		   address, which resolving replaced with the local copy's */
		gsize iSize = sizeof(*pUrb) + pUrb->number_of_packets * sizeof(struct usbdevfs_iso_packet_desc);
		g_object_unref(pUrbData);
		umockdev_ioctl_data_reload(_pArg, NULL);
		*(gulong *) _pArg->data = iUrbAddress;
		pUrbData = umockdev_ioctl_data_resolve(_pArg, 0, iSize, NULL);
		pUrb = (struct usbdevfs_urb *) pUrbData->data;
	}
	pBuffer = umockdev_ioctl_data_resolve(pUrbData, G_STRUCT_OFFSET(struct usbdevfs_urb, buffer), pUrb->buffer_length, NULL);
	baBuffer = pBuffer != NULL ? pBuffer->data : NULL;
	pUrb->status = 0;
	pUrb->actual_length = 0;
	if (pUrb->type == USBDEVFS_URB_TYPE_CONTROL)
		pUrb->status = controlRequest(baBuffer, &pUrb->actual_length);
	else if (blHalted[endpointSlot(pUrb->endpoint)])
		pUrb->status = -EPIPE;
	else if (pUrb->type == USBDEVFS_URB_TYPE_ISO)
	{
		for (int i = 0, iOffset = 0; i < pUrb->number_of_packets; iOffset += pUrb->iso_frame_desc[i++].length)
		{
			struct usbdevfs_iso_packet_desc *pPacket = &pUrb->iso_frame_desc[i];
			pPacket->actual_length = loopback(pUrb->endpoint, baBuffer + iOffset, pPacket->length);
			pPacket->status = 0;
			pUrb->actual_length += pPacket->actual_length;
		}
	}
	else
		pUrb->actual_length = loopback(pUrb->endpoint, baBuffer, pUrb->buffer_length);
	g_queue_push_tail(_pReapable, pUrbData);
	if (pBuffer != NULL)
		g_object_unref(pBuffer);
}

static gboolean handleIoctl(UMockdevIoctlBase *_pHandler, UMockdevIoctlClient *_pClient, gpointer _pUserData)
{
	UMockdevIoctlData *pArg = umockdev_ioctl_client_get_arg(_pClient), *pData;
	unsigned int iValue;

	switch (umockdev_ioctl_client_get_request(_pClient))
	{
	case USBDEVFS_GET_CAPABILITIES:
		pData = umockdev_ioctl_data_resolve(pArg, 0, sizeof(guint32), NULL);
		*(guint32 *) pData->data = USBDEVFS_CAP_NO_PACKET_SIZE_LIM;
		g_object_unref(pData);
		break;
	case USBDEVFS_CLAIMINTERFACE:
	case USBDEVFS_RELEASEINTERFACE:
		break;
	case USBDEVFS_SETINTERFACE:
		pData = umockdev_ioctl_data_resolve(pArg, 0, sizeof(struct usbdevfs_setinterface), NULL);
		iValue = ((struct usbdevfs_setinterface *) pData->data)->interface;
		iAltSettings[iValue % 32] = ((struct usbdevfs_setinterface *) pData->data)->altsetting;
		g_object_unref(pData);
		break;
	case USBDEVFS_CLEAR_HALT:
		pData = umockdev_ioctl_data_resolve(pArg, 0, sizeof(unsigned int), NULL);
		blHalted[endpointSlot(*(unsigned int *) pData->data)] = FALSE;
		g_object_unref(pData);
		break;
	case USBDEVFS_RESET:
		/* a reset returns every interface to setting 0 and clears every halt */
		memset(iAltSettings, 0, sizeof(iAltSettings));
		memset(blHalted, 0, sizeof(blHalted));
		break;
	case USBDEVFS_SUBMITURB:
		submitUrb(pArg, reapable(_pClient));
		break;
	case USBDEVFS_REAPURB:
	case USBDEVFS_REAPURBNDELAY:
		if (g_queue_is_empty(reapable(_pClient)))
		{
			umockdev_ioctl_client_complete(_pClient, -1, EAGAIN);
			return TRUE;
		}
		pData = umockdev_ioctl_data_resolve(pArg, 0, sizeof(gpointer), NULL);
		UMockdevIoctlData *pUrbData = g_queue_pop_head(reapable(_pClient));
		umockdev_ioctl_data_set_ptr(pData, 0, pUrbData);
		g_object_unref(pUrbData);
		g_object_unref(pData);
		break;
	case USBDEVFS_GETDRIVER:
	case USBDEVFS_IOCTL:
		/* no kernel driver is bound, so there is none to name or to detach */
		umockdev_ioctl_client_complete(_pClient, -1, ENODATA);
		return TRUE;
	case USBDEVFS_DISCARDURB:
		/* every URB completes on submission, so none is left to discard */
		umockdev_ioctl_client_complete(_pClient, -1, EINVAL);
		return TRUE;
	default:
		return FALSE;
	}
	umockdev_ioctl_client_complete(_pClient, 0, 0);
	return TRUE;
}

int main(int argc, char **argv)
{
	GError *pError = NULL;
	gchar *sSysDir, *sBusDir, *sDevNode;
	const gchar *sName;
	GDir *pDir;
	int iStatus;
	gchar **sEnvironment;

	if (argc < 3)
	{
		fprintf(stderr, "usage: %s FILE COMMAND [ARGS...]\n", argv[0]);
		return 2;
	}
	UMockdevTestbed *pTestbed = umockdev_testbed_new();
	/* the description may open with '#' comment lines, which umockdev does not take */
	gchar *sText = NULL, **sLines;
	GString *sDescription = g_string_new(NULL);
	if (g_file_get_contents(argv[1], &sText, NULL, &pError))
	{
		sLines = g_strsplit(sText, "\n", -1);
		for (int i = 0; sLines[i] != NULL; ++i)
			if (sLines[i][0] != '#')
				g_string_append_printf(sDescription, "%s\n", sLines[i]);
		g_strfreev(sLines);
	}
	if (sText == NULL || !umockdev_testbed_add_from_string(pTestbed, sDescription->str, &pError))
	{
		fprintf(stderr, "usbdevice: %s\n", pError->message);
		return 2;
	}
	/* the testbed holds one device: the first entry of its usb bus */
	sSysDir = umockdev_testbed_get_sys_dir(pTestbed);
	sBusDir = g_build_filename(sSysDir, "bus", "usb", "devices", NULL);
	pDir = g_dir_open(sBusDir, 0, NULL);
	sName = pDir != NULL ? g_dir_read_name(pDir) : NULL;
	if (sName == NULL)
	{
		fprintf(stderr, "usbdevice: no USB device in %s\n", argv[1]);
		return 2;
	}
	sDeviceDir = g_build_filename(sBusDir, sName, NULL);
	g_dir_close(pDir);
	sDevNode = g_strdup_printf("/dev/bus/usb/%03d/%03d", readNumber("busnum"), readNumber("devnum"));

	for (int i = 0; i < 16; ++i)
		baEndpointData[i] = g_byte_array_new();
	baControlData = g_byte_array_new();
	UMockdevIoctlBase *pHandler = umockdev_ioctl_base_new();
	g_signal_connect(pHandler, "handle-ioctl", G_CALLBACK(handleIoctl), NULL);
	if (!umockdev_testbed_attach_ioctl(pTestbed, sDevNode, pHandler, &pError))
	{
		fprintf(stderr, "usbdevice: %s\n", pError->message);
		return 2;
	}

	sEnvironment = g_environ_setenv(g_get_environ(), "LD_PRELOAD", "libumockdev-preload.so.0", TRUE);
	if (!g_spawn_sync(NULL, argv + 2, sEnvironment, G_SPAWN_SEARCH_PATH | G_SPAWN_CHILD_INHERITS_STDIN,
			NULL, NULL, NULL, NULL, &iStatus, &pError))
	{
		fprintf(stderr, "usbdevice: %s\n", pError->message);
		return 127;
	}
	g_object_unref(pTestbed);
	return WIFEXITED(iStatus) ? WEXITSTATUS(iStatus) : 128 + WTERMSIG(iStatus);
}

/*
 * Emulates a USB mass-storage drive for Robolectric: plug() formats a FAT32 image with mkfs.fat
 * and registers a permitted device, and the shadowed connection serves each bulk transfer from
 * that image through shared static state.
 */
package com.valrotec.playlist;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in USB pen drive: a shadow of UsbDeviceConnection that answers libaums's USB mass-storage
 * (bulk-only, SCSI) commands from a FAT32 image file, and plug(), which makes the image with
 * mkfs.fat and attaches the drive to Robolectric's UsbManager with its permission granted.
 */
@Implements(UsbDeviceConnection.class)
public class UsbDrive {

    private static final int BLOCK = 512;
    private static RandomAccessFile image;
    private static ByteBuffer in, out;
    private static byte[] command;
    private static long position;

    public static File plug() throws IOException, InterruptedException {
        File file = File.createTempFile("drive", ".img");
        file.delete();
        new ProcessBuilder("/usr/sbin/mkfs.fat", "-F", "32", "-C", file.getPath(), "1024")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        image = new RandomAccessFile(file, "rw");
        UsbInterface usbInterface = new UsbInterface(0, 0, "drive", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, BLOCK, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, BLOCK, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "drive", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "stand-in",
                "pen drive", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return file;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        // Always succeeds without claiming anything, unlike Android, whose claimInterface can
        // return false.
        return true;
    }

    /**
     * The timeout is ignored and the result is never negative, unlike Android's bulkTransfer,
     * which returns a negative value on failure.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
            throws IOException {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            // the data phase, if any, then the 13-byte command status wrapper
            ByteBuffer from = in.hasRemaining() ? in : status();
            length = Math.min(length, from.remaining());
            from.get(buffer, offset, length);
        } else if (out != null) {
            out.put(buffer, offset, length);
            if (!out.hasRemaining()) {
                image.seek(position);
                image.write(out.array());
                out = null;
            }
        } else {
            command = new byte[31];
            System.arraycopy(buffer, offset, command, 0, 31);
            run();
        }
        return length;
    }

    // the command block starts at byte 15 of the 31-byte command block wrapper
    private static void run() throws IOException {
        ByteBuffer block = ByteBuffer.wrap(command);
        int operation = command[15];
        in = ByteBuffer.allocate(0);
        if (operation == 0x12) {
            in = ByteBuffer.wrap(new byte[36]);
        } else if (operation == 0x25) {
            in = ByteBuffer.wrap(ByteBuffer.allocate(8).putInt((int) (image.length() / BLOCK) - 1).putInt(BLOCK).array());
        } else if (operation == 0x28 || operation == 0x2A) {
            position = (block.getInt(17) & 0xffffffffL) * BLOCK;
            byte[] data = new byte[(block.getShort(22) & 0xffff) * BLOCK];
            if (operation == 0x2A) {
                out = ByteBuffer.wrap(data);
                return;
            }
            image.seek(position);
            image.readFully(data);
            in = ByteBuffer.wrap(data);
        }
    }

    // "USBS", the command's tag, no residue, status 0
    private static ByteBuffer status() {
        return ByteBuffer.wrap(new byte[]{'U', 'S', 'B', 'S', command[4], command[5], command[6], command[7],
                0, 0, 0, 0, 0});
    }
}

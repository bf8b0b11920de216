/*
 * Sends one asset file to a device over a pair of byte streams, using a YModem-style batch
 * exchange with a 16-bit CRC. The constructor loads the whole asset into memory. transmit then
 * runs a fixed sequence: a 128-byte block 0 carrying the name and decimal size, then 1024-byte
 * data blocks, then EOT, then an empty block 0. Afterwards it reads two CR-terminated text lines
 * from the device and judges success by the second. Progress messages, offset by mPacketOffset, go
 * to an optional Handler.
 */
package com.ralriza.PrimeLab.devicectrl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class YModemTransmitter
{
	// Packet structure defines
	private final byte 	PACKET_HEADER 		= 3; // start, block, block-complement
	private final byte 	PACKET_TRAILER 		= 2; // 16-bit CRC
	private final byte 	PACKET_OVERHEAD 	= (PACKET_HEADER + PACKET_TRAILER);
	private final short PACKET_SIZE     	= 128;
	private final short PACKET_1K_SIZE   	= 1024;
	private final int	ERROR_MAX_RETRIES	= 10;	// Maximum error tries in the transmission
	
	// ASCII control codes
	private final byte SOH	= (byte) 0x01; // start of 128-byte data packet
	private final byte STX	= (byte) 0x02; // start of 1024-byte data packet
	private final byte EOT	= (byte) 0x04; // end of transmission
	private final byte ACK	= (byte) 0x06; // acknowledge
	private final byte NAK	= (byte) 0x15; // negative acknowledge
	private final byte CAN	= (byte) 0x18; // cancel
	private final byte CRC16=(byte) 0x43; // 'C' == 0x43, use 16-bit CRC
	private final byte CR	= (byte) 0x0D;
	private final byte LN 	= (byte) 0x0A;
	private final byte ENDOF= (byte) 0x1A;	// Padding after the end of file
	private final byte ABORT1 = (byte)'A';
	private final byte ABORT2 = (byte)'a';
	
	private final int MAX_TIMEOUT = 0x1000000;

	private byte[] 	mFiledata = null;
	private int 	mFilesize = 0;
	private int		mFiledataPtr = 0;
	/**
	 * Only reported as arg2 of each progress message; it does not bound the number of blocks sent.
	 */
	private int		mMaxPackets = 0;
	/**
	 * Added to the local packet count before each progress report, so reports for this file start
	 * at offset+1.
	 */
	private int		mPacketOffset = 0;
	private String	mFilename = null;

	private Context mContext = null;
	private Handler mCallbackHandler = null;
	
	private InputStream  mIS = null;
	private OutputStream mOS = null;
	
	/**
	 * Reads the asset at once, so a missing or unreadable asset makes construction throw.
	 */
	public YModemTransmitter(Context c, String filename, int maxPackets, int packetOffset, InputStream is, OutputStream os) throws Exception
	{
		mContext = c;
		mIS = is;
		mOS = os;
		mFilename = filename;
		mMaxPackets = maxPackets;
		mPacketOffset = packetOffset;
		
		readFile();
	}
	
	public int transmit()
	{
		return YMTS_Transmit();
	}
	
	public int transmit(Handler callbackHandler)
	{
		mCallbackHandler = callbackHandler;
		return YMTS_Transmit();
	}
	
	private void readFile() throws Exception
	{
		// The same name is later written into block 0 for the receiver.
		InputStream is = mContext.getResources().getAssets().open(mFilename);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int bytesread = 0;
		
		// Copies in 1KB chunks until read returns -1, so mFilesize is the asset's full byte
		// length.
		while((bytesread = is.read(b)) != -1)
		{
			bos.write(b, 0, bytesread);
		}
		mFiledata = bos.toByteArray();
		mFilesize = mFiledata.length;
	}
	
	private void progress(int progress)
	{
		if(mCallbackHandler != null)
		{
			// arg1 carries the running packet number and arg2 the caller's expected total.
			Message m = mCallbackHandler.obtainMessage(PrimelabEvents.st_PROG, null);
        	m.arg1 = progress;
        	m.arg2 = mMaxPackets;
        	m.sendToTarget();
		}
	}
	
	
	private int YMTS_Transmit()
	{
		int packets_sent = 0;
		int result;
		int errors = 0;
		boolean ackreceived = false;
		byte[] packet_data = null;
		byte[] crcdata = null;				
		short crc;
		
		
		// 131 is 3 header bytes plus 128 data bytes; the two CRC bytes are sent separately after
		// the block.
		byte[] txbuf = new byte[131];
		packet_data = YMTS_PrepareInitialPacket(txbuf, mFilename, mFilesize);
		
		// Prepare 128 byte packet and transmit
		do
		{
			// Prepare the CRC buffer
			crcdata = new byte[PACKET_SIZE];
			// The CRC covers only the data bytes, array indices 3 to 130, not the start byte or
			// block numbers.
			for(int i = PACKET_HEADER;  i < PACKET_SIZE+PACKET_HEADER; i++)
				crcdata[i-PACKET_HEADER] = packet_data[i];
			crc = YMTS_Cal_CRC16(crcdata, PACKET_SIZE);
			
			YMTS_SendPacket(packet_data, (short) 131);
			// The CRC is sent high byte first.
			YMTS_Send_Byte((byte)(crc>>8));
			YMTS_Send_Byte((byte)crc);
			
			try
			{
				byte retval = YMTS_Receive_Byte();

				if (retval == ACK)
				{		
					ackreceived = true;
					// After block 0 is acknowledged, the receiver is expected to send 'C' to
					// request the data blocks. A missing 'C' only counts an error, and the loop
					// still ends because the ACK was seen.
					if((retval = YMTS_Receive_Byte()) != CRC16)
					{
						Log.e("YModem", "Expected CRC16, received: " + Integer.toHexString(retval));
						errors++;
					}
				}else
				{
					Log.e("YModem", "Expected ACK received " + Integer.toHexString(retval));
					if(retval == CAN)
					{
						Log.e("YModem", "Received CANCEL!");
						// Setting the count to the limit and then incrementing it leaves 11, which
						// ends the retry loop at once.
						errors = ERROR_MAX_RETRIES;
					}
					errors++;
				}
			} catch (Exception e)
			{
				Log.e("YModem", "Socket error");
				errors++;
			}
			
		}while(!ackreceived && (errors < ERROR_MAX_RETRIES));
		
		if(errors >= ERROR_MAX_RETRIES)
		{
			return 0;
		}
		
		// Clear error history
		errors = 0;
		packets_sent++;
		progress(mPacketOffset+1);
		
		// Send 1KB packets until the file is gone
		byte pkt_nbr = 1;
		// Holds the bytes still to send. Example: for 2500 bytes it goes 2500, 1476, 452, 0, so
		// three blocks go out, the last with 452 data bytes and 572 padding bytes.
		int packet_size = mFilesize;
		
		while(packet_size > 0 && errors < ERROR_MAX_RETRIES)
		{
			packet_data = YMTS_PreparePacket(mFiledata, pkt_nbr, packet_size);

			// Prepare the CRC buffer
			crcdata = new byte[PACKET_1K_SIZE];
			for(int i = PACKET_HEADER;  i < PACKET_1K_SIZE+PACKET_HEADER; i++)
				crcdata[i-PACKET_HEADER] = packet_data[i];
			crc = YMTS_Cal_CRC16(crcdata, PACKET_1K_SIZE);
			
			YMTS_SendPacket(packet_data, (short) 1027);
			YMTS_Send_Byte((byte)(crc>>8));
			YMTS_Send_Byte((byte)crc);
				
			try
			{
				int retval = YMTS_Receive_Byte();
				if(retval == ACK)
				{
					packets_sent++;
					progress(mPacketOffset+packets_sent);
					
					if(packet_size > PACKET_1K_SIZE)
					{
						packet_size -= PACKET_1K_SIZE;
						// Byte arithmetic wraps after 127 to negative values, but the transmitted
						// 8-bit pattern keeps counting modulo 256.
						pkt_nbr++;
					}
					else
					{
						packet_size = 0;
					}
				}
				else
				{
					Log.d("YModem", "1K received: " + Integer.toHexString(retval));
					errors++;
				}
			} catch (Exception e)
			{
				errors++;
			}
		}
		
		if(errors == ERROR_MAX_RETRIES)
		{
			return 0;
		}
		
		//Send <EOT>
		ackreceived = false;
		errors = 0;
		byte retval;
		do
		{			
			// EOT is resent until an ACK arrives or ten other bytes have been read.
			YMTS_Send_Byte(EOT);
			retval = YMTS_Receive_Byte();
		
			if (retval == ACK)
			{		
				ackreceived = true;
			}else
			{
				errors++;
			}
			
		}while(!ackreceived && (errors < ERROR_MAX_RETRIES));
		
		// Send the last packet to signal the end of transmission
		ackreceived = false;
		errors = 0;
		// An empty block 0 ends the batch
		packet_data[0] = SOH;
		packet_data[1] = 0;
		packet_data[2] = (byte) 0xFF;
		for(int i = PACKET_HEADER; i < PACKET_SIZE+PACKET_HEADER; i++) packet_data[i] = 0;
		
		do
		{
			YMTS_SendPacket(packet_data, (short) 131);
			
			// Prepare the CRC buffer
			crcdata = new byte[PACKET_SIZE];
			for(int i = PACKET_HEADER;  i < PACKET_SIZE+PACKET_HEADER; i++)
				crcdata[i-PACKET_HEADER] = packet_data[i];
			crc = YMTS_Cal_CRC16(crcdata, PACKET_SIZE);
			
			YMTS_Send_Byte((byte)(crc>>8));
			YMTS_Send_Byte((byte)crc);
			
			retval = YMTS_Receive_Byte();
			
			if(retval == ACK)
			{
				ackreceived = true;
			}
			else
			{
				// The receiver may answer with 'C' followed by ACK, so that order is also accepted
				// as success.
				if (retval == CRC16)
				{
					if((retval = YMTS_Receive_Byte()) != ACK)
					{
						errors++;
					}else
					{
						ackreceived = true;
					}
				}
				else
				{
					errors++;
				}
				errors++;
			}
			
		}while(!ackreceived && (errors < ERROR_MAX_RETRIES));
		
		packets_sent++;
		progress(mPacketOffset+packets_sent);

		String statement = "";
		retval = 0;
		
		// Reads the device's first text line up to CR, one byte at a time; the byte after it, read
		// next, is skipped.
		do
		{
			retval = YMTS_Receive_Byte();
			if(retval != CR)
			{
				statement += (char) retval;
			}
		}while(retval != CR);
		
		YMTS_Receive_Byte();

		// The second line holds the device's status code, which decides the result below.
		String status = "";
		do
		{
			retval = YMTS_Receive_Byte();
			if(retval != CR)
			{
				status += (char) retval;
			}
		}while(retval != CR);
		
		YMTS_Receive_Byte();
		
		Log.d("YModem", "Transmission for " + mFilename +  " complete, code: " + status);
		
		// Success requires both the final ACK and an exact status string, and it returns the
		// packet count including both block 0s. For a 2500-byte file that is 1 + 3 + 1 = 5; any
		// failure returns 0.
		if((ackreceived == true) && status.equals("0x00005000"))
		{
			result = packets_sent;
		}else
		{
			result = 0;
		}
		
		return result;
	}

    /**
     * Feeds each byte MSB first through the 0x1021 polynomial from a zero start. The two trailing
     * zero bytes flush the register, giving the CRC-16 used by XMODEM-CRC.
     */
    private static short YMTS_Cal_CRC16(byte[] data, int size) 
    {
        int crc = 0;
        for (int i = 0; i < size; ++i)
        {
        	crc = YMTS_UpdateCRC((short) crc, data[i]);
        }
        
        crc = YMTS_UpdateCRC((short) crc, (byte) 0);
        crc = YMTS_UpdateCRC((short) crc, (byte) 0);
        
        return ((short) (crc & 0xffff));
    }

    private static short YMTS_UpdateCRC(short crcIn, byte indata) 
    {
        int crc = crcIn & 0xffff;
        // Bit 0x100 is a sentinel. After eight shifts it reaches 0x10000 and ends the loop, while
        // each shift moves the next data bit into the CRC's low bit.
        int data = indata & 0xff | 0x100;
        do 
        {
            crc <<= 1;
            data <<= 1;
            if ((data & 0x100) != 0)
            	crc++;
            // When a bit shifts out past bit 15, the polynomial is applied. Stray high bits are
            // dropped by the final mask.
            if ((crc & 0x10000) != 0)
            	crc ^= 0x1021;
        }while ((data & 0x10000) == 0);
        return (short) (crc & 0xffff);
    }
    
    
    private byte[] YMTS_PrepareInitialPacket(byte[] packet_data, String filename, int filesize)
    {
    	// Copies the zero-filled buffer so the padding starts from its contents.
    	byte[] result = new byte[packet_data.length];
    	short i = 0;
    	
    	for(byte b : packet_data)
    		result[i++] = b;

    	result[0] = SOH;
    	result[1] = 0;
    	result[2] = (byte) 0xFF;
    	
    	i = 0;
    	try
    	{
	    	// copy filename to packet
			byte[] data = filename.getBytes("UTF-8");
			for(byte b : data)
				result[i++ + PACKET_HEADER] = b;
				

    	} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
    	// A NUL separates name and size. For "fw.bin" of 2500 bytes, indices 3-8 hold the name, 9
    	// is 0, 10-13 hold "2500", and the rest are zero. Name and size together must fit in the
    	// 128 data bytes, or an index goes out of bounds.
    	result[i++ + PACKET_HEADER] = 0;

    	String lbuf = Integer.toString(filesize);
    	for(byte b : lbuf.getBytes())
    		result[i++ + PACKET_HEADER] = b;
    	
    	// i turns from a data offset into an array index by adding the header length.
    	for(i += PACKET_HEADER; i < PACKET_SIZE+PACKET_HEADER; i++)
    		result[i] = 0;
    	
    	return result;
    }

    private byte[] YMTS_PreparePacket(byte[] sourcebuf, byte pktNo, int sizeBlk)
    {
    	short i, size;
    	byte result[] = new byte[PACKET_1K_SIZE+PACKET_HEADER];
    	
    	// Clamps the block to 1024 bytes, so a 452-byte remainder copies 452 bytes.
    	size = (sizeBlk >= PACKET_1K_SIZE)? PACKET_1K_SIZE : (short)sizeBlk;
    	
    	result[0] = STX;
    	result[1] = pktNo;
    	// The complement lets the receiver check the block number.
    	result[2] = (byte) (~pktNo);
    	
    	// Reads from mFiledataPtr, which keeps advancing across calls and is not reset by
    	// transmit.
    	for(i = PACKET_HEADER; i < (size+PACKET_HEADER); i++)
    	{
    		result[i] = sourcebuf[mFiledataPtr++];
    	}
    	
    	if(size <= PACKET_1K_SIZE)
    	{
    		// Fills the tail of a short block with 0x1A up to the full 1024 bytes.
    		for(i = (short) (size + PACKET_HEADER); i < PACKET_1K_SIZE + PACKET_HEADER; i++)
    			result[i] = ENDOF;
    	}
    	
    	return result;
    }
    
    private boolean YMTS_SendPacket(byte[] data, short length)
    {
    	boolean res = false;
    	short size = 0;
    	
    	//packet is made up of 
    	// 1 byte for packet type
    	// 1 byte for packet number
    	// 1 byte for inverse packet number
    	// 128 or 1024 bytes for data
    	// 2 bytes for 16-bit CRC
    	
    	try {
    		// Writes at most the array's length and does not flush; the CRC bytes sent through
    		// YMTS_Send_Byte flush it.
    		size = (short) ((length < data.length) ? length : data.length);
    		mOS.write(data, 0, size);
			res = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	return res;
    }

    private boolean YMTS_Send_Byte(byte c)
	{
    	boolean res = false;
		
		try
		{
			// Every single byte is flushed at once, so handshake bytes are not held in a buffer.
			mOS.write(c);
			mOS.flush();
			res = true;
			
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return res;
	}

	// Receive a byte from the device. Returns 0 if reading fails.
	private byte YMTS_Receive_Byte()
	{
		int res = 0;
		
		try
		{
			// At end of stream read returns -1, which the cast turns into 0xFF.
			res = mIS.read();
		} catch (Exception e)
		{
			Log.e("YModem","COULD NOT RECEIVE BYTE");
		}

		return (byte)res;
	}
}

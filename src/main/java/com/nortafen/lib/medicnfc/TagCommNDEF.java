/*
 * Extends the IsoDep tag channel to use NDEF when the tag supports it, and falls back to the
 * inherited IsoDep behaviour otherwise. initialize obtains the Ndef handle and still runs the base
 * setup, and it succeeds if either technology is present. When NDEF is available, a message is a
 * single command rather than a packet sequence. A non-null command is written as one NDEF record
 * with a CRC16 appended, and a null command reads the tag's current NDEF message. The presence
 * probe and the input limit switch to NDEF in the same way.
 */
package com.nortafen.lib.medicnfc;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;

import com.nortafen.lib.medicnfc.exception.IOTagCommException;
import com.nortafen.lib.medicnfc.exception.IncompatibleInputBytesException;
import com.nortafen.lib.medicnfc.exception.IncompatibleTechTagCommException;

import imc.tag.MessageLogging;
import imc.tag.security.CRC;

import java.io.IOException;

public class TagCommNDEF extends TagComm
{
	/**
	 * Used instead of the IsoDep limit of 239 whenever the tag offers NDEF.
	 */
	private static final int MAX_NDEF_COMMAND_INPUT_BYTE_COUNT = 496;

	private boolean mBaseNFCTypeAvailable;
	
	private Ndef mNDEF;
		
	@Override
	public void clear()
	{
		super.clear();
		mNDEF = null;
	}
	
	protected boolean initialize()
	{
		mNDEF = Ndef.get( mTag );		

		// The base setup runs even when NDEF is present, so the IsoDep handle and IDs stay
		// available; its result is kept in mBaseNFCTypeAvailable.
		mBaseNFCTypeAvailable = super.initialize();
		
		if ( mNDEF != null ) {
			return true;
		} else {
			return mBaseNFCTypeAvailable;
		}
	}
	
	public IMCNFCGetTagMessage getMessage( MessageListner listner )
	{
		if ( mNDEF != null ) {
			IMCNDEFGetTagMessage mtm_ndef = new IMCNDEFGetTagMessage();
			// With no listener involved, progress and cancellation are not reported on this path.
			doTagCommand( mtm_ndef );
			return mtm_ndef;
		} else {
			return super.getMessage( listner );
		}
	}

	public IMCIsoDepGetTagMessageAssembler getManifest()
	{
		if ( mNDEF != null ) { 
			// NDEF tags have no manifest, so callers get null here.
			return null;
		} else {
			return super.getManifest();
		}
	}	
	
	protected IMCNFCResults transceive( byte[] cmd_bytes, NFC_TYPE nfc_type ) 
			throws IOTagCommException, IncompatibleTechTagCommException, IncompatibleInputBytesException
	{
		// The NDEF path needs both an Ndef handle and an NDEF request type. Anything else goes
		// through the inherited IsoDep framing.
		if ( mNDEF != null && nfc_type == NFC_TYPE.NDEF ) {
		
			NdefMessage wr_msg = null;
			// A null command means a read, unlike the base transceive, which rejects a null
			// command.
			if ( cmd_bytes != null ) {
				
				// command bytes followed by their CRC16, high byte first
				int crc = CRC.GenerateChecksumCRC16( cmd_bytes );
				byte[] ndef_cmd_bytes = new byte[ cmd_bytes.length + 2 ];			
				System.arraycopy( cmd_bytes, 0, ndef_cmd_bytes, 0, cmd_bytes.length );			
				// A CRC of 0x1234 appends 0x12 and then 0x34.
				ndef_cmd_bytes[ cmd_bytes.length ] = ( byte ) ( ( crc >> 8 ) & 0xFF ); 
				ndef_cmd_bytes[ cmd_bytes.length + 1 ] = ( byte ) ( crc & 0xFF );
				
				wr_msg = new NdefMessage( new NdefRecord[]{ 
						new NdefRecord( NdefRecord.TNF_UNKNOWN, null, null, ndef_cmd_bytes ) });
								
			}
			
			try {

				if ( !mNDEF.isConnected() ) {
					mNDEF.connect();
				}
				
				NdefMessage res = null;
				if ( wr_msg != null ) {
					// After a write, res stays null, so the result wraps a null message.
					mNDEF.writeNdefMessage( wr_msg );
				} else {
					res = mNDEF.getNdefMessage();
				}
				
				return new IMCNFCResultsNDEF( res ); 
				
			} catch ( FormatException fe ) {
				IOTagCommException e = new IOTagCommException( "NDEF - FormatException" );
				MessageLogging.logException( e );
				throw e;
			} catch ( TagLostException tagle ) {
				IOTagCommException e = new IOTagCommException( "NDEF - TagLostException" );
				throw e;			
			} catch ( IOException ioe ) {			
				IOTagCommException e = new IOTagCommException( "NDEF - IOException" );
				throw e;
			} finally {
				try {

					if ( mNDEF.isConnected() ) {
						mNDEF.close();
					} 
					
				} catch ( TagLostException tagle ) {
					IOTagCommException e = new IOTagCommException( "NDEF - TagLostException" );
					throw e;			
				} catch ( IOException ioe ) {			
					IOTagCommException e = new IOTagCommException( "NDEF - IOException" );
					throw e;
				}			
			}		
		} else {
			return super.transceive( cmd_bytes, nfc_type );
		}		
	}

	@Override
	protected int getMaxCommandInputBytes()
	{
		if ( mNDEF != null ) {
			return MAX_NDEF_COMMAND_INPUT_BYTE_COUNT;
		} else {
			return super.getMaxCommandInputBytes();
		}
	}
	
	/**
	 * Same connect-and-close probe as the base class, but on the Ndef handle. Any IOException
	 * reports the tag as absent.
	 */
	protected boolean doTagPresent()
	{
		if ( mNDEF != null ) {
			if ( isCommandInProgress() ) {
				return true; 
			} else { 
				try {
					if ( !mNDEF.isConnected() ) {
						mNDEF.connect();
					}
					boolean is_connected = mNDEF.isConnected(); 
					if ( is_connected ) {
						mNDEF.close();
					}
					return is_connected;
					
				} catch ( IOException ioe ) {
					try {
						if ( mNDEF.isConnected() ) {
							mNDEF.close();
						}
					} catch ( IOException e ) {
						
					}
					return false;
				}
			}
		} else {
			return super.doTagPresent();
		}
	}
	
	/**
	 * Because doTagCommand(msg) passes this value, the NDEF branch of transceive is taken.
	 */
	public NFC_TYPE getNfcSetType()
	{
		return NFC_TYPE.NDEF;
	}
}

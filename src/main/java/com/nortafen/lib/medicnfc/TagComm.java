/*
 * Talks to an Android NFC tag over IsoDep and reads multi-packet messages from it. setTag stores
 * the tag and runs initialize, which obtains the IsoDep handle, its default timeout and historical
 * bytes, and derives two IDs; commands only work after that succeeds. doTagCommand runs one
 * command with retries under a lock shared by all instances, and transceive frames it with six
 * zero bytes and the eight challenge-response bytes, then connects, exchanges and closes.
 * getMessage first fetches a manifest, then requests each needed packet, then assembles the
 * message, and the assembler feeds new challenge-response bytes back for later frames.
 */
package com.nortafen.lib.medicnfc;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import com.nortafen.lib.medicnfc.exception.IOTagCommException;
import com.nortafen.lib.medicnfc.exception.IncompatibleInputBytesException;
import com.nortafen.lib.medicnfc.exception.IncompatibleTechTagCommException;
import com.nortafen.lib.medicnfc.exception.UnknownTagCommException;

import imc.tag.MessageLogging;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class TagComm
{
	/**
	 * transceive adds a 14-byte header, so a frame is at most 239 + 14 = 253 bytes.
	 */
	private static final int MAX_ISODEP_COMMAND_INPUT_BYTE_COUNT = 239;
	
	public static final int MAX_COMMAND_RETRY_COUNT = 3;
	
	// Retry period for re-sending pending requests to a Tag in millisecond. 
	private static final int RETRY_PERIOD = 600; 
	
	/**
	 * Static and fair, so command attempts and presence probes from every TagComm instance are
	 * serialized, and waiting threads acquire the lock in arrival order.
	 */
	private static final ReentrantLock mInterfaceLock = new ReentrantLock( true );	
	
	/**
	 * True for the whole of doTagCommand, including the sleeps between retries. While it is set,
	 * doTagPresent reports the tag as present without probing it.
	 */
	private boolean mCommandInProgress;
	
	protected Tag mTag;
	private IsoDep mTagInterface;
	
	private byte[] mHistoricalBytes;

	private int mDFTTimeout;
	
	private String mIMCTagID;
	
	private String mTagID;
	
	private byte[] mTagChallengeResponseBytes;	
	
	public interface MessageListner
	{
		public boolean isCancelled();
		public void commProgressUpdateNotifyer( String message_id, int packet_number, int total_number_of_packets );
	}
	
	/**
	 * Leaves mTagChallengeResponseBytes and mCommandInProgress as they are.
	 */
	public void clear()
	{
		mTag = null;
		mTagInterface = null;

		mHistoricalBytes = null; 
		mDFTTimeout = 0;
		mIMCTagID = null;
		mTagID = null;
	}
	
	protected boolean isCommandInProgress()
	{
		return mCommandInProgress;
	}
	
	public final void setTag( Tag tag ) throws IncompatibleTechTagCommException
	{
		if ( tag == null )
		{
			NullPointerException npe = new NullPointerException();
			MessageLogging.logException( npe );
			throw npe;
		}

		// Reset to eight zeros for each new tag. transceive copies exactly eight bytes from this
		// array into every frame.
		mTagChallengeResponseBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		
		mTag = tag;
		// initialize returns false when the tag has no IsoDep technology or reports no historical
		// bytes.
		if ( !initialize() )
		{
			IncompatibleTechTagCommException e = new IncompatibleTechTagCommException( "" );
			MessageLogging.logException( e );
			throw e;
		} 		
		return;
	}
	
	protected boolean initialize()
	{
		boolean is_ok = false;
		
		mDFTTimeout = 0;
		
		mTagInterface = null;
		if ( mTag != null ) {			
			mTagInterface = IsoDep.get( mTag );
			if ( mTagInterface != null ) {
				
				// Captured so that doTagCommand can restore it for messages that carry no timeout
				// of their own.
				mDFTTimeout = mTagInterface.getTimeout();
				
				mHistoricalBytes = mTagInterface.getHistoricalBytes();
				if ( mHistoricalBytes != null ) {
					initNfcAIsoDep();
					is_ok = true;
				}				
			}
		} 
		
		return is_ok;
	}
	
	private void initNfcAIsoDep()
	{
		// Folds the tag ID bytes big-endian into a long; the bytes {0x04, 0xA1} give 0x04A1, which
		// %X prints as "4A1", with no leading zeros.
		byte[] tagID = mTag.getId();
		long tagId = 0;
		for ( int i = 0; i < tagID.length; i++ ) 
		{
			tagId |= ( ( ( long ) ( tagID[ i ] & 0xFF ) ) << ( ( ( int ) ( tagID.length - 1 - i ) ) * 8 ) );
		}				
		
		mTagID = String.format( "%X", tagId );
		
		if ( mTagInterface != null && mHistoricalBytes != null 
				&& mHistoricalBytes.length >= 6 ) {

			// The first six historical bytes become a 48-bit big-endian value stored as a decimal
			// string; the bytes 00 00 00 00 01 00 give "256". With fewer than six bytes the ID is
			// null.
			tagId = ( ( ( ( long ) ( mHistoricalBytes[ 0 ] & 0xFF ) ) << 40 ) | 
					( ( ( long ) ( mHistoricalBytes[ 1 ] & 0xFF ) ) << 32 ) |  
					( ( ( long ) ( mHistoricalBytes[ 2 ] & 0xFF ) ) << 24 ) | 
					( ( ( long ) ( mHistoricalBytes[ 3 ] & 0xFF ) ) << 16 ) |
					( ( ( long ) ( mHistoricalBytes[ 4 ] & 0xFF ) ) << 8 ) | 
					( ( ( long ) ( mHistoricalBytes[ 5 ] & 0xFF ) ) ) );
			
			mIMCTagID = Long.valueOf( tagId ).toString();	
		} else {
			mIMCTagID = null;
		}
		return; 
	}
	
	protected void doTagCommand( IMCNFCMessage msg )
	{
		// Uses the channel type reported by the instance, so a subclass overriding getNfcSetType
		// changes which transceive path is taken.
		doTagCommand( msg, getNfcSetType(), MAX_COMMAND_RETRY_COUNT );
		return; 
	}
	
	private final void doTagCommand( IMCNFCMessage msg, final NFC_TYPE nfc_set_type, final int retry_count )
	{
		// Oversized commands fail before the lock is taken and are not retried. A null message
		// passes here and is rejected by transceive as an IncompatibleInputBytesException.
		if ( msg.getMessage() != null && msg.getMessage().length > getMaxCommandInputBytes() ) {
			MessageLogging.logException( new IncompatibleInputBytesException( String.format( "maximum command input bytes permitted: %d. command input byte: %d. ", 
					getMaxCommandInputBytes(), msg.getMessage().length ) ) );
			msg.setError( ErrorCode.INPUT_OVERFLOW_ERROR );			
			return;
		}
		
		try {
			// iretry is checked only after a failed attempt and its sleep, and the loop stops once
			// iretry reaches retry_count. With 3, attempts run at iretry 0, 1, 2 and 3, which is
			// four attempts, each followed by a 600 ms sleep.
			for ( int iretry = 0;; iretry++ ) 
			{
				try {
					
					lock();
					// The lock covers a single attempt and is released before the sleep, so other
					// threads can reach the tag between retries.
					mCommandInProgress = true;
										
					try {
						
						/* configure timeout */
						if ( mTagInterface != null ) {							
							// A message-specific timeout wins. Otherwise the captured default is
							// restored, so a timeout set by an earlier message does not carry
							// over.
							if ( msg.isTimeoutValid() ) {
								mTagInterface.setTimeout( msg.getTimeout() );								
							} else if ( mDFTTimeout > 0 ) {							
								mTagInterface.setTimeout( mDFTTimeout );								
							}
						}						
						
						/* tag command */
						msg.process( transceive( msg.getMessage(), nfc_set_type ) );
						
						return; 
						
					} catch ( IncompatibleTechTagCommException e ) {
						MessageLogging.logException( e );
						// Incompatible-tech and I/O failures fall through to the sleep and the
						// next attempt. An I/O failure sets no error code until the retries run
						// out.
						msg.setError( ErrorCode.INCOMPATIBLE_TECH ); // continue to retry
					} catch ( IOTagCommException e ) {
						MessageLogging.logException( e ); // continue to retry
					} catch ( IncompatibleInputBytesException e ) {
						MessageLogging.logException( e );
						msg.setError( ErrorCode.INPUT_OVERFLOW_ERROR );
						return;
					} catch ( Exception e ) {
						MessageLogging.logException( new UnknownTagCommException( "failure NFC tag communication", e ) );	
						msg.setError( ErrorCode.UNKNOWN_ERROR );
						return;
					}
					
				} finally {
					unlock();						
				}
				
				/* sleep a while */
				try {
					Thread.sleep( RETRY_PERIOD );
				} catch ( InterruptedException e ) {			
					// The interrupt is logged and restored, and the command ends without further retries.
					MessageLogging.logException( e );
					Thread.currentThread().interrupt();
					msg.setError( ErrorCode.CANCELED );
					return;
				}
				
				/* count retry */
				if ( iretry >= retry_count ) {						
					break;
				}					
			}
			
			// Reached only when every attempt has failed with a retryable exception.
			msg.setError( ErrorCode.TAG_COMMUNICATION_RETRY_FAILED ); 
			return;
			
		} finally {
			mCommandInProgress = false;
		}
				
	}
	
	protected IMCNFCResults transceive( byte[] cmd_bytes, NFC_TYPE nfc_type ) 
			throws IOTagCommException, IncompatibleTechTagCommException, IncompatibleInputBytesException
	{
		if ( mTagInterface == null ) {			
			IncompatibleTechTagCommException e = new IncompatibleTechTagCommException( "" );
			MessageLogging.logException( e );
			throw e;
		} else if ( cmd_bytes == null ) {
			IncompatibleInputBytesException e = new IncompatibleInputBytesException( "(IsoDep comm) command bytes is null" );
			MessageLogging.logException( e );
			throw e;
		} else if ( cmd_bytes.length <= 0 ) {
			IncompatibleInputBytesException e = new IncompatibleInputBytesException( "no command bytes to send." );
			MessageLogging.logException( e );
			throw e;
		}
		
		// A 10-byte command gives a 24-byte frame: bytes 0 to 5 are zero, 6 to 13 are the
		// challenge-response bytes, and 14 to 23 are the command.
		byte[] all_cmd_bytes = new byte[ 6 + 8 + cmd_bytes.length ];

		all_cmd_bytes[ 0 ] = 0;
		all_cmd_bytes[ 1 ] = 0;
		all_cmd_bytes[ 2 ] = 0;
		all_cmd_bytes[ 3 ] = 0;
		all_cmd_bytes[ 4 ] = 0;
		all_cmd_bytes[ 5 ] = 0;			
		
		all_cmd_bytes[ 6 ] = mTagChallengeResponseBytes[ 0 ]; 
		all_cmd_bytes[ 7 ] = mTagChallengeResponseBytes[ 1 ]; 
		all_cmd_bytes[ 8 ] = mTagChallengeResponseBytes[ 2 ]; 
		all_cmd_bytes[ 9 ] = mTagChallengeResponseBytes[ 3 ]; 
		all_cmd_bytes[ 10 ] = mTagChallengeResponseBytes[ 4 ]; 
		all_cmd_bytes[ 11 ] = mTagChallengeResponseBytes[ 5 ]; 
		all_cmd_bytes[ 12 ] = mTagChallengeResponseBytes[ 6 ]; 
		all_cmd_bytes[ 13 ] = mTagChallengeResponseBytes[ 7 ];
		
		System.arraycopy( cmd_bytes, 0, all_cmd_bytes, 14, cmd_bytes.length );
		
		try {
			// Each exchange opens its own connection and the finally block closes it, so no
			// connection is held between commands.
			if ( !mTagInterface.isConnected() ) {
				mTagInterface.connect();
			}
			
			byte[] tag_res = mTagInterface.transceive( all_cmd_bytes );
			
			IMCNFCResultsIsoDep res = new IMCNFCResultsIsoDep( tag_res );
			
			return res; 
			
		} catch ( TagLostException tagle ) {
			IOTagCommException e = new IOTagCommException( "IsoDep - TagLostException" );
			throw e;			
		} catch ( IOException ioe ) {			
			IOTagCommException e = new IOTagCommException( "IsoDep - IOException" );
			throw e;
		} finally {
			// An exception thrown while closing replaces the result or any exception already
			// leaving the try block.
			try {

				if ( mTagInterface.isConnected() ) {
					mTagInterface.close();
				} 
				
			} catch ( TagLostException tagle ) {
				IOTagCommException e = new IOTagCommException( "IsoDep - TagLostException" );
				throw e;			
			} catch ( IOException ioe ) {			
				IOTagCommException e = new IOTagCommException( "IsoDep - IOException" );
				throw e;
			}			
		}
	}
	
	/**
	 * Requests the full message rather than only the manifest.
	 */
	public IMCNFCGetTagMessage getMessage( MessageListner listner )
	{
		return getMessage( listner, false ); 
	}
	
	/**
	 * Fetches only the manifest, without progress callbacks or cancellation.
	 */
	protected IMCIsoDepGetTagMessageAssembler getManifest()
	{
		return getMessage( null, true ); 
	}
	
	public IMCIsoDepGetTagMessageAssembler getMessage( MessageListner listner, boolean get_manifest )
	{
		// The override stores the challenge-response bytes on this TagComm, so every later
		// transceive frame for the tag carries them.
		IMCIsoDepGetTagMessageAssembler msg_asmbler = new IMCIsoDepGetTagMessageAssembler( get_manifest ) {

			@Override
			protected void setTagChallengeResponseBytes(
					byte[] tagChallengeResponseBytes ) {
				
				TagComm.this.mTagChallengeResponseBytes = tagChallengeResponseBytes;
				return;
			}
			
		};
		
		String ecmid = "";
		int total_packet_count = 0;
		
		while ( !msg_asmbler.isFinalized() ) 
		{
			// Cancellation is checked once per loop pass, before any tag command, and ends the
			// loop through the error check below.
			if ( listner != null && listner.isCancelled() ) {
				msg_asmbler.setError( ErrorCode.CANCELED );				
			} 
			
			if ( msg_asmbler.isError() )
			{
				return msg_asmbler;
			}
			
			// First get the message header.
			if ( msg_asmbler.isNewManifestRequired() ) 
			{				
				doTagCommand( msg_asmbler );
				// A manifest-only request ends as soon as the header command has run.
				if ( msg_asmbler.isError() || msg_asmbler.isGetManifest() ) 
				{
					return msg_asmbler;					
				} else if ( !msg_asmbler.isNewManifestRequired() ) {
					ecmid = msg_asmbler.getTagMessageManifest().getECMID();
					total_packet_count = msg_asmbler.getTagMessageManifest().getPacketCount();
				} else {
					ecmid = "";
					total_packet_count = 0;
				}
				
				if ( listner != null ) {
					// Reports packet 0 of the total once the header is known. When the manifest is
					// still needed, it reports an empty ID and a count of zero.
					listner.commProgressUpdateNotifyer( ecmid, 0, total_packet_count );
				}
				
				continue;
				
			} else {
				
				// A negative number means no packet is outstanding.
				int one_needed_packet_number = msg_asmbler.getOneNeededPacketNumber();
				
				if ( one_needed_packet_number >= 0 ) {
					final IMCIsoDepGetTagMessagePacket one_mtm_packet = new IMCIsoDepGetTagMessagePacket( one_needed_packet_number );
					
					doTagCommand( one_mtm_packet );
					
					// The packet is added whatever the outcome of its command.
					msg_asmbler.addPacket( one_mtm_packet );
					
					continue; 				
					
				} else {
					
					// Otherwise assemble the message
					if ( !msg_asmbler.isError() )
					{						
						// Assembly here happens only when the error code equals
						// COMPLETE_MESSAGE_MANAGER_EXCEPTION. In every other case the assembler is
						// returned as it is.
						if ( msg_asmbler.getErrorCode() == ErrorCode.COMPLETE_MESSAGE_MANAGER_EXCEPTION ) {
							
							msg_asmbler.assembleMessage();
						}
					} else {
						msg_asmbler.setError( ErrorCode.PACKET_NUMBER_FAILURE );
					}
					
					return msg_asmbler;
					
				} 

			}
			
		}
		
		// Reached only when the assembler reports itself finalized.
		msg_asmbler.assembleMessage();
		
		return msg_asmbler;
	}
		
	private final void lock()
	{
		mInterfaceLock.lock();
	}
	
	private final void unlock()
	{
		mInterfaceLock.unlock();
	}	
	
	/**
	 * The probe waits for any running command attempt to release the lock. The lock is reentrant,
	 * so a thread that already holds it can call this method.
	 */
	public final boolean isTagPresent()
	{
		lock();
		try {
			return doTagPresent(); 
		} finally {
			unlock();
		}
	}
	
	/**
	 * Probes by connecting and closing again. If connecting throws an IOException, the result is
	 * whatever isConnected reports after the failure, and the connection is closed if it is open.
	 */
	protected boolean doTagPresent()
	{
		if ( mTagInterface == null ) {
			return false;
		} else if ( isCommandInProgress() ) {
			return true; 
		} else {
			try {
			
				if ( !mTagInterface.isConnected() ) {
					mTagInterface.connect();
				}
				boolean is_connected = mTagInterface.isConnected(); 
				if ( is_connected ) {
					mTagInterface.close();
				}
				
				return is_connected;
				
			} catch ( IOException ioe ) {
				boolean is_connected = false;
				try {
					is_connected = mTagInterface.isConnected(); 
					if ( is_connected ) {
						mTagInterface.close();
					}
				} catch ( IOException e ) {
					
				}
				return is_connected;
			}
		}
	}
	
	public NFC_TYPE getNfcSetType()
	{
		return NFC_TYPE.IsoDep;
	}
	
	/**
	 * TagCommNDEF overrides this to allow a larger limit when NDEF is available.
	 */
	protected int getMaxCommandInputBytes()
	{
		return MAX_ISODEP_COMMAND_INPUT_BYTE_COUNT;
	}
}

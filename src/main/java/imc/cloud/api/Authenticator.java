package imc.cloud.api;

import imc.tag.MessageLogging;

import java.io.BufferedReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
* The Authenticator class handles credentialing of transaction and provides authentication header functionality.
* 
*/
public class Authenticator implements Serializable
{
	/**
	 * Changing this value makes previously serialized Authenticator instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The Constant DEFAULT_ENCODING.
	 */
	private static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * The Constant ALGORITHM.
	 */
	protected static final String ALGORITHM = "HMAC-SHA-256";
	
	/**
	 * The Constant ALGORITHM_LOOKUP_NAME.
	 */
	protected static final String ALGORITHM_LOOKUP_NAME = "HmacSHA256";
	
	/**
	 * The Constant HOST_HEADER.
	 */
	protected static final String HOST_HEADER = "host";
	
	/**
	 * The Constant IMC_DATE_HEADER.
	 */
	protected static final String IMC_DATE_HEADER = "x-imc-date";
	
	/**
	 * The Constant AUTHORIZATION_HEADER.
	 */
	protected static final String AUTHORIZATION_HEADER = "authorization"; 
	
	/**
	 * The Constant NL.
	 */
	protected static final String NL = "\n";

	/**
	 * The Constant IMCAUTH1_ID.
	 */
	protected static final String IMCAUTH1_ID = "IMCAuth1ID";
	
	/**
	 * The Constant IMCAUTH1_SIGNED_HEADERS.
	 */
	protected static final String IMCAUTH1_SIGNED_HEADERS = "IMCAuth1SignedHeaders";
	
	/**
	 * The Constant IMCAUTH1_SIGNATURE.
	 */
	protected static final String IMCAUTH1_SIGNATURE = "IMCAuth1Signature";

	/**
	 * The Constant AUTHENTICATION_SCHEME.
	 */
	protected static final String AUTHENTICATION_SCHEME = "IMCAuth1"; 
	
	/** The Constant ID_TERMINATOR. */
	protected static final String ID_TERMINATOR = "IMCAuth1_request";
	
	/** The Constant DATE_FORMAT. */
	protected static final String DATE_FORMAT = "yyyyMMdd";
	
	/** The Constant TIME_ZONE. */
	protected static final String TIME_ZONE = "UTC";
	
	/** The Constant TIMESTAMP_FORMAT. */
	protected static final String TIMESTAMP_FORMAT = "yyyyMMdd'T'HHmmss'Z'";

	/**
	 * API ID.
	 */
	private BigInteger mAPIID;
	
	/**
	 * Security key.
	 */
	private BigInteger mSecretKey;	

	/**
	 * The Authenticator constructor.
	 * 
	 * @param apiid The API ID.
	 * @param key The security key to use to secure the HTTP request.
	 */
	public Authenticator( BigInteger apiid, BigInteger key )
	{	
		// Both values are stored as given; a null ID or key only fails later, when a header is
		// generated.
		mAPIID = apiid;
		mSecretKey = key;
	}
	
/**
 * <p>
 * The APIID as <code>BigInteger</code>.
 * </p>
 * 
 * @return the APIID
 */
public BigInteger getAPIID()
{
	return mAPIID;
}

/**
 * <p>
 * Returns the secret key as BigInteger.
 * </p>
 * 
 * @return the secretKey
 */
public BigInteger getSecretKey()
{
	return mSecretKey;
}

	/**
	 * <p>
	 * Returns the secret key as 32 bytes, left-padded with zeros.
	 * </p>
	 * 
	 * @return the secretKey
	 */
	public byte[] getSecretKey32Bytes() 
	{
		// toString(16) gives lowercase hex without leading zeros. A key of 0xABC becomes "abc",
		// which the loop pads with 61 zeros and decodes to 32 bytes ending 0x0a, 0xbc.
		String keyToUse = mSecretKey.toString(16);
		String leadingZeros = "";
		int requiredLength = 64;
		
		for ( int i=0; i< requiredLength - keyToUse.length(); i++ )
		{
			leadingZeros += "0";
		}
		
		keyToUse = leadingZeros + keyToUse;
		
		// A key wider than 256 bits gives more than 64 digits, and only the first 64 (the
		// high-order ones) are kept.
		keyToUse = keyToUse.substring( 0, 64 );
		return parseHexBinary( keyToUse);
	}	
	
	
	/**
	 * Parses a hex string into a byte array.
	 * 
	 * @param hex The hex string.
	 * 
	 * @return The byte-array. 
	 */
	private byte[] parseHexBinary( String hex ) 
	{
		String lexicalXSHexBinary = hex;
	    // get length
	    int len = lexicalXSHexBinary.length();
	    // Each output byte needs two digits, so odd lengths are rejected before decoding.
	    if ((len & 0x01) != 0) 
	    {
	        throw new IllegalArgumentException("hexBinary needs to be even-length: " + lexicalXSHexBinary);
	    }
	 // decode
	    byte[] out = new byte[len >> 1];
	        
	    for (int i = 0, j = 0; j < len; i++) 
	    {
	    	int h = hexToBin(lexicalXSHexBinary.charAt(j++));
	    	int l = hexToBin(lexicalXSHexBinary.charAt(j++));
	        if ((h == -1) || (l == -1)) 
	        {
	            throw new IllegalArgumentException("contains illegal character for hexBinary: " + lexicalXSHexBinary);
	        }
	        // h*16+l lies in 0..255, and the cast wraps values above 127, so "ff" becomes -1.
	        out[i] = (byte)((h*16) + l);
	    }

	    return out;
	}	

	/**
	 * Create a "pair" string.
	 * 
	 * @param start The left side of the string.
	 * @param end The right side of the string.
	 * @return The final string "pair".
	 */
	protected static String createNameValuePair(String start, String end)
	{
		return start + "=" + end; 
	}

	/**
	 * Create an authentication signature.
	 * 
	 * @param data String to sign.
	 * @param key Encryption key. 
	 * @param algorithm Algorithm to use for signing.
	 * @return Resulting signature.
	 * 
	 * @throws UnsupportedEncodingException No such encoding.
	 * @throws InvalidKeyException Invalid security key.
	 * @throws NoSuchAlgorithmException Invalid algorithm name.
	 */
	protected byte[] sign(String data, byte[] key, String algorithm) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException
	{
		return this.sign( data.getBytes( DEFAULT_ENCODING ), key, algorithm );
	}

	/**
	 * Create an authentication signature.
	 * 
	 * @param data byte array to sign.
	 * @param key Encryption key. 
	 * @param algorithm Algorithm to use for signing.
	 * @return Resulting signature.
	 * 
	 * @throws InvalidKeyException Invalid security key.
	 * @throws NoSuchAlgorithmException Invalid algorithm name.
	 */
	protected byte[] sign(byte[] data, byte[] key, String algorithm) throws NoSuchAlgorithmException, InvalidKeyException
	{
		// A new Mac is created and initialized on every call, so signatures share no MAC state.
		Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec(key, algorithm));
		return mac.doFinal(data);
	}

	/**
	 * Convert string to UTF8 bytes.
	 * 
	 * @param string String to convert to UTF8 byte array.
	 * @return Resulting byte array.
	 * 
	 * @throws UnsupportedEncodingException Encoding type is not supported.
	 */
	protected byte[] toUtf8Bytes(String string) throws UnsupportedEncodingException
	{
		// Null passes through as null instead of throwing.
		if (string == null)
		{
			return null;
		}

		return string.getBytes(DEFAULT_ENCODING);
	}

	/**
	 * Convert a URI path to a canonical encoded form-url string.
	 * 
	 * @param resourcePath Url to canonicalize.
	 * @return Encoded url string.
	 */
	protected String canonicalizeResourcePath(String resourcePath)
	{
		if (resourcePath == null || resourcePath.length() == 0)
		{
			return "/";
		}

		return this.encodeUrl(resourcePath, true, true);
	}

	/**
	 * Creates an encoded form-url string.
	 * 
	 * @param value Source string.
	 * @param hasParms Not used.
	 * @param forSigning Not used.
	 * @return Resulting form-url string.
	 */
	protected String encodeUrl(String value, boolean hasParms, boolean forSigning)
	{
		// Absent or empty input yields an empty string. A URI with no query therefore gives an
		// empty line in the canonical request.
		if (value == null || value.equals("") )
		{
			return "";
		}
		
		String encoded = null;
		try
		{
			encoded = URLEncoder.encode(value, DEFAULT_ENCODING);
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new IllegalStateException("Unable to UTF-8 encode url string component [" + value + "]", uee);
		}

		StringBuilder buf = new StringBuilder(encoded.length());

		encoded = encoded		 
			 .replace("+", "%20")
			 .replace("*", "%2A")
			 .replace("%7E", "~")
			 .replace("%2F", "/");

		buf.append(encoded);

		return buf.toString();
	}

	/**
	* Utility function for testing default ports.
	*/
	public static boolean isDefaultPort( URI uri )
	{
		String schemeLower = uri.getScheme().toLowerCase();
		int port = uri.getPort();
		// getPort() is -1 when no port is given, so that case counts as default. The scheme must
		// be non-null or toLowerCase throws.
		return( ( port <= 0 ) || ( port == 80 && schemeLower.equals( "http" ) ) || ( port == 443 && schemeLower.equals( "https" ) ) );
	}

	/**
	* Utility function for testing default ports.
	*/
	public static boolean isDefaultPort( URL url )
	{
		String schemeLower = url.getProtocol().toLowerCase();
		int port = url.getPort();
		// Same rule as the URI overload, with the URL protocol as the scheme.
		return( ( port <= 0 ) || ( port == 80 && schemeLower.equals( "http" ) ) || ( port == 443 && schemeLower.equals( "https" ) ) );
	}

	/**
	 * Creates a Hex-Binary string from a byte array.
	 * 
	 * @param bytes Source byte array to convert to Hex string.
	 * @return Resulting string.
	 */
	protected String toHex(byte[] bytes)
	{
		if (bytes == null)
		{
			return null;
		}

		StringBuilder buf = new StringBuilder(bytes.length * 2);

		for (int i = 0; i < bytes.length; i++)
		{
			// toHexString widens the byte to int: 0..15 give one digit, 16..127 give two, and
			// negatives give eight. So 5 gives "5", padded to "05", and -1 gives "ffffffff", cut
			// to "ff".
			String hex = Integer.toHexString(bytes[i]);			
			if (hex.length() == 1)
			{
				buf.append("0");
			}
			
			// Negative bytes are sign-extended to 8 hex digits; keep the last two
			if ( hex.length() == 8 )
			{
				hex = hex.substring( 6 );
			}
			
			buf.append(hex);
		}

		return buf.toString().toLowerCase( Locale.getDefault() );
	}

	/**
	 * Create a hash using the SHA-256 algorithm.
	 * 
	 * @param textToHash The text we are to hash.
	 * @return The hash, or null on failure.
	 */
	protected byte[] hash(String textToHash)
	{
		if (textToHash == null)
		{
			return null;
		}
		
		try 
		{
			// Any failure is reported as null, so callers must check.
			MessageDigest digest = MessageDigest.getInstance("SHA-256");		
			digest.update(textToHash.getBytes(DEFAULT_ENCODING));
			return digest.digest();
		}
		catch( Exception e )
		{
			return null;
		}		
	}

	/**
	 * Extract the signed headers from the "authorization" header.
	 * 
	 * @param authHeader The value of the HTTP "authorization" header. 
	 * @return Array of headers in the authorization header. 
	 */
	private String[] getSignedHeaders( String authHeader )
	{
		// Expects the layout built by generateAuthHeader: ", " separates three parts, and the
		// second is "IMCAuth1SignedHeaders=a;b". Other input throws
		// ArrayIndexOutOfBoundsException.
		String[] elements = authHeader.split(", ");
		String sig = elements[1];		
		String[] fields = sig.split("=");
		String[] signedHeaders = fields[1].split(";");
		return signedHeaders;
	}

	/**
	 * Extracts the ID elements from the Authorization header string.
	 * 
	 * @param authHeader The value of the HTTP "authorization" header.
	 * @return The Authentication ID.
	 */
	private AuthenticationID getAuthenticationID( String authHeader )
	{
		String[] elements = authHeader.split(", ");		
		// The first part is "IMCAuth1 IMCAuth1ID=<apiid>/<date>/<nonce>/IMCAuth1_request", so
		// dates[0] still carries the "IMCAuth1ID=" prefix. Only the date and nonce are read from
		// the result.
		String sig = elements[0].split(" ")[1];				
		String[] dates = sig.split("/");
		AuthenticationID authenticationID = new AuthenticationID( dates[0], dates[1], dates[2], dates[3] );		
		return authenticationID;	
	}

	/**
	 * Validates that a provided header signature is correct for a given connection.
	 * 
	 * @param connection Information of what was signed.
	 * @param contentBody This is the body of the server message (used for PUT),  the stream is not altered.
	 * @return Is the signature authentic; true/false.
	 */
	public boolean isDigestAuthentic( URLConnection connection, String contentBody )
	{
		// A null body is hashed as an empty string, as in insertAuthorizationHeaders, so both
		// sides sign the same body hash.
		if( contentBody == null )
		{
			contentBody = "";
		}
		
		String authHeader = connection.getHeaderField( AUTHORIZATION_HEADER );
		if( authHeader == null )
		{
			return false;
		}
		
		String timestamp = connection.getHeaderField( IMC_DATE_HEADER );			
 		// Header names come from the received header, and values are read back from this
 		// connection. A missing value is signed as the text "null".
 		String[] signedHeaders;
 		AuthenticationID authID;
 		try
 		{
 			signedHeaders = getSignedHeaders( authHeader );
 			authID = this.getAuthenticationID( authHeader );
 		}
 		catch( ArrayIndexOutOfBoundsException e )
 		{
 			return false;
 		}
 		Map<String,String> requestProperties = new HashMap<String,String>();
 		for( int i = 0; i < signedHeaders.length; i++ )
 		{
 			requestProperties.put( signedHeaders[i], connection.getHeaderField( signedHeaders[i] ) );
 		}
 		URI uri = null;
 		try 
 		{
			uri = connection.getURL().toURI();
		} 
 		catch (URISyntaxException e) 
 		{			
			e.printStackTrace();
			return false;
		}
 		
 		String correctHeader = null;
 		// HttpsURLConnection extends HttpURLConnection, so the second branch would also match it.
 		// Any other connection type leaves correctHeader null and the check returns false.
 		if (connection instanceof HttpsURLConnection) 
 		{
 		    correctHeader = generateAuthHeader( uri, ((HttpsURLConnection) connection).getRequestMethod(), requestProperties, contentBody, timestamp, authID.getDataStamp(), authID.getNonce() );
 		}
 		else if (connection instanceof HttpURLConnection) 
 		{
 		    correctHeader = generateAuthHeader( uri, ((HttpURLConnection) connection).getRequestMethod(), requestProperties, contentBody, timestamp, authID.getDataStamp(), authID.getNonce() );
 		}
 		
 		//Do we have an authentication header?
 		if( correctHeader == null )
 		{
 			return false;
 		}
 		
 		// Compare the inputHeader with the one we generate.
 		return authHeader.equals( correctHeader );
	}
	
	/**
	 * Insert the authorization and IMC date headers to this connection.
	 * 
	 * @param connection Information of what was signed.
	 * @param contentBody This is the body of the server message (used for PUT),  the stream is not altered.
	 * @return True if we were able to sign the host.
	 */
	public boolean insertAuthorizationHeaders( URLConnection connection, String contentBody )
	{
		URL url = connection.getURL();
 		// A fresh nonce per call enters both the credential scope and the key derivation, so each
 		// request gets its own signing key.
 		String nonce = UUID.randomUUID().toString();
 		
		if( contentBody == null )
		{
			contentBody = "";
		}
		
		//We need date today in 2 formats.
		DateTime now = DateTime.now( DateTimeZone.UTC );		
		// Both stamps come from one UTC instant, so the date in the scope always agrees with the
		// timestamp, even across midnight.
		String timestamp = now.toString( "yyyyMMdd'T'HHmmss'Z'" );
		String dataStamp = now.toString( "yyyyMMdd" );
		
		// Add imc-date field
		connection.setRequestProperty( IMC_DATE_HEADER, timestamp );
		
		// Add the host field
		String hostHeader = url.getHost();
		// Non-default ports stay in the host value, e.g. "h:8443". Port 80 on http and 443 on
		// https are left out.
		if ( !isDefaultPort( url )) 
		{
			hostHeader += ":" + url.getPort();
		}
		connection.setRequestProperty( HOST_HEADER, hostHeader );
 		 		
 		String authHeader = null;
 		
		Map<String, String> httpHeaders = new HashMap<String, String>();
 		
		 // Date and host must already be set here so they are among the signed headers.
		 // Authorization is added only after signing, so it is never signed itself. Setting or
		 // reading request properties after connecting throws IllegalStateException.
		 Map<String, List<String>> headersSrc = connection.getRequestProperties();
 		
 		Iterator<Entry<String, List<String>>> it = headersSrc.entrySet().iterator();
		while (it.hasNext()) 
		{
			Map.Entry<String, List<String>> pairs = (Map.Entry<String, List<String>>) it.next();
			String key = pairs.getKey();
			List<String> values = pairs.getValue();
			
			Iterator<String> it2 = values.iterator();
			while( it2.hasNext() )
			{
				String value = it2.next();
				// If a header has several values, put overwrites, so only the last one is signed.
				httpHeaders.put( key, value );
			}
		}    

		try 
 		{
 		 		
			if (connection instanceof HttpsURLConnection) 
			{
			    authHeader = generateAuthHeader( url.toURI(), ((HttpsURLConnection) connection).getRequestMethod(), httpHeaders, contentBody, timestamp, dataStamp, nonce );
			}
			else if (connection instanceof HttpURLConnection) 
			{
			    authHeader = generateAuthHeader( url.toURI(), ((HttpURLConnection) connection).getRequestMethod(), httpHeaders, contentBody, timestamp, dataStamp, nonce );
			}
 		} 
 		catch (URISyntaxException e) 
 		{			
			// On this path the date and host headers remain on the connection, but no
			// authorization header is added.
			e.printStackTrace();
		}	
 		
 		//Do we have an authentication header?
 		if( authHeader == null )
 		{
 			return false;
 		}
 		
		connection.setRequestProperty( AUTHORIZATION_HEADER, authHeader );
 		
 		return true;
	}
	
	/**
	 * Interface that exposes HttpRequestBase data in a standardized fashion and also handles signing.
	 */
	interface HttpRequestBaseWraperInterface
	{
		/**
		 * Generate the signed authentication header.
		 * 
		 * @return String of the complete authorization header.
		 */
		public String generateAuthHeader();

		/**
		 * Set the HTTP header field data.
		 * 
		 * @param fieldName HTTP header field name.
		 * @param value Value to insert.
		 */
		public void setHeader(String fieldName, String value);

		/**
		 * Gets the request body for the message.
		 * 
		 * @return Buffered reader for the body.
		 */
		public BufferedReader getBufferedReader();

		/**
		 * Gets the HTTP method to use for this connection.
		 * 
		 * @return The HTTP method.
		 */
		public String getMethod();
		
		/**
		 * Get the URI information associated with the connection.
		 * 
		 * @return Returns the URI information.
		 */
		public URI getURI();
	}
	
	/**
	 * Generate the IMCAuth1 authorization header.
	 * 
	 * @param uri The request URI.
	 * @param method The HTTP method.
	 * @param httpHeaders The headers to sign.
	 * @param contentBody The message body.
	 * @param timestamp The request timestamp.
	 * @param dataStamp The request date.
	 * @param nonce The request nonce.
	 * 
	 * @return The authorization header, or null on failure.
	 */
	private String generateAuthHeader( URI uri, String method, Map<String,String> httpHeaders, String contentBody, String timestamp, String dataStamp, String nonce )
	{			
		// Build the canonical URI
 		String canonicalURI = this.canonicalizeResourcePath(uri.getPath());
		// Build the canonical query string
 		String canonicalQueryString = this.encodeUrl( uri.getQuery(), true, true );
		// Build the canonical headers
		String canonicalHeaders = this.canonicalizeHeadersString(httpHeaders);
		// Build the signed headers string
		String signedHeadersStr = this.getSignedHeadersString( httpHeaders );
		// Build the Hexhash of the message body
		String hexhash = this.toHex( this.hash( contentBody ) );
		
		//Build the canonical string
		String canonicalRequest = 
			method + NL + 
			canonicalURI + NL + 
			canonicalQueryString + NL + 
			canonicalHeaders + NL + 
			signedHeadersStr + NL +
			(hexhash == null ? "" : hexhash);
		
		// Build the credential scope
		String credentialScope = this.getAPIID().toString() + "/"
				+ dataStamp + "/" 
				+ nonce + "/"
				+ ID_TERMINATOR;
		
		// A null body hash only empties the last canonical line, but a null hash here aborts
		// signing.
		String hashedCanonicalRequest = this.toHex( this.hash( canonicalRequest ) );
		if( hashedCanonicalRequest == null )
		{
			return null;
		}
		
		// Build the string to sign
		String stringToSign = 
			ALGORITHM + NL + 
			timestamp + NL + 
			credentialScope + NL +
			hashedCanonicalRequest;	
		
		byte[] key = null;
		byte[] signedBytes = null;		
		try 
		{
			// The signing key comes from chained HMAC-SHA256: first "IMCAuth1" plus the secret in
			// decimal, then the date, the nonce and the terminator in turn. A verifier must derive
			// it identically. getSecretKey32Bytes plays no part here.
			key = this.toUtf8Bytes( AUTHENTICATION_SCHEME + getSecretKey().toString() );
			key = this.sign( dataStamp, key, ALGORITHM_LOOKUP_NAME );
			key = this.sign( nonce, key, ALGORITHM_LOOKUP_NAME );
			key = this.sign( ID_TERMINATOR, key, ALGORITHM_LOOKUP_NAME );
			signedBytes = this.sign( stringToSign, key, ALGORITHM_LOOKUP_NAME );
		}
		catch (Exception e) 
		{
			MessageLogging.logException( e );
			return null;
		}
		
		// HMAC-SHA256 gives 32 bytes, so the signature is 64 lowercase hex digits.
		String signature = this.toHex( signedBytes );
		
		// getSignedHeaders and getAuthenticationID split on the ", " separators and the single
		// space after the scheme. Changing this layout breaks verification.
		StringBuilder buf = new StringBuilder(AUTHENTICATION_SCHEME);
		buf.append(" " + createNameValuePair( IMCAUTH1_ID, credentialScope ));
		buf.append(", " + createNameValuePair( IMCAUTH1_SIGNED_HEADERS, signedHeadersStr) );
		buf.append(", " + createNameValuePair( IMCAUTH1_SIGNATURE, signature));
		
		return buf.toString();	

	}

	/**
	 * Creates the header string from the http headers.
	 * 
	 * @param httpHeaders The header map.
	 * @return String of the header with correct formatting.
	 */
	private String canonicalizeHeadersString(Map<String, String> httpHeaders)
	{
		List<String> headersToSign = new ArrayList<String>();
		
		HashMap<String, String> map = new HashMap<String, String>();
		for (Entry<String, String> entry : httpHeaders.entrySet()) 		
		{
			// Content-Length is excluded here and in getSignedHeadersString, and both lists must
			// match. Names are lowercased, so two keys differing only in case give two identical
			// lines with one value.
			if( !entry.getKey().toLowerCase().equals( "content-length" )) 
			{
				headersToSign.add(entry.getKey().toLowerCase());
				map.put( entry.getKey().toLowerCase(), entry.getValue() );
			}
		}
		
		Collections.sort(headersToSign, String.CASE_INSENSITIVE_ORDER);

		StringBuilder buf = new StringBuilder();
		for (String key : headersToSign) 
		{			
			// Each line ends in a newline, so the canonical request has an empty line before the
			// signed-header list, e.g. "host:h:8443\nx-imc-date:<timestamp>\n\n".
			buf.append(key).append(":").append(map.get(key)).append(NL);		
		}
		
		return buf.toString();
	}

	/**
	 * Return the http header fields as provided by the http header map.
	 * 
	 * @param httpHeaders All header information for the applicable HTTP header.
	 * @return The signed header string.
	 */
	private String getSignedHeadersString(Map<String, String> httpHeaders) 
	{
		List<String> headersToSign = new ArrayList<String>();
		for (String key : httpHeaders.keySet()) 
		{			
			if( key.toLowerCase().equals( "content-length" ) )
			{
				continue;
			}
			headersToSign.add(key);			
		}
		// Names are sorted case-insensitively and then lowercased, so {"X-imc-date","host"} gives
		// "host;x-imc-date", the same order canonicalizeHeadersString uses.
		Collections.sort(headersToSign, String.CASE_INSENSITIVE_ORDER);

		StringBuilder buf = new StringBuilder();
		for (String key : headersToSign) 
		{
			if (buf.length() > 0)
			{
				buf.append(";");
			}

			buf.append(key.toLowerCase());
		}

		return buf.toString();
	}

	/**
	 * Converts a Hex value to its correct binary representation.
	 * 
	 * @param ch Hex digit to convert.
	 * @return Its numeric value between 0 and 15, or -1 if ch is not a hex digit.
	 */
    private static int hexToBin(char ch) 
    {
        if('0' <= ch && ch <= '9' )
        {
        	return ch - '0';
        }
        
        if('A' <= ch && ch <= 'F')
        {
        	return ch - 'A' + 10;
        }
        
        if('a' <= ch && ch <= 'f')
        {
        	return ch - 'a' + 10;
        }
        
        return -1;
    }	
    
    /*
     * Internal helper class to hold metadata strings.
     */
	public class AuthenticationID
	{
		/**
		 * Holds the four "/"-separated parts of an IMCAuth1ID value. This is an inner class, so
		 * creating one needs an Authenticator instance.
		 */
		private String mDataStamp;
		private String mNonce;
		private String mTerminator;
		private String mAPIID;
		
		public AuthenticationID( String apiID, String dataStamp, String nonce, String terminator )
		{
			mAPIID = apiID;
			mDataStamp = dataStamp;
			mNonce = nonce;
			mTerminator = terminator;
		}
		public String getAPIID()
		{
			return mAPIID;
		}
		public String getDataStamp()
		{
			return mDataStamp;
		}
		public String getNonce()
		{
			return mNonce;
		}
		public String getTerminator()
		{
			return mTerminator;
		}
		public String toString()
		{
			 return String.format("%s/%s/%s/%s", mAPIID, mDataStamp, mNonce, mTerminator);
		}
	}

}

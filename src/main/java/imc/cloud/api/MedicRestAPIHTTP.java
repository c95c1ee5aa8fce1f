/*
 * Sends JSON requests to a REST cloud API over HttpURLConnection and turns the replies into
 * JSONObject results or CloudAPIException subclasses. There are two families of calls. sendGetJSON
 * and sendPostJSON take an Authenticator, which adds request headers, checks a digest on the reply
 * and supplies the AES key when bodies are deflated, encrypted and Base64 encoded. The _CG2
 * methods send plain JSON with a bearer token instead. Request bodies are built from maps by
 * getJsonObjectFromArgs and reply bodies are read by readStream; in the first family, replies are
 * decoded by their content-type and non-success replies go to handleAPIErrorToException. The three
 * _CG2 methods share one instance field that times how long 401 replies have persisted.
 */
package imc.cloud.api;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import imc.cloud.exceptions.APIVersionDeprecationException;
import imc.cloud.exceptions.AuthenticationChallengeException;
import imc.cloud.exceptions.AuthenticationRequestException;
import imc.cloud.exceptions.AuthenticationResponseException;
import imc.cloud.exceptions.AuthorizationRequestException;
import imc.cloud.exceptions.CloudAPIException;
import imc.cloud.exceptions.DeprecatedRequestException;
import imc.cloud.exceptions.EncodedAcceptCommunicationException;
import imc.cloud.exceptions.EncodedContentTypeCommunicationException;
import imc.cloud.exceptions.InternalDBIServerException;
import imc.cloud.exceptions.InternalDBIServerParamsException;
import imc.cloud.exceptions.InternalServerException;
import imc.cloud.exceptions.InternalServerRequestException;
import imc.cloud.exceptions.InvalidAuthenticationArgumentException;
import imc.cloud.exceptions.JSONResponseMalformedException;
import imc.cloud.exceptions.MessageNotAuthenticException;
import imc.cloud.exceptions.MissingArgumentException;
import imc.cloud.exceptions.MissingAuthenticationArgumentException;
import imc.cloud.exceptions.NetworkIOException;
import imc.cloud.exceptions.NoAPIPublicKeysRequestException;
import imc.cloud.exceptions.NotFound404RequestException;
import imc.cloud.exceptions.NotRegisteredException;
import imc.cloud.exceptions.PackageIDIntegrityException;
import imc.cloud.exceptions.PackageStudyIntegrityException;
import imc.cloud.exceptions.ProgrammaticAPIRequestException;
import imc.cloud.exceptions.RequestBodyDecodingException;
import imc.cloud.exceptions.ResponseBodyEncodingException;
import imc.cloud.exceptions.ResponseDecodingException;
import imc.cloud.exceptions.SubjectIDIntegrityException;
import imc.cloud.exceptions.UnauthorizedException;
import imc.cloud.exceptions.UnauthorizedPublicAPIMemberTypeException;
import imc.cloud.exceptions.UndefinedArgumentException;
import imc.cloud.exceptions.UnknownAPIIDRequestException;
import imc.cloud.exceptions.UnknownCloudException;
import imc.tag.MessageLogging;
import imc.tag.security.AESEncryption;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no connection between calls, since each request opens its own. The only instance state is
 * the 401 timestamp used by the _CG2 methods, so that timer only spans calls made on the same
 * instance.
 */
@SuppressWarnings({ "unused" })
public class MedicRestAPIHTTP implements Serializable {

  // Picks the body format. JSON sends plain text, COMPRESSED sends deflated and Base64 encoded
  // text, and ENCODED sends deflated, AES encrypted and Base64 encoded text, which needs an
  // Authenticator for the key. For GET only the headers change, since there is no body.
  public static enum CommType {JSON, COMPRESSED, ENCODED};
  

  // Media types sent as both accept and content-type. On replies the content-type header is
  // matched with contains, so a value that also carries a charset parameter still matches.
  protected static final String APPLICATION_TYPE_JSON = "application/json";
  protected static final String APPLICATION_TYPE_IMC_COMPRESSED = "application/imc-compressed";
  protected static final String APPLICATION_TYPE_IMC_ENCODED = "application/imc-encoded";  
  
  // Method names handed to setRequestMethod.
  public static final String GET = "GET";
  public static final String POST = "POST";
  public static final String PATCH = "PATCH";


  // Compared as strings against the "status" field of an error body, not against the HTTP response
  // code. A body whose status is 200 or 201 has no "code" read from it.
  private static final String ERROR_STATUS_CODE_200 = "200";
  private static final String ERROR_STATUS_CODE_201 = "201";
  private static final String ERROR_STATUS_CODE_400 = "400";
  private static final String ERROR_STATUS_CODE_401 = "401";
  private static final String ERROR_STATUS_CODE_403 = "403";
  private static final String ERROR_STATUS_CODE_404 = "404";
  private static final String ERROR_STATUS_CODE_410 = "410";
  private static final String ERROR_STATUS_CODE_500 = "500";
  
  // Values of the body's "code" field under status 400. handleAPIErrorToException accepts them in
  // decimal or as hex with a 0x prefix, so "16384" and "0x4000" both select MISSING_ARGUMENT.
  private static final int ERROR_API_CODE_MISSING_ARGUMENT = 0x4000;
  private static final int ERROR_API_CODE_MISSING_AUTHENTICATION_ARGUMENT = 0x4001;
  private static final int ERROR_API_CODE_UNDEFINED_ARGUMENT = 0x4002;
  private static final int ERROR_API_CODE_AUTHENTICATION_CHALLENGE = 0x4005;
  private static final int ERROR_API_CODE_INVALID_AUTHENTICATION_ARGUMENT = 0x4008;
  private static final int ERROR_API_CODE_ENCODED_ACCEPT_COMMUNICATION = 0x400E;
  private static final int ERROR_API_CODE_ENCODED_CONTENT_TYPE_COMMUNICATION = 0x400F;
  private static final int ERROR_API_CODE_SUBJECT_ID_INTEGRITY = 0x4010;
  private static final int ERROR_API_CODE_PACKAGE_ID_INTEGRITY = 0x4012;
  private static final int ERROR_API_CODE_UNKNOWN_APIID = 0x4007;
  private static final int ERROR_API_CODE_NOT_REGISTERED = 0x4009;
  private static final int ERROR_API_CODE_NO_API_PUBLICKEY = 0x400A;
  private static final int ERROR_API_CODE_REQUEST_BODY_DECODING = 0x400D;
  private static final int ERROR_API_CODE_PACKAGE_STUDY_INTEGRITY = 0x4013;

  // Codes looked at under status 401 (MESSAGE_NOT_AUTHENTIC) and 403 (the two UNAUTHORIZED codes).
  // Any other code under those statuses falls back to the general authentication or authorization
  // exception.
  private static final int ERROR_API_CODE_MESSAGE_NOT_AUTHENTIC = 0x4003;
  private static final int ERROR_API_CODE_UNAUTHORIZED = 0x4004;
  private static final int ERROR_API_CODE_UNAUTHORIZED_PUBLIC_API_MEMBER_TYPE = 0x4011;

   
  // The only code checked under status 410; any other code there gives DeprecatedRequestException.
  private static final int ERROR_API_CODE_API_VERSION_DEPRECATION = 0x400C;
  
  private static final int ERROR_API_CODE_RESOURCE_NOT_FOUND = 0x400B;
  
  // Codes checked under status 500; a code matching none of them gives
  // InternalServerRequestException.
  private static final int ERROR_API_CODE_INTERNAL_DBI_SERVER = 0x5000;
  private static final int ERROR_API_CODE_INTERNAL_SERVER = 0x5001;
  private static final int ERROR_API_CODE_INTERNAL_DBI_SERVER_PARAMS = 0x5002;
  private static final int ERROR_API_CODE_RESPONSE_BODY_ENCODING = 0x5003;
  
  
  
  
  // Connect and read timeouts of 60 seconds each, set on every connection. The plain HTTP branch
  // of sendPostJSON later lowers both to 5000 ms before it writes.
  private static final int TIMEOUT_CONN_MILLIS = 60000;
  private static final int TIMEOUT_READ_MILLIS = 60000;
  

  // Sends a GET with args as the query string and returns the reply parsed as a JSONObject. The
  // steps run in order: build the URL, open the connection, set media headers from
  // responseCommunication, let the authenticator add headers for an empty body, read the body or
  // error body, decode it by the reply's content-type, throw through handleAPIErrorToException on
  // any status but 200, check the digest, then parse. A body that is not JSON gives an empty
  // JSONObject, not an exception.
  public JSONObject sendGetJSON(String urlString, Map<String, Object> args, Authenticator authenticator, CommType responseCommunication) throws CloudAPIException {

    //Build the complete URL for the GET
    Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
    // Round-trips the URL through Android's Uri so that Uri's own rendering of the string is what
    // goes on. The first build result is discarded and the second one is used.
    uriBuilder.build();
    urlString = uriBuilder.build().toString();   
    // Pairs are joined in the map's iteration order, each key and value encoded on its own. A
    // null value gives "key=" with nothing after the equals sign.
    if (args != null) {

      StringBuilder urlEncodedString = new StringBuilder();
      try {
        for (Entry<String, Object> entry : args.entrySet()) {
          if (urlEncodedString.length() > 0) {
            urlEncodedString.append("&");
          }
          if (entry.getValue() != null) {
            // URLEncoder writes a space as "+", so the value's "+" signs are turned into %20,
            // while a literal "+" was already encoded to %2B and survives. Example: value "a b+c"
            // encodes to "a+b%2Bc" and is sent as "a%20b%2Bc". Keys keep URLEncoder's "+" form.
            urlEncodedString.append(URLEncoder.encode(entry.getKey(),"UTF-8")).append("=").append(URLEncoder.encode(entry.getValue().toString(),"UTF-8").replace("+","%20"));
          }
          else {
            urlEncodedString.append(URLEncoder.encode(entry.getKey(),"UTF-8")).append("=");
          }
        }
      }
      catch (UnsupportedEncodingException e) {
        Log.i("medic_debug_gettag", "--------- UnsupportedEncodingException ProgrammaticAPIRequestException: 1");
        // Java platforms must support UTF-8, so this branch is not expected to run. It maps to
        // ProgrammaticAPIRequestException like the other setup failures.
        throw new ProgrammaticAPIRequestException();
      }
      // The query is joined with "?" after whatever urlString already holds. A URL that already
      // carries a query would therefore end up with two "?" separators.
      urlString = urlString + "?" + urlEncodedString.toString();

    } 

    // A URL that cannot be parsed is reported as NetworkIOException, the same type as a connection
    // failure.
    URL url = null;
    try {
      url = new URL(urlString);
    } catch (MalformedURLException e) {
      MessageLogging.logException(e);
      throw new NetworkIOException();
    }

    //GET
    URLConnection con;
    try {
      // openConnection only creates the connection object. No network traffic happens until a
      // stream is requested below.
      con = url.openConnection();
    } catch (IOException e1) {
      MessageLogging.logException(e1);
      throw new NetworkIOException();
    }

    // Stays empty when the connection is neither HTTP nor HTTPS. In that case parsing fails and
    // the call returns an empty JSONObject.
    String jsonString = "";

    try {
      // HttpsURLConnection extends HttpURLConnection, so the HTTPS test must come first. The two
      // branches then carry out the same steps.
      if (con instanceof HttpsURLConnection) {
        HttpsURLConnection httpsConn = (HttpsURLConnection)con;
        httpsConn.setConnectTimeout(MedicRestAPIHTTP.TIMEOUT_CONN_MILLIS);
        httpsConn.setReadTimeout(MedicRestAPIHTTP.TIMEOUT_READ_MILLIS);

        // The media type chosen here only asks for a reply format. The reply is decoded later by
        // the content-type the server actually returns, which may differ.
        if (responseCommunication == CommType.ENCODED) {
          httpsConn.setRequestProperty("accept", APPLICATION_TYPE_IMC_ENCODED); 
          httpsConn.setRequestProperty("content-type", APPLICATION_TYPE_IMC_ENCODED);
        }
        else if (responseCommunication == CommType.COMPRESSED) {
          httpsConn.setRequestProperty("accept", APPLICATION_TYPE_IMC_COMPRESSED); 
          httpsConn.setRequestProperty("content-type", APPLICATION_TYPE_IMC_COMPRESSED);
        }
        else {
          httpsConn.setRequestProperty("accept", APPLICATION_TYPE_JSON); 
          httpsConn.setRequestProperty("content-type", APPLICATION_TYPE_JSON);
        }

        httpsConn.setRequestMethod(MedicRestAPIHTTP.GET);

        // Headers are inserted after the method and other headers are set but before any stream is
        // opened, since request properties cannot change once the connection is made. A null body
        // is passed because GET sends none. A false return aborts the call.
        if (authenticator != null && !authenticator.insertAuthorizationHeaders(httpsConn, null))
        {
          Log.i("medic_debug_gettag", "--------- UnsupportedEncodingException ProgrammaticAPIRequestException: 2");
          throw new ProgrammaticAPIRequestException();
        }

        String orginal_recv;
        try {
          try {
            // getInputStream sends the request and waits for the reply. For error statuses such as
            // 404 it throws FileNotFoundException; the error body is then read instead, so its
            // JSON error can be mapped below.
            orginal_recv = readStream(httpsConn.getInputStream());
            Log.i("medic_debug_http_ok", "------------------------ orginal_recv :" + orginal_recv);
          } catch (FileNotFoundException e) {
            //Read the error body instead
            orginal_recv = readStream(httpsConn.getErrorStream());
            Log.i("medic_debug_http_err", "------------------------ orginal_recv :" + orginal_recv);
          } catch (java.net.UnknownHostException e) {
            // UnknownHostException is an IOException caught first at this level. It becomes
            // NetworkIOException without the cause attached.
            throw new NetworkIOException();
          }
        } catch (java.net.ConnectException e) {
          throw new NetworkIOException(e);
        } catch (java.net.SocketTimeoutException e) {
          throw new NetworkIOException(e);
        } catch (IOException e) {
          throw new NetworkIOException(e);
        }
        catch (Exception e) {
          e.printStackTrace();
          // Anything that is not an IOException, such as a runtime exception, is printed and
          // rethrown unchanged.
          throw e;
        }       

        String contentType = httpsConn.getHeaderField("content-type");
        // The decoding path follows the reply's content-type, not the requested CommType. An
        // encrypted reply needs the authenticator's key, and without an authenticator the call
        // fails before decrypting.
        if (contentType.contains(APPLICATION_TYPE_IMC_ENCODED)) {

          if (authenticator == null) {
            Log.i("medic_debug_gettag", "--------- UnsupportedEncodingException ProgrammaticAPIRequestException: 3");
            throw new ProgrammaticAPIRequestException();
          }

          // orginal_recv is kept as received. The digest check below is given this raw text, not
          // the decoded jsonString.
          jsonString = _decrypt(authenticator,orginal_recv);
        }
        else if (contentType.contains(APPLICATION_TYPE_IMC_COMPRESSED)) {
          jsonString = _decompress(orginal_recv);
        }
        else {
          jsonString = orginal_recv;
        }
        //Process the JSON on server error   
        Log.i("medic_debug_http", "------------------------ json :" + jsonString );
        // Any status other than 200 goes to handleAPIErrorToException, which throws on every path,
        // so the digest check and the parse below only run for 200. The status here comes from the
        // connection, while the mapping uses the body's own "status" field.
        if (httpsConn.getResponseCode() != 200) {

          URI uri = null;
          try {
            // The URI is used only to name the resource in NotFound404RequestException.
            uri = url.toURI();
          } catch (URISyntaxException e) {
            MessageLogging.logException(e);
            throw new NetworkIOException(e);
          }

          MedicRestAPIHTTP.handleAPIErrorToException(jsonString, uri.toString());
        }

        //authenticate the server
        if (authenticator != null && !authenticator.isDigestAuthentic(httpsConn,orginal_recv))
        {                
          // A reply whose digest does not match fails even though its status was 200. No digest
          // check runs when authenticator is null.
          throw new AuthenticationResponseException();
        }
      }
      else if (con instanceof HttpURLConnection) {

        // Same steps as the HTTPS branch above, on a plain connection.
        HttpURLConnection httpConn = (HttpURLConnection)con;
        httpConn.setConnectTimeout(MedicRestAPIHTTP.TIMEOUT_CONN_MILLIS);
        httpConn.setReadTimeout(MedicRestAPIHTTP.TIMEOUT_READ_MILLIS);
        if (responseCommunication == CommType.ENCODED) {
          httpConn.setRequestProperty("accept", APPLICATION_TYPE_IMC_ENCODED); 
          httpConn.setRequestProperty("content-type", APPLICATION_TYPE_IMC_ENCODED);
        }
        else if (responseCommunication == CommType.COMPRESSED) {
          httpConn.setRequestProperty("accept", APPLICATION_TYPE_IMC_COMPRESSED); 
          httpConn.setRequestProperty("content-type", APPLICATION_TYPE_IMC_COMPRESSED);
        }
        else {
          httpConn.setRequestProperty("accept", APPLICATION_TYPE_JSON); 
          httpConn.setRequestProperty("content-type", APPLICATION_TYPE_JSON);
        }      
        httpConn.setRequestMethod(MedicRestAPIHTTP.GET);            

        if (authenticator != null && !authenticator.insertAuthorizationHeaders(httpConn,null)){
          Log.i("medic_debug_gettag", "--------- UnsupportedEncodingException ProgrammaticAPIRequestException: 4");
          throw new ProgrammaticAPIRequestException();
        }         

        String orginal_recv;
        try {
          try {
            orginal_recv = readStream(httpConn.getInputStream());
            Log.i("medic_debug_http_ok", "------------------------ orginal_recv :" + orginal_recv);
          } catch (FileNotFoundException e) {
            //Read the error body instead
            orginal_recv = readStream(httpConn.getErrorStream());
            Log.i("medic_debug_http_err", "------------------------ orginal_recv :" + orginal_recv);
          } catch (java.net.UnknownHostException e) {
            throw new NetworkIOException();
          }
        } catch (java.net.ConnectException e) {
          throw new NetworkIOException(e);
        } catch (java.net.SocketTimeoutException e) {
          throw new NetworkIOException(e);
        } catch (IOException e) {
          throw new NetworkIOException(e);
        }
        catch (Exception e) {
          e.printStackTrace();
          throw e;
        } 

        String contentType = httpConn.getHeaderField("content-type");
        if (contentType.contains(APPLICATION_TYPE_IMC_ENCODED)) 
        {
          if (authenticator == null) {
            Log.i("medic_debug_gettag", "--------- UnsupportedEncodingException ProgrammaticAPIRequestException: 5");
            throw new ProgrammaticAPIRequestException();
          }
          jsonString = _decrypt(authenticator,orginal_recv);
        }
        else if (contentType.contains(APPLICATION_TYPE_IMC_COMPRESSED)) {
          jsonString = _decompress(orginal_recv);
        }
        else {
          jsonString = orginal_recv;
        }
        
        //Process the JSON on server error
        Log.i("medic_debug_http", "------------------------ json :" + jsonString );
        if (httpConn.getResponseCode() != 200) {

          URI uri = null;
          try {
            uri = url.toURI();
          } catch (URISyntaxException e) {
            MessageLogging.logException(e);
            throw new NetworkIOException(e);
          }
          MedicRestAPIHTTP.handleAPIErrorToException(jsonString, uri.toString());
        }

        //authenticate the server
        if (authenticator != null && !authenticator.isDigestAuthentic(httpConn,orginal_recv))
        {                
          throw new AuthenticationResponseException();
        }

      }
    } catch (IOException e) {
      e.printStackTrace();
      MessageLogging.logException(e);
      // IOExceptions raised outside the inner read block, for example by setRequestMethod or
      // getResponseCode, become NetworkIOException here.
      throw new NetworkIOException();
    }      


    JSONObject jobj;

    //Parse the JSON response
    try {
       // A non-JSON body, including an empty one, yields an empty JSONObject. Callers therefore
       // cannot tell a malformed reply from an empty object.
       jobj = new JSONObject(jsonString);
    } catch (JSONException e) {  
      e.printStackTrace();
      //The server returned a malformed response
      jobj = new JSONObject();
    }          
    return jobj;


  }

  // Sends a POST whose body is args turned into JSON by getJsonObjectFromArgs and encoded per
  // requestCommunication, and returns the reply as a JSONObject. The reply is decoded by its
  // content-type, statuses other than 200 and 201 are mapped to exceptions, and the digest is
  // checked when an authenticator is given. IOExceptions outside the read step, including an
  // _encrypt failure, surface as JSONResponseMalformedException rather than NetworkIOException.
  public JSONObject sendPostJSON(String urlString, Map<String, Object> args, Authenticator authenticator, CommType requestCommunication) throws CloudAPIException  {

    URL url = null;
    try {
      url = new URL(urlString);
    } catch (MalformedURLException e) {
      MessageLogging.logException(e);
      throw new NetworkIOException();
    }

    //POST
    URLConnection con;
    try {
      con = url.openConnection();
    } catch (IOException e1) {
      MessageLogging.logException(e1);
      throw new NetworkIOException();
    }

    String jsonString = "";

    try {
      // Built once before the branch. Entries that JSONObject rejects are logged and left out by
      // getJsonObjectFromArgs rather than failing the call.
      JSONObject jobj = getJsonObjectFromArgs(args);

      if (con instanceof HttpsURLConnection) {
        // The connection opened above only decides the branch. A second openConnection call yields
        // the object that is configured and sent, and con itself is never connected.
        HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
        httpsConn.setConnectTimeout(TIMEOUT_CONN_MILLIS); 
        httpsConn.setReadTimeout(TIMEOUT_READ_MILLIS);

        String postObject = "";

        if (requestCommunication == CommType.ENCODED) {
          if (authenticator == null) {
            Log.i("medic_debug_gettag", "--------- UnsupportedEncodingException ProgrammaticAPIRequestException: 6");
            throw new ProgrammaticAPIRequestException();
          }

          // Deflates, encrypts with the authenticator's 32-byte key and Base64 encodes. The
          // empty-string shortcut in _encrypt cannot apply here, since jobj.toString() is at least
          // "{}".
          postObject = _encrypt(authenticator,jobj.toString());

          httpsConn.setRequestProperty("accept", APPLICATION_TYPE_IMC_ENCODED); 
          httpsConn.setRequestProperty("content-type", APPLICATION_TYPE_IMC_ENCODED);
        }
        else if (requestCommunication == CommType.COMPRESSED) {
          postObject = _compress(jobj.toString());
          httpsConn.setRequestProperty("accept", APPLICATION_TYPE_IMC_COMPRESSED); 
          httpsConn.setRequestProperty("content-type", APPLICATION_TYPE_IMC_COMPRESSED);
        }
        else {
          //communication is JSON
          postObject = jobj.toString();
          httpsConn.setRequestProperty("accept", APPLICATION_TYPE_JSON); 
          httpsConn.setRequestProperty("content-type", APPLICATION_TYPE_JSON);
        }

        // setDoOutput(true) is needed before getOutputStream may be called. setUseCaches(false)
        // keeps a cached reply from being returned for a write.
        httpsConn.setDoOutput(true);
        httpsConn.setDoInput(true);
        httpsConn.setUseCaches(false);
        httpsConn.setRequestMethod(MedicRestAPIHTTP.POST);            

        // The authenticator receives the exact string written below, after encoding. Whatever it
        // computes from the body therefore matches the bytes on the wire rather than the plain
        // JSON.
        if (authenticator != null && !authenticator.insertAuthorizationHeaders(httpsConn, postObject))
        {
          Log.i("medic_debug_gettag", "--------- UnsupportedEncodingException ProgrammaticAPIRequestException: 7");
          throw new ProgrammaticAPIRequestException();
        }

        String orginal_recv;
        try {
          // The body must be fully written and closed before getInputStream, which completes the
          // request and returns the reply. getBytes uses the platform default charset.
          DataOutputStream dataOutputStream = new DataOutputStream(httpsConn.getOutputStream());
          dataOutputStream.write(postObject.getBytes());
          dataOutputStream.flush();
          dataOutputStream.close();
          try {
            orginal_recv = readStream(httpsConn.getInputStream());
            Log.i("medic_debug_http_ok", "------------------------ orginal_recv :" + orginal_recv);
          } catch (FileNotFoundException e) {
            //Read the error body instead
            orginal_recv = readStream(httpsConn.getErrorStream());
            Log.i("medic_debug_http_err", "------------------------ orginal_recv :" + orginal_recv);
          }
          catch (java.net.UnknownHostException e) {
            throw new NetworkIOException();
          }
        }
        catch (java.net.ConnectException e) {
          throw new NetworkIOException(e);
        }
        catch (java.net.SocketTimeoutException e) {
          throw new NetworkIOException(e);
        }
        catch (IOException e) {
          throw new NetworkIOException(e);
        }
        catch (Exception e) {
          e.printStackTrace();
          throw e;
        }

        String contentType = httpsConn.getHeaderField("content-type");
        if (contentType.contains(APPLICATION_TYPE_IMC_ENCODED)) 
        {        
          if (authenticator == null) {
            Log.i("medic_debug_gettag", "--------- UnsupportedEncodingException ProgrammaticAPIRequestException: 8");
            throw new ProgrammaticAPIRequestException();
          }
          jsonString = _decrypt(authenticator,orginal_recv);
        }
        else if (contentType.contains(APPLICATION_TYPE_IMC_COMPRESSED)) {
          jsonString = _decompress(orginal_recv);
        }
        else {
          jsonString = orginal_recv;
        }
        //Process the JSON on server error


        
        Log.i("medic_debug_http", "------------------------ json :" + jsonString );
        // POST accepts 201 as well as 200. Every other status goes to handleAPIErrorToException
        // and throws there.
        if (httpsConn.getResponseCode() != 200 && httpsConn.getResponseCode() != 201) {

          URI uri = null;
          try {
            uri = url.toURI();
          } catch (URISyntaxException e) {
            MessageLogging.logException(e);
            throw new NetworkIOException(e);
          }

          MedicRestAPIHTTP.handleAPIErrorToException(jsonString, uri.toString());
        }

        //authenticate the server
        if (authenticator != null && !authenticator.isDigestAuthentic(httpsConn,orginal_recv))
        {                
          throw new AuthenticationResponseException();
        }

      }
      else if (con instanceof HttpURLConnection) {
        // As in the HTTPS branch, this fresh connection, not con, is the one configured and sent.
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setConnectTimeout(TIMEOUT_CONN_MILLIS);
        httpConn.setReadTimeout(TIMEOUT_READ_MILLIS);

        String postObject = "";

        if (requestCommunication == CommType.ENCODED) {

          if (authenticator == null) {
            Log.i("medic_debug_gettag", "--------- UnsupportedEncodingException ProgrammaticAPIRequestException: 10");
            throw new ProgrammaticAPIRequestException();
          }
          postObject = _encrypt(authenticator,jobj.toString());

          httpConn.setRequestProperty("accept", APPLICATION_TYPE_IMC_ENCODED); 
          httpConn.setRequestProperty("content-type", APPLICATION_TYPE_IMC_ENCODED);
        }
        else if (requestCommunication == CommType.COMPRESSED) {
          postObject = _compress(jobj.toString());
          httpConn.setRequestProperty("accept", APPLICATION_TYPE_IMC_COMPRESSED); 
          httpConn.setRequestProperty("content-type", APPLICATION_TYPE_IMC_COMPRESSED);
        }
        else {
          //communication is JSON
          postObject = jobj.toString();
          httpConn.setRequestProperty("accept", APPLICATION_TYPE_JSON); 
          httpConn.setRequestProperty("content-type", APPLICATION_TYPE_JSON);
        }

        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setUseCaches(false);
        httpConn.setRequestMethod(MedicRestAPIHTTP.POST);

        if (authenticator != null && !authenticator.insertAuthorizationHeaders(httpConn,postObject))
        {
          Log.i("medic_debug_gettag", "--------- UnsupportedEncodingException ProgrammaticAPIRequestException: 11");
          throw new ProgrammaticAPIRequestException();
        }

        String orginal_recv;
        try {
          // These 5000 ms timeouts replace the 60000 ms values set above, for this plain HTTP
          // branch only; the HTTPS branch keeps 60 seconds.
          httpConn.setConnectTimeout(5000); 
          httpConn.setReadTimeout(5000);
          DataOutputStream dataOutputStream = new DataOutputStream(httpConn.getOutputStream());
          dataOutputStream.write(postObject.getBytes());
          dataOutputStream.flush();
          dataOutputStream.close();          
          try {
            orginal_recv = readStream(httpConn.getInputStream());
            Log.i("medic_debug_http_ok", "------------------------ orginal_recv :" + orginal_recv);
          } catch (FileNotFoundException e) {
            //Read the error body instead
            orginal_recv = readStream(httpConn.getErrorStream());
            Log.i("medic_debug_http_err", "------------------------ orginal_recv :" + orginal_recv);
          }
          catch (java.net.UnknownHostException e) {
            throw new NetworkIOException();
          }
        } 
        catch (java.net.ConnectException e) {
          throw new NetworkIOException(e);
        } 
        catch (java.net.SocketTimeoutException e) {
          throw new NetworkIOException(e);
        } 
        catch (IOException e) {
          throw new NetworkIOException(e);
        }
        catch (Exception e) {
          e.printStackTrace();
          throw e;
        } 
        String contentType = httpConn.getHeaderField("content-type");


        if (contentType.contains(APPLICATION_TYPE_IMC_ENCODED)) 
        {        
          if (authenticator == null) {
            Log.i("medic_debug_gettag", "--------- UnsupportedEncodingException ProgrammaticAPIRequestException: 12");
            throw new ProgrammaticAPIRequestException();
          }
          jsonString = _decrypt(authenticator,orginal_recv);
        }
        else if (contentType.contains(APPLICATION_TYPE_IMC_COMPRESSED)) {
          jsonString = _decompress(orginal_recv);
        }
        else {
          jsonString = orginal_recv;
        }

        //Process the JSON on server error
        Log.i("medic_debug_http", "------------------------ json :" + jsonString );
        
        if (httpConn.getResponseCode() != 200 && httpConn.getResponseCode() != 201) {

          URI uri = null;
          try {
            uri = url.toURI();
          } catch (URISyntaxException e) {
            MessageLogging.logException(e);
            throw new NetworkIOException(e);
          }
          MedicRestAPIHTTP.handleAPIErrorToException(jsonString, uri.toString());
        }

        //authenticate the server
        if (authenticator != null && !authenticator.isDigestAuthentic(httpConn,orginal_recv))
        {                
          throw new AuthenticationResponseException();
        }              
      }

    } catch (IOException e) {
      e.printStackTrace();
      MessageLogging.logException(e);
      // Here an IOException becomes JSONResponseMalformedException, unlike in the GET path. It
      // covers failures of _compress or _encrypt, including AES returning null, as well as
      // failures of setRequestMethod and getResponseCode.
      throw new JSONResponseMalformedException();
    }

    JSONObject jobj;

    //Parse the JSON response
    try {
      jobj = new JSONObject(jsonString);
    } catch (JSONException e) {  
      e.printStackTrace();
      jobj = new JSONObject();
      //The server returned a malformed response
    }

    return jobj;          
  }  

  // Reads the whole stream as text in the platform default charset and joins the lines with their
  // breaks removed, so "a\nb" becomes "ab". Base64 text that arrives split over lines is thus
  // joined, which Base64.DEFAULT decoding accepts.
  private static String readStream(InputStream is) throws NetworkIOException {
    StringBuilder sb = new StringBuilder();
    try {
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String read = br.readLine();

      while(read != null) {
        sb.append(read);
        read = br.readLine();
      }
    }
    catch (IOException e) {
      e.printStackTrace();
      throw new NetworkIOException();
    }

    return sb.toString();
  }  


  // Loads one X.509 certificate from a file path through the File and InputStream overloads. It
  // returns null when the file is missing or its bytes are not a certificate.
  public static Certificate getCertificat(String filename) {
    File file = new File(filename);
    return getCertificat(file);
  }

  // A missing file is printed and gives null rather than an exception.
  public static Certificate getCertificat(File file) {
    FileInputStream fis;
    try {
      fis = new FileInputStream(file);
      return getCertificat(fis);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }

    return null;
  }

  // generateCertificate reads one certificate, in PEM or DER form, from the stream. A parse
  // failure is printed and null is returned.
  public static Certificate getCertificat(InputStream is) {
    Certificate ca = null;
    try {

      CertificateFactory cf = CertificateFactory.getInstance("X.509");

        ca = cf.generateCertificate(is);
        
    } catch (CertificateException e) {
      e.printStackTrace();
    } 
    
    return ca;
  }

  // Builds an in-memory KeyStore of the platform default type that holds the one certificate read
  // from inputStream under the alias "ca". The stream is closed in the finally block even when
  // parsing fails. The store is only created after parsing succeeds, so a bad certificate yields
  // null.
  protected static KeyStore getKeyStore(InputStream inputStream) {

    KeyStore keyStore = null;
    try {

      // Load CAs from an InputStream
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      Certificate ca;
      try {
        ca = cf.generateCertificate(inputStream);
      } finally {
        inputStream.close();
      }

      // Create a KeyStore containing our trusted CAs
      keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // load(null, null) initialises an empty store. setCertificateEntry throws KeyStoreException
      // on a store that was never loaded.
      keyStore.load(null, null);
      keyStore.setCertificateEntry("ca", ca);

    } catch (CertificateException e) {
      e.printStackTrace();
    } catch (KeyStoreException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (IOException e1) {
      e1.printStackTrace();
    } 

    return keyStore;
  }

  // Creates a TLS SSLContext whose trust managers come from ks through the platform's default
  // TrustManagerFactory algorithm. The null arguments to init select the default key managers and
  // random source. Any exception is printed and null is returned.
  protected static SSLContext getSSLContext(KeyStore ks) {

    SSLContext context = null;
    try {
      // Create a TrustManager that trusts the CAs in our KeyStore
      String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
      tmf.init(ks);         

      // Create an SSLContext that uses our TrustManager
      context = SSLContext.getInstance("TLS");
      context.init(null, tmf.getTrustManagers(), null);
    }
    catch (Exception e) {
      e.printStackTrace();
      context = null;
    }

    return context;
  }

  //Returns a JSONObject from a Map: nested Maps become JSONObjects, Booleans are kept, other values become Strings and null values JSONObject.NULL
  protected static JSONObject getJsonObjectFromArgs(Map<String, Object> args) {

    // Only one level of nesting is converted. Inside a nested map, a further Map, a number or any
    // other object is stored by its toString. Example: {"a":5,"b":{"c":true,"d":{"e":1}}} becomes
    // {"a":"5","b":{"c":true,"d":"{e=1}"}}.
    JSONObject obj = new JSONObject();
    // args must not be null. An empty map gives an empty object, which is sent as the body "{}".
    Set<Entry<String, Object>> s = args.entrySet();
    for (Entry<String, Object> entry : s) {
      String key = entry.getKey();
      Object value = entry.getValue();

      try {
        // Testing for JSONObject.NULL lets callers pass an explicit JSON null as well as a Java
        // null; both become JSON null.
        if (value == null || value == JSONObject.NULL) {
          obj.put(key, JSONObject.NULL);
        } else if (value instanceof Map) {
          JSONObject nestJson = new JSONObject();
          for (@SuppressWarnings("unchecked")
          Iterator<Entry<String, Object>> it = ((Map) value).entrySet().iterator(); it.hasNext();) {
            Entry<String, Object> kv = it.next();
            String k = kv.getKey();
            Object v = kv.getValue();
            if (v == null) {
              nestJson.put(k, JSONObject.NULL);
            } else if (v instanceof Boolean) {
              nestJson.put(k, v);
            } else {
              nestJson.put(k, v.toString());
            }
          }
          obj.put(key, nestJson);
        } else if (value instanceof Boolean) {
          obj.put(key, value);
        } else {
          obj.put(key, value.toString());
        }
      } catch (JSONException e) {
        // A key that put rejects, such as a null key, is logged and left out, and the remaining
        // entries are still added.
        MessageLogging.logException(e);
      }
    }
    return obj;
  }
  
  
  // Turns an error body into the matching CloudAPIException and never returns normally. The body's
  // "status" string picks the family, and its "code", read as decimal or 0x hex, picks the
  // exception within it. jsonString is passed to most of the exceptions. Worked example:
  // {"status":"400","code":"0x4005"} throws AuthenticationChallengeException.
  protected static void handleAPIErrorToException(String jsonString, String cloudAPIURIString ) throws CloudAPIException {

    JSONObject jobj;
    try {
      jobj = new JSONObject(jsonString);
    } catch (JSONException e) {
      throw new JSONResponseMalformedException("error cannot be JSON parsed");
    }

    //Get the status code
    String status_code = "";
    try {
      status_code = jobj.getString("status");
    } catch (JSONException e) {
      throw new JSONResponseMalformedException("error \"status\" field not present");
    }
    
    // 404 is checked before "code" is read, so a 404 body needs no code field.
    if (status_code.equals(ERROR_STATUS_CODE_404)) {
      throw new NotFound404RequestException(cloudAPIURIString);
    }

    int error_code = 0;
    // For a body that claims status 200 or 201, error_code stays 0 and no family below matches, so
    // the call ends in UnknownCloudException.
    if (!status_code.equals(ERROR_STATUS_CODE_200) && !status_code.equals(ERROR_STATUS_CODE_201)) {
      //Get the custom API error code from the JSON response
      String sErrorCode = "";
      try {
        sErrorCode = jobj.getString("code");
      } catch (JSONException e) {
        throw new JSONResponseMalformedException("error \"code\" field not present");
      }

      try {
        // Decimal is tried first, so a bare "4000" means 4000, not 0x4000, and falls to the
        // default branch of its status. Hex parsing only follows a decimal failure, from a 0x or
        // 0X prefix or from hex letters. Example: "0x400A" fails decimal, becomes "400A" and
        // parses to 16394.
        error_code = Integer.parseInt(sErrorCode);
      }
      catch (NumberFormatException e) {
        try {
          String hexcode = sErrorCode.replace("0x","").replace("0X", "");
          error_code = Integer.parseInt(hexcode,16);
        }
        catch (NumberFormatException e1) {
          // The message carries the decimal parse error e, not the hex one.
          throw new JSONResponseMalformedException("error \"code\" field invalid: " + e.toString());
        }
      }
    }


    if (status_code.equals(ERROR_STATUS_CODE_400)) {
      if (error_code == ERROR_API_CODE_MISSING_ARGUMENT) {
        throw new MissingArgumentException(jsonString);
      }
      else if (error_code == ERROR_API_CODE_MISSING_AUTHENTICATION_ARGUMENT) {
        throw new MissingAuthenticationArgumentException(jsonString);
      }
      else if (error_code == ERROR_API_CODE_UNDEFINED_ARGUMENT) {
        throw new UndefinedArgumentException(jsonString);
      }
      else if (error_code == ERROR_API_CODE_AUTHENTICATION_CHALLENGE) {
        throw new AuthenticationChallengeException(jsonString);
      }
      else if (error_code == ERROR_API_CODE_INVALID_AUTHENTICATION_ARGUMENT) {
        throw new InvalidAuthenticationArgumentException(jsonString);
      }
      else if (error_code == ERROR_API_CODE_ENCODED_ACCEPT_COMMUNICATION) {
        throw new EncodedAcceptCommunicationException(jsonString);
      }
      else if (error_code == ERROR_API_CODE_ENCODED_CONTENT_TYPE_COMMUNICATION) {
        throw new EncodedContentTypeCommunicationException(jsonString);
      }
      else if (error_code == ERROR_API_CODE_SUBJECT_ID_INTEGRITY) {
        throw new SubjectIDIntegrityException(jsonString);
      }
      else if (error_code == ERROR_API_CODE_PACKAGE_ID_INTEGRITY) {
        throw new PackageIDIntegrityException(jsonString);
      }
      else if (error_code == ERROR_API_CODE_UNKNOWN_APIID) {
        throw new UnknownAPIIDRequestException(jsonString);        
      }
      else if (error_code == ERROR_API_CODE_NOT_REGISTERED) {
        throw new NotRegisteredException(jsonString);        
      }
      else if (error_code == ERROR_API_CODE_NO_API_PUBLICKEY) {
        throw new NoAPIPublicKeysRequestException(jsonString);        
      }
      else if (error_code == ERROR_API_CODE_REQUEST_BODY_DECODING) {
        throw new RequestBodyDecodingException(jsonString);        
      }
      else if (error_code == ERROR_API_CODE_PACKAGE_STUDY_INTEGRITY) {
        throw new PackageStudyIntegrityException(jsonString);        
      }
      
      else {
        // Any other code under status 400, or a body with no matching code, ends here.
        throw new ProgrammaticAPIRequestException(jsonString);
      }
    }
    else if (status_code.equals(ERROR_STATUS_CODE_401)) {
      if (error_code == ERROR_API_CODE_MESSAGE_NOT_AUTHENTIC) {
        throw new MessageNotAuthenticException(jsonString);
      }
      else {
        throw new AuthenticationRequestException(jsonString);
      }
    }    
    else if (status_code.equals(ERROR_STATUS_CODE_403)) {
      // This check throws on a match, so the following if/else runs only for other codes. A code
      // that matches neither ends in AuthorizationRequestException.
      if (error_code == ERROR_API_CODE_UNAUTHORIZED) {
        throw new UnauthorizedException(jsonString);
      }
      if (error_code == ERROR_API_CODE_UNAUTHORIZED_PUBLIC_API_MEMBER_TYPE) {
        throw new UnauthorizedPublicAPIMemberTypeException(jsonString);
      }
      else {
        throw new AuthorizationRequestException(jsonString);
      }
    }
    else if (status_code.equals(ERROR_STATUS_CODE_410)) {
      if (error_code == ERROR_API_CODE_API_VERSION_DEPRECATION) {
        throw new APIVersionDeprecationException(jsonString);
      }
      else {
        throw new DeprecatedRequestException(jsonString);
      }
    }

    //Internal server error
    else if (status_code.equals(ERROR_STATUS_CODE_500)) {
      
      // Each check throws, so at most one applies. A code matching none of them gives
      // InternalServerRequestException.
      if (error_code == ERROR_API_CODE_INTERNAL_DBI_SERVER) {
        throw new InternalDBIServerException(jsonString);
      }
      if (error_code == ERROR_API_CODE_INTERNAL_SERVER) {
        throw new InternalServerException(jsonString);
      }
      if (error_code == ERROR_API_CODE_INTERNAL_DBI_SERVER_PARAMS) {
        throw new InternalDBIServerParamsException(jsonString);
      }
      if (error_code == ERROR_API_CODE_RESPONSE_BODY_ENCODING) {
        throw new ResponseBodyEncodingException(jsonString);
      }
      else {
        throw new InternalServerRequestException(jsonString);
      }
    }
    // Reached for any status string not handled above, such as "200", "302" or "502".
    throw new UnknownCloudException();
  }

  // Prints the fields of an error body to standard output, or prints the raw text when it is not
  // JSON. getString throws at the first missing field and the exception is swallowed, so later
  // fields and the closing marker line are not printed.
  protected static void printErrorJSONResponse(String error) {
    JSONObject jobj;
    try {
       jobj = new JSONObject(error);
    } catch (JSONException e) {
      System.out.println(">>>>>>>>>>>>>>>>> JSON Response Error >>>>>>>>>>>>>>>>>>>");
      System.out.println(error);
      System.out.println("<<<<<<<<<<<<<<<<< JSON Response Error <<<<<<<<<<<<<<<<<<<");
      return;
    }

    //Parse the error JSON
    try {
      System.out.println(">>>>>>>>>>>>>>>>> JSON Response Error >>>>>>>>>>>>>>>>>>>");
      System.out.println("href:             "+jobj.getString("href"));
      System.out.println("status:           "+jobj.getString("status"));
      System.out.println("code:             "+jobj.getString("code"));
      System.out.println("property:         "+jobj.getString("property"));
      System.out.println("message:          "+jobj.getString("message"));
      System.out.println("developerMessage: "+jobj.getString("developerMessage"));
      System.out.println("modeInfo:         "+jobj.getString("modeInfo"));
      System.out.println("<<<<<<<<<<<<<<<<< JSON Response Error <<<<<<<<<<<<<<<<<<<");

    } catch (JSONException e) {
      
    }
  } 

  
  
  // Deflates the text with zlib framing at the default level and Base64 encodes the result on a
  // single line. Both null and "" give "". _decompress reverses it.
  protected static String _compress(String str) throws IOException {
    if (str == null) {
      return "";
    }
    if (str.equals("")) {
      return "";
    }
    
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    final Deflater deflater = new Deflater();
    DeflaterOutputStream deflaterStream = new DeflaterOutputStream(byteArrayOutputStream, deflater);

    // Closing the deflater stream finishes the compressed data. toByteArray is read after the
    // close so that it holds the complete output.
    deflaterStream.write(str.getBytes());
    deflaterStream.close();
    byteArrayOutputStream.close();    
    
    return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);

  }
  
  // Reverses _compress: Base64 decode, then inflate one byte at a time into a buffer that starts
  // at 512 bytes and grows. The result is turned into text with the platform default charset.
  // Corrupt compressed data raises ResponseDecodingException.
  protected static String _decompress(String str) throws ResponseDecodingException {
    
    byte[] decoded = Base64.decode(str, Base64.DEFAULT);
    
    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decoded);
    InflaterInputStream inflaterStream = new InflaterInputStream(byteArrayInputStream);

    ByteArrayOutputStream ouputStream = new ByteArrayOutputStream(512);

    int value;
    try {
      while ((value = inflaterStream.read()) != -1) {
        ouputStream.write(value);
      }
      inflaterStream.close();
      ouputStream.close();
    } catch (IOException e) {
      throw new ResponseDecodingException();
    }    

    return ouputStream.toString();    
  }

  
  // Runs the same deflate step as _compress, then AES over the compressed bytes with the
  // authenticator's 32-byte key, then single-line Base64. A null result from encrypt becomes
  // IOException, which sendPostJSON reports as JSONResponseMalformedException.
  protected static String _encrypt(Authenticator authenticator, String str) throws IOException {

    if (str == null) {
      return "";
    }
    if (str.equals("")) {
      return "";
    }
    
    AESEncryption aes = new AESEncryption(authenticator.getSecretKey32Bytes());
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    final Deflater deflater = new Deflater();
    DeflaterOutputStream deflaterStream = new DeflaterOutputStream(byteArrayOutputStream, deflater);

    deflaterStream.write(str.getBytes());
    deflaterStream.close();
    byteArrayOutputStream.close();
    byte[] data = aes.encrypt(byteArrayOutputStream.toByteArray());;

    if (data == null) {
      throw new IOException();
    }   
    
    return Base64.encodeToString(data, Base64.NO_WRAP);
  }

  // Reverses _encrypt: Base64 decode, AES decrypt with the authenticator's key, then inflate. A
  // null decrypt result or bad compressed data gives ResponseDecodingException.
  protected static String _decrypt(Authenticator authenticator, String str) throws ResponseDecodingException {
    //decrypt the response
    AESEncryption aes = new AESEncryption(authenticator.getSecretKey32Bytes());
    byte[] decoded = Base64.decode(str,Base64.DEFAULT); 
    byte[] data = aes.decrypt(decoded);

    if (data == null) {
      throw new ResponseDecodingException();
    } 
    
    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
    InflaterInputStream inflaterStream = new InflaterInputStream(byteArrayInputStream);

    ByteArrayOutputStream ouputStream = new ByteArrayOutputStream(512);

    int value;
    try {
    while ((value = inflaterStream.read()) != -1) {
      ouputStream.write(value);
    }
    inflaterStream.close();
    ouputStream.close();
    } catch (IOException e) {
      throw new ResponseDecodingException();
    }

    return ouputStream.toString();
  }
  
  // Epoch milliseconds of the first 401 in the current run of 401 replies from the _CG2 methods,
  // or -1 when none is pending. All three _CG2 methods on this instance share it, and it is
  // cleared whenever one of them reaches its parse step.
  private long unableToVerifyTokenTime = -1L;
  private void resetUnableToVerifyTokenTime(){
    unableToVerifyTokenTime = -1L;
  }
  private void recordUnableToVerifyTokenTime(){
    unableToVerifyTokenTime = new Date().getTime(); 
  }
  private boolean hasUnableToVerifyTokenTime(){
    // Any positive value counts as a recorded 401; the reset value -1 does not.
    return unableToVerifyTokenTime > 0L;
  }
  private boolean isUnableToVerifyTokenTooLong(){
    // True once more than 30 minutes (1000*60*30 = 1,800,000 ms) have passed since the recorded
    // 401. Example: a 401 at t=0 and another at t=10 min each give NetworkIOException; a 401 at
    // t=31 min gives AuthorizationRequestException.
    return hasUnableToVerifyTokenTime() && (new Date().getTime() - unableToVerifyTokenTime) > (1000*60*30);
  }

  
  
  // A GET that carries a bearer token and uses plain JSON only, with no authenticator, digest
  // check or body decoding. Any reply other than a 401 is parsed and returned, so statuses such as
  // 404 or 500 yield their body's JSON or an empty object instead of an exception.
  public JSONObject sendGetJSON_CG2(String urlString, Map<String, Object> args, String jwtBearerToken) throws CloudAPIException {

    // A null token fails before any URL work or network access.
    if (jwtBearerToken==null) {
      Log.i("sendGetJSON_CG2", "--------- AccessToken is null");
      throw new AuthorizationRequestException();
    }

    //Build the complete URL for the GET
    Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
    uriBuilder.build();
    urlString = uriBuilder.build().toString();   

    
    if (args != null) {

      StringBuilder urlEncodedString = new StringBuilder();
      for (Entry<String, Object> entry : args.entrySet()) {
        if (urlEncodedString.length() > 0) {
          urlEncodedString.append("&");
        }
        if (entry.getValue() != null) {
          // Keys and values are not URL-encoded here; only "+" and spaces anywhere in the query
          // are turned into %20 afterwards. Example: {"q":"a b","n":null} gives "q=a%20b&n=". A &
          // or = inside a value passes through as is and changes how the query splits.
          urlEncodedString.append(entry.getKey()).append("=").append(entry.getValue().toString());
        }
        else {
          urlEncodedString.append(entry.getKey()).append("=");
        }
      }

      // The replacement also hits "+" signs in keys and values, so a literal plus is sent as %20.
      urlEncodedString = new StringBuilder(urlEncodedString.toString().replace("+","%20").replace(" ", "%20"));

      urlString = urlString + "?" + urlEncodedString.toString();

    } 

    URL url = null;
    try {
      url = new URL(urlString);
    } catch (MalformedURLException e) {
      MessageLogging.logException(e);
      throw new NetworkIOException();
    }

    //GET
    URLConnection con;
    try {
      con = url.openConnection();
    } catch (IOException e1) {
      MessageLogging.logException(e1);
      throw new NetworkIOException();
    }

    String jsonString = "";

    try {
      // HttpsURLConnection extends HttpURLConnection, so this single branch covers both http and
      // https URLs.
      if (con instanceof HttpURLConnection) {
        HttpURLConnection httpConn = (HttpURLConnection)con;
        httpConn.setConnectTimeout(MedicRestAPIHTTP.TIMEOUT_CONN_MILLIS);
        httpConn.setReadTimeout(MedicRestAPIHTTP.TIMEOUT_READ_MILLIS);

        httpConn.setRequestProperty("accept", APPLICATION_TYPE_JSON); 
        httpConn.setRequestProperty("content-type", APPLICATION_TYPE_JSON);
        // Set as a plain header before connecting. The token text is sent exactly as given after
        // "Bearer ".
        httpConn.setRequestProperty ("Authorization", "Bearer " + jwtBearerToken);
        
        httpConn.setRequestMethod(MedicRestAPIHTTP.GET);


        String orginal_recv;
        try {
          try {
            orginal_recv = readStream(httpConn.getInputStream());
            Log.i("medic_debug_http_ok", "sendGetJSON_CG2 ------------------------ json :" + orginal_recv);
          } catch (FileNotFoundException e) {
            orginal_recv = readStream(httpConn.getErrorStream());
            Log.i("medic_debug_http_err", "sendGetJSON_CG2 ------------------------ json :" + orginal_recv);
          } catch (java.net.UnknownHostException e) {
            throw new NetworkIOException();
          }
        } catch (java.net.ConnectException e) {
          throw new NetworkIOException(e);
        } catch (java.net.SocketTimeoutException e) {
          throw new NetworkIOException(e);
        } catch (IOException e) {
          throw new NetworkIOException(e);
        }
        catch (Exception e) {
          e.printStackTrace();
          throw e;
        }  
        
        jsonString = orginal_recv;

        
        //Process the JSON on server error           
        Log.i("medic_debug_http", "sendGetJSON_CG2 ------------------------ json :" + jsonString );
        Log.i("medic_debug_http", "sendGetJSON_CG2 ------------------------ con.getResponseCode() :" + httpConn.getResponseCode() );
        Log.i("medic_debug_http", "sendGetJSON_CG2 ------------------------ con.error :" + httpConn );
        
        if (httpConn.getResponseCode() != 200) {

          URI uri = null;
          try {
            uri = url.toURI();
          } catch (URISyntaxException e) {
            MessageLogging.logException(e);
            throw new NetworkIOException(e);
          }
          
          
          // The first 401 records the time, and every 401 within 30 minutes of it throws
          // NetworkIOException. Once 30 minutes of 401s have passed, the next one throws
          // AuthorizationRequestException. Other statuses that are not 200 throw nothing here and
          // go on to parsing.
          if (httpConn.getResponseCode() == 401) {

            if (isUnableToVerifyTokenTooLong()) {
              throw new AuthorizationRequestException(jsonString);
            }
            else {
              // Only the first 401 sets the time, so later ones do not push the 30-minute limit
              // back.
              if (!hasUnableToVerifyTokenTime()) {
                recordUnableToVerifyTokenTime();
              }
              throw new NetworkIOException();
            }
          }
          
        }
                      
      }
    } catch (IOException e) {
      e.printStackTrace();
      MessageLogging.logException(e);
      throw new NetworkIOException();
    }      


    JSONObject jobj;

    //Parse the JSON response
    try {
      // The reset comes before parsing, so any reply that gets this far, including a non-401 error
      // status, clears the 401 timer.
      resetUnableToVerifyTokenTime();
       jobj = new JSONObject(jsonString);
    } catch (JSONException e) {  
      e.printStackTrace();
      //The server returned a malformed response
      jobj = new JSONObject();
    }          
    return jobj;

  }

  // POST counterpart of sendGetJSON_CG2. The body is args as plain JSON from
  // getJsonObjectFromArgs, sent with the bearer token header. 200 and 201 count as success, a 401
  // follows the shared timer, and other statuses are parsed and returned. An IOException outside
  // the read step becomes JSONResponseMalformedException.
  public JSONObject sendPostJSON_CG2(String urlString, Map<String, Object> args, String jwtBearerToken) throws CloudAPIException  {

    if (jwtBearerToken==null) {
      Log.i("sendPostJSON_CG2", "--------- AccessToken is null");
      throw new AuthorizationRequestException();
    }
    
    URL url = null;
    try {
      url = new URL(urlString);
    } catch (MalformedURLException e) {
      MessageLogging.logException(e);
      throw new NetworkIOException();
    }

    //POST
    URLConnection con;
    try {
      con = url.openConnection();
    } catch (IOException e1) {
      MessageLogging.logException(e1);
      throw new NetworkIOException();
    }

    String jsonString = "";

    try {
      JSONObject jobj = getJsonObjectFromArgs(args);

      if (con instanceof HttpURLConnection) {
        // As in sendPostJSON, con only decides the branch; the second openConnection result is the
        // one configured and sent.
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setConnectTimeout(TIMEOUT_CONN_MILLIS);
        httpConn.setReadTimeout(TIMEOUT_READ_MILLIS);


        String postObject = jobj.toString();
        
        Log.i("sendPostJSON_CG2", "json body=" + postObject);

        httpConn.setRequestProperty("accept", APPLICATION_TYPE_JSON); 
        httpConn.setRequestProperty("content-type", APPLICATION_TYPE_JSON);
        
        httpConn.setRequestProperty ("Authorization", "Bearer " + jwtBearerToken);
          
        
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setUseCaches(false);
        httpConn.setRequestMethod(MedicRestAPIHTTP.POST);

        
        
        String orginal_recv;
        try {
          // The body is written and closed before getInputStream, which completes the request.
          // getBytes uses the platform default charset.
          DataOutputStream dataOutputStream = new DataOutputStream(httpConn.getOutputStream());
          dataOutputStream.write(postObject.getBytes());
          dataOutputStream.flush();
          dataOutputStream.close();          
          try {
            orginal_recv = readStream(httpConn.getInputStream());
            Log.i("medic_debug_http_ok", "sendPostJSON_CG2 ------------------------ json :" + orginal_recv);
          } catch (FileNotFoundException e) {
            orginal_recv = readStream(httpConn.getErrorStream());
            Log.i("medic_debug_http_err", "sendPostJSON_CG2 ------------------------ json :" + orginal_recv);
          }
          catch (java.net.UnknownHostException e) {
            throw new NetworkIOException();
          }
        } 
        catch (java.net.ConnectException e) {
          throw new NetworkIOException(e);
        } 
        catch (java.net.SocketTimeoutException e) {
          throw new NetworkIOException(e);
        } 
        catch (IOException e) {
          throw new NetworkIOException(e);
        }
        catch (Exception e) {
          e.printStackTrace();
          throw e;
        } 

        
        jsonString = orginal_recv;

        //Process the JSON on server error
        Log.i("medic_debug_http", "sendPostJSON_CG2 ------------------------ json :" + jsonString );
        
        // 201 counts as success here as well. Among the failures, only a 401 throws.
        if ((httpConn.getResponseCode() != 200) && (httpConn.getResponseCode() != 201)) {

          URI uri = null;
          try {
            uri = url.toURI();
          } catch (URISyntaxException e) {
            MessageLogging.logException(e);
            throw new NetworkIOException(e);
          }

          if (httpConn.getResponseCode() == 401) {

            if (isUnableToVerifyTokenTooLong()) {
              throw new AuthorizationRequestException(jsonString);
            }
            else {
              if (!hasUnableToVerifyTokenTime()) {
                recordUnableToVerifyTokenTime();
              }
              throw new NetworkIOException();
            }
          }
          
        }

        
      }

    } catch (IOException e) {
      e.printStackTrace();
      MessageLogging.logException(e);
      throw new JSONResponseMalformedException();
    }

    JSONObject jobj;

    //Parse the JSON response
    try {
      // Clears the 401 timer for any reply that reaches parsing.
      resetUnableToVerifyTokenTime();
      jobj = new JSONObject(jsonString);
    } catch (JSONException e) {  
      e.printStackTrace();
      jobj = new JSONObject();
    }

    return jobj;          
  }  
  
 
  // Same steps as sendPostJSON_CG2, with the PATCH method. setRequestMethod accepts PATCH only
  // where the connection implementation allows it. A ProtocolException from it is an IOException
  // and surfaces as JSONResponseMalformedException.
  public JSONObject sendPatchJSON_CG2(String urlString, Map<String, Object> args, String jwtBearerToken) throws CloudAPIException  {

    if (jwtBearerToken==null) {
      Log.i("sendPatchJSON_CG2", "--------- AccessToken is null");
      throw new AuthorizationRequestException();
    }
    
    URL url = null;
    try {
      url = new URL(urlString);
    } catch (MalformedURLException e) {
      MessageLogging.logException(e);
      throw new NetworkIOException();
    }

    //PATCH
    URLConnection con;
    try {
      con = url.openConnection();
    } catch (IOException e1) {
      MessageLogging.logException(e1);
      throw new NetworkIOException();
    }

    String jsonString = "";

    try {
      JSONObject jobj = getJsonObjectFromArgs(args);

      if (con instanceof HttpURLConnection) {
        // A fresh connection, not con, is the one configured and sent.
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setConnectTimeout(TIMEOUT_CONN_MILLIS);
        httpConn.setReadTimeout(TIMEOUT_READ_MILLIS);


        String postObject = jobj.toString();
        
        Log.i("sendPatchJSON_CG2", "json body=" + postObject);

        httpConn.setRequestProperty("accept", APPLICATION_TYPE_JSON); 
        httpConn.setRequestProperty("content-type", APPLICATION_TYPE_JSON);
        
        httpConn.setRequestProperty ("Authorization", "Bearer " + jwtBearerToken);
          
        
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setUseCaches(false);
        httpConn.setRequestMethod(MedicRestAPIHTTP.PATCH);

        
        
        String orginal_recv;
        try {
          DataOutputStream dataOutputStream = new DataOutputStream(httpConn.getOutputStream());
          dataOutputStream.write(postObject.getBytes());
          dataOutputStream.flush();
          dataOutputStream.close();          
          try {
            orginal_recv = readStream(httpConn.getInputStream());
            Log.i("medic_debug_http_ok", "sendPatchJSON_CG2 ------------------------ json :" + orginal_recv);
          } catch (FileNotFoundException e) {
            orginal_recv = readStream(httpConn.getErrorStream());
            Log.i("medic_debug_http_err", "sendPatchJSON_CG2 ------------------------ json :" + orginal_recv);
          }
          catch (java.net.UnknownHostException e) {
            throw new NetworkIOException();
          }
        } 
        catch (java.net.ConnectException e) {
          throw new NetworkIOException(e);
        } 
        catch (java.net.SocketTimeoutException e) {
          throw new NetworkIOException(e);
        } 
        catch (IOException e) {
          throw new NetworkIOException(e);
        }
        catch (Exception e) {
          e.printStackTrace();
          throw e;
        } 

        
        jsonString = orginal_recv;

        //Process the JSON on server error
        Log.i("medic_debug_http", "sendPatchJSON_CG2 ------------------------ json :" + jsonString );
        
        if ((httpConn.getResponseCode() != 200) && (httpConn.getResponseCode() != 201)) {

          URI uri = null;
          try {
            uri = url.toURI();
          } catch (URISyntaxException e) {
            MessageLogging.logException(e);
            throw new NetworkIOException(e);
          }

          if (httpConn.getResponseCode() == 401) {

            if (isUnableToVerifyTokenTooLong()) {
              throw new AuthorizationRequestException(jsonString);
            }
            else {
              if (!hasUnableToVerifyTokenTime()) {
                recordUnableToVerifyTokenTime();
              }
              throw new NetworkIOException();
            }
          }
          
        }

        
      }

    } catch (IOException e) {
      e.printStackTrace();
      MessageLogging.logException(e);
      throw new JSONResponseMalformedException();
    }

    JSONObject jobj;

    //Parse the JSON response
    try {
      // Clears the shared 401 timer, as in the other _CG2 methods.
      resetUnableToVerifyTokenTime(); 
      jobj = new JSONObject(jsonString);
    } catch (JSONException e) {  
      e.printStackTrace();
      jobj = new JSONObject();     
    }

    return jobj;          
  }  
 
}

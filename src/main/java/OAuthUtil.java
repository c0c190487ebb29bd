/*
 * Builds OAuth 1.0 Authorization header strings for a POST to a service URL, signed with HMAC-SHA1
 * or an RSA key from a JKS keystore, and parses such headers back into parameters. Both
 * generateAuthorizationHeader variants gather fields in a sorted map, wrap them in an OAuthMessage
 * and call getSignature. getSignature rebuilds a base string through getBaseStringFromRaw and
 * passes it to getHMACSignature or getRSASignature. Those turn the base string back into a message
 * with getOAuthMessage and sign it with the net.oauth library.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.signature.OAuthSignatureMethod;

public class OAuthUtil
{

  /**
   * Splits a header into its scheme word and the remainder, e.g. 'OAuth a="1"' gives 'OAuth' and
   * 'a="1"'.
   */
  private static final Pattern AUTHORIZATION = Pattern.compile("\\s*(\\w*)\\s+(.*)");
  /**
   * Matches one name="value" pair; the quoted value may not itself contain a double quote.
   */
  private static final Pattern NVP = Pattern.compile("(\\S*)\\s*\\=\\s*\"([^\"]*)\"");
  public static final String AUTH_SCHEME = "OAuth";
  public static final String XOAUTH_FID = "xoauth_fid";
  public static final String XOAUTH_USERNAME = "xoauth_username";
  public static final String XOAUTH_PASSWORD = "xoauth_password";
  public static final String XOAUTH_APPTOKEN = "xoauth_app_token";

  public static OAuthMessage getOAuthMessage(String baseString)
  {
    if (baseString == null) {
      return null;
    }
    String[] params = baseString.split("\\&");

    if ((params == null) || (params.length == 0)) {
      return null;
    }
    String action = params[0];
    String url = params.length <= 1 ? null : OAuth.decodePercent(params[1]);

    String authorization = params.length <= 2 ? null : OAuth.decodePercent(params[2]);

    List nvps = authorization == null ? null : OAuth.decodeForm(authorization);

    return new OAuthMessage(action, url, nvps);
  }

  /**
   * Username/password variant: the xoauth_ fields go into the message, but since getSignature
   * signs only fixed oauth_ fields they are not in the signed text. No oauth_token is set and the
   * token secret is empty. A non-numeric timestamp throws NumberFormatException before the try
   * block.
   */
  public String generateAuthorizationHeader(String userName, String password, String fiid, SignatureMethodType signatureMethod, String serviceUrl, String appToken, String consumerKey, String consumerSecret, String consumerKeyStorePath, String timeStampInSeconds, String intuitTid)
    throws GWSecurityException
  {
    String responseAuthHeader = null;

    // TreeMap keeps keys sorted, so parameters come out in key order, e.g. oauth_consumer_key
    // before oauth_nonce.
    Map oauthMessageMap = new TreeMap();

    oauthMessageMap.put("oauth_nonce", generateNonce());
    oauthMessageMap.put("oauth_version", "1.0");
    oauthMessageMap.put("oauth_signature_method", signatureMethod.value());
    oauthMessageMap.put(XOAUTH_USERNAME, userName);
    oauthMessageMap.put(XOAUTH_PASSWORD, password);
    oauthMessageMap.put(XOAUTH_FID, fiid);
    oauthMessageMap.put(XOAUTH_APPTOKEN, appToken);

    String method = "POST";

    oauthMessageMap.put("oauth_timestamp", "" + getCurrentTimeInSeconds(timeStampInSeconds));
    oauthMessageMap.put("oauth_consumer_key", consumerKey);

    // OAuthMessage takes a collection of Map.Entry pairs, so the sorted entries are copied into a
    // list.
    List parameters = new ArrayList();
    Set oauthMessageEntrySet = oauthMessageMap.entrySet();
    for (Iterator entryIterator = oauthMessageEntrySet.iterator(); entryIterator.hasNext(); ) {
      Map.Entry entry = (Map.Entry)entryIterator.next();
      parameters.add(entry);
    }

    OAuthMessage oAuthMessage = new OAuthMessage("", serviceUrl, parameters);
    try
    {
      // Signing reads the fields back out of this message, so it must follow every put and precede
      // adding oauth_signature.
      String signature = getSignature(method, signatureMethod, oAuthMessage, consumerSecret, "", consumerKeyStorePath, intuitTid);

      // The header is rendered before oauth_signature exists and is URL-decoded; the signature is
      // appended by hand below.
      responseAuthHeader = URLDecoder.decode(oAuthMessage.getAuthorizationHeader(serviceUrl));

      // The signature is already percent-encoded by the signer and goes into the quotes without
      // decoding.
      oAuthMessage.addParameter(new OAuth.Parameter("oauth_signature", signature));

      String authHeader = ", oauth_signature=\"" + oAuthMessage.getSignature() + "\"";

      responseAuthHeader = responseAuthHeader + authHeader;
    } catch (GWSecurityException ex) {
      throw new GWSecurityException(ex);
    } catch (IOException ex) {
      throw new GWSecurityException(ex);
    }

    return responseAuthHeader;
  }

  /**
   * Access-token variant: oauth_token is set, so it reaches the signed base string, and HMAC
   * signing uses both the consumer and token secrets. A null signature method is rejected with the
   * shared exception before it is dereferenced.
   */
  public String generateAuthorizationHeader(SignatureMethodType signatureMethod, String accessToken, String tokenSecret, String serviceUrl, String appToken, String consumerKey, String consumerSecret, String consumerKeyStorePath, String timeStampInSeconds, String intuitTid)
    throws GWSecurityException, Exception
  {
    String responseAuthHeader = null;

    Map oauthMessageMap = new TreeMap();

    oauthMessageMap.put("oauth_nonce", generateNonce());
    oauthMessageMap.put("oauth_version", "1.0");

    if (signatureMethod == null) {
      throw GWSecurityException.SESSION_WITH_INVALID_SIGNATUREMETHOD;
    }

    oauthMessageMap.put("oauth_signature_method", signatureMethod.value());
    oauthMessageMap.put(XOAUTH_APPTOKEN, appToken);

    String method = "POST";

    oauthMessageMap.put("oauth_timestamp", "" + getCurrentTimeInSeconds(timeStampInSeconds));
    oauthMessageMap.put("oauth_consumer_key", consumerKey);
    oauthMessageMap.put("oauth_token", accessToken);

    List parameters = new ArrayList();
    Set oauthMessageEntrySet = oauthMessageMap.entrySet();
    for (Iterator entryIterator = oauthMessageEntrySet.iterator(); entryIterator.hasNext(); ) {
      Map.Entry entry = (Map.Entry)entryIterator.next();
      parameters.add(entry);
    }

    OAuthMessage oAuthMessage = new OAuthMessage("", serviceUrl, parameters);
    try
    {
      String signature = getSignature(method, signatureMethod, oAuthMessage, consumerSecret, tokenSecret, consumerKeyStorePath, intuitTid);

      responseAuthHeader = URLDecoder.decode(oAuthMessage.getAuthorizationHeader(serviceUrl));

      oAuthMessage.addParameter(new OAuth.Parameter("oauth_signature", signature));

      String authHeader = ", oauth_signature=\"" + oAuthMessage.getSignature() + "\"";

      responseAuthHeader = responseAuthHeader + authHeader;
    } catch (GWSecurityException ex) {
      throw new GWSecurityException(ex);
    } catch (IOException ex) {
      throw new GWSecurityException(ex);
    }

    return responseAuthHeader;
  }

  /**
   * HMAC uses the consumer and token secrets, RSA uses the keystore key and token secret, and any
   * other type such as PLAINTEXT returns null. Every failure, including a missing or non-numeric
   * oauth_timestamp, is wrapped with the base string and log prefix.
   */
  public String getSignature(String method, SignatureMethodType signatureMethod, OAuthMessage oAuthMessage, String consumerSecret, String tokenSecret, String consumerKeyStorePath, String logPrefix)
    throws GWSecurityException
  {
    String baseString = "";
    try
    {
      // The trailing null means no extra parameters; an absent oauth_token comes back null and is
      // skipped.
      baseString = getBaseStringFromRaw(method, oAuthMessage.URL, oAuthMessage.getParameter("oauth_consumer_key"), oAuthMessage.getParameter("oauth_token"), oAuthMessage.getParameter("oauth_signature_method"), Long.parseLong(oAuthMessage.getParameter("oauth_timestamp")), oAuthMessage.getParameter("oauth_nonce"), oAuthMessage.getParameter("oauth_version"), null);

      String signature = null;

      if (signatureMethod.equals(SignatureMethodType.HMAC_SHA_1))
      {
        signature = getHMACSignature(baseString, consumerSecret, tokenSecret);
      }
      else if (signatureMethod.equals(SignatureMethodType.RSA_SHA_1))
      {
        signature = getRSASignature(baseString, tokenSecret, consumerKeyStorePath, logPrefix);
      }

      return signature;
    }
    catch (Exception e) {
      throw new GWSecurityException("Failed to sign OAuth message: " + e.getMessage() + ", " + logPrefix + ": baseString: " + baseString, e);
    }
  }

  /**
   * Opens the JKS file on every call, using the oauth.keystore.password system property (default
   * KEYSTORE_PASSWORD) as both store and key password. An alias that is not present yields null.
   */
  public static PrivateKey getConsumerPrivateKey(String keyName, String consumerKeyStorePath) throws GWSecurityException
  {
    try {
      KeyStore keyStore = KeyStore.getInstance("JKS");

      File fileKeyStore = new File(consumerKeyStorePath);
      FileInputStream fis = new FileInputStream(fileKeyStore);
      PrivateKey consumerPrivateKey = null;
      char[] password = System.getProperty("oauth.keystore.password", "KEYSTORE_PASSWORD").toCharArray();
      try {
        keyStore.load(fis, password);

        consumerPrivateKey = (PrivateKey)keyStore.getKey(keyName, password);
      } finally {
        // Closing in finally releases the file even when load or getKey fails.
        fis.close();
      }
      return consumerPrivateKey;
    }
    catch (KeyStoreException ksEx)
    {
      throw new GWSecurityException(ksEx);
    }
    catch (FileNotFoundException fiEx) {
      throw new GWSecurityException(fiEx);
    } catch (NoSuchAlgorithmException naEx) {
      throw new GWSecurityException(naEx);
    } catch (CertificateException certEx) {
      throw new GWSecurityException(certEx);
    } catch (IOException ioEx) {
      throw new GWSecurityException(ioEx);
    } catch (UnrecoverableKeyException urEx) {
      throw new GWSecurityException(urEx);
    }
  }

  /**
   * Loads the private key for one fixed alias on each call and signs the rebuilt message with
   * RSA-SHA1. Being static and synchronized, concurrent callers sign one at a time.
   */
  public static synchronized String getRSASignature(String baseString, String tokenSecret, String consumerKeyStorePath, String logPrefix)
    throws GWSecurityException
  {
    OAuthMessage oAuthMessage = null;

    OAuthConsumer consumer = new OAuthConsumer(null, null, null, null);

    consumer.setProperty("RSA-SHA1.PrivateKey", getConsumerPrivateKey("intuit.ifs.mmvmobileweb.preprod", consumerKeyStorePath));

    OAuthAccessor accessor = new OAuthAccessor(consumer);
    try
    {
      OAuthSignatureMethod signatureMethod = OAuthSignatureMethod.newMethod(SignatureMethodType.RSA_SHA_1.value(), accessor);

      if (tokenSecret != null) {
        signatureMethod.setTokenSecret(tokenSecret);
      }
      oAuthMessage = getOAuthMessage(baseString);
      signatureMethod.sign(oAuthMessage);

      String digest = oAuthMessage.getSignature();

      // Percent-encoding lets the base64 digest be quoted straight into the header, e.g. '+'
      // becomes %2B and '=' becomes %3D.
      return OAuth.percentEncode(digest);
    } catch (OAuthException oExt) {
      throw new GWSecurityException(logPrefix + ": baseString: " + baseString + " oAuthMessage: " + oAuthMessage + oExt);
    }
    catch (IOException ioEx) {
      throw new GWSecurityException(logPrefix + ": baseString: " + baseString + " oAuthMessage: " + oAuthMessage + ioEx);
    }
    catch (URISyntaxException uriEx) {
      throw new GWSecurityException(logPrefix + ": baseString: " + baseString + " oAuthMessage: " + oAuthMessage + uriEx);
    }
  }

  /**
   * Under OAuth 1.0 the HMAC key is the consumer secret and token secret joined by '&'; for
   * consumer secret 'cs' and an empty token secret the key is 'cs&'.
   */
  public String getHMACSignature(String baseString, String consumerSecret, String tokenSecret) throws GWSecurityException
  {
    try
    {
      OAuthConsumer consumer = new OAuthConsumer(null, null, consumerSecret, null);

      OAuthAccessor accessor = new OAuthAccessor(consumer);

      OAuthSignatureMethod signatureMethod = OAuthSignatureMethod.newMethod(SignatureMethodType.HMAC_SHA_1.value(), accessor);

      signatureMethod.setTokenSecret(tokenSecret);

      OAuthMessage oAuthMessage = getOAuthMessage(baseString);

      signatureMethod.sign(oAuthMessage);

      String digest = oAuthMessage.getSignature();

      return OAuth.percentEncode(digest);
    } catch (OAuthException ex) {
      throw new GWSecurityException(ex);
    } catch (IOException ex) {
      throw new GWSecurityException(ex);
    } catch (URISyntaxException ex) {
      throw new GWSecurityException(ex);
    }
  }

  /**
   * Non-empty text is parsed as seconds, e.g. "12345" gives 12345; null or "" falls back to the
   * clock, 12,345 ms giving 12.
   */
  public long getCurrentTimeInSeconds(String timeStampInSeconds)
  {
    if ((timeStampInSeconds != null) && (!timeStampInSeconds.equals(""))) {
      return Long.parseLong(timeStampInSeconds);
    }

    return System.currentTimeMillis() / 1000L;
  }

  /**
   * The nonce is the absolute value of a long from a second generator seeded with 10 bytes from
   * the first, written as a decimal string.
   */
  public String generateNonce() throws GWSecurityException {
    String secureRand = null;
    try {
      SecureRandom secRand = SecureRandom.getInstance("SHA1PRNG");
      byte[] byteArray = new byte[128];

      secRand.nextBytes(byteArray);

      byte[] seed = secRand.generateSeed(10);
      SecureRandom secRand2 = SecureRandom.getInstance("SHA1PRNG");
      secRand2.setSeed(seed);
      secureRand = Long.toString(Math.abs(secRand2.nextLong()));
    } catch (NoSuchAlgorithmException ex) {
      throw new GWSecurityException("Error Generating Nonce:" + ex.getMessage());
    }
    return secureRand;
  }

  /**
   * Collects the non-null fields plus any extra params in a sorted map and lets net.oauth
   * normalize them into method&url&params. The timestamp is always included, and extra params with
   * the same key overwrite the oauth_ values.
   */
  public String getBaseStringFromRaw(String method, String requestUrl, String consumerKey, String accessToken, String signatureMethod, long timeStamp, String nonce, String version, Map<String, String> params)
    throws GWSecurityException
  {
    Map map = new TreeMap();

    if (consumerKey != null) {
      map.put("oauth_consumer_key", consumerKey);
    }

    if (accessToken != null) {
      map.put("oauth_token", accessToken);
    }

    if (signatureMethod != null) {
      map.put("oauth_signature_method", signatureMethod);
    }

    if (nonce != null) {
      map.put("oauth_nonce", nonce);
    }

    map.put("oauth_timestamp", Long.toString(timeStamp));

    if (version != null) {
      map.put("oauth_version", version);
    }

    if (params != null) {
      map.putAll(params);
    }

    List parameters = new ArrayList();
    Set oauthMessageEntrySet = map.entrySet();
    for (Iterator entryIterator = oauthMessageEntrySet.iterator(); entryIterator.hasNext(); ) {
      Map.Entry entry = (Map.Entry)entryIterator.next();
      parameters.add(entry);
    }

    OAuthMessage oAuthMessage = new OAuthMessage(method, requestUrl, parameters);
    try
    {
      return OAuthSignatureMethod.getBaseString(oAuthMessage);
    } catch (Exception ex) {
      throw new GWSecurityException("Failed to sign OAuth message: " + ex.getMessage(), ex);
    }
  }

  /**
   * Returns an empty list for null, a scheme other than OAuth, or no whitespace after the scheme.
   * Pairs are split on commas and percent-decoded, and any pair not shaped name="value" is
   * dropped. 'oauth a="1", b="x%20y"' gives a=1 and b=x y, since the scheme check ignores case.
   */
  public List<OAuth.Parameter> decodeAuthorization(String authorization)
  {
    List result = new ArrayList();
    if (authorization != null) {
      Matcher m = AUTHORIZATION.matcher(authorization);
      if ((m.matches()) && (AUTH_SCHEME.equalsIgnoreCase(m.group(1)))) {
        for (String nvp : m.group(2).split("\\s*,\\s*")) {
          Matcher mm = NVP.matcher(nvp);
          if (mm.matches()) {
            String name = OAuth.decodePercent(mm.group(1));
            String value = OAuth.decodePercent(mm.group(2));
            result.add(new OAuth.Parameter(name, value));
          }
        }
      }
    }
    return result;
  }
}

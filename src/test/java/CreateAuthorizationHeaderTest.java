/*
 * Exercises the CreateAuthorizationHeader JMeter sampler end to end: each test builds an Arguments
 * set, runs runTest, then parses the returned header text and checks its signature independently.
 * sample(String...) starts from a complete default set and swaps in overrides, and
 * sample(Arguments) adds the element name and runs the sampler. baseString checks the response
 * shape, gathers its quoted pairs into a sorted map and rebuilds the POST base string, which
 * assertHmac recomputes and assertRsa verifies against the test keystore. Tests that change a
 * system property or System.out restore it in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.jmeter.config.Argument;
import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.testelement.TestElement;
import org.junit.Test;

/**
 * Drives the sampler the way JMeter's Java Request does: its arguments plus TestElement.name.
 */
public class CreateAuthorizationHeaderTest {

	static final String KEYSTORE = "src/test/conf/intuitKeyStore.jks";
	static final String URL = "http://localhost:8080/services";

	private static SampleResult sample(Arguments args) {
		// The element name is the label the sampler falls back to when the Label argument is
		// empty, which labelFallsBackToElementName depends on.
		args.addArgument(TestElement.NAME, "OAuth header");
		return new CreateAuthorizationHeader().runTest(new JavaSamplerContext(args));
	}

	private static SampleResult sample(String... nameValues) {
		Arguments args = new Arguments();
		args.addArgument("SERVICE_URL", URL);
		args.addArgument("CONSUMER_KEY", "key");
		args.addArgument("CONSUMER_SECRET", "secret");
		args.addArgument("USERID", "user");
		args.addArgument("PASSWORD", "pass");
		args.addArgument("FIID", "fi");
		args.addArgument("APP_TOKEN", "app");
		args.addArgument("KEYSTORE_FILE", KEYSTORE);
		// Overrides come as name/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException on nameValues[i + 1]. Removing first makes an override
		// replace a default instead of adding a second argument with the same name, while a new
		// name such as TIMESTAMP is simply added.
		for (int i = 0; i < nameValues.length; i += 2) {
			args.removeArgument(nameValues[i]);
			args.addArgument(nameValues[i], nameValues[i + 1]);
		}
		return sample(args);
	}

	/**
	 * Checks the header's form and gives the POST base string rebuilt from its own parameters.
	 */
	private static String baseString(SampleResult result, Map<String, String> header) throws Exception {
		assertTrue(result.getResponseDataAsString(), result.isSuccessful());
		assertEquals("200", result.getResponseCode());
		assertEquals("OauthToken generation", result.getResponseMessage());
		String response = result.getResponseDataAsString();
		assertTrue(response, response.startsWith("Oauthtoken=OAuth realm=\"" + URL + "\", oauth_consumer_key="));
		// Captures every word key followed by a quoted value, realm included; realm is dropped
		// later by the oauth_ prefix check.
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(response);
		while (m.find()) {
			header.put(m.group(1), m.group(2));
		}
		assertEquals("1.0", header.get("oauth_version"));
		StringBuilder params = new StringBuilder();
		// The TreeMap yields keys in sorted order, so the parameters are joined in the sorted
		// order the signature base string expects.
		for (Map.Entry<String, String> e : header.entrySet()) {
			// The signature is computed over every other oauth_ parameter, so it must not feed
			// into its own base string.
			if (e.getKey().startsWith("oauth_") && !e.getKey().equals("oauth_signature")) {
				params.append(params.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
			}
		}
		// With the test URL this begins POST&http%3A%2F%2Flocalhost%3A8080%2Fservices& followed by
		// the encoded parameter list.
		return "POST&" + URLEncoder.encode(URL, "UTF-8") + "&" + URLEncoder.encode(params.toString(), "UTF-8");
	}

	private static void assertHmac(SampleResult result, String key) throws Exception {
		Map<String, String> header = new TreeMap<String, String>();
		String baseString = baseString(result, header);
		assertEquals("HMAC-SHA1", header.get("oauth_signature_method"));
		Mac mac = Mac.getInstance("HmacSHA1");
		// The key is the consumer secret and the token secret joined by '&', so without a token it
		// is "secret&" with the trailing ampersand kept.
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		String expected = Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes("UTF-8")));
		// The header carries the Base64 signature URL-encoded, so it is decoded before comparing
		// with the raw Base64 text.
		assertEquals(expected, URLDecoder.decode(header.get("oauth_signature"), "UTF-8"));
	}

	private static void assertRsa(SampleResult result) throws Exception {
		Map<String, String> header = new TreeMap<String, String>();
		String baseString = baseString(result, header);
		assertEquals("RSA-SHA1", header.get("oauth_signature_method"));
		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(new FileInputStream(KEYSTORE), "KEYSTORE_PASSWORD".toCharArray());
		Signature verifier = Signature.getInstance("SHA1withRSA");
		// Verification uses only the certificate's public key, so the test does not need the
		// private key to check the sampler's RSA signature.
		verifier.initVerify(keyStore.getCertificate("intuit.ifs.mmvmobileweb.preprod").getPublicKey());
		verifier.update(baseString.getBytes("UTF-8"));
		assertTrue(verifier.verify(Base64.getDecoder().decode(URLDecoder.decode(header.get("oauth_signature"), "UTF-8"))));
	}

	@Test
	public void loginHeaderHmacIsSignedWithConsumerSecret() throws Exception {
		// A fixed timestamp keeps the input stable; no token secret is given, so the HMAC key ends
		// at the ampersand.
		assertHmac(sample("SIGNATUREMETHOD", "HMAC-SHA1", "TIMESTAMP", "1700000000"), "secret&");
	}

	@Test
	public void loginHeaderRsaVerifiesWithKeystoreCertificate() throws Exception {
		SampleResult result = sample("SIGNATUREMETHOD", "RSA-SHA1");
		assertRsa(result);
		// A login header, made without an established session, must carry no oauth_token.
		assertFalse(result.getResponseDataAsString().contains("oauth_token"));
	}

	@Test
	public void keystorePasswordComesFromSystemProperty() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(new FileInputStream(KEYSTORE), "KEYSTORE_PASSWORD".toCharArray());
		String alias = "intuit.ifs.mmvmobileweb.preprod";
		// The key is re-stored with a new key password and the store is saved with that password
		// too, so loading only succeeds if the sampler reads the password from the system
		// property.
		keyStore.setKeyEntry(alias, keyStore.getKey(alias, "KEYSTORE_PASSWORD".toCharArray()), "other".toCharArray(),
				keyStore.getCertificateChain(alias));
		File other = File.createTempFile("other", ".jks");
		other.deleteOnExit();
		FileOutputStream out = new FileOutputStream(other);
		keyStore.store(out, "other".toCharArray());
		out.close();
		System.setProperty("oauth.keystore.password", "other");
		try {
			assertRsa(sample("SIGNATUREMETHOD", "RSA-SHA1", "KEYSTORE_FILE", other.getPath()));
		} finally {
			// Clearing the property keeps later tests on the default keystore password.
			System.clearProperty("oauth.keystore.password");
		}
	}

	@Test
	public void accessTokenHeaderCarriesTokenAndSignsWithTokenSecret() throws Exception {
		// With an established session the token is sent and its secret joins the HMAC key, giving
		// "secret&tokenSecret"; the RSA case checks that the token also appears there.
		SampleResult hmac = sample("ESTABLISHED_SESSION", "TRUE", "ACCESS_TOKEN", "token", "TOKEN_SECRET", "tokenSecret",
				"SIGNATUREMETHOD", "HMAC-SHA1");
		assertHmac(hmac, "secret&tokenSecret");
		assertTrue(hmac.getResponseDataAsString().contains("oauth_token=\"token\""));
		SampleResult rsa = sample("ESTABLISHED_SESSION", "TRUE", "ACCESS_TOKEN", "token", "TOKEN_SECRET", "tokenSecret",
				"SIGNATUREMETHOD", "RSA-SHA1");
		assertRsa(rsa);
		assertTrue(rsa.getResponseDataAsString().contains("oauth_token=\"token\""));
	}

	@Test
	public void failuresGiveUnsuccessfulSampleWithError() {
		// An unknown method, an absent keystore file and a non-numeric timestamp must each give an
		// unsuccessful sample whose body is the error prefix followed by a stack trace, detected
		// by a "\tat " frame line.
		String[][] faults = {{"SIGNATUREMETHOD", "SHA-256"}, {"KEYSTORE_FILE", "missing.jks"}, {"TIMESTAMP", "now"}};
		for (String[] fault : faults) {
			SampleResult result = sample(fault);
			assertFalse(fault[0], result.isSuccessful());
			assertTrue(result.getResponseDataAsString(),
					result.getResponseDataAsString().startsWith("OauthTokenTest: error during sample: "));
			assertTrue(result.getResponseDataAsString().contains("\tat "));
		}
	}

	@Test
	public void defaultParametersAreReadAndRunWithKeystore() throws Exception {
		Arguments defaults = new CreateAuthorizationHeader().getDefaultParameters();
		Arguments args = new Arguments();
		for (int i = 0; i < defaults.getArgumentCount(); i++) {
			Argument a = defaults.getArgument(i);
			// Only KEYSTORE_FILE is redirected to the test keystore; every other default value is
			// passed through unchanged.
			args.addArgument(a.getName(), a.getName().equals("KEYSTORE_FILE") ? KEYSTORE : a.getValue());
		}
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is captured because the debug output under test goes there; the finally block
		// restores it even if the sample throws.
		System.setOut(new PrintStream(printed, true));
		SampleResult result;
		try {
			result = sample(args);
		} finally {
			System.setOut(out);
		}
		assertTrue(result.getResponseDataAsString(), result.isSuccessful());
		assertTrue(result.getResponseDataAsString().contains("oauth_signature_method=\"RSA-SHA1\""));
		// DEBUG is TRUE there: the parameters and the time are printed.
		assertTrue(printed.toString().contains("Input parameters: \n") && printed.toString().contains("\nDEBUG=TRUE\n"));
		assertTrue(printed.toString().contains("\trunTest()\tTime:\t"));
	}

	@Test
	public void labelFallsBackToElementName() {
		// A non-empty Label wins, while an empty one falls back to the TestElement.NAME added in
		// sample(Arguments).
		assertEquals("Login", sample("SIGNATUREMETHOD", "HMAC-SHA1", "Label", "Login").getSampleLabel());
		assertEquals("OAuth header", sample("SIGNATUREMETHOD", "HMAC-SHA1", "Label", "").getSampleLabel());
	}
}

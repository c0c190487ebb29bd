/*
 * Unit tests for the OAuthUtil helpers and SignatureMethodType covering Authorization header
 * parsing, base string building, the time source, the access-token error path and exact enum
 * lookup, all through one shared OAuthUtil instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.List;

import net.oauth.OAuth;

import org.junit.Test;

public class OAuthUtilTest {

	private final OAuthUtil oauthUtil = new OAuthUtil();

	@Test
	public void decodeAuthorizationKeepsOnlyWellFormedOAuthPairs() {
		// "broken" has no '=' and is dropped, and the realm value is percent-decoded from a%20b to
		// "a b".
		List<OAuth.Parameter> params = oauthUtil.decodeAuthorization("oauth realm=\"a%20b\", broken, oauth_token=\"t\"");
		assertEquals(2, params.size());
		assertEquals("realm", params.get(0).getKey());
		assertEquals("a b", params.get(0).getValue());
		assertEquals("oauth_token", params.get(1).getKey());
		// A non-OAuth scheme and a null header both give an empty list rather than an exception.
		assertTrue(oauthUtil.decodeAuthorization("Basic a=\"b\"").isEmpty());
		assertTrue(oauthUtil.decodeAuthorization(null).isEmpty());
	}

	@Test
	public void baseStringLeavesOutNullsAndLetsParamsOverride() throws Exception {
		assertEquals("POST&http%3A%2F%2Flocalhost%2Fs&oauth_timestamp%3D5",
				oauthUtil.getBaseStringFromRaw("POST", "http://localhost/s", null, null, null, 5, null, null, null));
		// The params map overrides the consumer key argument, so k2 is signed instead of k.
		assertEquals("POST&http%3A%2F%2Flocalhost%2Fs&oauth_consumer_key%3Dk2%26oauth_timestamp%3D5%26oauth_version%3D1.0",
				oauthUtil.getBaseStringFromRaw("POST", "http://localhost/s", "k", null, null, 5, null, "1.0",
						Collections.singletonMap("oauth_consumer_key", "k2")));
	}

	@Test
	public void currentTimeUsesGivenValueOrClock() {
		assertEquals(1700000000L, oauthUtil.getCurrentTimeInSeconds("1700000000"));
		long now = System.currentTimeMillis() / 1000L;
		// An empty string falls back to the clock, allowed to be one second off the value read
		// here.
		assertTrue(Math.abs(oauthUtil.getCurrentTimeInSeconds("") - now) <= 1);
	}

	@Test
	public void accessTokenHeaderWithoutMethodThrows() throws Exception {
		try {
			// A null method with an access token must throw the shared constant instance itself,
			// as assertSame checks.
			oauthUtil.generateAuthorizationHeader(null, "token", "tokenSecret", "http://localhost/s", "", "key", "secret", "", "", "");
			fail();
		} catch (GWSecurityException e) {
			assertSame(GWSecurityException.SESSION_WITH_INVALID_SIGNATUREMETHOD, e);
		}
	}

	@Test
	public void signatureMethodMatchesExactValueOnly() {
		assertSame(SignatureMethodType.HMAC_SHA_1, SignatureMethodType.fromValue("HMAC-SHA1"));
		try {
			// Matching is case-sensitive, and the exception message is the rejected text.
			SignatureMethodType.fromValue("hmac-sha1");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("hmac-sha1", e.getMessage());
		}
	}
}

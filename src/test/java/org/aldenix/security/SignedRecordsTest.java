/*
 * Signs records with one key set made once for the class, writes each with FileUtils into a byte
 * stream and reads it back. The tests then check that the copy equals the original, validates and
 * verifies, and that changing a signed field afterwards makes verification fail. One test covers a
 * post carrying a template, the other a network's public flag.
 */
package org.aldenix.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.aldenix.db.so.Network;
import org.aldenix.db.so.Post;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.ByteCounter;
import org.aldenix.utilities.FileUtils;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.junit.BeforeClass;
import org.junit.Test;

public class SignedRecordsTest {

	private static KeySet keys;
	private static BBytes id;

	@BeforeClass
	public static void makeKeys() {
		keys = SecurityTools.generateKeySet();
		// The signer id is the digest of the public key set.
		id = new BBytes(SecurityTools.digestPublicKey(keys.getPublicKeySet()));
	}

	private static RSAPrivateCrtKeyParameters signingKey() {
		return (RSAPrivateCrtKeyParameters) keys.getPrivateSigningKey();
	}

	@Test
	public void postCarryingTemplateSurvivesTheWireAndVerifies() throws Exception {
		PostTemplate t = new PostTemplate();
		t.setTemplateName("Recipes");
		t.setTemplateDescription("one dish a post");
		t.setBool3("vegetarian");
		// The field set through setNum9 is read back by index through getNum(9).
		t.setNum9("minutes");
		t.setString7("cuisine");
		Post p = new Post();
		p.setMessage(t);
		p.setNetworkId(new BBytes(new byte[] { 9, 9 }));
		p.setPostNumber(3);
		p.setRDate(new Date(1234567000L));
		SecurityTools.signPost(p, id, signingKey());

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		FileUtils.writePost(os, p, new ByteCounter());
		Post back = FileUtils.readPost(new ByteArrayInputStream(os.toByteArray()), new ByteCounter());

		PostTemplate bt = (PostTemplate) back.getMessage();
		assertEquals(t, bt);
		assertEquals("minutes", bt.getNum(9));
		assertTrue(FileUtils.validatePost(back));
		assertTrue(SecurityTools.verifyPost(back, keys.getPublicKeySet()));

		// A template field changed after reading breaks the post's signature, so template fields
		// are covered by it.
		bt.setString7("country");
		assertFalse(SecurityTools.verifyPost(back, keys.getPublicKeySet()));
	}

	@Test
	public void publicFlagOfNetworkIsSigned() throws Exception {
		Network n = new Network();
		n.setTitle("Open group");
		n.setDescription("anyone may post");
		n.setNetworkNumber(1);
		n.setRDate(new Date(1234567000L));
		n.setPublic(true);
		SecurityTools.signNetwork(n, id, signingKey());

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Written and read with the same current format version.
		FileUtils.writeNetwork(os, n, new ByteCounter(), FileUtils.VERSION_CUR);
		Network back = FileUtils.readNetwork(new ByteArrayInputStream(os.toByteArray()), new ByteCounter(),
				FileUtils.VERSION_CUR);
		assertEquals(Boolean.TRUE, back.getPublic());
		assertTrue(SecurityTools.verifyNetwork(back, keys.getPublicKeySet()));

		// The public flag is covered by the signature, so flipping it makes verification fail.
		back.setPublic(false);
		assertFalse(SecurityTools.verifyNetwork(back, keys.getPublicKeySet()));
	}
}

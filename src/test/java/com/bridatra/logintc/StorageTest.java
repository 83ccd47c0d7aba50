/*
 * Checks persistence of tokens, managers and the core record. A fully populated token is saved and
 * read back through each query and through a Parcel. A hand-built version 5 database is then
 * reopened through the DatabaseManager singleton so it gets upgraded, and TOTP generation is
 * checked against a fixed seed and counter. fullToken supplies the data, and assertSameToken
 * compares field by field and also checks that the read copy still enforces its length rule.
 */
package com.bridatra.logintc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import com.bridatra.logintc.model.Manager;
import com.bridatra.logintc.model.Token;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.CryptoUtils;
import app.core.DatabaseManager;
import app.model.ChallengeData;

public class StorageTest extends AppTest {

    private static Token fullToken() {
        Manager manager = new Manager();
        manager.setId("7");
        manager.setProtocol("http");
        manager.setHost("manager.example");
        manager.setPort(8443);
        manager.setClientId("device-at-manager");
        manager.setApiKey("manager-key");
        Token token = new Token();
        token.setTokenId("tok1");
        token.setManager(manager);
        token.setDomainName("example.com");
        token.setUsername("alice");
        token.setAccountId("account");
        token.setKeyType(Token.KeyType.PASSCODE);
        // A minLength rule with value "6" makes validate reject "12345" and accept "123456", and
        // assertSameToken checks this on every copy read back.
        token.setRules(new ArrayList<>(List.of(Token.RuleFactory.create("minLength", Map.of("value", "6")))));
        token.setOtpEnabled(true);
        token.setOtpSeed("3132333435363738393031323334353637383930");
        token.setPrivateKey(new byte[] {1, 2, 3});
        token.setPublicKey(new byte[] {4, 5, 6, 7});
        return token;
    }

    private static void assertSameToken(Token expected, Token actual) {
        assertEquals(expected.getTokenId(), actual.getTokenId());
        assertEquals(expected.getManager().getApiKey(), actual.getManager().getApiKey());
        assertEquals(expected.getManager().getPort(), actual.getManager().getPort());
        assertEquals(expected.getDomainName(), actual.getDomainName());
        assertEquals(expected.getUsername(), actual.getUsername());
        assertEquals(expected.getAccountId(), actual.getAccountId());
        assertEquals(expected.getKeyType(), actual.getKeyType());
        // fullToken does not set secret key, salt or version, so these checks only require that
        // the stored copy matches whatever the original holds.
        assertEquals(expected.getSecretKey(), actual.getSecretKey());
        assertEquals(expected.getSalt(), actual.getSalt());
        assertEquals(expected.getVersion(), actual.getVersion());
        assertEquals(expected.getOtpEnabled(), actual.getOtpEnabled());
        assertEquals(expected.getOtpSeed(), actual.getOtpSeed());
        assertArrayEquals(expected.getPrivateKey(), actual.getPrivateKey());
        assertArrayEquals(expected.getPublicKey(), actual.getPublicKey());
        assertFalse(actual.validate("12345"));
        assertTrue(actual.validate("123456"));
    }

    @Test
    public void tokenManagerAndCoreRoundTrip() {
        Token token = fullToken();
        db.saveManager(token.getManager());
        db.saveToken(token);
        // The core row is read, given a client id and API key, and written back; with those set
        // and the address already present, isComplete must be true.
        ChallengeData core = db.getCore();
        core.setClientId("device");
        core.setApiKey("api-key");
        db.updateCore(core);

        assertSameToken(token, db.getToken("tok1"));
        assertSameToken(token, db.getAllTokens().get(0));
        assertSameToken(token, db.getTokens(token.getManager()).get(0));
        // Excluding the manager's only token id must leave an empty list.
        assertTrue(db.getTokensExcluding(token.getManager(), List.of("tok1")).isEmpty());
        assertEquals("manager.example", db.getManagers().get(0).getHost());
        assertTrue(db.getManager("7").isEnrolled());
        ChallengeData stored = db.getCore();
        assertEquals("http", stored.getProtocol());
        assertEquals(Integer.valueOf(server.getPort()), stored.getPort());
        assertEquals("device", stored.getClientId());
        assertTrue(stored.isComplete());

        // The position is reset to 0 after writing so that createFromParcel reads from the start.
        Parcel parcel = Parcel.obtain();
        token.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertSameToken(token, Token.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void versionFiveDatabaseIsUpgraded() throws Exception {
        db.db.close();
        RuntimeEnvironment.getApplication().deleteDatabase("logintc");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("logintc"), null);
        old.execSQL("CREATE TABLE tokens (rid INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, managerId TEXT, domainName TEXT, username TEXT, data TEXT, keyType BLOB, keyPolicies BLOB, salt TEXT);");
        old.execSQL("CREATE TABLE managers (id TEXT,  protocol TEXT, host TEXT, port INTEGER, clientId TEXT, apiKey TEXT);");
        old.execSQL("CREATE TABLE cores (protocol TEXT, host TEXT, port INTEGER, clientId TEXT, apiKey TEXT);");
        old.execSQL("INSERT INTO managers VALUES (?, ?, ?, ?, ?, ?)", new Object[] {"7", "http", "127.0.0.1", 80, "d", "k"});
        old.execSQL("INSERT INTO tokens (id, managerId, domainName, username, keyType, keyPolicies) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[] {"old1", "7", "example.com", "alice", serialized(Token.KeyType.PIN), serialized(new ArrayList<>())});
        old.setVersion(5);
        old.close();
        // The static DatabaseManager instance is cleared by reflection, so the next
        // getDatabaseManager opens the file again and upgrades it.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        DatabaseManager upgraded = LoginTCApplication.getDatabaseManager();
        Token token = upgraded.getAllTokens().get(0);
        assertEquals("example.com", token.getDomainName());
        // An upgraded token reads back with version 1. Saving and reloading a public key shows the
        // upgraded table can store it.
        assertEquals(1, token.getVersion());
        token.setPublicKey(new byte[] {9});
        upgraded.saveToken(token);
        assertArrayEquals(new byte[] {9}, upgraded.getToken("old1").getPublicKey());
    }

    /**
     * Writes the value with standard Java serialization into the bytes that the old keyType and
     * keyPolicies columns are given.
     */
    private static byte[] serialized(Serializable value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }

    @Test
    public void totpCodeFollowsRfc6238() {
        Token token = new Token();
        token.setOtpSeed("3132333435363738393031323334353637383930");
        // A fixed hex seed at counter 1 must give the six-digit code "287082".
        assertEquals("287082", CryptoUtils.generateTotpCode(token, 1L));
    }
}

/*
 * Runs each source format end to end. Every test fills source tables in a local SQLite file or in
 * the SOURCE MariaDB database, points the bundled configuration at them and starts the proxy
 * through StandInServer. It then reads back TARGET's user_profiles rows, keyed by uniqueId.
 * createServer gives each test a fresh temporary folder holding the plugin jar, a TARGET database
 * with an empty user_profiles table and an empty SOURCE database, so tests share no rows. The
 * checks cover the profile count, the per-row failure messages in the proxy output and the stored
 * columns.
 */
package com.evvolor.premium;

import static com.evvolor.premium.StandInServer.SOURCE;
import static com.evvolor.premium.StandInServer.assertProfile;
import static com.evvolor.premium.StandInServer.assertSuccess;
import static com.evvolor.premium.StandInServer.configuration;
import static com.evvolor.premium.StandInServer.createDatabase;
import static com.evvolor.premium.StandInServer.dashless;
import static com.evvolor.premium.StandInServer.mysql;
import static com.evvolor.premium.StandInServer.offlineId;
import static com.evvolor.premium.StandInServer.offlineUuid;
import static com.evvolor.premium.StandInServer.profiles;
import static com.evvolor.premium.StandInServer.row;
import static com.evvolor.premium.StandInServer.sqlite;
import static com.evvolor.premium.StandInServer.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.config.Configuration;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each converter run through the plugin, its rows read back from user_profiles.
 */
class ConvertersIT
{
    /**
     * Column order matters because table inserts values by position: each AuthMe row below gives
     * realname, password, email, lastlogin, regdate, ip and regip in that order. The tests expect
     * lastlogin and ip in lastSeen and lastAddress, and regdate and regip in firstSeen and
     * firstAddress.
     */
    private static final String AUTHME_TABLE = "CREATE TABLE authme (realname VARCHAR(16), password VARCHAR(255), email VARCHAR(255), lastlogin BIGINT, regdate BIGINT, ip VARCHAR(40), regip VARCHAR(40))";
    /**
     * Millisecond values go into BIGINT and TIMESTAMP columns. profiles reads the Seen columns
     * back as Long epoch milliseconds, so assertProfile compares them with these longs directly.
     */
    private static final long LAST = 1600000000000L;
    private static final long FIRST = 1500000000000L;
    /**
     * A fixed online id. Premium profiles are expected under its dashless form, while cracked
     * players are keyed by offlineId of their nickname.
     */
    private static final UUID NOTCH = UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5");

    /**
     * JUnit gives each test a new empty folder, which serves as the proxy folder and also holds
     * the SQLite source files.
     */
    @TempDir
    Path folder;
    StandInServer server;

    @BeforeEach
    void createServer() throws Exception
    {
        // The constructor copies target/JPremiumConverter.jar into plugins/, so the jar must be
        // built before these tests run.
        server = new StandInServer(folder);
        // TARGET is recreated with an empty user_profiles table and SOURCE with no tables, so
        // every test starts from empty databases.
        createDatabase(StandInServer.TARGET, true);
        createDatabase(SOURCE, false);
    }

    /**
     * Writes the configuration, runs the proxy until the plugin stops it, and fails unless the
     * output reports success. The output is returned because a successful run may still contain
     * per-row failure messages.
     */
    private String convert(Configuration configuration) throws Exception
    {
        server.write(configuration);
        String output = server.start();
        assertSuccess(output);
        return output;
    }

    @Test
    void jpremiumCopiesPremiumThenCrackedAccounts() throws Exception
    {
        // The converter finds this file through jpremiumStorage.local, set below. Each table call
        // opens its own connection and closes it.
        Path file = folder.resolve("jpremium.db");
        UUID premiumIndex = UUID.randomUUID();
        // The second premium row holds an id that is not a UUID, so that row is rejected. The
        // three cracked rows all convert, giving 1 + 3 = 4 profiles.
        table(sqlite(file), "CREATE TABLE premium_users (`index` TEXT, uuid TEXT)", "premium_users",
                row(premiumIndex.toString(), NOTCH.toString()),
                row(UUID.randomUUID().toString(), "not an id"));
        // Alex's password is plain text and Herobrine has no address, yet both rows still convert.
        table(sqlite(file), "CREATE TABLE cracked_users (`index` TEXT, nickname TEXT, password TEXT, ip TEXT)", "cracked_users",
                row(UUID.randomUUID().toString(), "Steve", "SHA256$salt$hash", "1.2.3.4"),
                row(UUID.randomUUID().toString(), "Alex", "secret", "2001:db8::1:2:3:4"),
                row(UUID.randomUUID().toString(), "Herobrine", "SHA256$salt$other", null));
        Configuration configuration = configuration("JPREMIUM");
        configuration.set("jpremiumStorage.local", file.toString());

        String output = convert(configuration);

        Map<String, Map<String, Object>> profiles = profiles();
        assertEquals(4, profiles.size());
        assertTrue(output.contains("Could not to convert"), output);
        // A null ip column leaves lastAddress null.
        assertProfile(profiles.get(offlineId("Herobrine")), "hashedPassword", "SHA256$salt$other", "lastAddress", null);
        // The premium profile is keyed by the dashless online id from the uuid column, with no
        // nickname and no password.
        assertProfile(profiles.get(dashless(NOTCH)), "premiumId", dashless(NOTCH), "lastNickname", null, "hashedPassword", null);
        // The single ip column fills both lastAddress and firstAddress.
        assertProfile(profiles.get(offlineId("Steve")), "premiumId", null, "hashedPassword", "SHA256$salt$hash", "lastAddress", "1.2.3.4", "firstAddress", "1.2.3.4");
        Map<String, Object> alex = profiles.get(offlineId("Alex"));
        // The IPv6 address is expected to leave both address columns null.
        assertProfile(alex, "lastNickname", "Alex", "lastAddress", null, "firstAddress", null);
        // The plain password comes back as SHA256$salt$digest, with the salt chosen by the
        // converter. Splitting on the dollar sign gives the three parts.
        String[] hash = ((String) alex.get("hashedPassword")).split("\\$");
        assertEquals("SHA256", hash[0]);
        // The digest is recomputed as SHA-256 of the password followed by the salt, in UTF-8.
        // %064x pads the unsigned BigInteger to 64 lowercase hex digits, because a digest starting
        // with a zero byte would otherwise print shorter.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("secret" + hash[1]).getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%064x", new BigInteger(1, digest)), hash[2]);
    }

    @Test
    void authMeRenamesShaAndBcryptHashesAndSkipsOthers() throws Exception
    {
        // There are three rows: a $SHA$ hash, a $2a$ bcrypt hash with no email and no lastlogin,
        // and a $pbkdf2$ hash that is rejected, leaving 2 profiles.
        table(mysql(SOURCE), AUTHME_TABLE, "authme",
                row("Steve", "$SHA$abc$def", "steve@example.org", LAST, FIRST, "1.2.3.4", "5.6.7.8"),
                row("Alex", "$2a$10$xyz", null, null, FIRST, "2001:db8::1:2:3:4", "5.6.7.8"),
                row("Bob", "$pbkdf2$1$2", null, LAST, FIRST, "1.2.3.4", "1.2.3.4"));

        String output = convert(configuration("AUTHME"));

        Map<String, Map<String, Object>> profiles = profiles();
        assertEquals(2, profiles.size());
        assertTrue(output.contains("Could not to convert Bob! Reason: not supported hashing algorithm!"), output);
        // $SHA$abc$def becomes SHA256$abc$def. The prefix is renamed and the salt and hash keep
        // their places.
        assertProfile(profiles.get(offlineId("Steve")), "premiumId", null, "lastNickname", "Steve", "hashedPassword", "SHA256$abc$def",
                "mailAddress", "steve@example.org", "lastAddress", "1.2.3.4", "lastSeen", LAST, "firstAddress", "5.6.7.8", "firstSeen", FIRST);
        // $2a$10$xyz becomes BCRYPT$10$xyz, keeping the cost. A null lastlogin gives a null
        // lastSeen, while regdate still fills firstSeen.
        assertProfile(profiles.get(offlineId("Alex")), "hashedPassword", "BCRYPT$10$xyz", "lastAddress", null, "lastSeen", null, "firstSeen", FIRST);
    }

    @Test
    void authMeWithFastLoginGivesPremiumNamesTheirOnlineId() throws Exception
    {
        // The AuthMe rows come from SOURCE, and the FastLogin rows for the same names, in a SQLite
        // file, decide who is premium.
        table(mysql(SOURCE), AUTHME_TABLE, "authme",
                row("Notch", "$SHA$abc$def", "notch@example.org", LAST, FIRST, "1.2.3.4", "5.6.7.8"),
                row("Alex", "$SHA$ghi$jkl", null, LAST, FIRST, "1.2.3.4", "5.6.7.8"),
                row("Jeb", "$SHA$mno$pqr", null, LAST, FIRST, "1.2.3.4", "5.6.7.8"));
        Path fastLogin = folder.resolve("fastlogin.db");
        // Notch is premium with an online UUID, and Alex has a UUID but Premium false. Jeb is
        // premium with no UUID, which is the row expected to fail.
        table(sqlite(fastLogin), "CREATE TABLE premium (Name TEXT, UUID TEXT, Premium BOOLEAN)", "premium",
                row("Notch", dashless(NOTCH), true),
                row("Alex", dashless(UUID.randomUUID()), false),
                row("Jeb", null, true));
        Configuration configuration = configuration("AUTHME_AND_FASTLOGIN");
        configuration.set("fastLoginStorage.local", fastLogin.toString());
        // With onlineUUID true, the premium player is expected under the UUID stored in FastLogin
        // rather than under the offline id.
        configuration.set("fastLoginStorage.onlineUUID", true);

        String output = convert(configuration);

        Map<String, Map<String, Object>> profiles = profiles();
        assertEquals(2, profiles.size());
        assertTrue(output.contains("Could not to convert Jeb! Reason: a premium player without online ID!"), output);
        // Notch keeps AuthMe's email, times and addresses but loses the password hash.
        assertProfile(profiles.get(dashless(NOTCH)), "premiumId", dashless(NOTCH), "lastNickname", "Notch", "hashedPassword", null,
                "mailAddress", "notch@example.org", "lastSeen", LAST, "firstAddress", "5.6.7.8");
        // Premium false outweighs the stored UUID, so Alex stays a cracked account with the
        // renamed hash.
        assertProfile(profiles.get(offlineId("Alex")), "premiumId", null, "hashedPassword", "SHA256$ghi$jkl");
    }

    @Test
    void authMeWithDynamicPremiumSkipsEnabledNames() throws Exception
    {
        // Here AuthMe is read from a local SQLite file through authmeStorage.local, while
        // DynamicPremium is read from the SOURCE database.
        Path authMe = folder.resolve("authme.db");
        table(sqlite(authMe), AUTHME_TABLE, "authme",
                row("Notch", "$SHA$abc$def", null, LAST, FIRST, "1.2.3.4", "5.6.7.8"),
                row("Alex", "$SHA$ghi$jkl", null, LAST, FIRST, "1.2.3.4", "5.6.7.8"),
                row("Steve", "$2a$10$xyz", null, LAST, FIRST, "1.2.3.4", "5.6.7.8"));
        // Steve has no DynamicPremium row and Alex has Enabled false, so both convert as cracked.
        // Notch has Enabled true and, having no online id to give, is rejected.
        table(mysql(SOURCE), "CREATE TABLE dynamicpremium (PlayerName VARCHAR(16), Enabled BOOLEAN)", "dynamicpremium",
                row("Notch", true),
                row("Alex", false));
        Configuration configuration = configuration("AUTHME_AND_DYNAMICPREMIUM");
        configuration.set("authmeStorage.local", authMe.toString());

        String output = convert(configuration);

        Map<String, Map<String, Object>> profiles = profiles();
        assertEquals(2, profiles.size());
        assertTrue(output.contains("Could not to convert Notch! Reason: a premium player without online ID!"), output);
        assertProfile(profiles.get(offlineId("Alex")), "premiumId", null, "hashedPassword", "SHA256$ghi$jkl", "lastSeen", LAST);
        assertProfile(profiles.get(offlineId("Steve")), "premiumId", null, "hashedPassword", "BCRYPT$10$xyz");
    }

    @Test
    void dynamicBungeeAuthCopiesCrackedAndPremiumAccounts() throws Exception
    {
        // TIMESTAMP NULL columns accept nulls. The values are bound as Timestamp objects built
        // from the same millisecond constants.
        Timestamp last = new Timestamp(LAST);
        Timestamp first = new Timestamp(FIRST);
        // Steve has an AuthMe style hash and no salt, and Alex has a bare hex hash, a separate
        // salt and the text null as email. Notch is premium with an online UUID, while Jeb is
        // premium with only his offline UUID and is rejected, giving 3 profiles.
        table(mysql(SOURCE), "CREATE TABLE playerdata (name VARCHAR(16), uuid VARCHAR(36), premium BOOLEAN, password VARCHAR(255), salt VARCHAR(64), "
                        + "email VARCHAR(255), log_ip VARCHAR(40), lastjoin TIMESTAMP NULL, reg_ip VARCHAR(40), firstjoin TIMESTAMP NULL)", "playerdata",
                row("Steve", offlineUuid("Steve").toString(), false, "$SHA$abc$def", null, "steve@example.org", "1.2.3.4", last, "5.6.7.8", first),
                row("Alex", offlineId("Alex"), false, "0a1b2c", "s4lt", "null", "1.2.3.4", last, "5.6.7.8", first),
                row("Notch", NOTCH.toString(), true, null, null, "notch@example.org", "1.2.3.4", last, "5.6.7.8", first),
                row("Jeb", offlineUuid("Jeb").toString(), true, null, null, null, "1.2.3.4", last, "5.6.7.8", first));

        String output = convert(configuration("DYNAMICBUNGEEAUTH"));

        Map<String, Map<String, Object>> profiles = profiles();
        assertEquals(3, profiles.size());
        assertTrue(output.contains("Could not to convert Jeb! Reason: the player is a premium and does not have an online UUID!"), output);
        assertProfile(profiles.get(offlineId("Steve")), "premiumId", null, "lastNickname", "Steve", "hashedPassword", "SHA256$abc$def",
                "mailAddress", "steve@example.org", "lastAddress", "1.2.3.4", "lastSeen", LAST, "firstAddress", "5.6.7.8", "firstSeen", FIRST);
        // With a salt column, the hash becomes SHA512$salt$hash with the salt first, and the email
        // text null is stored as a real null.
        assertProfile(profiles.get(offlineId("Alex")), "hashedPassword", "SHA512$s4lt$0a1b2c", "mailAddress", null);
        // Premium Notch keeps lastSeen but is stored with neither a password nor an email,
        // although his row has an email.
        assertProfile(profiles.get(dashless(NOTCH)), "premiumId", dashless(NOTCH), "hashedPassword", null, "mailAddress", null, "lastSeen", LAST);
    }

    @Test
    void openLoginCopiesBcryptAccounts() throws Exception
    {
        Path file = folder.resolve("openlogin.db");
        // Bob has no password and is rejected. The single address column fills both address
        // columns, and the bcrypt cost, 10 or 12, is kept.
        table(sqlite(file), "CREATE TABLE openlogin (realname TEXT, password TEXT, address TEXT, lastlogin BIGINT, regdate BIGINT)", "openlogin",
                row("Steve", "$2a$10$abc", "1.2.3.4", LAST, FIRST),
                row("Alex", "$2a$12$def", "5.6.7.8", LAST, FIRST),
                row("Bob", null, "1.2.3.4", LAST, FIRST));
        Configuration configuration = configuration("OPENLOGIN");
        configuration.set("openLoginStorage.local", file.toString());

        String output = convert(configuration);

        Map<String, Map<String, Object>> profiles = profiles();
        assertEquals(2, profiles.size());
        assertTrue(output.contains("Could not to convert Bob!"), output);
        assertProfile(profiles.get(offlineId("Steve")), "lastNickname", "Steve", "hashedPassword", "BCRYPT$10$abc",
                "lastAddress", "1.2.3.4", "lastSeen", LAST, "firstAddress", "1.2.3.4", "firstSeen", FIRST);
        assertProfile(profiles.get(offlineId("Alex")), "hashedPassword", "BCRYPT$12$def", "lastAddress", "5.6.7.8");
    }

    @Test
    void aBungeeAuthCopiesSha256AndPremiumAccounts() throws Exception
    {
        Path file = folder.resolve("abungeeauth.db");
        // Steve's $sha256$ hash should pass through and Notch is premium by online UUID with a
        // null password. Bob has no UUID and Alex has a bcrypt hash, and each of those two is
        // rejected with its own message.
        table(sqlite(file), "CREATE TABLE abungeeauth (username TEXT, uuid TEXT, password TEXT, ip TEXT, last_login_date BIGINT, registration_date BIGINT)", "abungeeauth",
                row("Steve", offlineUuid("Steve").toString(), "$sha256$salt$hash", "1.2.3.4", LAST, FIRST),
                row("Notch", NOTCH.toString(), null, "5.6.7.8", LAST, FIRST),
                row("Bob", null, "$sha256$salt$hash", "1.2.3.4", LAST, FIRST),
                row("Alex", UUID.randomUUID().toString(), "$2a$10$xyz", "1.2.3.4", LAST, FIRST));
        Configuration configuration = configuration("ABUNGEEAUTH");
        configuration.set("aBungeeAuthStorage.local", file.toString());

        String output = convert(configuration);

        Map<String, Map<String, Object>> profiles = profiles();
        assertEquals(2, profiles.size());
        assertTrue(output.contains("Could not covert Bob! Not have UUID!"), output);
        assertTrue(output.contains("Could not covert Alex! Invalid hash!"), output);
        // Unlike the other formats, this hash keeps its source form, including the lowercase
        // $sha256$ prefix.
        assertProfile(profiles.get(offlineId("Steve")), "premiumId", null, "lastNickname", "Steve", "hashedPassword", "$sha256$salt$hash",
                "lastAddress", "1.2.3.4", "lastSeen", LAST, "firstAddress", "1.2.3.4", "firstSeen", FIRST);
        assertProfile(profiles.get(dashless(NOTCH)), "premiumId", dashless(NOTCH), "lastNickname", "Notch", "hashedPassword", null);
    }

    @Test
    void aegisCopiesRegisteredAndPremiumAccounts() throws Exception
    {
        // The onlineId column ends in one character past the id, which the converter drops.
        table(mysql(SOURCE), "CREATE TABLE aegisauth_users (name VARCHAR(16), uuid VARCHAR(36), premium BOOLEAN, onlineId VARCHAR(64), registered BOOLEAN, password VARCHAR(255))", "aegisauth_users",
                row("Notch", UUID.randomUUID().toString(), true, NOTCH + ";", true, null),
                row("Steve", offlineUuid("Steve").toString(), false, null, true, "$2a$10$abc"),
                row("Alex", offlineUuid("Alex").toString(), false, null, false, null),
                row("Jeb", UUID.randomUUID().toString(), true, "not an id;", true, null));

        // Notch's uuid column holds a random id, so his key comes from onlineId. Steve converts as
        // cracked with BCRYPT$10$abc, and Alex converts though unregistered and without a
        // password. Jeb's onlineId is not a UUID, so 3 profiles remain.
        String output = convert(configuration("AEGIS"));

        Map<String, Map<String, Object>> profiles = profiles();
        assertEquals(3, profiles.size());
        assertTrue(output.contains("Could not to convert Jeb!"), output);
        assertProfile(profiles.get(dashless(NOTCH)), "premiumId", dashless(NOTCH), "lastNickname", "Notch", "hashedPassword", null);
        assertProfile(profiles.get(offlineId("Steve")), "premiumId", null, "lastNickname", "Steve", "hashedPassword", "BCRYPT$10$abc");
        // An unregistered account is kept with a null hashedPassword instead of being skipped.
        assertProfile(profiles.get(offlineId("Alex")), "premiumId", null, "hashedPassword", null);
    }

    @Test
    void nLoginCreatesUserProfilesAndSwapsSha512Parts() throws Exception
    {
        // Recreating TARGET without user_profiles means the table read back below exists only if
        // the converter creates it.
        createDatabase(StandInServer.TARGET, false);
        Path file = folder.resolve("nlogin.db");
        // nLogin stores $SHA512$hash$salt, and the expected SHA512$salt$hash swaps the last two
        // parts. Bob's bcrypt hash is rejected, leaving 2 profiles.
        table(sqlite(file), "CREATE TABLE nlogin (realname TEXT, uniqueId TEXT, premiumId TEXT, password TEXT, email TEXT)", "nlogin",
                row("Steve", offlineId("Steve"), null, "$SHA512$hash$salt", "steve@example.org"),
                row("Notch", dashless(NOTCH), dashless(NOTCH), null, null),
                row("Bob", offlineId("Bob"), null, "$2a$10$xyz", null));
        Configuration configuration = configuration("NLOGIN");
        configuration.set("nloginStorage.local", file.toString());

        String output = convert(configuration);

        Map<String, Map<String, Object>> profiles = profiles();
        assertEquals(2, profiles.size());
        assertTrue(output.contains("Could not convert Bob due to incorrect password hash!"), output);
        assertProfile(profiles.get(offlineId("Steve")), "premiumId", null, "lastNickname", "Steve", "hashedPassword", "SHA512$salt$hash", "mailAddress", "steve@example.org");
        // Notch is keyed by premiumId, which here equals the uniqueId column.
        assertProfile(profiles.get(dashless(NOTCH)), "premiumId", dashless(NOTCH), "lastNickname", "Notch", "hashedPassword", null);
    }
}

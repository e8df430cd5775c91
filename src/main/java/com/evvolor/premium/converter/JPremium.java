/*
 * Migrates accounts from a source database into user_profiles in newStorage in two passes over the
 * same pair of connections. The source is MySQL, or an SQLite file when one is configured. The
 * first pass reads the table named by tables.secondTable and inserts only uniqueId and premiumId.
 * The second pass reads tables.firstTable and inserts nickname, password hash and address.
 * Passwords not already in SHA256$salt$hash form are salted and hashed with the SHA-256 digest
 * held by the instance. fixedUniqueIds decides in both passes whether the stored index or a
 * derived id becomes uniqueId.
 */
package com.evvolor.premium.converter;

import com.evvolor.premium.JPremiumConverter;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.config.Configuration;

public class JPremium implements Converter {
	private final Configuration configuration;
	/**
	 * One digest instance is reused for every password; digest() resets it after each call, so
	 * calls must not overlap across threads.
	 */
	private final MessageDigest messageDigest;

	/**
	 * Throws at construction if the platform has no SHA-256 provider, before any database is
	 * touched.
	 */
	public JPremium(Configuration configuration) throws NoSuchAlgorithmException {
		this.configuration = configuration;

		this.messageDigest = MessageDigest.getInstance("SHA-256");
	}
	@Override
	public void convert() throws Exception {
		final boolean debug = this.configuration.getBoolean("debug");
		// True keeps the source's index column as uniqueId; false uses the uuid column in the
		// first pass and the name-based id in the second.
		final boolean fixedUniqueIds = this.configuration.getBoolean("fixedUniqueIds");

		final Logger logger = JPremiumConverter.getConverterLogger();

		final String firstTable = this.configuration.getString("jpremiumStorage.tables.firstTable");
		final String secondTable = this.configuration.getString("jpremiumStorage.tables.secondTable");

		// Both connections stay open across the two passes and close after the second; each pass
		// has its own statement and result set.
		try(Connection oldDatabaseConnection = getOldStorageConnection();
			Connection newDatabaseConnection = getNewStorageConnection()) {

			try(Statement premiumStatement = oldDatabaseConnection.createStatement();
				ResultSet premiumResultSet = premiumStatement.executeQuery("SELECT * FROM `" + secondTable + "`")) {

				while(premiumResultSet.next()) {
					PreparedStatement preparedStatement = newDatabaseConnection.prepareStatement("INSERT INTO `user_profiles` (" +
							"`uniqueId`, " +
							"`premiumId`" +
							") VALUES (?, ?)");

					// This is parsed before the per-row try, so an index that is not a UUID string
					// propagates out of convert and ends the run.
					final UUID uniqueId = UUID.fromString(premiumResultSet.getString("index"));

					try {
						final UUID premiumId = UUID.fromString(premiumResultSet.getString("uuid"));

						// With fixedUniqueIds false, uniqueId and premiumId receive the same
						// value.
						preparedStatement.setString(1, getUniqueIdWithoutDashes(fixedUniqueIds ? uniqueId : premiumId));
						preparedStatement.setString(2, getUniqueIdWithoutDashes(premiumId));

						preparedStatement.executeUpdate();

						logger.info("Converted " + uniqueId + "!");
					} catch(Throwable e) {
						logger.warning("Could not to convert " + uniqueId + "! Reason: " + e.getMessage());
						if(debug) {
							e.printStackTrace();
						}
					} finally {
						preparedStatement.close();
					}
				}
			}

			try(Statement crackedStatement = oldDatabaseConnection.createStatement();
				ResultSet crackedResultSet = crackedStatement.executeQuery("SELECT * FROM `" + firstTable + "`")) {

				while(crackedResultSet.next()) {
					// premiumId is written as a literal NULL, so only five placeholders are filled
					// for these rows.
					PreparedStatement preparedStatement = newDatabaseConnection.prepareStatement("INSERT INTO `user_profiles` (" +
							"`uniqueId`, " +
							"`premiumId`, " +
							"`lastNickname`, " +
							"`hashedPassword`, " +
							"`lastAddress`, " +
							"`firstAddress`" +
							") VALUES (" +
							"?, NULL, ?, ?, ?, ?" +
							")");

					final String nickname = crackedResultSet.getString("nickname");

					try {
						// A null password column makes convertPassword throw, and the catch below
						// logs that as a failed row.
						final String password = convertPassword(crackedResultSet.getString("password"));

						final String ip = crackedResultSet.getString("ip");

						final UUID uniqueId = UUID.fromString(crackedResultSet.getString("index"));
						// Name-based UUID from 'OfflinePlayer:' plus the nickname; it is computed
						// even when fixedUniqueIds means it goes unused.
						final UUID offlineId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + nickname).getBytes());

						preparedStatement.setString(1, getUniqueIdWithoutDashes(fixedUniqueIds ? uniqueId : offlineId));
						preparedStatement.setString(2, nickname);
						preparedStatement.setString(3, password);

						// Only addresses that fit an IPv4 string are kept
						if(ip != null && ip.length() <= 15) {
							// The single source address fills both lastAddress and firstAddress.
							preparedStatement.setString(4, ip);
							preparedStatement.setString(5, ip);
						} else {
							preparedStatement.setString(4, null);
							preparedStatement.setString(5, null);
						}

						preparedStatement.executeUpdate();

						logger.info("Converted " + nickname + "!");
					} catch(Throwable e) {
						// A failed row is logged with the exception message, and the loop moves to
						// the next row.
						logger.warning("Could not to convert " + nickname + "! Reason: " + e.getMessage());
						if(debug) {
							e.printStackTrace();
						}
					} finally {
						preparedStatement.close();
					}
				}
			}
		}
	}
	/**
	 * Hashes that already start with SHA256$ pass through unchanged. Anything else is treated as
	 * plain text, so 'pw' becomes 'SHA256$' + salt + '$' + the SHA-256 hex of 'pw' followed by the
	 * salt.
	 */
	private String convertPassword(String password) {
		if(password.startsWith("SHA256$")) {
			return password;
		} else {
			final String salt = getPasswordSalt();
			return "SHA256" + "$" + salt + "$" + getPasswordHash(password + salt);
		}
	}
	/**
	 * Draws 16 random bytes, reads them as a non-negative number and prints it in lowercase hex
	 * zero-padded to at least 16 digits, so the salt is between 16 and 32 characters long.
	 */
	private String getPasswordSalt() {
		byte[] salt = new byte[16];
		SecureRandom secureRandom = new SecureRandom();
		secureRandom.nextBytes(salt);
		return String.format("%016x", new BigInteger(1, salt));
	}
	/**
	 * getBytes uses the platform default charset; the 32-byte digest printed with %064x keeps its
	 * leading zeros and always gives 64 hex characters.
	 */
	private String getPasswordHash(String password) {
		byte[] input = password.getBytes();
		byte[] output = this.messageDigest.digest(input);
		return String.format("%064x", new BigInteger(1, output));
	}

	/**
	 * The UUID's 36-character text loses its four dashes, giving 32 characters; null stays null.
	 */
	public static String getUniqueIdWithoutDashes(UUID uniqueId) {
		return uniqueId == null ? null : uniqueId.toString().replace("-", "");
	}

	/**
	 * MySQL settings from jpremiumStorage.remote are always read. A non-empty
	 * jpremiumStorage.local then replaces the URL with an SQLite path and empties the properties.
	 */
	private Connection getOldStorageConnection() throws SQLException, ClassNotFoundException {
		final Configuration remote = this.configuration.getSection("jpremiumStorage.remote");
		final String local = this.configuration.getString("jpremiumStorage.local");

		final String host = remote.getString("host");
		final String user = remote.getString("user");
		final String password = remote.getString("password");

		final String database = remote.getString("database");

		final int port = remote.getInt("port");
		final boolean useSSL = remote.getBoolean("useSSL");

		String driverURL = "jdbc:mysql://" + host + ":" + port + "/" + database;
		Properties properties = new Properties();
		properties.setProperty("user", user);
		properties.setProperty("password", password);
		properties.setProperty("useSSL", String.valueOf(useSSL));

		// A configured local file takes precedence over the remote database
		if(!local.isEmpty()) {
			driverURL = "jdbc:sqlite:" + local;
			properties = new Properties();
			// Loads the SQLite driver class so DriverManager can find a driver for the jdbc:sqlite
			// URL.
			Class.forName("org.sqlite.JDBC");
		}

		return DriverManager.getConnection(driverURL, properties);
	}
	/**
	 * Opens the target MySQL database from the newStorage section, passing credentials and useSSL
	 * as properties.
	 */
	private Connection getNewStorageConnection() throws SQLException {
		final Configuration storage = this.configuration.getSection("newStorage");

		final String host = storage.getString("host");
		final String database = storage.getString("database");

		final String user = storage.getString("user");
		final String password = storage.getString("password");

		final int port = storage.getInt("port");
		final boolean useSSL = storage.getBoolean("useSSL");

		String driverURL = "jdbc:mysql://" + host + ":" + port + "/" + database;
		Properties properties = new Properties();
		properties.setProperty("user", user);
		properties.setProperty("password", password);
		properties.setProperty("useSSL", String.valueOf(useSSL));

		return DriverManager.getConnection(driverURL, properties);
	}
}

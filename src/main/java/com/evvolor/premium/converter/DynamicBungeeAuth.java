/*
 * Copies player rows from a configured source table into the user_profiles table of the newStorage
 * MySQL database. convert opens both connections through the two private helpers and reads the
 * source rows. For each row it builds a fresh INSERT whose columns depend on the row's premium
 * flag. Premium rows carry their stored id as premiumId and no password or mail. Other rows get a
 * rewritten password hash and a cleaned mail address. A failure while filling or running one row's
 * insert is logged, and the loop moves on to the next row.
 */
package com.evvolor.premium.converter;

import com.evvolor.premium.JPremiumConverter;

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

public class DynamicBungeeAuth implements Converter {
	private final Configuration configuration;

	public DynamicBungeeAuth(Configuration configuration) {
		this.configuration = configuration;
	}
	@Override
	public void convert() throws Exception {
		// debug only decides whether a failed row's stack trace is printed after its warning.
		final boolean debug = this.configuration.getBoolean("debug");
		this.configuration.getBoolean("dynamicBungeeAuthStorage.offlineUUID");
		// When true, rows flagged premium are skipped entirely rather than migrated.
		final boolean ignorePremium = this.configuration.getBoolean("dynamicBungeeAuthStorage.ignorePremium");

		final Logger logger = JPremiumConverter.getConverterLogger();

		final String table = this.configuration.getString("dynamicBungeeAuthStorage.table");
		// Algorithm name placed in front of stored hashes that do not start with $SHA$.
		final String hash = this.configuration.getString("dynamicBungeeAuthStorage.passwordHash");

		// Resources close in reverse order when the loop ends or throws: result set, statement,
		// then both connections.
		try(Connection oldDatabaseConnection = getOldStorageConnection();
			Connection newDatabaseConnection = getNewStorageConnection();
			Statement statement = oldDatabaseConnection.createStatement();
			ResultSet resultSet = statement.executeQuery("SELECT * FROM `" + table + "`")) {

			while(resultSet.next()) {
				// A new statement is prepared for each row and closed in the finally below, which
				// also runs when a row is skipped with continue.
				PreparedStatement preparedStatement = newDatabaseConnection.prepareStatement("INSERT INTO `user_profiles` (" +
						"`uniqueId`, " +
						"`premiumId`, " +
						"`lastNickname`, " +
						"`hashedPassword`, " +
						"`mailAddress`, " +
						"`lastAddress`, " +
						"`lastSeen`, " +
						"`firstAddress`, " +
						"`firstSeen`" +
						") VALUES (" +
						"?, ?, ?, ?, ?, ?, ?, ?, ?" +
						")");

				final String nickname = resultSet.getString("name");

				try {
					// Dashes are stripped to give the 32-character form written to the target; a
					// null column stays null.
					final String uuid = getUniqueIdWithoutDashes(resultSet.getString("uuid"));
					// Name-based UUID built from the bytes of 'OfflinePlayer:' plus the nickname
					// in the platform charset, with dashes stripped so it compares directly with
					// the stored id.
					final String offlineId = getUniqueIdWithoutDashes(UUID.nameUUIDFromBytes(("OfflinePlayer:" + nickname).getBytes()).toString());

					preparedStatement.setString(1, uuid);

					if(resultSet.getBoolean("premium")) {
						if(ignorePremium) {
							continue;
						}
						// A premium player stored with the offline-mode id has no online id to migrate
						if(uuid.equals(offlineId)) {
							logger.warning("Could not to convert " + nickname + "! Reason: the player is a premium and does not have an online UUID!");
							continue;
						}

						preparedStatement.setString(2, uuid);
						// Premium accounts keep no password or mail in the target.
						preparedStatement.setString(4, null);
						preparedStatement.setString(5, null);
					} else {
						final String password = resultSet.getString("password");
						final String salt = resultSet.getString("salt");

						preparedStatement.setString(2, null);

						// Example: '$SHA$abc$def' drops its first four characters to '$abc$def'
						// and is written as 'SHA256$abc$def'.
						if(password.startsWith("$SHA$")) {
							preparedStatement.setString(4, "SHA256" + password.substring(4));
						} else {
							// Any other stored hash keeps its value but gains the configured
							// algorithm name and the row's salt in front, so hash 'X', salt 's'
							// and password 'p' give 'X$s$p'.
							preparedStatement.setString(4, hash + "$" + salt + "$" + password);
						}

						final String email = resultSet.getString("email");

						// The literal text 'null', in any letter case, is stored as SQL NULL just
						// like a real null.
						if(email == null || email.equalsIgnoreCase("null")) {
							preparedStatement.setString(5, null);
						} else {
							preparedStatement.setString(5, email);
						}
					}

					preparedStatement.setString(3, nickname);
					preparedStatement.setString(6, resultSet.getString("log_ip"));
					preparedStatement.setTimestamp(7, resultSet.getTimestamp("lastjoin"));
					preparedStatement.setString(8, resultSet.getString("reg_ip"));
					preparedStatement.setTimestamp(9, resultSet.getTimestamp("firstjoin"));

					preparedStatement.execute();
				} catch(Throwable e) {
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

	public static String getUniqueIdWithoutDashes(String uniqueId) {
		// '1234-abcd' becomes '1234abcd', and null stays null.
		return uniqueId == null ? null : uniqueId.replace("-", "");
	}

	/**
	 * Builds a MySQL URL from the dynamicBungeeAuthStorage.remote section; user, password and the
	 * useSSL flag are passed as driver properties rather than in the URL.
	 */
	private Connection getOldStorageConnection() throws SQLException {
		final Configuration remote = this.configuration.getSection("dynamicBungeeAuthStorage.remote");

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

		return DriverManager.getConnection(driverURL, properties);
	}
	/**
	 * Uses the same connection recipe, but reads the newStorage section that every converter here
	 * writes to.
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

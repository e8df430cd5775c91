/*
 * Copies accounts from a source table into user_profiles in newStorage, creating that table first
 * if it is absent. The source connection is SQLite when nloginStorage.local is set and MySQL
 * otherwise; the target is always MySQL. Each source row becomes one insert of ids, nickname, a
 * reordered SHA512 hash and mail. Rows whose hash lacks the expected four-part form are skipped
 * with a warning.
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
import java.util.logging.Logger;

import net.md_5.bungee.config.Configuration;

public class NLogin implements Converter {
	/**
	 * Target schema: ids fit in 32 characters and uniqueId is the key. premiumId and lastNickname
	 * must be unique, so a second row with the same value fails its insert and is logged.
	 */
	private static final String CREATE_USER_PROFILES_TABLE_QUERY = "CREATE TABLE " +
			"IF NOT EXISTS " +
			"`user_profiles`(" +
			"`uniqueId` VARCHAR(32) NOT NULL, " +
			"`premiumId` VARCHAR(32), " +
			"`lastNickname` VARCHAR(16), " +
			"`hashedPassword` VARCHAR(256), " +
			"`verificationToken` VARCHAR(32), " +
			"`mailAddress` VARCHAR(128), " +
			"`sessionExpire` TIMESTAMP NULL DEFAULT NULL, " +
			"`lastServer` VARCHAR(32), " +
			"`lastAddress` VARCHAR(40), " +
			"`lastSeen` TIMESTAMP NULL DEFAULT NULL, " +
			"`firstAddress` VARCHAR(40), " +
			"`firstSeen` TIMESTAMP NULL DEFAULT NULL, " +
			"PRIMARY KEY (`uniqueId`), " +
			"UNIQUE (`premiumId`), " +
			"UNIQUE(`lastNickname`)" +
			")";

	private final Configuration configuration;

	public NLogin(Configuration configuration) {
		this.configuration = configuration;
	}
	@Override
	public void convert() throws Exception {
		final Logger logger = JPremiumConverter.getConverterLogger();

		// The source table name comes from nlogin.table, while the connection settings come from
		// nloginStorage.
		final String table = this.configuration.getString("nlogin.table");

		try(Connection nlogin = getNLoginStorageConnection();
			Connection jpremiumDatabaseConnection = getJPremiumStorageConnection()) {

			// Runs before any insert so the target table exists; IF NOT EXISTS leaves an existing
			// table and its rows untouched.
			try(Statement statement = jpremiumDatabaseConnection.createStatement()) {
				statement.executeUpdate(CREATE_USER_PROFILES_TABLE_QUERY);
			}

			try(Statement statement = nlogin.createStatement();
				ResultSet resultSet = statement.executeQuery("SELECT * FROM `" + table + "`")) {

				while(resultSet.next()) {
					// Prepared for each row and closed in finally, which also runs on the continue
					// taken for a bad hash.
					PreparedStatement preparedStatement = jpremiumDatabaseConnection.prepareStatement("INSERT INTO `user_profiles` (" +
							"`uniqueId`, " +
							"`premiumId`, " +
							"`lastNickname`, " +
							"`hashedPassword`, " +
							"`mailAddress`" +
							") VALUES (?, ?, ?, ?, ?)");

					final String nickname = resultSet.getString("realname");

					try {
						// Ids are copied exactly as stored, without reformatting.
						preparedStatement.setString(1, resultSet.getString("uniqueId"));
						preparedStatement.setString(2, resultSet.getString("premiumId"));
						preparedStatement.setString(3, nickname);

						final String password = resultSet.getString("password");

						if(password != null) {
							// Only "$SHA512$...$..." hashes are accepted; the last two parts are swapped
							final String[] parts = password.split("\\$");
							// Example: '$SHA512$abc$xyz' splits into '', 'SHA512', 'abc', 'xyz'
							// and is written as 'SHA512$xyz$abc'.
							if(parts.length != 4 || !parts[1].equals("SHA512")) {
								logger.warning("Could not convert " + nickname + " due to incorrect password hash!");
								continue;
							}

							final String newPassword = "SHA512$" + parts[3] + "$" + parts[2];

							preparedStatement.setString(4, newPassword);
						} else {
							// Accounts with no password are still inserted, with a null hash.
							preparedStatement.setString(4, null);
						}

						preparedStatement.setString(5, resultSet.getString("email"));

						preparedStatement.executeUpdate();

						logger.info("Converted " + nickname + "!");
					} catch(Throwable t) {
						// The stack trace is printed for every failed row, with no debug switch.
						logger.warning("Could not to convert " + nickname + "!");
						t.printStackTrace();
					} finally {
						preparedStatement.close();
					}
				}
			}
		}
	}
	/**
	 * Builds MySQL settings from nloginStorage.remote. A non-empty nloginStorage.local then swaps
	 * in an SQLite file URL with no properties and loads the SQLite driver.
	 */
	private Connection getNLoginStorageConnection() throws SQLException, ClassNotFoundException {
		final Configuration remote = this.configuration.getSection("nloginStorage.remote");
		final String local = this.configuration.getString("nloginStorage.local");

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
			Class.forName("org.sqlite.JDBC");
		}

		return DriverManager.getConnection(driverURL, properties);
	}
	/**
	 * The target connection is built from newStorage, the same section the other converters write
	 * to.
	 */
	private Connection getJPremiumStorageConnection() throws SQLException {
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

/*
 * Migrates every row of the openlogin table from an SQLite file into user_profiles in newStorage.
 * Each row becomes one insert. The id is derived from the nickname, and the stored hash gets a
 * BCRYPT prefix. The single address and the two millisecond counters fill both the last and first
 * fields. A failing row is logged with its stack trace, and the loop continues.
 */
package com.evvolor.premium.converter;

import com.evvolor.premium.JPremiumConverter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.config.Configuration;

public class OpenLogin implements Converter {
	private final Configuration configuration;

	public OpenLogin(Configuration configuration) {
		this.configuration = configuration;
	}
	@Override
	public void convert() throws Exception {
		final Logger logger = JPremiumConverter.getConverterLogger();

		try(Connection openLogin = getOpenLoginStorageConnection();
			Connection jpremiumDatabaseConnection = getJPremiumStorageConnection();
			Statement statement = openLogin.createStatement();
			ResultSet resultSet = statement.executeQuery("SELECT * FROM `openlogin`")) {

			while(resultSet.next()) {
				PreparedStatement preparedStatement = jpremiumDatabaseConnection.prepareStatement("INSERT INTO `user_profiles` (" +
						"`uniqueId`, " +
						"`lastNickname`, " +
						"`hashedPassword`, " +
						"`lastAddress`, " +
						"`lastSeen`, " +
						"`firstAddress`, " +
						"`firstSeen`" +
						") VALUES (" +
						"?, ?, ?, ?, ?, ?, ?" +
						")");

				// Read before the try so the nickname is available for the failure message.
				final String nickname = resultSet.getString("realname");

				try {
					final String address = resultSet.getString("address");

					// uniqueId always comes from the name-based UUID of 'OfflinePlayer:' plus the
					// nickname, because no id column is read from the source.
					final UUID uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + nickname).getBytes());

					preparedStatement.setString(1, getUniqueIdWithoutDashes(uniqueId));
					preparedStatement.setString(2, nickname);
					// The first three characters are replaced, so '$2a$10$abc' becomes
					// 'BCRYPT$10$abc'; a null password throws and the row is logged as failed.
					preparedStatement.setString(3, "BCRYPT" + resultSet.getString("password").substring(3));
					preparedStatement.setString(4, address);
					// lastlogin and regdate are read as epoch milliseconds; a SQL NULL reads as 0
					// and becomes the zero timestamp rather than NULL.
					preparedStatement.setTimestamp(5, new Timestamp(resultSet.getLong("lastlogin")));
					preparedStatement.setString(6, address);
					preparedStatement.setTimestamp(7, new Timestamp(resultSet.getLong("regdate")));

					preparedStatement.execute();

					logger.info("Converted " + nickname + "!");
				} catch(Throwable t) {
					logger.warning("Could not to convert " + nickname + "!");
					t.printStackTrace();
				} finally {
					preparedStatement.close();
				}
			}
		}
	}

	public static String getUniqueIdWithoutDashes(UUID uniqueId) {
		return uniqueId == null ? null : uniqueId.toString().replace("-", "");
	}

	/**
	 * Loads the SQLite driver, then opens the file at openLoginStorage.local without credentials.
	 */
	private Connection getOpenLoginStorageConnection() throws SQLException, ClassNotFoundException {
		final String local = this.configuration.getString("openLoginStorage.local");

		Class.forName("org.sqlite.JDBC");

		return DriverManager.getConnection("jdbc:sqlite:" + local);
	}
	/**
	 * Opens the target MySQL connection from newStorage, passing credentials and useSSL as driver
	 * properties.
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

/*
 * Migrates accounts from an aegisauth_users table, held in MySQL or SQLite, into a MySQL
 * user_profiles table. Premium rows get a premiumId from their onlineId column and no hash. Other
 * rows keep their own uuid and, if registered, a BCRYPT-prefixed hash. The
 * aegisStorage.onlineUUIDForPremiumPlayers flag decides whether a premium player's uniqueId is the
 * online id or the stored uuid. Each row is inserted with its own statement, and a failing row is
 * logged and skipped.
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

public class Aegis implements Converter
{
    private final Configuration configuration;

    public Aegis(Configuration configuration)
    {
        this.configuration = configuration;
    }

    @Override
    public void convert() throws Exception
    {
        Logger logger = JPremiumConverter.getConverterLogger();

        // Read once before the loop; it only affects premium rows.
        boolean onlineUUID = configuration.getBoolean("aegisStorage.onlineUUIDForPremiumPlayers");

        try (Connection aegis = this.getAegisStorageConnection();
             Connection jpremiumDatabaseConnection = this.getJPremiumStorageConnection();
             Statement statement = aegis.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT * FROM `aegisauth_users`");
        )
        {
            while (resultSet.next())
            {
                PreparedStatement preparedStatement = jpremiumDatabaseConnection.prepareStatement("INSERT INTO `user_profiles` (`uniqueId`, `premiumId`, `lastNickname`, `hashedPassword`) VALUES (?, ?, ?, ?)");

                String nickname = resultSet.getString("name");
                try
                {
                    if (resultSet.getBoolean("premium"))
                    {
                        String onlineIdString = resultSet.getString("onlineId");
                        // Drops the last character before parsing, so the stored text must be one
                        // character longer than a UUID string. A null onlineId throws here, and
                        // the catch skips the row.
                        onlineIdString = onlineIdString.substring(0, onlineIdString.length() - 1);

                        // With the flag off, premium players keep the uuid column as their
                        // identity, while premiumId below still holds the online id.
                        if (onlineUUID) preparedStatement.setString(1, getUniqueIdWithoutDashes(UUID.fromString(onlineIdString)));
                        else preparedStatement.setString(1, getUniqueIdWithoutDashes(UUID.fromString(resultSet.getString("uuid"))));
                        preparedStatement.setString(2, getUniqueIdWithoutDashes(UUID.fromString(onlineIdString)));
                        preparedStatement.setString(3, nickname);
                        preparedStatement.setString(4, null);
                    }
                    else
                    {
                        preparedStatement.setString(1, getUniqueIdWithoutDashes(UUID.fromString(resultSet.getString("uuid"))));
                        preparedStatement.setString(2, null);
                        preparedStatement.setString(3, nickname);

                        // getBoolean returns false for SQL NULL, so an unset registered flag
                        // stores no hash.
                        if (resultSet.getBoolean("registered"))
                        {
                            // The first three characters are replaced by BCRYPT; for example,
                            // $2a$10$abc becomes BCRYPT$10$abc. A null password throws, and the
                            // row is skipped.
                            preparedStatement.setString(4, "BCRYPT" + resultSet.getString("password").substring(3));
                        }
                        else
                        {
                            preparedStatement.setString(4, null);
                        }
                    }

                    preparedStatement.executeUpdate();
                    logger.info("Converted " + nickname + "!");
                }
                catch (Throwable t)
                {
                    logger.warning("Could not to convert " + nickname + "!");
                    t.printStackTrace();
                }
                finally
                {
                    preparedStatement.close();
                }
            }
        }
    }

    /**
     * Returns the 32-character lowercase form without dashes, or null for a null argument.
     */
    public static String getUniqueIdWithoutDashes(UUID uniqueId)
    {
        return uniqueId == null ? null : uniqueId.toString().replace("-", "");
    }

    /**
     * First builds MySQL settings from aegisStorage.remote. A non-empty aegisStorage.local
     * switches to that SQLite file and replaces the properties, so no credentials are sent. The
     * remote section is still read in that case.
     */
    private Connection getAegisStorageConnection() throws SQLException, ClassNotFoundException
    {
        Configuration remote = configuration.getSection("aegisStorage.remote");
        String local = configuration.getString("aegisStorage.local");

        String host = remote.getString("host");
        String user = remote.getString("user");
        String password = remote.getString("password");
        String database = remote.getString("database");
        int port = remote.getInt("port");
        boolean useSSL = remote.getBoolean("useSSL");

        String driverURL = "jdbc:mysql://" + host + ":" + port + "/" + database;
        Properties properties = new Properties();
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        properties.setProperty("useSSL", String.valueOf(useSSL));

        if (!local.isEmpty())
        {
            driverURL = "jdbc:sqlite:" + local;
            properties = new Properties();
            Class.forName("org.sqlite.JDBC");
        }

        return DriverManager.getConnection(driverURL, properties);
    }

    /**
     * Opens the same newStorage MySQL target as ABungeeAuth and AuthMe; every insert of the run
     * goes through this one connection.
     */
    private Connection getJPremiumStorageConnection() throws SQLException
    {
        Configuration storage = this.configuration.getSection("newStorage");

        String host = storage.getString("host");
        String database = storage.getString("database");
        String user = storage.getString("user");
        String password = storage.getString("password");
        int port = storage.getInt("port");
        boolean useSSL = storage.getBoolean("useSSL");

        String driverURL = "jdbc:mysql://" + host + ":" + port + "/" + database;

        Properties properties = new Properties();
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        properties.setProperty("useSSL", String.valueOf(useSSL));

        return DriverManager.getConnection(driverURL, properties);
    }
}

/*
 * Copies every row of an SQLite abungeeauth table into a MySQL user_profiles table, one insert per
 * account. convert() opens both connections through the two private helpers and closes them with
 * the result set when the loop ends. Rows without a UUID, or with a hash not starting with
 * $sha256$, are logged and skipped. Any other per-row error is logged without stopping the loop.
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
import java.util.logging.Logger;

import net.md_5.bungee.config.Configuration;

public class ABungeeAuth implements Converter
{
    private final Configuration configuration;

    public ABungeeAuth(Configuration configuration)
    {
        this.configuration = configuration;
    }

    @Override
    public void convert() throws Exception
    {
        Logger logger = JPremiumConverter.getConverterLogger();

        try (Connection bungeeAuth = this.getABungeeAuthStorageConnection();
             Connection jpremiumDatabaseConnection = this.getJPremiumStorageConnection();
             Statement statement = bungeeAuth.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT * FROM `abungeeauth`");
        )
        {
            while (resultSet.next())
            {
                // A fresh statement is prepared for each row and closed in the finally block,
                // which also runs when a row is skipped by continue.
                PreparedStatement preparedStatement = jpremiumDatabaseConnection.prepareStatement("INSERT INTO `user_profiles` (`uniqueId`, `premiumId`, `lastNickname`, `hashedPassword`, `lastAddress`, `lastSeen`, `firstAddress`, `firstSeen`) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

                String nickname = resultSet.getString("username");
                try
                {
                    String uuid = resultSet.getString("uuid");
                    if (uuid == null)
                    {
                        logger.warning("Could not covert " + nickname + "! Not have UUID!");
                        continue;
                    }
                    // Dashes are removed, so a 36-character UUID string becomes 32 characters.
                    uuid = uuid.replaceAll("-", "");
                    String password = resultSet.getString("password");

                    preparedStatement.setString(1, uuid);
                    preparedStatement.setString(3, nickname);
                    // A null password marks a premium account: premiumId is the same dashless UUID
                    // and no hash is stored. Otherwise premiumId stays null and the hash is stored
                    // unchanged.
                    if (password == null)
                    {
                        preparedStatement.setString(2, uuid);
                        preparedStatement.setString(4, null);
                    }
                    else
                    {
                        if (!password.startsWith("$sha256$"))
                        {
                            logger.warning("Could not covert " + nickname + "! Invalid hash!");
                            continue;
                        }

                        preparedStatement.setString(2, null);
                        preparedStatement.setString(4, password);
                    }

                    // The single ip column fills both the last and the first address.
                    preparedStatement.setString(5, resultSet.getString("ip"));
                    // getLong returns 0 for SQL NULL, so a missing date becomes the epoch rather
                    // than null. Values are taken as milliseconds.
                    preparedStatement.setTimestamp(6, new Timestamp(resultSet.getLong("last_login_date")));
                    preparedStatement.setString(7, resultSet.getString("ip"));
                    preparedStatement.setTimestamp(8, new Timestamp(resultSet.getLong("registration_date")));

                    preparedStatement.execute();
                }
                catch (Throwable e)
                {
                    // Catches Throwable so that one failed row only skips that player and the loop
                    // continues.
                    logger.warning("Could not to convert " + nickname + "!");
                    e.printStackTrace();
                }
                finally
                {
                    preparedStatement.close();
                }
            }
        }
    }

    /**
     * The local setting is a file path appended to jdbc:sqlite:. Loading org.sqlite.JDBC registers
     * the driver with DriverManager.
     */
    private Connection getABungeeAuthStorageConnection() throws SQLException, ClassNotFoundException
    {
        String local = this.configuration.getString("aBungeeAuthStorage.local");

        Class.forName("org.sqlite.JDBC");

        return DriverManager.getConnection("jdbc:sqlite:" + local);
    }

    /**
     * Builds a MySQL URL from the newStorage section. The user, password and useSSL values are
     * passed as connection properties rather than in the URL.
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

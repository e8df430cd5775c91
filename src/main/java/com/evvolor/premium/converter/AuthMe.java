/*
 * Migrates AuthMe accounts into a MySQL user_profiles table, optionally marking some players as
 * premium using a second plugin's data. convert() first fills premiumNicknames from the FastLogin
 * or DynamicPremium table, depending on convertFrom, then walks the AuthMe table once. A nickname
 * found in that map becomes a premium profile with an online premiumId and no password. Any other
 * row becomes an offline profile whose hash is rewritten into a SHA256- or BCRYPT-prefixed form.
 * Each row is inserted separately; a failing row is logged and skipped, with stack traces only
 * when debug is set.
 */
package com.evvolor.premium.converter;

import com.evvolor.premium.ConvertFrom;
import com.evvolor.premium.JPremiumConverter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.config.Configuration;

public class AuthMe implements Converter
{
    private final Configuration configuration;

    public AuthMe(Configuration configuration)
    {
        this.configuration = configuration;
    }

    @Override
    public void convert() throws Exception
    {
        boolean debug = this.configuration.getBoolean("debug");
        // Decides whether premium players keep their online id as uniqueId or get the offline UUID
        // derived from their nickname.
        boolean onlineUUID = this.configuration.getBoolean("fastLoginStorage.onlineUUID");
        Logger logger = JPremiumConverter.getConverterLogger();

        // Table names are spliced into the SQL text between backticks, because JDBC parameters
        // cannot bind identifiers.
        String authMeTable = this.configuration.getString("authmeStorage.table");
        String fastLoginTable = this.configuration.getString("fastLoginStorage.table");
        String dynamicPremiumTable = this.configuration.getString("dynamicPremiumStorage.table");

        try (Connection authMeDatabaseConnection = this.getAuthMeStorageConnection();
             Connection jpremiumDatabaseConnection = this.getJPremiumStorageConnection())
        {
            // Maps a premium nickname to its online id, or to null when the source gives no id.
            // Lookups use the exact realname, so matching is case-sensitive, and a later duplicate
            // name overwrites the earlier entry.
            Map<String, UUID> premiumNicknames = new HashMap<>();

            // At most one premium source is read. With plain AUTHME the map stays empty and every
            // row takes the offline path.
            if (ConvertFrom.valueOf(this.configuration.getString("convertFrom")).equals(ConvertFrom.AUTHME_AND_FASTLOGIN))
            {
                try (Connection fastLoginDatabaseConnection = this.getFastLoginStorageConnection();
                     Statement statement = fastLoginDatabaseConnection.createStatement();
                     ResultSet resultSet = statement.executeQuery("SELECT * FROM `" + fastLoginTable + "`");
                )
                {
                    while (resultSet.next())
                    {
                        if (resultSet.getBoolean("Premium"))
                        {
                            // getUniqueId accepts the 32-character form and adds dashes. An empty
                            // or null UUID column yields null, and the premium branch later skips
                            // that player.
                            premiumNicknames.put(resultSet.getString("Name"), getUniqueId(resultSet.getString("UUID")));
                        }
                    }
                }
            }

            if (ConvertFrom.valueOf(this.configuration.getString("convertFrom")).equals(ConvertFrom.AUTHME_AND_DYNAMICPREMIUM))
            {
                // Opened with the fastLoginStorage connection settings; only the table name comes
                // from dynamicPremiumStorage.
                try (Connection dynamicPremiumDatabaseConnection = this.getFastLoginStorageConnection();
                     Statement statement = dynamicPremiumDatabaseConnection.createStatement();
                     ResultSet resultSet = statement.executeQuery("SELECT * FROM `" + dynamicPremiumTable + "`");
                )
                {
                    while (resultSet.next())
                    {
                        if (resultSet.getBoolean("Enabled"))
                        {
                            // This table supplies no id, so each nickname maps to null, and the
                            // premium branch below logs and skips it.
                            premiumNicknames.put(resultSet.getString("PlayerName"), null);
                        }
                    }
                }
            }

            try (Statement statement = authMeDatabaseConnection.createStatement();
                 ResultSet resultSet = statement.executeQuery("SELECT * FROM `" + authMeTable + "`");
            )
            {
                while (resultSet.next())
                {
                    String nickname = resultSet.getString("realname");

                    // Uses containsKey rather than get, so a null-valued entry still counts as
                    // premium and is never converted as an offline account.
                    if (premiumNicknames.containsKey(nickname))
                    {
                        UUID premiumId = premiumNicknames.get(nickname);

                        if (premiumId == null)
                        {
                            logger.warning("Could not to convert " + nickname + "! Reason: a premium player without online ID!");
                            continue;
                        }

                        try (PreparedStatement preparedStatement = jpremiumDatabaseConnection.prepareStatement("INSERT INTO `user_profiles` (`uniqueId`, `premiumId`, `lastNickname`, `mailAddress`, `lastAddress`, `lastSeen`, `firstAddress`, `firstSeen`) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"))
                        {
                            String mail = resultSet.getString("email");
                            String lastSeen = resultSet.getString("lastlogin");
                            String firstSeen = resultSet.getString("regdate");
                            String lastIp = resultSet.getString("ip");
                            String regIp = resultSet.getString("regip");

                            // With onlineUUID off, uniqueId is the name-based offline UUID, for
                            // example nameUUIDFromBytes of "OfflinePlayer:Steve" for the nickname
                            // Steve. premiumId still keeps the online id.
                            UUID uniqueId = onlineUUID ? premiumId : UUID.nameUUIDFromBytes(("OfflinePlayer:" + nickname).getBytes());

                            preparedStatement.setString(1, getUniqueIdWithoutDashes(uniqueId));
                            preparedStatement.setString(2, getUniqueIdWithoutDashes(premiumId));
                            preparedStatement.setString(3, nickname);
                            preparedStatement.setString(4, mail);
                            if (lastIp != null && lastIp.length() <= 15) preparedStatement.setString(5, lastIp);
                            else preparedStatement.setString(5, null);
                            // lastlogin is parsed as epoch milliseconds. A non-numeric value
                            // throws NumberFormatException, which the catch turns into a skipped
                            // row.
                            if (lastSeen != null) preparedStatement.setObject(6, new Timestamp(Long.parseLong(lastSeen)));
                            else preparedStatement.setObject(6, null);
                            if (regIp != null && regIp.length() <= 15) preparedStatement.setString(7, regIp);
                            else preparedStatement.setString(7, null);
                            if (firstSeen != null) preparedStatement.setObject(8, new Timestamp(Long.parseLong(firstSeen)));
                            else preparedStatement.setObject(8, null);

                            preparedStatement.executeUpdate();
                            logger.info("Converted " + nickname + " (premium) with " + uniqueId + " UUID!");
                        }
                        catch (Throwable e)
                        {
                            // Catches Throwable so that one failed insert only skips this player
                            // instead of ending the migration.
                            logger.warning("Could not to convert " + nickname + "! Reason: " + e.getMessage());
                            if (debug)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        try (PreparedStatement preparedStatement = jpremiumDatabaseConnection.prepareStatement("INSERT INTO `user_profiles` (`uniqueId`, `lastNickname`, `hashedPassword`, `mailAddress`, `lastAddress`, `lastSeen`, `firstAddress`, `firstSeen`) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"))
                        {
                            String password = resultSet.getString("password");
                            String mail = resultSet.getString("email");
                            String lastSeen = resultSet.getString("lastlogin");
                            String firstSeen = resultSet.getString("regdate");
                            String lastIp = resultSet.getString("ip");
                            String regIp = resultSet.getString("regip");

                            // Offline profiles always use the name-based UUID. getBytes uses the
                            // platform default charset, so the UUID of a non-ASCII nickname
                            // depends on it.
                            UUID uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + nickname).getBytes());

                            preparedStatement.setString(1, getUniqueIdWithoutDashes(uniqueId));
                            preparedStatement.setString(2, nickname);
                            // $SHA$ keeps the text after its first 4 characters, so $SHA$s$h
                            // becomes SHA256$s$h. $2a$ drops 3 characters, so $2a$10$x becomes
                            // BCRYPT$10$x. A null password throws here and counts as a failed row.
                            if (password.startsWith("$SHA$"))
                            {
                                preparedStatement.setString(3, "SHA256" + password.substring(4));
                            }
                            else if (password.startsWith("$2a$"))
                            {
                                preparedStatement.setString(3, "BCRYPT" + password.substring(3));
                            }
                            else
                            {
                                logger.warning("Could not to convert " + nickname + "! Reason: not supported hashing algorithm!");
                                // continue leaves the try-with-resources, so the prepared
                                // statement is still closed before the next row.
                                continue;
                            }

                            preparedStatement.setString(4, mail);
                            if (lastIp != null && lastIp.length() <= 15) preparedStatement.setString(5, lastIp);
                            else preparedStatement.setString(5, null);
                            if (lastSeen != null) preparedStatement.setObject(6, new Timestamp(Long.parseLong(lastSeen)));
                            else preparedStatement.setObject(6, null);
                            if (regIp != null && regIp.length() <= 15) preparedStatement.setString(7, regIp);
                            else preparedStatement.setString(7, null);
                            if (firstSeen != null) preparedStatement.setObject(8, new Timestamp(Long.parseLong(firstSeen)));
                            else preparedStatement.setObject(8, null);

                            preparedStatement.executeUpdate();
                            logger.info("Converted " + nickname + "!");
                        }
                        catch (Throwable e)
                        {
                            logger.warning("Could not to convert " + nickname + "! Reason: " + e.getMessage());
                            if (debug)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the dashless lowercase 32-character form, or null for a null argument.
     */
    public static String getUniqueIdWithoutDashes(UUID uniqueId)
    {
        return uniqueId == null ? null : uniqueId.toString().replace("-", "");
    }

    public static UUID getUniqueId(String uuidString)
    {
        // Inserts dashes into a 32-character id; for example, 0123456789abcdef0123456789abcdef
        // becomes 01234567-89ab-cdef-0123-456789abcdef. An already dashed value has no run of 32
        // word characters, so it passes unchanged to UUID.fromString.
        return uuidString == null || uuidString.isEmpty() ? null : UUID.fromString(uuidString.replaceAll("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
    }

    /**
     * Defaults to MySQL from authmeStorage.remote. A non-empty authmeStorage.local switches to
     * that SQLite file with empty properties.
     */
    private Connection getAuthMeStorageConnection() throws SQLException, ClassNotFoundException
    {
        Configuration remote = this.configuration.getSection("authmeStorage.remote");
        String local = this.configuration.getString("authmeStorage.local");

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
     * Uses the same selection rule as the AuthMe connection, with the fastLoginStorage keys. It is
     * opened only in the AUTHME_AND_FASTLOGIN and AUTHME_AND_DYNAMICPREMIUM modes.
     */
    private Connection getFastLoginStorageConnection() throws SQLException, ClassNotFoundException
    {
        Configuration remote = this.configuration.getSection("fastLoginStorage.remote");
        String local = this.configuration.getString("fastLoginStorage.local");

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
     * Stays open alongside the AuthMe connection for the whole run and serves every insert.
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

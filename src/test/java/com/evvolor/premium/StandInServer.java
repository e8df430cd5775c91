/*
 * Sets up and runs one proxy folder for the integration tests and gives them database helpers. A
 * test creates an instance, which copies the built plugin jar, then writes a configuration from
 * configuration and calls start. start runs stubs/StandInProxy.java in a separate JVM inside the
 * folder and returns its output. createDatabase, table and row fill TARGET, SOURCE or SQLite files
 * beforehand, and profiles and assertProfile read the result from TARGET.
 */
package com.evvolor.premium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * A proxy folder with the built plugin in plugins/, started with the stand-in proxy as a server
 * owner starts it, and the test MariaDB (JPC_DB_HOST, JPC_DB_PORT, JPC_DB_USER, JPC_DB_PASSWORD).
 */
final class StandInServer
{
    /**
     * Each setting falls back to a local default when its environment variable is unset. A
     * JPC_DB_PORT that is not a number makes class initialization fail.
     */
    static final String HOST = System.getenv().getOrDefault("JPC_DB_HOST", "localhost");
    static final int PORT = Integer.parseInt(System.getenv().getOrDefault("JPC_DB_PORT", "3306"));
    static final String USER = System.getenv().getOrDefault("JPC_DB_USER", "jpc");
    static final String PASSWORD = System.getenv().getOrDefault("JPC_DB_PASSWORD", "jpc");
    static final String TARGET = "jpc_target";
    static final String SOURCE = "jpc_source";

    private static final ConfigurationProvider YAML = ConfigurationProvider.getProvider(YamlConfiguration.class);

    final Path folder;
    final Path configurationFile;

    StandInServer(Path folder) throws IOException
    {
        this.folder = folder;
        this.configurationFile = folder.resolve("plugins/JPremiumConverter/configuration.yml");
        Files.createDirectories(folder.resolve("plugins"));
        // Files.copy fails if the jar has not been built or is already present, so each folder
        // takes one instance.
        Files.copy(Paths.get("target/JPremiumConverter.jar"), folder.resolve("plugins/JPremiumConverter.jar"));
    }

    /**
     * The bundled configuration with every store pointed at the test MariaDB, TARGET as newStorage
     * and SOURCE as each remote source.
     */
    static Configuration configuration(String convertFrom) throws IOException
    {
        Configuration configuration = YAML.load(new File("src/main/resources/configuration.yml"));
        configuration.set("convertFrom", convertFrom);
        // Only top-level sections that have a remote subsection are changed. Each local key keeps
        // its bundled value unless a test sets it.
        for (String key : configuration.getKeys())
        {
            Object storage = configuration.get(key);
            if (storage instanceof Configuration && ((Configuration) storage).contains("remote"))
            {
                pointAt(((Configuration) storage).getSection("remote"), SOURCE);
            }
        }
        pointAt(configuration.getSection("newStorage"), TARGET);
        return configuration;
    }

    private static void pointAt(Configuration storage, String database)
    {
        storage.set("host", HOST);
        storage.set("port", PORT);
        storage.set("user", USER);
        storage.set("password", PASSWORD);
        storage.set("database", database);
    }

    void write(Configuration configuration) throws IOException
    {
        Files.createDirectories(configurationFile.getParent());
        YAML.save(configuration, configurationFile.toFile());
    }

    /**
     * Starts the stand-in proxy, lets the players try to log in and returns what it printed once
     * the plugin has stopped it.
     */
    String start(String... players) throws Exception
    {
        // Four fixed arguments precede the player names: the java launcher of the running JVM,
        // -cp, the dependency class path and the source file, which Java's single-file source
        // launcher compiles and runs.
        String[] command = new String[4 + players.length];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-cp";
        // trim drops any trailing newline in the class path file.
        command[2] = new String(Files.readAllBytes(Paths.get("target/proxy.classpath")), StandardCharsets.UTF_8).trim();
        command[3] = Paths.get("stubs/StandInProxy.java").toAbsolutePath().toString();
        System.arraycopy(players, 0, command, 4, players.length);

        Path log = folder.resolve("proxy.log");
        // The working directory is the proxy folder, so the relative plugins folder resolves
        // there. Error output is merged into the same log file.
        Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // A run that the plugin never stops fails after two minutes instead of hanging.
        boolean stopped = process.waitFor(2, TimeUnit.MINUTES);
        // Kills a process that did not exit in time. On a process that has already exited, this
        // has no effect.
        process.destroyForcibly();
        String output = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        // The log is read before the check so that a timeout message shows everything the proxy
        // printed.
        assertTrue(stopped, "the proxy was not stopped:\n" + output);
        return output;
    }

    static void assertSuccess(String output)
    {
        assertTrue(output.contains("Success converted!"), output);
    }

    static Connection mysql(String database) throws SQLException
    {
        // An empty database name gives a connection with no default database, which createDatabase
        // needs.
        return DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/" + database + "?useSSL=false", USER, PASSWORD);
    }

    static Connection sqlite(Path file) throws SQLException
    {
        return DriverManager.getConnection("jdbc:sqlite:" + file);
    }

    /**
     * Drops and creates the database, with the target plugin's user_profiles table when asked.
     */
    static void createDatabase(String database, boolean userProfiles) throws Exception
    {
        try (Connection connection = mysql(""); Statement statement = connection.createStatement())
        {
            statement.executeUpdate("DROP DATABASE IF EXISTS `" + database + "`");
            statement.executeUpdate("CREATE DATABASE `" + database + "`");
            if (userProfiles)
            {
                statement.executeUpdate("USE `" + database + "`");
                // The schema from stubs/user_profiles.sql runs as one statement after USE selects
                // the new database.
                statement.executeUpdate(new String(Files.readAllBytes(Paths.get("stubs/user_profiles.sql")), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Creates the table and inserts each row, its values as parameters in the table's column order.
     */
    static void table(Connection connection, String create, String table, Object[]... rows) throws SQLException
    {
        // The given connection is closed at the end, so callers pass a fresh one, as sqlite(file)
        // and mysql(SOURCE) provide.
        try (Connection closing = connection; Statement statement = closing.createStatement())
        {
            statement.executeUpdate(create);
            for (Object[] row : rows)
            {
                // There is one placeholder per value; for example, a row of three values gives ?,
                // ?, ?.
                StringBuilder marks = new StringBuilder("?");
                for (int i = 1; i < row.length; i++)
                {
                    marks.append(", ?");
                }
                try (PreparedStatement insert = closing.prepareStatement("INSERT INTO `" + table + "` VALUES (" + marks + ")"))
                {
                    for (int i = 0; i < row.length; i++)
                    {
                        insert.setObject(i + 1, row[i]);
                    }
                    insert.executeUpdate();
                }
            }
        }
    }

    static Object[] row(Object... values)
    {
        return values;
    }

    /**
     * The rows of user_profiles in TARGET by uniqueId; lastSeen and firstSeen as epoch milliseconds.
     */
    static Map<String, Map<String, Object>> profiles() throws SQLException
    {
        Map<String, Map<String, Object>> profiles = new HashMap<>();
        try (Connection connection = mysql(TARGET); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT * FROM `user_profiles`"))
        {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next())
            {
                Map<String, Object> profile = new HashMap<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++)
                {
                    String column = metaData.getColumnLabel(i);
                    // Columns whose label ends in Seen are read as Timestamp and kept as a Long of
                    // epoch milliseconds, so they equal the long constants. A null timestamp falls
                    // back to getString, which gives null, and all other columns are kept as
                    // strings.
                    Timestamp seen = column.endsWith("Seen") ? resultSet.getTimestamp(i) : null;
                    profile.put(column, seen != null ? (Object) seen.getTime() : resultSet.getString(i));
                }
                // A repeated uniqueId would replace the earlier row, so the map size counts
                // distinct ids.
                profiles.put(resultSet.getString("uniqueId"), profile);
            }
        }
        return profiles;
    }

    /**
     * Asserts the columns given as name and value pairs.
     */
    static void assertProfile(Map<String, Object> profile, Object... columns)
    {
        assertNotNull(profile, "no such profile");
        // columns alternates a column name and its expected value, and each mismatch names the
        // column in its message.
        for (int i = 0; i < columns.length; i += 2)
        {
            assertEquals(columns[i + 1], profile.get(columns[i]), (String) columns[i]);
        }
    }

    static UUID offlineUuid(String nickname)
    {
        // Builds a name-based UUID from the MD5 of OfflinePlayer: followed by the nickname, the
        // scheme offline-mode Minecraft servers use for player ids.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + nickname).getBytes(StandardCharsets.UTF_8));
    }

    static String offlineId(String nickname)
    {
        return dashless(offlineUuid(nickname));
    }

    static String dashless(UUID uniqueId)
    {
        // Removing the four dashes turns 36 characters into the 32 hex digits used as keys in
        // user_profiles.
        return uniqueId.toString().replace("-", "");
    }
}

/*
 * Checks the plugin's own lifecycle through StandInServer.start, which returns only once the
 * plugin has stopped the proxy. The first start writes the bundled configuration, and a later
 * start keeps an existing file unchanged. An unknown convertFrom is reported as a failure and
 * still stops the proxy, and logins are cancelled while the plugin is converting.
 */
package com.evvolor.premium;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.md_5.bungee.config.Configuration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start and stop, the failure path and refused logins, with the plugin as the stand-in proxy
 * loads it from target/JPremiumConverter.jar.
 */
class PluginIT
{
    @Test
    void firstStartCopiesTheConfigurationAndAnExistingOneIsKept(@TempDir Path folder) throws Exception
    {
        StandInServer server = new StandInServer(folder);

        // No configuration file exists yet, so this first start writes the bundled one byte for
        // byte. Success is not asserted for this run.
        String output = server.start();

        assertTrue(output.contains("Converting..."), output);
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources/configuration.yml")), Files.readAllBytes(server.configurationFile));

        // An empty OpenLogin file converts nothing and succeeds.
        Path openLogin = folder.resolve("openlogin.db");
        StandInServer.table(StandInServer.sqlite(openLogin), "CREATE TABLE openlogin (realname TEXT, password TEXT, address TEXT, lastlogin BIGINT, regdate BIGINT)", "openlogin");
        StandInServer.createDatabase(StandInServer.TARGET, true);
        Configuration configuration = StandInServer.configuration("OPENLOGIN");
        configuration.set("openLoginStorage.local", openLogin.toString());
        server.write(configuration);
        byte[] written = Files.readAllBytes(server.configurationFile);

        // The second start must leave the file exactly as write produced it.
        StandInServer.assertSuccess(server.start());
        assertArrayEquals(written, Files.readAllBytes(server.configurationFile));
    }

    @Test
    void unknownConvertFromFailsAndStopsTheProxy(@TempDir Path folder) throws Exception
    {
        StandInServer server = new StandInServer(folder);
        server.write(StandInServer.configuration("NOSUCH"));

        String output = server.start();

        assertTrue(output.contains("Failed converted!"), output);
        // The lookup of convertFrom among the enum constants fails, and the exception text appears
        // in the output.
        assertTrue(output.contains("IllegalArgumentException: No enum constant com.evvolor.premium.ConvertFrom.NOSUCH"), output);
    }

    @Test
    void loginsAreRefusedWhileConverting(@TempDir Path folder) throws Exception
    {
        StandInServer server = new StandInServer(folder);
        server.write(StandInServer.configuration("NOSUCH"));

        // Each name becomes a PreLoginEvent fired right after the plugins are enabled. An unknown
        // source is enough here, since only the refusal messages are checked.
        String output = server.start("Steve", "Alex");

        assertTrue(output.contains("Login of Steve refused: The server is in the converting mode!"), output);
        assertTrue(output.contains("Login of Alex refused: The server is in the converting mode!"), output);
    }
}

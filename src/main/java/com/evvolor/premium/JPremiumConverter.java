/*
 * Runs a single account migration as a proxy plugin and then shuts the proxy down. On enable it
 * publishes its logger, schedules the conversion on an async task and registers a listener that
 * refuses pre-logins, so players cannot join while data is copied. The conversion loads
 * configuration.yml and picks a converter from its convertFrom value. It then calls convert().
 * Whether that returns or throws, the proxy is stopped afterwards, so the plugin stays active for
 * only one run.
 */
package com.evvolor.premium;

import com.evvolor.premium.converter.ABungeeAuth;
import com.evvolor.premium.converter.Aegis;
import com.evvolor.premium.converter.AuthMe;
import com.evvolor.premium.converter.DynamicBungeeAuth;
import com.evvolor.premium.converter.JPremium;
import com.evvolor.premium.converter.NLogin;
import com.evvolor.premium.converter.OpenLogin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class JPremiumConverter extends Plugin
{
    /**
     * Static so that converters, which only receive the Configuration, can reach the plugin logger
     * through getConverterLogger. It is null until onEnable has run.
     */
    private static Logger logger;

    public static Logger getConverterLogger()
    {
        return logger;
    }

    @Override
    public void onEnable()
    {
        // Assigned before the async task is scheduled, so converters never see a null logger.
        logger = getLogger();
        // Runs off the main thread because conversion blocks on database I/O, possibly for
        // minutes.
        this.getProxy().getScheduler().runAsync(this, this::startConverting);

        // Reject every login at both the lowest and the highest priority while converting
        this.getProxy().getPluginManager().registerListener(this, new ConvertingModeListener());
    }

    /**
     * Public, as the proxy's event bus can only call the handlers of a public class.
     */
    public static class ConvertingModeListener implements Listener
    {
        /**
         * The lowest priority runs first, so the login is cancelled before other plugins' handlers
         * see the event.
         */
        @EventHandler(priority = Byte.MIN_VALUE)
        public void onPreLoginMin(PreLoginEvent event)
        {
            event.setCancelled(true);
            event.setCancelReason(TextComponent.fromLegacyText("The server is in the converting mode!"));
        }

        /**
         * The highest priority runs last, so a handler that cleared the cancellation in between is
         * overridden.
         */
        @EventHandler(priority = Byte.MAX_VALUE)
        public void onPreLoginMax(PreLoginEvent event)
        {
            event.setCancelled(true);
            event.setCancelReason(TextComponent.fromLegacyText("The server is in the converting mode!"));
        }
    }

    /**
     * Returns the named YAML file from the data folder, first copying the bundled resource of the
     * same name there if the file does not exist. createDirectory makes only the data folder
     * itself, not missing parents.
     */
    private Configuration loadFile(String name) throws IOException
    {
        Path directory = Paths.get(getDataFolder().getAbsolutePath());
        Path file = directory.resolve(name);
        if (Files.notExists(file))
        {
            if (Files.notExists(directory))
            {
                Files.createDirectory(directory);
            }

            try (InputStream inputStream = getResourceAsStream(name))
            {
                Files.copy(inputStream, file);
            }
        }

        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file.toFile());
    }

    private void startConverting()
    {
        ProxyServer proxyServer = getProxy();
        Logger logger = this.getLogger();
        logger.info(ChatColor.GREEN + "Converting... Please wait. It can take some minutes! Please do not stop the server!");

        Configuration configuration;
        try
        {
            configuration = loadFile("configuration.yml");

            // valueOf throws for a missing or unknown value. That exception lands in the catch
            // below and counts as a failed run.
            ConvertFrom convertFrom = ConvertFrom.valueOf(configuration.getString("convertFrom"));
            switch (convertFrom)
            {
                case JPREMIUM:
                    new JPremium(configuration).convert();
                    break;

                // All three AuthMe variants share one converter, which rereads convertFrom to
                // decide which premium list to load.
                case AUTHME:
                case AUTHME_AND_FASTLOGIN:
                case AUTHME_AND_DYNAMICPREMIUM:
                    new AuthMe(configuration).convert();
                    break;

                case DYNAMICBUNGEEAUTH:
                    new DynamicBungeeAuth(configuration).convert();
                    break;

                case OPENLOGIN:
                    new OpenLogin(configuration).convert();
                    break;

                case ABUNGEEAUTH:
                    new ABungeeAuth(configuration).convert();
                    break;

                case AEGIS:
                    new Aegis(configuration).convert();
                    break;

                case NLOGIN:
                    new NLogin(configuration).convert();
                    break;
            }
        }
        catch (Exception exception)
        {
            // Any exception, including a failed config load, aborts the run. The proxy is still
            // stopped so the server does not keep running in converting mode.
            logger.info(ChatColor.RED + "Failed converted!");
            exception.printStackTrace();
            proxyServer.stop();
            return;
        }

        logger.info(ChatColor.GREEN + "Success converted!");
        proxyServer.stop();
    }
}

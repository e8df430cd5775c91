/*
 * A plain stand-in for the BungeeCord proxy, which no registry here serves. It does the host's part
 * and no more: it loads the plugin jars in plugins/ of the working directory with the real
 * bungeecord-api PluginManager, lets each player named on the command line try to log in (a
 * PreLoginEvent), waits for a plugin to stop the proxy, disables the plugins and exits. Every
 * other member of the proxy throws UnsupportedOperationException.
 *
 * Run it with Java's single-file source launcher on a class path of the dependencies alone
 * (target/proxy.classpath), never with the plugin's classes on it:
 *   java -cp "$(cat target/proxy.classpath)" stubs/StandInProxy.java Steve Alex
 */

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer
{
    private final Logger logger = Logger.getLogger("StandInProxy");
    private final PluginManager pluginManager = new PluginManager(this);
    private final CountDownLatch stopped = new CountDownLatch(1);

    private final TaskScheduler scheduler = new TaskScheduler()
    {
        @Override
        public ScheduledTask runAsync(Plugin owner, Runnable task)
        {
            // BungeeCord's scheduler tracks the task and returns a ScheduledTask for it, whereas
            // this starts a plain thread and returns null.
            new Thread(task, owner.getDescription().getName() + " async task").start();
            return null;
        }

        @Override
        public void cancel(int id)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void cancel(ScheduledTask task)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int cancel(Plugin plugin)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Unsafe unsafe()
        {
            throw new UnsupportedOperationException();
        }
    };

    public static void main(String[] players) throws InterruptedException
    {
        StandInProxy proxy = new StandInProxy();
        ProxyServer.setInstance(proxy);

        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();

        for (String player : players)
        {
            // The event carries a null connection, where BungeeCord passes the connecting player's
            // PendingConnection, and the callback ignores the result.
            PreLoginEvent event = proxy.pluginManager.callEvent(new PreLoginEvent(null, (result, error) -> { }));
            System.out.println("Login of " + player + (event.isCancelled() ? " refused: " + BaseComponent.toPlainText(event.getReason()) : " accepted"));
        }

        proxy.stopped.await();
        for (Plugin plugin : proxy.pluginManager.getPlugins())
        {
            plugin.onDisable();
        }
        System.exit(0);
    }

    @Override
    public Logger getLogger()
    {
        return logger;
    }

    @Override
    public PluginManager getPluginManager()
    {
        return pluginManager;
    }

    @Override
    public TaskScheduler getScheduler()
    {
        return scheduler;
    }

    @Override
    public File getPluginsFolder()
    {
        return new File("plugins");
    }

    @Override
    public void stop()
    {
        stop("Stopped by a plugin");
    }

    @Override
    public void stop(String reason)
    {
        logger.info("Stopping the proxy: " + reason);
        // In BungeeCord, stop disconnects players, disables the plugins and exits the JVM. Here it
        // only logs the reason and releases the latch that main waits on, and main then disables
        // the plugins and exits.
        stopped.countDown();
    }

    @Override
    public String getName()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getVersion()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTranslation(String name, Object... args)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, ServerInfo> getServers()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getServerInfo(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandSender getConsole()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getDisabledCommands()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxyConfig getConfig()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe()
    {
        throw new UnsupportedOperationException();
    }
}

/*
 * Opens an SQLite source at the path in nLoginStorage.local and a MySQL target from the newStorage
 * section, then queries the nlogin table and steps through its rows. Both connections, the
 * statement and the result set are closed together by one try-with-resources.
 */
package com.evvolor.premium.converter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import net.md_5.bungee.config.Configuration;

public class NLoginConverter implements Converter{
    private static final String LOCAL_JDBC_LINK = "jdbc:sqlite:%s";
    private static final String REMOTE_JDBC_LINK = "jdbc:mysql://%s:%s/%s";

    private final Configuration configuration;

    public NLoginConverter(final Configuration configuration){
        // A null configuration is rejected here rather than at first use in convert.
        this.configuration = Objects.requireNonNull(configuration);
    }

    @Override
    public void convert() throws Exception{
        try(final Connection source = initializeSourceStorage();
        final Connection destination = initializeDestinationStorage();
        final Statement statement = source.createStatement();
        final ResultSet resultSet = statement.executeQuery("SELECT * FROM nlogin")){

            while(resultSet.next()){

            }
        }
    }

    private Connection initializeSourceStorage() throws SQLException{
        return DriverManager.getConnection(String.format(LOCAL_JDBC_LINK, configuration.getString("nLoginStorage.local")));
    }

    private Connection initializeDestinationStorage() throws SQLException{
        final Configuration storage = configuration.getSection("newStorage");
        // The port is read as a string and formatted into the URL; user and password go as
        // separate getConnection arguments, and no useSSL flag is set.
        return DriverManager.getConnection(String.format(REMOTE_JDBC_LINK, storage.getString("host"),
                storage.getString("port"), storage.getString("database")), storage.getString("user"), storage.getString("password"));
    }
}

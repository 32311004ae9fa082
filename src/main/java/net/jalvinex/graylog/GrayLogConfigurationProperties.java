package net.jalvinex.graylog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Utility class for parsing graylog configuration from properties file
 */
public class GrayLogConfigurationProperties {


    /**
     * Parse GrayLog configuration from given properties file.
     * @param propertiesFile The file from which to parse graylog client configuration
     * @return graylog configuration built from the file, or null if no host name is set
     * @throws Exception error in case of I/O error
     */
    public static GrayLogConfiguration parseProperties(File propertiesFile ) throws Exception {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(propertiesFile)) {
            props.load(in);
        }

        GrayLogConfiguration configuration = null;

        String grayLogHostName= props.getProperty("graylog.host.name");

        if (grayLogHostName!=null) {
            configuration = new GrayLogConfiguration(grayLogHostName);

            String sourceLabel = props.getProperty("graylog.source.label");
            String apiPort = props.getProperty("graylog.api.port");
            String httpPort = props.getProperty("graylog.http.input.port");
            String userName = props.getProperty("graylog.user.name");
            String password = props.getProperty("graylog.user.password");

            if (sourceLabel!=null) {
                configuration.setGrayLogSourceLabel(sourceLabel);
            }

            if (apiPort!=null) {
                configuration.setGrayLogApiPort(Integer.valueOf(apiPort));
            }

            if (httpPort!=null) {
                configuration.setGrayLogHttpInputPort(Integer.valueOf(httpPort));
            }

            if (userName!=null) {
                configuration.setUserName(userName);
            }

            if (password!=null) {
                configuration.setUserPassword(password);
            }
        }

        return configuration;
    }
}

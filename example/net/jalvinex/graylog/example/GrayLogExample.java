package net.jalvinex.graylog.example;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.jalvinex.graylog.GrayLogClient;
import net.jalvinex.graylog.GrayLogConfiguration;
import net.jalvinex.graylog.GrayLogConfigurationProperties;
import net.jalvinex.graylog.GrayLogResponse;

/**
 * Example program: loads example/graylog.properties, indexes the message given on the command line, then searches
 */
public class GrayLogExample {

    /**
     * Indexes a message with one additional field, then prints the total and each match of a search
     *
     * @param args the message to index, and the query to search with (<code>*</code> when left out)
     * @throws Exception if the settings can't be read or the server refuses a request
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: GrayLogExample <message> [query]");
            System.exit(2);
        }

        GrayLogConfiguration configuration = GrayLogConfigurationProperties.parseProperties(new File("example/graylog.properties"));

        if (configuration == null) {
            System.err.println("example/graylog.properties sets no graylog.host.name");
            System.exit(1);
        }

        GrayLogClient       client = new GrayLogClient(configuration);
        Map<String, Object> additionalParameters = new HashMap<>();

        additionalParameters.put("user", System.getProperty("user.name"));
        client.index(args[0], additionalParameters);

        GrayLogResponse response = client.search(args.length > 1 ? args[1] : "*");

        System.out.println("total: " + response.getTotalResults());

        for (Map<String, Object> message : response.getMessages()) {
            System.out.println(message);
        }
    }
}

package net.jalvinex.graylog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Class responsible for turning GrayLog server answers into results of library methods calls.
 * Each answer's body is read in full, so that its pooled connection is handed back.
 */
public class GrayLogResponseParser {

    private GrayLogConfiguration clientConfiguration;

    /**
     * Creates parser with provided configuration
     * @param clientConfiguration configuration whose GSON instance reads the answers
     */
    public GrayLogResponseParser(GrayLogConfiguration clientConfiguration) {
        super();

        this.clientConfiguration = clientConfiguration;
    }

    /**
     * Checks the answer of the GELF HTTP input to an indexing request
     *
     * @param response HTTP answer of the GrayLog server
     * @throws IOException if the server did not accept the message, or the answer could not be read
     */
    public void parseIndexResponse(HttpResponse response) throws IOException {
        readBody(response, true);
    }

    /**
     * Reads the answer of the GrayLog API to a search request
     *
     * @param response HTTP answer of the GrayLog server
     * @return total number of matches and the matched messages
     * @throws IOException if the server refused the search, or the answer could not be read
     */
    public GrayLogResponse parseSearchResponse(HttpResponse response) throws IOException {
        return this.clientConfiguration.getGson().fromJson(readBody(response, false), GrayLogResponse.class);
    }

    /**
     * Reads the whole body of the answer and checks its status
     *
     * @param response HTTP answer of the GrayLog server
     * @param anySuccess true if any 2xx status is taken, false if only 200 is
     * @return body of the answer
     * @throws IOException if the status is not taken, or the body could not be read
     */
    private String readBody(HttpResponse response, boolean anySuccess) throws IOException {
        int    status = response.getStatusLine().getStatusCode();
        String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);

        if (anySuccess ? status / 100 != 2 : status != 200) {
            throw new IOException("GrayLog server answered " + status + ": " + body);
        }

        return body;
    }
}

package net.jalvinex.graylog;

import java.util.Date;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Main GrayLog REST API client class.
 */
public class GrayLogClient {

    private HttpClient httpClient;

    private GrayLogRequestGenerator requestGenerator;
    private GrayLogResponseParser  responseParser;

    /**
     * Creates a GrayLog REST API client with provided configuration.
     *
     * @param configuration configuration containing all needed settings for the client
     */
    public GrayLogClient(GrayLogConfiguration configuration) {
        super();

        this.httpClient = HttpClientBuilder.create().build();
        this.requestGenerator = new GrayLogRequestGenerator(configuration);
        this.responseParser = new GrayLogResponseParser(configuration);
    }

    // ********************* INDEX METHODS *******************

    /**
     * Sends new message to GrayLog server for indexing. <code>message</code> is the mandatory field in the GELF specification, so that  field has to be present.
     *
     * @param message for indexing at GrayLog server
     */
    public void index(String message) {
        try {
            responseParser.parseIndexResponse(httpClient.execute(requestGenerator.getIndexRequest(message)));
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

    /**
     * Sends new message to GrayLog server for indexing, with additional parameters set in additionalParameters map.
     * Each key-value item from the map is put as a JSON field of the message, together with <code>message</code>
     * and <code>source</code>. <code>message</code> is the mandatory field in the GELF specification, so that  field has to be present.
     *
     * @param message             for indexing at GrayLog server
     * @param additionalParameters fields to be put as key-values in the GELF JSON format
     */
    public void index(String message, Map<String, Object> additionalParameters) {
        try {
            responseParser.parseIndexResponse(httpClient.execute(requestGenerator.getIndexRequest(message, additionalParameters)));
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

    // ******************** SEARCH METHODS **********************

    /**
     * Search messages in GrayLog server with specified query string
     *
     * @param queryString query string in same format as used by GrayLog web client
     * @return a list of zero or more matches
     */
    public GrayLogResponse search(String queryString) {
        try {
            return responseParser.parseSearchResponse(httpClient.execute(requestGenerator.getSearchRequest(queryString)));
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

    /**
     * Search messages in GrayLog server with specified query string, with explicitly set limit of returned items.
     * This is useful also if you don't need massive responses with 100 records
     *
     * @param queryString query string in same format as used by GrayLog web client
     * @param limit       number of items to retrieve from the server
     * @return a list of zero or more matches
     */
    public GrayLogResponse search(String queryString, Integer limit) {
        try {
            return responseParser.parseSearchResponse(httpClient.execute(requestGenerator.getSearchRequest(queryString, limit)));
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

    /**
     * Search messages in GrayLog server with specified query string, with explicitly set limit of returned items and offset.
     * This is useful if you are implementing pagination/scrolling and you cannot use from and to date attributes
     *
     * @param queryString query string in same format as used by GrayLog web client
     * @param limit       number of items to retrieve from the server
     * @param offset      page offset
     * @return a list of zero or more matches
     */
    public GrayLogResponse search(String queryString, Integer limit, Integer offset) {
        try {
            return responseParser.parseSearchResponse(httpClient.execute(requestGenerator.getSearchRequest(queryString, limit, offset)));
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

    /**
     * Search messages in GrayLog server with specified query string, with explicitly set limit of returned items, offset and sort fields
     *
     * @param queryString query string in same format as used by GrayLog web client
     * @param limit       number of items to retrieve from the server
     * @param offset      page offset
     * @param sortField   field by which we are sorting the results - it has to be indexed and contain values
     * @param sort        sort ascending or descending
     * @return a list of zero or more matches
     */
    public GrayLogResponse search(String queryString, Integer limit, Integer offset, String sortField, GrayLogSort sort) {
        try {
            return responseParser.parseSearchResponse(httpClient.execute(requestGenerator.getSearchRequest(queryString, limit, offset, sortField, sort)));
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

    /**
     * Search messages in GrayLog server with specified query string, with explicitly set limit of returned items
     *
     * @param queryString query string in same format as used by GrayLog web client
     * @param limit       number of items to retrieve from the server
     * @param offset      page offset
     * @param sortField   field by which we are sorting the results - it has to be indexed and contain values
     * @param sort        sort ascending or descending
     * @param fromDate    date to start search from
     * @param toDate      date to stop search
     * @return a list of zero or more matches
     */
    public GrayLogResponse search(String queryString, Integer limit, Integer offset, String sortField, GrayLogSort sort, Date fromDate, Date toDate) {
        try {
            return responseParser.parseSearchResponse(httpClient.execute(requestGenerator.getSearchRequest(queryString, limit, offset, sortField, sort, fromDate, toDate)));
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

}

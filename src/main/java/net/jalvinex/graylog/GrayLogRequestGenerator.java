package net.jalvinex.graylog;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BasicHttpEntity;

/**
 * Class responsible for generating request objects in response to library methods calls
 *
 */
public class GrayLogRequestGenerator {

    private GrayLogConfiguration clientConfiguration;

    private SimpleDateFormat sdf;

    /**
     * Creates generator with provided configuration
     * @param clientConfiguration configuration describing the host and user credentials for GrayLog service, as well as default date and time formats
     */
    public GrayLogRequestGenerator(GrayLogConfiguration clientConfiguration) {
        super();

        this.clientConfiguration = clientConfiguration;

        this.sdf = new SimpleDateFormat(clientConfiguration.getGrayLogDateFormat());
        this.sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Builds a GELF indexing request for the given message
     *
     * @param message message describing the event
     * @return composed HTTP request object
     */
    public HttpPost getIndexRequest(String message) {
        return wrapPostRequest(calculateIndexUrl(), message, null);
    }

    /**
     * Builds a GELF indexing request for the given message and additional fields
     *
     * @param message message describing the event
     * @param additionalParameters map containing additional informations about the message
     * @return composed HTTP request object
     */
    public HttpPost getIndexRequest(String message, Map<String, Object> additionalParameters) {
        return wrapPostRequest(calculateIndexUrl(), message, additionalParameters);
    }

    /**
     * Generate URL base on configuration
     *
     * @return URL of the graylog HTTP input port
     */
    private String calculateIndexUrl() {
        return "http://" + clientConfiguration.getGrayLogHostName() + ":" + clientConfiguration.getGrayLogHttpInputPort() + "/gelf";
    }

    /**
     * Wraps given data in the GELF structure in a HTTP POST request for the given URL
     *
     * @param url   URL of the GRAYLOG HTTP input server
     * @param message message describing the event
     * @param additionalParameters map containing additional informations about the message
     * @return composed HTTP request object
     */
    private HttpPost wrapPostRequest(String url, String message, Map<String, Object> additionalParameters) {
        BasicHttpEntity entity = new BasicHttpEntity();
        InputStream     stream;

        if (additionalParameters != null) {
            additionalParameters = new LinkedHashMap<>(additionalParameters);
            additionalParameters.put("message", message);

            additionalParameters.put("source", clientConfiguration.getGrayLogSourceLabel());

            stream = new ByteArrayInputStream(clientConfiguration.getGson().toJson(additionalParameters).getBytes(StandardCharsets.UTF_8));
        } else {
            JsonObject jsonObject = new JsonObject();

            jsonObject.add("message", new JsonPrimitive(message));

            jsonObject.add("source", new JsonPrimitive(clientConfiguration.getGrayLogSourceLabel()));

            stream = new ByteArrayInputStream(clientConfiguration.getGson().toJson(jsonObject).getBytes(StandardCharsets.UTF_8));
        }

        entity.setContent(stream);

        HttpPost request = new HttpPost(url);

        request.setEntity(entity);

        return request;
    }

    public HttpGet getSearchRequest(String queryString) {
        return wrapGetRequest(calculateSearchUrl(queryString, null, null, null, null, null, null));
    }

    public HttpGet getSearchRequest(String queryString, Integer limit) {
        return wrapGetRequest(calculateSearchUrl(queryString, limit, null, null, null, null, null));
    }

    public HttpGet getSearchRequest(String queryString, Integer limit, Integer offset) {
        return wrapGetRequest(calculateSearchUrl(queryString, limit, offset, null, null, null, null));
    }

    public HttpGet getSearchRequest(String queryString, Integer limit, Integer offset, String sortField, GrayLogSort sort) {
        return wrapGetRequest(calculateSearchUrl(queryString, limit, offset, sortField, sort, null, null));
    }

    public HttpGet getSearchRequest(String queryString, Integer limit, Integer offset, String sortField, GrayLogSort sort, Date fromDate, Date toDate) {
        return wrapGetRequest(calculateSearchUrl(queryString, limit, offset, sortField, sort, fromDate, toDate));
    }

    private HttpGet wrapGetRequest(String url) {
        HttpGet request = new HttpGet(url);

        if (this.clientConfiguration.getAuthorizationHeader() != null) {
            request.setHeader(this.clientConfiguration.getAuthorizationHeader());
        }

        return request;
    }

    private String calculateSearchUrl(String queryString, Integer limit, Integer offset, String sortField, GrayLogSort sort, Date fromDate, Date toDate) {
        String ret = (clientConfiguration.isGrayLogApiHttps() ? "https://" : "http://") + clientConfiguration.getGrayLogHostName() + ":" + clientConfiguration.getGrayLogApiPort() + "/api/search/universal/absolute?query=" + urlEncode(queryString);

        // limit is capped at 100 items, which is also the default
        if (limit != null && limit <= 100) {
            ret += ("&limit=" + limit);
        } else {
            ret += ("&limit=100");
        }

        if(fromDate == null) {
            ret += "&from=" + urlEncode(sdf.format(new Date(0)));
        } else {
            ret += "&from=" + urlEncode(sdf.format(fromDate));
        }

        if(toDate == null) {
            ret += "&to=" + urlEncode(sdf.format(new Date()));
        } else {
            ret += "&to=" + urlEncode(sdf.format(toDate));
        }

        if (sortField != null && sort != null) {
            ret += "&sort=" + urlEncode(sortField + ":" + sort);
        }

        if (offset != null) {
            ret += "&offset=" + offset;
        }

        return ret;
    }

    private String urlEncode(String input) {
        try {
            return URLEncoder.encode(input, "utf-8");
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }
}

package net.jalvinex.graylog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Configuration object for the GrayLog client. Default parameters are:
 *
 * <ul>
 * <li>GrayLog API port: 9000</li>
 * <li>Date and time format of date-time strings: yyyy-MM-dd'T'HH:mm:ss.SSS'Z'</li>
 * <li>HTTP input port where GrayLog listens for GELF HTTP messages: 12203</li>
 * <li>GrayLog API is called over plain HTTP, unless set to HTTPS</li>
 * </ul>
 *
 */
public class GrayLogConfiguration {

    private String grayLogSourceLabel; // label for the caller, used by graylog to mark the sender

    private String grayLogHostName;

    private final String grayLogDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private String userName;
    private String userPassword;

    private Gson gson;

    private int grayLogApiPort = 9000;

    private boolean grayLogApiHttps;

    private int grayLogHttpInputPort = 12203;

    /**
     * Creates configuration object with GrayLog server host name set as provided
     *
     * @param grayLogHostName name or IP of the graylog server
     */
    public GrayLogConfiguration(String grayLogHostName) {
        super();

        GsonBuilder gsonBuilder = new GsonBuilder();

        gsonBuilder.setDateFormat(grayLogDateFormat);
        gsonBuilder.registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> {
            SimpleDateFormat format = new SimpleDateFormat(grayLogDateFormat);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new JsonPrimitive(format.format(date));
        });

        gson = gsonBuilder.create();

        this.grayLogSourceLabel = "GrayLogClient";
        this.grayLogHostName = grayLogHostName;
    }


    /**
     * Gets GSON serializer/deserializer
     *
     * @return GSON instance
     */
    public Gson getGson() {
        return gson;
    }

    /**
     * Sets the label which will be used in the source field of outgoing GELF messages. Can be useful for grouping multiple clients into single graylog channel
     *
     * @param grayLogSourceLabel label to be used when marking the outgoing GELF message
     */
    public void setGrayLogSourceLabel(String grayLogSourceLabel) {
        this.grayLogSourceLabel = grayLogSourceLabel;
    }

    /**
     * Gets GrayLog server host name IP of web API listener port
     *
     * @return GrayLog host IP or name
     */
    public String getGrayLogHostName() {
        return grayLogHostName;
    }

    /**
     * Gets GrayLog server web API port
     *
     * @return GrayLog server web API port
     */
    public int getGrayLogApiPort() {
        return grayLogApiPort;
    }

    /**
     * Sets GrayLog server web API port
     *
     * @param grayLogApiPort  GrayLog server web API port
     */
    public void setGrayLogApiPort(int grayLogApiPort) {
        this.grayLogApiPort = grayLogApiPort;
    }

    /**
     * Tells whether GrayLog server web API is called over HTTPS, so that user credentials are sent encrypted
     *
     * @return true for HTTPS, false for plain HTTP
     */
    public boolean isGrayLogApiHttps() {
        return grayLogApiHttps;
    }

    /**
     * Sets whether GrayLog server web API is called over HTTPS, so that user credentials are sent encrypted
     *
     * @param grayLogApiHttps true for HTTPS, false for plain HTTP
     */
    public void setGrayLogApiHttps(boolean grayLogApiHttps) {
        this.grayLogApiHttps = grayLogApiHttps;
    }

    /**
     * Gets format for date and time strings as recognized by GrayLog server
     *
     * @return Format for date and time strings as recognized by GrayLog server
     */
    public String getGrayLogDateFormat() {
        return grayLogDateFormat;
    }

    /**
     * Sets user name for GrayLog API user login
     *
     * @param userName login user name for GrayLog API
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Sets user password for GrayLog API user login
     *
     * @param userPassword login user password for GrayLog API
     */
    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }


    /**
     * Gets authorization header generated from provided user credentials, or NULL if user name or password is not defined
     *
     * @return authorization header built from user name and password, or NULL if either value is missing
     */
    public Header getAuthorizationHeader() {
        Header ret = null;

        if (this.userName != null && this.userPassword != null) {
            String           user  = this.userName + ":" + this.userPassword;
            byte[]           base64Encoded = Base64.encodeBase64(user.getBytes(Charset.forName("utf-8")));
            ret = new BasicHeader("Authorization", "Basic " + new String(base64Encoded));
        }

        return ret;
    }

    /**
     * Gets the label which will be used in the source field of outgoing GELF messages
     *
     * @return The label which will be used in the source field of outgoing GELF messages
     */
    public String getGrayLogSourceLabel() {
        return grayLogSourceLabel;
    }

    /**
     * Gets HTTP service port on Graylog server to be used for indexing
     *
     * @return HTTP service port on Graylog server to be used for indexing
     */
    public int getGrayLogHttpInputPort() {
        return grayLogHttpInputPort;
    }

    /**
     * Sets HTTP service port on Graylog server to be used for indexing
     *
     * @param grayLogHttpInputPort HTTP INPUT service port on Graylog server to be used for indexing
     */
    public void setGrayLogHttpInputPort(int grayLogHttpInputPort) {
        this.grayLogHttpInputPort = grayLogHttpInputPort;
    }
}

package net.jalvinex.graylog;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Result of a GrayLog search: the total number of matches and the matched messages of the requested page
 */
public class GrayLogResponse {

    @SerializedName("total_results")
    private long totalResults;

    private List<GrayLogMatch> messages = new ArrayList<>();

    /**
     * Gets the number of all messages matching the search, regardless of limit and offset
     *
     * @return total number of matches
     */
    public long getTotalResults() {
        return this.totalResults;
    }

    /**
     * Gets the matched messages, each as a map of its fields (<code>message</code>, <code>source</code>, <code>timestamp</code>, <code>_id</code> and the additional fields)
     *
     * @return a list of zero or more matched messages
     */
    public List<Map<String, Object>> getMessages() {
        List<Map<String, Object>> ret = new ArrayList<>();

        for (GrayLogMatch match : this.messages) {
            ret.add(match.message);
        }

        return ret;
    }

    /**
     * One item of the search answer's <code>messages</code> array, which wraps the message fields
     */
    private static class GrayLogMatch {

        private Map<String, Object> message;
    }
}

package response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the time-slot query: the result code, the server's message and the free ranges found.
 */
public class TimeRanges extends MeetResponse {
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    @Override
    public String toString() {
        return "TimeRanges{" + super.toString() + ", data=" + data + "}";
    }

    public static class Data {
        @SerializedName("items")
        private List<Range> items;

        public List<Range> getItems() {
            return items;
        }

        @Override
        public String toString() {
            return String.valueOf(items);
        }
    }

    /** One time range: start and end as numbers. */
    public static class Range {
        private long startTime;

        private long endTime;

        public Range(long start, long end) {
            this.startTime = start;
            this.endTime = end;
        }

        public long getStart() {
            return startTime;
        }

        public long getEnd() {
            return endTime;
        }

        /** The start under its other name. */
        public long getStartTime() {
            return startTime;
        }

        /** The end under its other name. */
        public long getEndTime() {
            return endTime;
        }

        @Override
        public String toString() {
            return startTime + "-" + endTime;
        }
    }
}

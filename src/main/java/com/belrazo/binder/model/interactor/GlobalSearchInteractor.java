/*
 * Declares the global search operations and the value types they exchange. A caller builds either
 * a SearchCriteria, which toJson turns into a JSON object, or an AggregatedCriteria, which writes
 * its parameters into an ApiRequest. The results come back through the callback as a SearchResult
 * of SearchItem entries. Those two types have package-private setters, so only code in this
 * package fills them, while callers read them through public getters. SearchItem turns its type
 * string into a concrete entity on demand, and DateRange can move between Android components as a
 * Parcelable.
 */
package com.belrazo.binder.model.interactor;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.AutoRecordBinderEntity;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import apimodel.ApiRequest;
import org.json.JSONException;
import org.json.JSONObject;

public interface GlobalSearchInteractor {

    void close();

    void search(SearchCriteria criteria, Callback<SearchResult> callback);

    void searchAggregated(AggregatedCriteria criteria, Callback<SearchResult> callback);

    void clearCache(String id);

    /**
     * A mutable search request whose setters each return this so calls can be chained. toJson is
     * package-private, so only classes in this package turn it into a payload.
     */
    class SearchCriteria {
        /**
         * Fixed at construction and sent as "sequence" only when it is non-empty.
         */
        private final String id;
        private String keyword;
        private String category;
        private int pageNumber;
        /**
         * Defaults to 40 items per page.
         */
        private int pageSize = 40;
        private SearchFilter filter;
        private DateRange dateRange;
        private boolean searchContentLibrary = false;
        private boolean searchWorkflowTemplateLibrary = false;
        private String dataSource;

        public SearchCriteria(String id) {
            this.id = id;
        }

        /**
         * Builds the payload in a fixed order and writes filter entries last, so a filter that
         * shares a name with a built-in key replaces it; for example, addFilter("page_size", "10")
         * sends the string "10" instead of 40. org.json removes a key whose value is null, so an
         * unset keyword or category is simply absent. A JSONException is only logged, and the
         * partly filled object is still returned.
         */
        JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();

            try {
                if (!TextUtils.isEmpty(id))
                    jsonObject.put("sequence", id);
                jsonObject.put("keyword", keyword);
                jsonObject.put("category", category);
                // Both ends of the range are sent together or not at all.
                if (dateRange != null) {
                    jsonObject.put("from_time", dateRange.from);
                    jsonObject.put("to_time", dateRange.to);
                }
                // The page number goes out unchanged as the start index and is not multiplied by
                // pageSize.
                jsonObject.put("start_index", pageNumber);
                jsonObject.put("page_size", pageSize);
                jsonObject.put("is_search_content_library", searchContentLibrary);
                jsonObject.put("is_search_workflow_template_library", searchWorkflowTemplateLibrary);
                if (dataSource != null)
                    jsonObject.put("data_source", dataSource);
                if (filter != null) {
                    for (Map.Entry<String, String> entry : filter.getEntries()) {
                        jsonObject.put(entry.getKey(), entry.getValue());
                    }
                }
            } catch (JSONException e) {
                Log.w("GlobalSearchInteractor", "", e);
            }

            return jsonObject;
        }

        public SearchCriteria setCategory(String category) {
            this.category = category;
            return this;
        }

        public SearchCriteria setDataSource(String dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public SearchCriteria setDateRange(DateRange dateRange) {
            this.dateRange = dateRange;
            return this;
        }

        /**
         * Creates the filter on first use; a second value for the same name replaces the first.
         */
        public SearchCriteria addFilter(String name, String value) {
            if (filter == null)
                filter = new SearchFilter();
            filter.put(name, value);
            return this;
        }

        public SearchCriteria setKeyword(String keyword) {
            this.keyword = keyword;
            return this;
        }

        public SearchCriteria setPageNumber(int pageNumber) {
            this.pageNumber = pageNumber;
            return this;
        }

        public SearchCriteria setSearchContentLibrary(boolean searchContentLibrary) {
            this.searchContentLibrary = searchContentLibrary;
            return this;
        }

        public SearchCriteria setSearchWorkflowTemplateLibrary(boolean searchWorkflowTemplateLibrary) {
            this.searchWorkflowTemplateLibrary = searchWorkflowTemplateLibrary;
            return this;
        }

        public SearchCriteria setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        @Override
        public String toString() {
            return "Criteria{" +
                    "keyword='" + keyword + '\'' +
                    ", category='" + category + '\'' +
                    ", pageNumber=" + pageNumber +
                    ", pageSize=" + pageSize +
                    ", filter=" + filter +
                    ", dateRange=" + dateRange +
                    ", isSearchContentLibrary=" + searchContentLibrary +
                    ", isSearchWorkflowTemplateLibrary=" + searchWorkflowTemplateLibrary +
                    ", id='" + id + '\'' +
                    ", dataSource='" + dataSource + '\'' +
                    '}';
        }
    }

    class SearchResult {
        /**
         * Stays -1 until the implementation sets it, so -1 means that no count was reported, which
         * is different from zero results.
         */
        private int totalCount = -1;
        private List<SearchItem> items = new ArrayList<>();
        private String nextSequence;

        void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        void addItem(SearchItem item) {
            items.add(item);
        }

        void setNextSequence(String nextSequence) {
            this.nextSequence = nextSequence;
        }

        public int getTotalCount() {
            return totalCount;
        }

        /**
         * Returns the internal list itself rather than a copy, so any change the caller makes
         * alters this result.
         */
        public List<SearchItem> getItems() {
            return items;
        }
    }

    /**
     * One search hit; its type string decides which entity getEntity builds and which id that
     * entity receives.
     */
    class SearchItem {
        private String boardId;
        private String id;
        private String objectId;
        private String userBoardId;
        private long feedSequence;
        private AutoRecordBinderEntity innerBoard;
        private String type;

        void setFeedSequence(long feedSequence) {
            this.feedSequence = feedSequence;
        }

        void setBoardId(String boardId) {
            this.boardId = boardId;
        }

        void setId(String id) {
            this.id = id;
        }

        void setObjectId(String objectId) {
            this.objectId = objectId;
        }

        void setType(String type) {
            this.type = type;
        }

        void setUserBoardId(String userBoardId) {
            this.userBoardId = userBoardId;
        }

        public String getBoardId() {
            return boardId;
        }

        public String getId() {
            return id;
        }

        public EntityBase getEntity() {
            EntityBase entity = null;

            if ("comment".equals(type) ||
                    "page_comment".equals(type) ||
                    "todo_comment".equals(type) ||
                    "reply_comment".equals(type)) {
                entity = new Post();
            } else if ("file".equals(type)) {
                entity = new Document2();
            } else if ("todo".equals(type)) {
                entity = new Task();
            } else if ("session".equals(type) ||
                    "user_board".equals(type)) {
                entity = new UserBinder();
            } else if ("transaction".equals(type)) {
                entity = new BinderTransaction();
            } else if ("signature".equals(type)) {
                entity = new SignatureFile();
            } else {
                Log.w("Item", "getEntity: unknown item type!");
            }

            // Board-type hits use the user board id as the entity id: a "user_board" hit gets
            // userBoardId, while a "file" hit gets id. Both board types always have an entity by
            // this point, so this branch needs no null check.
            if ("session".equals(type) ||
                    "user_board".equals(type)) {
                entity.setObjectId(objectId);
                entity.setId(userBoardId);
            } else {
                if (entity != null) {
                    entity.setObjectId(objectId);
                    entity.setId(id);
                }
            }
            return entity;
        }

        public long getFeedSequence() {
            return feedSequence;
        }

        /**
         * Returns null for "session" hits. For every other type, including unknown ones, a board
         * with this item's object id is built on the first call and cached, so a later setObjectId
         * does not change it.
         */
        public AutoRecordBinderEntity getInnerBoard() {
            if ("session".equals(type)) {
                return null;
            }

            if (innerBoard == null) {
                innerBoard = new AutoRecordBinderEntity();
                innerBoard.setObjectId(objectId);
            }
            return innerBoard;
        }

        public String getType() {
            return type;
        }

        public String getUserBoardId() {
            return userBoardId;
        }

        public String getObjectId() {
            return objectId;
        }

        @Override
        public String toString() {
            return "Item{" +
                    "boardId='" + boardId + '\'' +
                    ", userBoardId='" + userBoardId + '\'' +
                    ", innerBoard=" + innerBoard +
                    ", feedSequence=" + feedSequence +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    /**
     * Holds name-to-value pairs that are merged into the SearchCriteria JSON. Because the map is a
     * HashMap, entries come out in no fixed order and each name holds a single value.
     */
    class SearchFilter {

        private Map<String, String> filters = new HashMap<>(5);

        Set<Map.Entry<String, String>> getEntries() {
            return filters.entrySet();
        }

        public SearchFilter put(String name, String value) {
            filters.put(name, value);
            return this;
        }

        @Override
        public String toString() {
            return "Filter{" +
                    "filters=" + filters +
                    '}';
        }
    }

    /**
     * Holds the bounds sent as "from_time" and "to_time"; the values are passed through exactly as
     * given.
     */
    class DateRange implements Parcelable {
        private long from;
        private long to;

        public long getFrom() {
            return from;
        }

        public long getTo() {
            return to;
        }

        public DateRange(long from, long to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public String toString() {
            return "DateRange{" +
                    "from=" + from +
                    ", to=" + to +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes from and then to; the Parcel constructor must read them back in that same order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(from);
            dest.writeLong(to);
        }

        public DateRange(Parcel in) {
            from = in.readLong();
            to = in.readLong();
        }

        /**
         * Lets Android rebuild single instances and arrays from a Parcel.
         */
        public static final Creator CREATOR = new Creator() {
            @Override
            public DateRange createFromParcel(Parcel source) {
                return new DateRange(source);
            }

            @Override
            public DateRange[] newArray(int size) {
                return new DateRange[size];
            }
        };
    }

    /**
     * A request for results aggregated by category. Each instance gets its own random sequence at
     * construction, so two criteria built for the same category still carry different sequences.
     * Instances can be created only through the static factories.
     */
    class AggregatedCriteria {
        private final String sequence;
        private String category;
        /**
         * Has three states: null leaves the created-by filter out of the request, true means
         * created by me, and false means created by others.
         */
        private Boolean createdByMeOrOthers;
        private String assignedTo;
        private int startIndex = 0;
        /**
         * Together with startIndex, the defaults start at index 0 with 20 items per page.
         */
        private int pageSize = 20;

        /**
         * Equivalent to of("file").
         */
        public static AggregatedCriteria createFile() {
            return new AggregatedCriteria("file");
        }

        public static AggregatedCriteria forCategory(String category) {
            return of(category);
        }

        public static AggregatedCriteria of(String category) {
            return new AggregatedCriteria(category);
        }

        private AggregatedCriteria(String category) {
            this.sequence = UUID.randomUUID().toString();
            this.category = category;
        }

        /**
         * Always adds the sequence, start index, page size and category, and adds the created-by
         * and assigned-to filters only when they are set. If both assignedToMe and
         * assignedToOthers are called, the last call wins, and the same holds for the created-by
         * pair.
         */
        void applyTo(ApiRequest request) {
            request.addParam("sequence", sequence);
            request.addParam("start_index", startIndex);
            request.addParam("page_size", pageSize);
            request.addParam("aggregate_filter_category", category);
            if (createdByMeOrOthers != null)
                request.addParam("aggregate_filter_created_by_me", createdByMeOrOthers);
            if (!TextUtils.isEmpty(assignedTo))
                request.addParam("aggregate_filter_assigned_to", assignedTo);
        }

        public AggregatedCriteria assignedToMe() {
            assignedTo = "ASSIGNED_TO_ME";
            return this;
        }

        public AggregatedCriteria assignedToOthers() {
            assignedTo = "ASSIGNED_TO_OTHERS";
            return this;
        }

        public AggregatedCriteria createdByMe() {
            this.createdByMeOrOthers = true;
            return this;
        }

        public AggregatedCriteria createdByOthers() {
            this.createdByMeOrOthers = false;
            return this;
        }

        public AggregatedCriteria setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public AggregatedCriteria setStartIndex(int startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        @Override
        public String toString() {
            return "AggregatedCriteria{" +
                    "category='" + category + '\'' +
                    ", createdByMeOrOthers=" + createdByMeOrOthers +
                    ", assignedTo='" + assignedTo + '\'' +
                    ", startIndex=" + startIndex +
                    ", pageSize=" + pageSize +
                    ", sequence='" + sequence + '\'' +
                    '}';
        }
    }
}

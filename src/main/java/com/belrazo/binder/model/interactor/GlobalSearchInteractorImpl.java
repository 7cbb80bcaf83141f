/*
 * Runs GLOBAL_SEARCH requests for the current user and turns each reply into a SearchResult made
 * of SearchItems. search sends the criteria as a JSON body, while searchAggregated lets the
 * criteria write itself into the request; both pass the reply to handleSearchResults. clearCache
 * sends GLOBAL_SEARCH_CLEAR_CACHE and ignores the reply.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ApiResponse.ResponseStatus;
import apimodel.ResponseData;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;
import rpc.BinderService;
import rpc.BinderService.RequestCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GlobalSearchInteractorImpl implements GlobalSearchInteractor {
    private BinderService binderSdk;
    private Map<String, UserBinder> userBinders = new HashMap<String, UserBinder>();

    public GlobalSearchInteractorImpl() {
        binderSdk = SdkManager.getSdk();
    }

    private void handleSearchResults(ApiResponse resp,
            final Callback<GlobalSearchInteractor.SearchResult> callback) {
        // A null reply is reported as error 500, so the callback still receives an answer.
        if (resp == null) {
            Log.w("GlobalSearchInteractor", "handleSearchResults: invalid response!");
            if (callback != null) {
                callback.onError3(500, "search failed");
            }
            return;
        }
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            SearchResult result = new SearchResult();
            ResponseData resData = resp.getData();
            if (resData != null) {
                // The count is copied as sent and skipped documents are not subtracted, so ten
                // entries with two of them skipped give eight items while the total count stays at
                // the server's value.
                result.setNextSequence(resData.getString("sequence"));
                result.setTotalCount(resData.getInt("count"));
                List<ResponseData> items = resData.getList("result");
                if (items != null) {
                    for (ResponseData item : items) {
                        SearchItem searchItem = new SearchItem();
                        // Each id field is set only when the entry has it, but item_type is always
                        // read.
                        if (item.has("board_id")) {
                            searchItem.setBoardId(item.getString("board_id"));
                        }
                        if (item.has("userboard_id")) {
                            searchItem.setUserBoardId(item.getString("userboard_id"));
                        }
                        if (item.has("item_object_id")) {
                            searchItem.setObjectId(item.getString("item_object_id"));
                        }
                        if (item.has("item_id")) {
                            searchItem.setId(item.getString("item_id"));
                        }
                        if (item.has("feed_sequence")) {
                            searchItem.setFeedSequence(item.getLong("feed_sequence"));
                        }
                        searchItem.setType(item.getString("item_type"));
                        EntityBase o = searchItem.getEntity();
                        // Skip documents that carry an original signature
                        if (o instanceof Document2) {
                            if (((Document2) o).hasOriginalSignature()) {
                                continue;
                            }
                        }
                        result.addItem(searchItem);
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(result);
            }
        } else {
            if (callback != null) {
                callback.onError3(resp.getCode(), resp.getMessage());
            }
        }
    }

    @Override
    public void search(final SearchCriteria criteria,
            final Callback<GlobalSearchInteractor.SearchResult> callback) {
        Log.d("GlobalSearchInteractor", "search: criteria={}", criteria);

        ApiRequest request = new ApiRequest("GLOBAL_SEARCH");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        // The whole criteria object is serialized to JSON and used as the request parameters.
        request.setJsonParams(criteria.toJson());

        Log.d("GlobalSearchInteractor", "search: req={}", request);

        binderSdk.startRequestAsync(request, new RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String session) {
                handleSearchResults(resp, callback);
            }
        });
    }

    @Override
    public void searchAggregated(final AggregatedCriteria criteria,
            final Callback<GlobalSearchInteractor.SearchResult> callback) {
        Log.d("GlobalSearchInteractor", "searchAggregated: criteria={}", criteria);

        ApiRequest request = new ApiRequest("GLOBAL_SEARCH");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        // Here the criteria writes its own fields into the request instead.
        criteria.applyTo(request);

        Log.d("GlobalSearchInteractor", "searchAggregated: req={}", request);

        binderSdk.startRequestAsync(request, new RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String session) {
                handleSearchResults(resp, callback);
            }
        });
    }

    @Override
    public void clearCache(String criteriaId) {
        Log.d("GlobalSearchInteractor", "clearCache: criteriaId={}", criteriaId);

        ApiRequest request = new ApiRequest("GLOBAL_SEARCH_CLEAR_CACHE");
        request.setRequestId(UUID.randomUUID().toString());
        // With an empty criteria id, no sequence parameter is sent.
        if (!TextUtils.isEmpty(criteriaId)) {
            request.addParam("sequence", criteriaId);
        }
        Log.d("GlobalSearchInteractor", "clearCache: req={}", request);

        // The handler does nothing, so the outcome of the clear is never reported to anyone.
        binderSdk.startRequestAsync(request, new RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
            }
        });
    }

    @Override
    public void close() {
    }

}

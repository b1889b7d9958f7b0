/*
 * Driver-side remote queries for the taxi app: profile statistics, passenger comments, suggestions
 * and complaints, taxi info and evaluation history. Each call builds a JSONObject of action,
 * method and op keys, mostly filled from the static TaxiState.Driver id and cityId. It sends that
 * through TcpClient.sendAction, checks the reply's integer "error" field, and decodes "datas" with
 * Gson. Some calls report failure inside a Result (error -1 plus a localized message) and others
 * throw ETException. The overloads taking a LoadCallback run the blocking version through
 * AsyncUtil and deliver its value to the callback.
 */
package cn.com.bravono.taxi.datas;

import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookEvaluate;
import cn.com.bravono.taxi.bean.TaxiBean;
import cn.com.bravono.taxi.bean.UserComment;
import cn.com.bravono.taxi.bean.UserProfile;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.common.TcpClient;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.ETLog;
import cn.garviria.driver.R;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaxiData {

    private static final String TAG = "TaxiData";
    /**
     * Shared by all instances; registering DateAdapter for the Date hierarchy lets any Date field
     * accept either millisecond numbers or formatted strings.
     */
    private static Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Date.class, new DateAdapter()).create();

    /**
     * Never throws. On error 0 the first element of "datas" is decoded as a UserProfile. Any
     * exception, including a missing key, gives error -1 with the unknown_request_error text and
     * keeps the Throwable for the caller.
     */
    private Result<UserProfile> getStatByTaxiId() {
        Result<UserProfile> result = new Result<>();
        try {
            JSONObject param = new JSONObject();
            param.put("action", "proxyAction");
            param.put("method", "query");
            param.put("cityId", TaxiState.Driver.cityId);
            param.put("taxiId", TaxiState.Driver.id);
            param.put("op", "getStatByTaxiId");

            ETLog.d(TAG, "getStatByTaxiId:req:" + param.toString());
            JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id, param);
            ETLog.d(TAG, "getStatByTaxiId:res:" + jObj);

            // The server's errormsg is copied even on success; optString yields an empty string
            // when the key is absent.
            int error = jObj.getInt("error");
            if (error == 0) {
                result.setData(gson.fromJson(jObj.getJSONArray("datas").getString(0), UserProfile.class));
            }
            result.setError(error);
            result.setErrorMsg(jObj.optString("errormsg"));
        } catch (Throwable e) {
            e.printStackTrace();
            result.setError(-1);
            result.setErrorMsg(TaxiApp.getInstance().getString(R.string.unknown_request_error));
            result.setThrowable(e);
        }
        return result;
    }

    /**
     * Uses goAsyncInPool, unlike the other async wrappers here, which call goAsync.
     */
    public void getStatByTaxiId(LoadCallback<Result<UserProfile>> callback) {
        AsyncUtil.goAsyncInPool(new Callable<Result<UserProfile>>() {
            @Override
            public Result<UserProfile> call() throws Exception {
                return getStatByTaxiId();
            }
        }, callback);
    }

    /**
     * 获取乘客对司机的评价信息
     */
    public List<UserComment> getUserComments(int start, String order) {
        // Never returns null: a server error throws ETException internally, which is caught, and
        // an empty list is returned, so callers cannot tell failure from no comments.
        List<UserComment> result = null;
        try {
            JSONObject param = new JSONObject();
            param.put("action", "proxyAction");
            param.put("method", "query");
            param.put("cityId", TaxiState.Driver.cityId);
            param.put("objectId", TaxiState.Driver.id);
            param.put("type", 7);
            param.put("op", "getEvaluateList");
            param.put("orderName", "_ID");
            // startId is the paging position and order the sort direction applied to orderName.
            param.put("startId", start);
            param.put("order", order);

            ETLog.d(TAG, "getUserComment:req:" + param.toString());
            JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id, param);
            ETLog.d(TAG, "getUserComment:res:" + jObj);

            if (jObj.getInt("error") != 0) {  // 发生了错误
                throw new ETException(jObj.getString("errormsg"));
            }

            // A local Gson that reads only @Expose fields and has no DateAdapter; it shadows the
            // static gson for this call.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            Type type = new TypeToken<List<UserComment>>(){}.getType();
            result = gson.fromJson(jObj.getString("datas"), type);

            // Gson returns null when "datas" is the JSON literal null.
            if (result == null) {
                result = new ArrayList<UserComment>();
            }

        } catch (Throwable e) {
            e.printStackTrace();
            if (result == null) {
                result = new ArrayList<UserComment>();
            }
        }

        return result;
    }

    public static final String CACHE_EVALUATE = "evaluate";

    /**
     * Blocking; returns true on error 0, otherwise throws ETException, and network or JSON
     * failures propagate. With org.json, a null userId or bookId removes that key from the request
     * instead of sending null.
     */
    public boolean suggest(String content, int type, Long userId, int evaluate, Long bookId) throws Exception {

        JSONObject param = new JSONObject();
        param.put("action", "suggestAction");
        param.put("method", "suggestApp");
        param.put("op", "suggest");
        param.put("objectId", TaxiState.Driver.id);
        param.put("_SUGGESTER_ID", TaxiState.Driver.id);
        param.put("_USER_ID", userId);
        param.put("evaluate", evaluate);
        param.put("cityId", TaxiState.Driver.cityId);
        param.put("content", content);
        param.put("type", type);
        param.put("_BOOK_ID", bookId);

        ETLog.d(TAG, "suggest:req:" + param.toString());
        JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id, param);
        ETLog.d(TAG, "suggest:res:" + jObj.toString());

        if (jObj.getInt("error") != 0) {
            throw new ETException(jObj.getString("errormsg"));
        }

        return true;
    }

    /**
     * 往APP平台发送建议
     */
    public boolean suggestApp(String content) throws Exception{
        // Type 5 with user 0, evaluate 0 and no book, so _BOOK_ID is omitted.
        return suggest(content, 5, 0L, 0, null);
    }

    /**
     * 投诉
     *
     * @param content     投诉内容
     * @param passengerId 乘客ID
     * @param bookId      订单ID
     */
    public boolean complaints(String content, Long passengerId, Long bookId) throws Exception{
        // Type 50 carries the passenger and order ids; evaluate stays 0.
        return suggest(content, 50, passengerId, 0, bookId);
    }

    public void complaints(final String content, final Long passengerId, final Long bookId, LoadCallback<Boolean> callback) {
        AsyncUtil.goAsync(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return complaints(content, passengerId, bookId);
            }
        }, callback);
    }


    /**
     * Synchronized on this instance, so concurrent lookups run one at a time. The request is sent
     * under the given taxi id rather than the driver's. It returns null when "datas" is an empty
     * array.
     */
    public synchronized TaxiBean getTaxiInfo(Long id) throws Exception {
        TaxiBean result = null;
        JSONObject param = new JSONObject();
        param.put("action", "proxyAction");
        param.put("method", "query");
        param.put("op", "getTaxiInfo");
        param.put("taxiId", id);

        ETLog.d(TAG, "getTaxiInfo:req:" + param.toString());
        JSONObject jObj = TcpClient.sendAction(id, param);
        ETLog.d(TAG, "getTaxiInfo:res:" + jObj.toString());

        if (jObj.getInt("error") != 0) {  // 发生了错误
            throw new ETException(jObj.getString("errormsg"));
        }

        Type type = new TypeToken<TaxiBean>(){}.getType();
        JSONArray arr = jObj.getJSONArray("datas");
        if (arr.length() > 0) {
            result = gson.fromJson(arr.getString(0), type);
        }

        return result;
    }

    public void getTaxiInfo(final Long id, LoadCallback<TaxiBean> callback) {
        AsyncUtil.goAsync(new Callable<TaxiBean>() {
            @Override
            public TaxiBean call() throws Exception {
                return getTaxiInfo(id);
            }
        }, callback);
    }

    /**
     * Fetches one page of evaluations by the given user, newest first by _CREATE_TIME, starting at
     * startId. Error fields are set before decoding, so a decoding exception afterwards overwrites
     * them with -1.
     */
    private Result<List<BookEvaluate>> getSuggestByUserIdRemote(Long userId, long startId) {
        Result<List<BookEvaluate>> result = new Result<>();
        try {
            JSONObject param = new JSONObject();
            param.put("action", "proxyAction");
            param.put("method", "query");
            param.put("op", "getSuggestByUserId");
            param.put("userId", userId);
            param.put("orderName", "_CREATE_TIME");
            param.put("order", "DESC");
            param.put("startId", startId);

            ETLog.d(TAG, "getSuggestByUserIdRemote:req:" + param.toString());
            JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id, param);
            ETLog.d(TAG, "getSuggestByUserIdRemote:res:" + jObj.toString());

            int error = jObj.getInt("error");
            result.setError(error);
            result.setErrorMsg(jObj.optString("errormsg"));
            if (error == 0) {
                Type type = new TypeToken<List<BookEvaluate>>(){}.getType();
                List<BookEvaluate> evaluates = gson.fromJson(jObj.getString("datas"), type);
                // Filtering happens before the list is stored in the Result, so callers only ever
                // see entries with a suggester id.
                valiateEvaluate(evaluates);
                result.setData(evaluates);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            result.setError(-1);
            result.setErrorMsg(TaxiApp.getInstance().getString(R.string.unknown_request_error));
            result.setThrowable(e);
        }

        return result;
    }

    /**
     * Removes entries in place through the iterator; deleting through the list during a for-each
     * would raise ConcurrentModificationException.
     */
    private void valiateEvaluate(List<BookEvaluate> es) {
        Iterator<BookEvaluate> itr = es.iterator();
        while (itr.hasNext()) {
            BookEvaluate e = itr.next();
            if (e.getSuggesterId() == null) {
                itr.remove();
            }
        }
    }

    /**
     * startId is final so the anonymous Callable can capture it for the background call.
     */
    public void getSuggestByUserId(final Long userId, final long startId, LoadCallback<Result<List<BookEvaluate>>> callback) {
        AsyncUtil.goAsync(new Callable<Result<List<BookEvaluate>>>() {
            @Override
            public Result<List<BookEvaluate>> call() throws Exception {
                return getSuggestByUserIdRemote(userId, startId);
            }
        }, callback);
    }
}

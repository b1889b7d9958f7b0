/*
 * Keeps two cache buckets of bookings in TaxiApp.cacheService, one for books offered to the driver
 * and one for books the driver has taken, and keeps them in step with a server reached through
 * TcpClient JSON actions. Remote fetches replace or extend these buckets, handleBook moves a
 * single book from pending to handled, and the finish, confirm, pay and cancel calls write the
 * server's new state onto both the cached bean and the copy kept through BaseData's load and
 * update. Local reads fetch a bucket, sort it with one of the comparators at the bottom and filter
 * it through BookUtil. Each blocking remote call has a wrapper that runs it through AsyncUtil and
 * passes the outcome to a LoadCallback.
 */
package cn.com.bravono.taxi.datas;

import android.util.Log;

import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.ActionTime;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.bean.BookEvaluate;
import cn.com.bravono.taxi.bean.CacheBean;
import cn.com.bravono.taxi.bean.NewBookBean;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.common.TcpClient;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.BookUtil;
import cn.com.bravono.taxi.util.CompatibleUtils;
import cn.com.bravono.taxi.util.ETLog;
import cn.com.bravono.taxi.util.Util;
import cn.garviria.driver.R;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * The BookBean type argument gives this class the load and update methods used by the
 * state-changing calls, while the pending and handled lists are read and written through
 * cacheService under the two keys below.
 */
public class BookData extends BaseData<BookBean> {

    /**
     * Cache key for books on offer: getActiveBookListRemote replaces the whole bucket,
     * getScheduleBook adds one book at a time, and handleBook removes from it.
     */
    public static final String CACHE_PENDING = "books_pending";
    /**
     * Cache key for books the driver has taken: handleBook adds them one by one, and
     * getHandledListRemote replaces the whole bucket.
     */
    public static final String CACHE_HANDLED = "books_handled";

    private static final String TAG = "BookData";

    /**
     * The ORDER_ values only pick a comparator inside getList; ORDER_NONE, and any other value
     * that matches no branch, leaves the list in the order cacheService returns it.
     */
    private static final int ORDER_NONE = -1;
    private static final int ORDER_NEER = 0;
    private static final int ORDER_USETIME = 1;
    private static final int ORDER_DISTANCE = 2;
    private static final int ORDER_EARNST = 3;
    private static final int ORDER_REPLYTIME = 4;

    /**
     * Blocking accept call that returns 0 on success and throws otherwise. It is synchronized, so
     * two accepts on this instance cannot interleave their pending-to-handled moves. Exceptions
     * from sendAction, or from reading "error" in the reply, propagate unchanged to the caller.
     */
    public synchronized int handleBook(Long replyerId, Long bookId, String replyerPhone, int replyerType,
            String replyerCompany, String replyerName, String replyerNumber, int lng, int lat) throws Exception {
        JSONObject param = new JSONObject();
        param.put("action", "scheduleAction");
        param.put("method", "handleBook");
        param.put("taxiId", TaxiState.Driver.id);
        param.put("bookId", bookId);
        param.put("replyerId", replyerId);
        param.put("replyerPhone", replyerPhone);
        param.put("replyerType", replyerType);
        param.put("replyerCompany", replyerCompany);
        param.put("replyerName", replyerName);
        param.put("replyerNumber", replyerNumber);
        param.put("replyerLongitude", lng);
        param.put("replyerLatitude", lat);

        ETLog.d(TAG, "handleBook:req:" + param.toString());
        JSONObject jObj = TcpClient.sendAction(replyerId, param);
        ETLog.d(TAG, "handleBook:res:" + jObj.toString());
        int errorCode = jObj.getInt("error");
        if (errorCode == 0) {
            // On success the book is taken out of pending first; the reply's values and the
            // caller's replyer details are then written onto that same removed bean before it is
            // stored under the handled key.
            BookBean old = removePendingBookById(bookId);
            if (old != null) {
                // The defaults 5 and 1 are used only when the reply leaves out bookState or
                // bookFlags.
                old.setBookState(jObj.optInt("bookState", 5));
                old.setBookFlags(jObj.optLong("bookFlags", 1));
                old.setReplyerId(replyerId);
                old.setReplyerName(replyerName);
                old.setReplyerPhone(replyerPhone);
                old.setReplyerType(replyerType);
                old.setPassengerPhone(jObj.optString("passengerPhone"));
                TaxiApp.cacheService.put(CACHE_HANDLED, old);
            } else {
                // Success still returns 0 here, so when the book was no longer pending the handled
                // bucket stays unchanged until the next getHandledListRemote.
                Log.d(TAG, "不在可接列表:" + bookId + ",接单成功后转移订单失败");
            }
            return 0;
        } else {
            // Error code 3 keeps the book on offer. Every other failure code drops it from pending
            // before the exception is thrown.
            if (errorCode != 3) {
                removePendingBookById(bookId);
            }
            // Both the code and the message go onto the exception, so callers can branch on
            // errorCode instead of parsing text.
            ETException ex = new ETException(jObj.getString("errormsg"));
            ex.errorCode = jObj.getInt("error");
            ex.errorMsg = jObj.getString("errormsg");
            throw ex;
        }
    }

    /**
     * Runs the synchronized handleBook off the calling thread with AsyncUtil.goAsync and passes
     * its 0 or its exception to callback.
     */
    public void handleBook(final Long replyerId, final Long bookId, final String replyerPhone, final int replyerType,
            final String replyerCompany, final String replyerName, final String replyerNumber, final int lng,
            final int lat, LoadCallback<Integer> callback) {
        AsyncUtil.goAsync(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return handleBook(replyerId, bookId, replyerPhone, replyerType, replyerCompany, replyerName,
                        replyerNumber, lng, lat);
            }
        }, callback);
    }

    /**
     * True only when the id is in the pending bucket; the handled bucket is not consulted.
     */
    public boolean containPending(long bookId) {
        return getPendingBookById(bookId) != null;
    }

    public boolean containHandled(long bookId) {
        return getHandledBookById(bookId) != null;
    }

    /**
     * Callers treat a null return as "not cached", and the cast assumes that only BookBean objects
     * are stored under both keys.
     */
    private BookBean getById(String cacheId, Long id) {
        return (BookBean) TaxiApp.cacheService.get(cacheId, id);
    }

    /**
     * Pending is searched first, so an id present in both buckets resolves to the pending copy.
     */
    public BookBean getById(Long bookId) {
        BookBean book = getPendingBookById(bookId);
        if (book == null) {
            book = getHandledBookById(bookId);
        }
        return book;
    }

    public BookBean getPendingBookById(Long bookId) {
        return getById(CACHE_PENDING, bookId);
    }

    public BookBean getHandledBookById(Long bookId) {
        return getById(CACHE_HANDLED, bookId);
    }

    /**
     * Returns whatever cacheService.remove hands back; callers such as handleBook treat null as
     * "was not in this bucket".
     */
    private BookBean removeById(String cacheId, Long id) {
        BookBean b = getById(cacheId, id);
        if (b != null) {
            String audio = b.getAudioName();
            if (audio != null) {
                audio.equals("");
            }
        }
        return (BookBean) TaxiApp.cacheService.remove(cacheId, id);
    }

    public BookBean removePendingBookById(Long bookId) {
        return removeById(CACHE_PENDING, bookId);
    }

    public BookBean removeHandledBookById(Long bookId) {
        return removeById(CACHE_HANDLED, bookId);
    }

    /**
     * 获取当前可接流水单数.
     */
    public int getPendingListSize() {
        // getPendingListAll has already applied BookUtil.validate and validatePending, so the
        // count covers only books that pass those filters.
        List<BookBean> result = getPendingListAll();
        BookUtil.validatePending(result);
        return result.size();
    }

    /**
     * Counts after getHandledListAll's validateHandle pass, so books dropped by that filter are
     * not counted.
     */
    public int getHandledListSize() {
        return getHandledListAll().size();
    }

    /**
     * Empties the pending bucket only; handled books are left alone.
     */
    public void clearPendingList() {
        TaxiApp.cacheService.clear(CACHE_PENDING);
    }

    /**
     * Cache order with no sorting, filtered by BookUtil.validate inside getList and then by
     * validatePending.
     */
    public List<BookBean> getPendingListAll() {
        List<BookBean> result = getList(CACHE_PENDING, ORDER_NONE, 0, Integer.MAX_VALUE);
        BookUtil.validatePending(result);
        return result;
    }

    /**
     * Walks the pending bucket in cache order, skips beans whose new-order flag is set, and takes
     * at most size of the rest. For example, with size 2 and flags new, old, old, old, it returns
     * the second and third books. A size of 0 or less breaks out before the first bean and returns
     * an empty list.
     */
    public List<BookBean> getPendingListLimit(int size) {
        List<BookBean> result = new ArrayList<BookBean>();
        List<BookBean> all = getList(CACHE_PENDING, ORDER_NONE, 0, Integer.MAX_VALUE);
        int count = 0;
        for (int i = 0; i < all.size(); i++) {
            if (count >= size)
                break;
            BookBean bean = all.get(i);
            if (!bean.isNewOrder()) {
                bean.setNewOrder(false);
                result.add(bean);
                count++;
            }
        }
        // Filtering comes after the cap, so the result can hold fewer than size books even when
        // more eligible ones exist further down the bucket.
        BookUtil.validatePending(result);
        return result;
    }

    /**
     * Nearest pickup point to (lng, lat) first, using ComparatorNeer.
     */
    public List<BookBean> getPendingListByNeer(int lng, int lat) {
        List<BookBean> result = getList(CACHE_PENDING, ORDER_NEER, lng, lat, 0, Integer.MAX_VALUE);
        BookUtil.validatePending(result);
        return result;
    }

    /**
     * Earliest use time first, using ComparatorUseTime.
     */
    public List<BookBean> getPendingListByUseTime() {
        List<BookBean> result = getList(CACHE_PENDING, ORDER_USETIME, 0, Integer.MAX_VALUE);
        BookUtil.validatePending(result);
        return result;
    }

    /**
     * Largest forecast distance first, using ComparatorDistance.
     */
    public List<BookBean> getPendingListByDistance() {
        List<BookBean> result = getList(CACHE_PENDING, ORDER_DISTANCE, 0, Integer.MAX_VALUE);
        BookUtil.validatePending(result);
        return result;
    }

    /**
     * Highest price first, using ComparatorEarnst.
     */
    public List<BookBean> getPendingListByEarnst() {
        List<BookBean> result = getList(CACHE_PENDING, ORDER_EARNST, 0, Integer.MAX_VALUE);
        BookUtil.validatePending(result);
        return result;
    }

    /**
     * 获取未读订单数
     */
    public int getPendingUnreadSize() {
        // Counts over a list filtered only by BookUtil.validate, without validatePending, so this
        // number can include books that getPendingListSize leaves out.
        Log.d(TAG, "getPendingUnreadSize()");
        int count = 0;
        List<BookBean> list = getList(BookData.CACHE_PENDING, ORDER_NONE, 0, Integer.MAX_VALUE);
        for (BookBean bookBean : list) {
            if (!bookBean.isRead())
                count++;
        }
        return count;
    }

    public int getHandledUnreadSize() {
        // Like the pending count, this one skips validateHandle, so it can differ from
        // getHandledListSize.
        Log.d(TAG, "getHandledUnreadSize()");
        int count = 0;
        List<BookBean> list = getList(BookData.CACHE_HANDLED, ORDER_NONE, 0, Integer.MAX_VALUE);
        for (BookBean bookBean : list) {
            if (!bookBean.isRead())
                count++;
        }
        return count;
    }

    public void makeBookRead() {
        // Sets the read flag on every pending bean that getList returns; handled books are not
        // touched.
        Log.d(TAG, "makeBookRead()");
        List<BookBean> books = getList(BookData.CACHE_PENDING, ORDER_NONE, 0, Integer.MAX_VALUE);
        for (BookBean bean : books) {
            bean.setRead(true);
        }
    }

    public void makeBookRead(Long bookId) {
        // Ids that are not pending are ignored without error.
        Log.d(TAG, "makeBookRead(Long bookId):" + bookId);
        BookBean book = getPendingBookById(bookId);
        if (book != null) {
            book.setRead(true);
        }
    }

    public void makeBookOld(Long bookId) {
        // Clearing the new-order flag is what lets a book appear in getPendingListLimit.
        Log.d(TAG, "makeBookOld(Long bookId):" + bookId);
        BookBean book = getPendingBookById(bookId);
        if (book != null) {
            book.setNewOrder(false);
        }
    }

    public void riseBookSpeek(Long bookId) {
        // Only pending books have their speak count raised; a handled or unknown id changes
        // nothing.
        Log.d(TAG, "riseBookSpeek(Long bookId):" + bookId);
        BookBean book = getPendingBookById(bookId);
        if (book != null) {
            book.setSpeakCount(book.getSpeakCount() + 1);
        }
    }

    /**
     * With highLight true, exactly the matching handled book is highlighted and all others are
     * cleared, so at most one is lit. With false, only that book is cleared.
     */
    public void makeBookHighLight(Long bookId, boolean highLight) {
        Log.d(TAG, "makeBookHighLight(Long bookId):" + bookId);
        // The true branch works over getHandledListAll's result, which has already been through
        // BookUtil.validateHandle. A null bookId makes every equals test false, so every listed
        // book is cleared and none is lit.
        List<BookBean> books = getHandledListAll();
        if (highLight) {
            for (BookBean bookBean : books) {
                if (bookBean.getId().equals(bookId)) {
                    bookBean.setHighLight(true);
                } else {
                    bookBean.setHighLight(false);
                }
            }
        } else {
            // The false branch looks the book up directly in the handled cache instead of walking
            // the list.
            BookBean book = getHandledBookById(bookId);
            if (book != null) {
                book.setHighLight(false);
            }
        }
    }

    public List<BookBean> getHandledListAll() {
        // Newest reply first, through ComparatorReplyTime, then filtered by validateHandle.
        List<BookBean> result = getList(CACHE_HANDLED, ORDER_REPLYTIME, 0, Integer.MAX_VALUE);
        BookUtil.validateHandle(result);
        return result;
    }

    /**
     * Handled books ordered by distance of their pickup point from (lng, lat), nearest first.
     */
    protected List<BookBean> getHandledListByNeer(int lng, int lat) {
        List<BookBean> result = getList(CACHE_HANDLED, ORDER_NEER, lng, lat, 0, Integer.MAX_VALUE);
        BookUtil.validateHandle(result);
        return result;
    }

    /**
     * Handled books ordered by use time, earliest first.
     */
    public List<BookBean> getHandledListByUseTime() {
        List<BookBean> result = getList(CACHE_HANDLED, ORDER_USETIME, 0, Integer.MAX_VALUE);
        BookUtil.validateHandle(result);
        return result;
    }

    /**
     * Handled books ordered by forecast distance, largest first.
     */
    protected List<BookBean> getHandledListByDistance() {
        List<BookBean> result = getList(CACHE_HANDLED, ORDER_DISTANCE, 0, Integer.MAX_VALUE);
        BookUtil.validateHandle(result);
        return result;
    }

    /**
     * Handled books ordered by price, highest first.
     */
    protected List<BookBean> getHandledListByEarnst() {
        List<BookBean> result = getList(CACHE_HANDLED, ORDER_EARNST, 0, Integer.MAX_VALUE);
        BookUtil.validateHandle(result);
        return result;
    }

    private List<BookBean> getList(String cacheId, int orderType, int start, int size) {
        // The (0, 0) point is harmless because only the ORDER_NEER branch reads lng and lat.
        return getList(cacheId, orderType, 0, 0, start, size);
    }

    /**
     * Shared read path for every list method above. It fetches a slice of one bucket, sorts it by
     * orderType, and applies BookUtil.validate. Any Throwable, whether from the fetch or from a
     * comparator, is printed and swallowed, and the list is still returned.
     */
    private List<BookBean> getList(String cacheId, int orderType, int lng, int lat, int start, int size) {
        Log.d(TAG, "getList(String cacheId, int orderType, int lng, int lat):" + cacheId + "," + orderType + "," + lng
                + "," + lat);
        List<BookBean> result = null;
        try {
            // Every caller passes start 0 and size Integer.MAX_VALUE, which asks for the whole
            // bucket.
            result = TaxiApp.cacheService.gets(cacheId, start, size);
            if (result != null) {
                if (orderType == ORDER_USETIME) {
                    Log.d("xyw", "-------------use time----------");
                    Collections.sort(result, new ComparatorUseTime());
                } else if (orderType == ORDER_DISTANCE) {
                    Collections.sort(result, new ComparatorDistance());
                } else if (orderType == ORDER_EARNST) {
                    Collections.sort(result, new ComparatorEarnst());
                } else if (orderType == ORDER_NEER) {
                    Collections.sort(result, new ComparatorNeer(lng, lat));
                } else if (orderType == ORDER_REPLYTIME) {
                    Collections.sort(result, new ComparatorReplyTime());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // The finally block turns a null or failed fetch into an empty list, so callers never
            // receive null.
            if (result == null) {
                result = new ArrayList<BookBean>();
            }
        }
        BookUtil.validate(result);
        return result;
    }

    public void getActiveBookList(final Long id, LoadCallback<Result<List<BookBean>>> callback) {
        // Unlike the other wrappers, this one goes through goAsyncInPool instead of goAsync.
        AsyncUtil.goAsyncInPool(new Callable<Result<List<BookBean>>>() {
            @Override
            public Result<List<BookBean>> call() throws Exception {
                return getActiveBookListRemote(id);
            }
        }, callback);
    }

    /**
     * Fetches the active books for the driver's city and replaces the pending bucket with them.
     * The error code and message are copied from every reply that is read; data is set only when
     * the error is 0.
     */
    private Result<List<BookBean>> getActiveBookListRemote(Long id) {
        Result<List<BookBean>> result = new Result<List<BookBean>>();
        try {
            JSONObject param = new JSONObject();
            param.put("action", "scheduleAction");
            param.put("method", "getActiveBookList");
            param.put("cityId", TaxiState.Driver.cityId);
            param.put("maxId", 0);
            param.put("size", Integer.MAX_VALUE);
            ETLog.d(TAG, "getActiveBookListRemote:req:" + param.toString());
            JSONObject jObj = TcpClient.sendAction(id, param);
            ETLog.d(TAG, "getActiveBookListRemote:res:" + jObj);
            int error = jObj.getInt("error");
            result.setError(error);
            result.setErrorMsg(jObj.optString("errormsg"));
            if (error == 0) {
                Type type = new TypeToken<List<BookBean>>() {
                }.getType();
                // The DateAdapter is registered for Date and all its subtypes, so every date field
                // in the JSON goes through it.
                Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Date.class, new DateAdapter()).create();
                List<BookBean> serverBooks = gson.fromJson(jObj.getString("books"), type);
                List<BookBean> datas = new ArrayList<BookBean>();
                if (serverBooks != null) {
                    // Filtering happens before the merge, so books that validatePending drops
                    // never reach the cache.
                    BookUtil.validatePending(serverBooks);
                    for (BookBean serverBook : serverBooks) {
                        // Books already pending keep their local bean and take only the server's
                        // bookState, so local fields such as the read flag, the new-order flag and
                        // the speak count survive a refresh. Books the server sends for the first
                        // time are stored as parsed.
                        BookBean old = getPendingBookById(serverBook.getId());
                        if (old != null) {
                            old.setBookState(serverBook.getBookState());
                            datas.add(old);
                        } else {
                            datas.add(serverBook);
                        }
                    }
                    // Clearing before puts means that pending books missing from the reply
                    // disappear. For example, a cache holding 1 and 2 plus a reply of 2 and 3
                    // leaves the old bean 2 with its new state, followed by 3.
                    TaxiApp.cacheService.clear(CACHE_PENDING);
                    TaxiApp.cacheService.puts(CACHE_PENDING, datas);
                } else {
                    // A null "books" value leaves the pending bucket as it was and reports an
                    // empty list.
                    datas = new ArrayList<BookBean>();
                }
                result.setData(datas);
            }
        } catch (Throwable e) {
            // Any failure, including a reply without "books", reports error -1 with the localized
            // message and keeps the throwable.
            e.printStackTrace();
            result.setError(-1);
            result.setErrorMsg(TaxiApp.getInstance().getString(R.string.unknown_request_error));
            result.setThrowable(e);
        }
        return result;
    }

    /**
     * Blocking fetch of the books replied to by id. It never returns null: a non-zero error or any
     * exception yields an empty list and leaves the handled bucket untouched. The returned list is
     * sorted by use time, unlike getHandledListAll, which orders by reply time.
     */
    public List<BookBean> getHandledListRemote(Long id) {
        List<BookBean> result = null;
        try {
            JSONObject param = new JSONObject();
            param.put("action", "scheduleAction");
            param.put("method", "getBookListByReplyer");
            param.put("replyerId", id);
            ETLog.d(TAG, "getHandledListRemote:req:" + param.toString());
            JSONObject jObj = TcpClient.sendAction(id, param);
            ETLog.d(TAG, "getHandledListRemote:res:" + jObj);
            int error = jObj.getInt("error");
            if (error == 0) {
                Type type = new TypeToken<List<BookBean>>() {
                }.getType();
                Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Date.class, new DateAdapter()).create();
                result = gson.fromJson(jObj.getString("books"), type);
                BookUtil.validateHandle(result);
                if (result != null) {
                    // The handled bucket is cleared only after parsing succeeded and gave a
                    // non-null list, then refilled with the deduplicated books.
                    TaxiApp.cacheService.clear(CACHE_HANDLED);
                    removeDuplicate(result);
                    TaxiApp.cacheService.puts(CACHE_HANDLED, result);
                }
            } else {
                // A server error is thrown into this method's own catch, so it ends up like any
                // other failure: logged, with an empty result.
                throw new ETException(jObj.getString("errormsg"));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (result == null) {
                result = new ArrayList<BookBean>();
            }
        }
        // The sort runs on every path, including the empty-list fallback, and uses
        // ComparatorUseTime, so the earliest use time comes first.
        Collections.sort(result, new ComparatorUseTime());
        return result;
    }

    public void getHandledListRemote(final Long id, LoadCallback<List<BookBean>> callback) {
        // Runs the blocking handled-list reload off the caller's thread, which also refreshes the
        // handled cache, and passes the list to callback.
        AsyncUtil.goAsync(new Callable<List<BookBean>>() {
            @Override
            public List<BookBean> call() throws Exception {
                return getHandledListRemote(id);
            }
        }, callback);
    }

    /**
     * Pages through this taxi's history from startId start, asking the server to order it by
     * _USE_TIME descending. The result is not cached. Each NewBookBean is copied into a fresh
     * BookBean; beans whose copy throws are left out, so the result can be shorter than the reply.
     * Any request failure gives an empty list.
     */
    private List<BookBean> getHistoryListRemote(int start) {
        List<NewBookBean> tmpResult = null;
        try {
            JSONObject param = new JSONObject();
            param.put("action", "proxyAction");
            param.put("method", "query");
            param.put("cityId", TaxiState.Driver.cityId);
            param.put("op", "getHistoryBookListByTaxiId");
            param.put("taxiId", TaxiState.Driver.id);
            param.put("startId", start);
            param.put("order", "desc");
            param.put("orderName", "_USE_TIME");
            ETLog.d(TAG, "getHistoryListRemote:req:" + param.toString());
            JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id, param);
            ETLog.d(TAG, "getHistoryListRemote:res:" + jObj);
            int error = jObj.getInt("error");
            if (error == 0) {
                Type type = new TypeToken<List<NewBookBean>>() {
                }.getType();
                Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Date.class, new DateAdapter()).create();
                tmpResult = gson.fromJson(jObj.getString("datas"), type);
                if (tmpResult != null) {
                    // Deduplication runs on the raw beans before conversion, keeping the first
                    // entry for each id.
                    removeDuplicate(tmpResult);
                }
            } else {
                throw new ETException(jObj.getString("errormsg"));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (tmpResult == null) {
                tmpResult = new ArrayList<NewBookBean>();
            }
        }
        List<BookBean> result = new ArrayList<BookBean>();
        for (NewBookBean newBookBean : tmpResult) {
            BookBean book = new BookBean();
            try {
                CompatibleUtils.copy(book, newBookBean);
                result.add(book);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BookUtil.validate(result);
        return result;
    }

    public void getHistoryList(final int start, final boolean loadNew, LoadCallback<List<BookBean>> callback) {
        // Runs getHistoryListRemote with start and passes the converted list to callback.
        AsyncUtil.goAsync(new Callable<List<BookBean>>() {
            @Override
            public List<BookBean> call() throws Exception {
                return getHistoryListRemote(start);
            }
        }, callback);
    }

    public List<BookBean> reloadHandledListRemote(Long id) {
        // Same call as getHandledListRemote, including its replacement of the handled cache.
        return getHandledListRemote(id);
    }

    /**
     * Fetches a single book and parses the whole reply object as a BookBean, so its fields sit
     * beside "error". It returns null when validatePending rejects the book, when the book is
     * already pending, or when anything fails; only a newly seen book is returned.
     */
    public BookBean getScheduleBook(Long id, Long bookId) {
        BookBean result = null;
        try {
            JSONObject param = new JSONObject();
            param.put("action", "scheduleAction");
            param.put("method", "getScheduleBook");
            param.put("bookId", bookId);
            ETLog.d(TAG, "getScheduleBook:req:" + param.toString());
            JSONObject jObj = TcpClient.sendAction(id, param);
            ETLog.d(TAG, "getScheduleBook:res:" + jObj.toString());
            int error = jObj.getInt("error");
            if (error == 0) {
                Type type = new TypeToken<BookBean>() {
                }.getType();
                Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Date.class, new DateAdapter()).create();
                result = gson.fromJson(jObj.toString(), type);
                result = BookUtil.validatePending(result);
                if (result != null) {
                    if (containPending(result.getId())) {
                        result = null;
                    } else {
                        // The new-order flag keeps this book out of getPendingListLimit until
                        // makeBookOld clears it.
                        result.setNewOrder(true);
                        TaxiApp.cacheService.put(CACHE_PENDING, result);
                    }
                }
            } else {
                throw new ETException(jObj.getString("errormsg"));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 按流水号获取详细流水信息,NewBookBean 到 BookBean兼容出理
     */
    public BookBean getBookInfoRemote(Long bookId) {
        // Reads only the first element of "datas"; an empty or missing array throws and the method
        // returns null. The converted book is not cached.
        BookBean result;
        try {
            JSONObject param = new JSONObject();
            param.put("action", "proxyAction");
            param.put("method", "query");
            param.put("op", "getBookInfoByTaxi");
            param.put("bookId", bookId);
            ETLog.d(TAG, "getBookInfo:req:" + param.toString());
            JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id, param);
            ETLog.d(TAG, "getBookInfo:res:" + jObj.toString());
            int error = jObj.getInt("error");
            if (error == 0) {
                String bookJson = jObj.getJSONArray("datas").getString(0);
                Type type = new TypeToken<NewBookBean>() {
                }.getType();
                Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Date.class, new DateAdapter()).create();
                NewBookBean newBookBean = gson.fromJson(bookJson, type);
                result = new BookBean();
                CompatibleUtils.copy(result, newBookBean);
            } else {
                throw new ETException(jObj.getString("errormsg"));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * 删除重复的记录
     */
    private void removeDuplicate(List<? extends CacheBean> list) {
        try {
            List<Long> seenIds = new ArrayList<Long>();
            Iterator<? extends CacheBean> itr = list.iterator();
            while (itr.hasNext()) {
                CacheBean b = itr.next();
                if (seenIds.contains(b.getId())) {
                    itr.remove();
                } else {
                    seenIds.add(b.getId());
                }
            }
            seenIds.clear();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setPendingState(Long id, Integer state) {
        // Touches only the pending bucket; a handled or unknown id is ignored.
        BookBean bean = getById(CACHE_PENDING, id);
        if (bean != null) {
            bean.setBookState(state);
        }
    }

    /**
     * Reports that the trip is finished, sending the caller's vCode. On success the returned
     * bookState and bookFlags (0 when absent) go onto the cached bean, whichever bucket holds it,
     * and onto the copy stored through BaseData. The same pair is returned as an Integer and a
     * Long. Every read reply sets error and errormsg; exceptions give -1.
     */
    private Result<Object[]> finishBookByTaxiRemote(Long bookId, String vCode) {
        Result<Object[]> result = new Result<Object[]>();
        try {
            JSONObject param = new JSONObject();
            param.put("action", "scheduleAction");
            param.put("method", "finishBookByTaxi");
            param.put("bookId", bookId);
            param.put("vCode", vCode);
            ETLog.d(TAG, "finishBookByTaxi:req:" + param.toString());

            JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id, param);
            ETLog.d(TAG, "finishBookByTaxi:res:" + jObj.toString());
            int error = jObj.getInt("error");
            if (error == 0) {
                int newBookState = jObj.optInt("bookState");
                long newBookFlag = jObj.optLong("bookFlags");
                BookBean book = getById(bookId);
                if (book != null) {
                    book.setBookState(newBookState);
                    book.setBookFlags(newBookFlag);
                }
                // load and update come from BaseData; when no stored copy exists, only the cached
                // bean changes.
                BookBean stored = load(bookId);
                if (stored != null) {
                    stored.setBookState(newBookState);
                    stored.setBookFlags(newBookFlag);
                    update(stored);
                }
                // Callers read index 0 as a boxed Integer state and index 1 as a boxed Long flags
                // value.
                result.setData(new Object[] { newBookState, newBookFlag });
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

    public void finishBookByTaxi(final Long bookId, final String vCode, LoadCallback<Result<Object[]>> callback) {
        AsyncUtil.goAsync(new Callable<Result<Object[]>>() {
            @Override
            public Result<Object[]> call() throws Exception {
                return finishBookByTaxiRemote(bookId, vCode);
            }
        }, callback);
    }

    /**
     * Confirms the finish, sending the driver's taxi id and the caller's bookFlags. The reply is
     * applied to the cached and stored beans in the same way as in finishBookByTaxiRemote.
     */
    private Result<Object[]> finishBookComfirmByTaxiRemote(Long bookId, Long bookFlags) {
        Result<Object[]> result = new Result<Object[]>();
        try {
            JSONObject param = new JSONObject();
            param.put("action", "scheduleAction");
            param.put("method", "finishBookComfirmByTaxi");
            param.put("bookId", bookId);
            param.put("taxiId", TaxiState.Driver.id);
            param.put("bookFlags", bookFlags);
            ETLog.d(TAG, "finishBookComfirmByTaxi:req:" + param.toString());

            JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id, param);
            ETLog.d(TAG, "finishBookComfirmByTaxi:res:" + jObj.toString());
            int error = jObj.getInt("error");
            if (error == 0) {
                int newBookState = jObj.optInt("bookState");
                long newBookFlag = jObj.optLong("bookFlags");
                BookBean book = getById(bookId);
                if (book != null) {
                    book.setBookState(newBookState);
                    book.setBookFlags(newBookFlag);
                }
                BookBean stored = load(bookId);
                if (stored != null) {
                    stored.setBookState(newBookState);
                    stored.setBookFlags(newBookFlag);
                    update(stored);
                }
                result.setData(new Object[] { newBookState, newBookFlag });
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
     * Requests posPayBookByTaxi. Unlike the finish and cancel calls, it reads "state" and writes
     * it with setState, not setBookState, together with the new flags.
     */
    private Result<Object[]> posPayBookByTaxi(Long bookId) {
        Result<Object[]> result = new Result<Object[]>();
        try {
            JSONObject param = new JSONObject();
            param.put("action", "scheduleAction");
            param.put("method", "posPayBookByTaxi");
            param.put("bookId", bookId);
            param.put("taxiId", TaxiState.Driver.id);
            ETLog.d(TAG, "posPayBookByTaxi:" + param.toString());

            JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id, param);
            ETLog.d(TAG, "posPayBookByTaxi:" + jObj.toString());
            int error = jObj.getInt("error");
            if (error == 0) {
                int state = jObj.optInt("state");
                long newBookFlag = jObj.optLong("bookFlags");
                BookBean book = getById(bookId);
                if (book != null) {
                    book.setState(state);
                    book.setBookFlags(newBookFlag);
                }
                BookBean stored = load(bookId);
                if (stored != null) {
                    stored.setState(state);
                    stored.setBookFlags(newBookFlag);
                    update(stored);
                }
                result.setData(new Object[] { state, newBookFlag });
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
     * Handles the reply just like posPayBookByTaxi but calls the initiatePayByTaxi method; its log
     * lines use the same posPayBookByTaxi label.
     */
    private Result<Object[]> posPayBookByTaxi2(Long bookId) {
        Result<Object[]> result = new Result<Object[]>();
        try {
            JSONObject param = new JSONObject();
            param.put("action", "scheduleAction");
            param.put("method", "initiatePayByTaxi");
            param.put("bookId", bookId);
            param.put("taxiId", TaxiState.Driver.id);
            ETLog.d(TAG, "posPayBookByTaxi:" + param.toString());

            JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id, param);
            ETLog.d(TAG, "posPayBookByTaxi:" + jObj.toString());
            int error = jObj.getInt("error");
            if (error == 0) {
                int state = jObj.optInt("state");
                long newBookFlag = jObj.optLong("bookFlags");
                BookBean book = getById(bookId);
                if (book != null) {
                    book.setState(state);
                    book.setBookFlags(newBookFlag);
                }
                BookBean stored = load(bookId);
                if (stored != null) {
                    stored.setState(state);
                    stored.setBookFlags(newBookFlag);
                    update(stored);
                }
                result.setData(new Object[] { state, newBookFlag });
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
     * Runs the finish confirmation off the calling thread and passes the Result to callback.
     */
    public void finishBookComfirmByTaxi(final Long bookId, final Long bookFlags,
            LoadCallback<Result<Object[]>> callback) {
        AsyncUtil.goAsync(new Callable<Result<Object[]>>() {
            @Override
            public Result<Object[]> call() throws Exception {
                return finishBookComfirmByTaxiRemote(bookId, bookFlags);
            }
        }, callback);
    }

    /**
     * Async wrapper for the posPayBookByTaxi request.
     */
    public void posPayBookByTaxiAsync(final Long bookId, LoadCallback<Result<Object[]>> callback) {
        AsyncUtil.goAsync(new Callable<Result<Object[]>>() {
            @Override
            public Result<Object[]> call() throws Exception {
                return posPayBookByTaxi(bookId);
            }
        }, callback);
    }

    /**
     * Async wrapper for the initiatePayByTaxi request.
     */
    public void posPayBookByTaxiAsync2(final Long bookId, LoadCallback<Result<Object[]>> callback) {
        AsyncUtil.goAsync(new Callable<Result<Object[]>>() {
            @Override
            public Result<Object[]> call() throws Exception {
                return posPayBookByTaxi2(bookId);
            }
        }, callback);
    }

    /**
     * Cancels with the caller's reason code. The returned bookState and bookFlags are written onto
     * the cached and stored beans, but the book stays in whichever bucket holds it.
     */
    private Result<Object[]> cancelBookByTaxiRemote(Long bookId, Integer reason) {
        Result<Object[]> result = new Result<Object[]>();
        try {
            JSONObject param = new JSONObject();
            param.put("action", "scheduleAction");
            param.put("method", "cancelBookByTaxi");
            param.put("bookId", bookId);
            param.put("reason", reason);
            ETLog.d(TAG, "cancelBookByTaxi:req:" + param.toString());
            JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id, param);
            ETLog.d(TAG, "cancelBookByTaxi:res:" + jObj.toString());
            int error = jObj.getInt("error");
            if (error == 0) {
                int newBookState = jObj.optInt("bookState");
                long newBookFlag = jObj.optLong("bookFlags");
                BookBean book = getById(bookId);
                if (book != null) {
                    book.setBookState(newBookState);
                    book.setBookFlags(newBookFlag);
                }
                BookBean stored = load(bookId);
                if (stored != null) {
                    stored.setBookState(newBookState);
                    stored.setBookFlags(newBookFlag);
                    update(stored);
                }
                result.setData(new Object[] { newBookState, newBookFlag });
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
     * Runs the cancel request off the calling thread and passes the Result to callback.
     */
    public void cancelBookByTaxi(final Long bookId, final Integer reason, LoadCallback<Result<Object[]>> callback) {
        AsyncUtil.goAsync(new Callable<Result<Object[]>>() {
            @Override
            public Result<Object[]> call() throws Exception {
                return cancelBookByTaxiRemote(bookId, reason);
            }
        }, callback);
    }

    /**
     * Queries the action time list for one book; the list is returned in the Result and not
     * cached.
     */
    private Result<List<ActionTime>> getBookActionTimeListRemote(Long bookId) {
        Result<List<ActionTime>> result = new Result<List<ActionTime>>();
        try {

            JSONObject param = new JSONObject();
            param.put("action", "proxyAction");
            param.put("method", "query");
            param.put("op", "getBookActionTimeList");
            param.put("bookId", bookId);
            ETLog.d(TAG, "getBookActionTimeListRemote:req:" + param.toString());
            JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id, param);
            ETLog.d(TAG, "getBookActionTimeListRemote:res:" + jObj.toString());
            int error = jObj.getInt("error");
            result.setError(error);
            result.setErrorMsg(jObj.optString("errormsg"));
            if (error == 0) {
                Type type = new TypeToken<List<ActionTime>>() {
                }.getType();
                Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Date.class, new DateAdapter()).create();
                result.setData(gson.fromJson(jObj.getString("datas"), type));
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
     * Async wrapper that passes the action time Result to callback.
     */
    public void getBookActionTimeList(final Long bookId, LoadCallback<Result<List<ActionTime>>> callback) {
        AsyncUtil.goAsync(new Callable<Result<List<ActionTime>>>() {
            @Override
            public Result<List<ActionTime>> call() throws Exception {
                return getBookActionTimeListRemote(bookId);
            }
        }, callback);
    }

    /**
     * Queries the evaluations for one book and drops those without a suggester id before returning
     * them. A "datas" value that parses to null fails inside valiateEvaluate, and that failure is
     * reported through the catch as error -1.
     */
    private Result<List<BookEvaluate>> getSuggestByBookIdRemote(Long bookId) {
        Result<List<BookEvaluate>> result = new Result<List<BookEvaluate>>();
        try {

            JSONObject param = new JSONObject();
            param.put("action", "proxyAction");
            param.put("method", "query");
            param.put("op", "getSuggestByBookId");
            param.put("bookId", bookId);
            ETLog.d(TAG, "getSuggestByBookIdRemote:req:" + param.toString());
            JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id, param);
            ETLog.d(TAG, "getSuggestByBookIdRemote:res:" + jObj.toString());
            int error = jObj.getInt("error");
            result.setError(error);
            result.setErrorMsg(jObj.optString("errormsg"));
            if (error == 0) {
                Type type = new TypeToken<List<BookEvaluate>>() {
                }.getType();
                Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Date.class, new DateAdapter()).create();
                List<BookEvaluate> evaluates = (gson.fromJson(jObj.getString("datas"), type));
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
     * Filters the list in place by iterator, so the caller's list itself shrinks; es must not be
     * null.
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
     * Async wrapper that passes the evaluation Result to callback.
     */
    public void getSuggestByBookId(final Long bookId, LoadCallback<Result<List<BookEvaluate>>> callback) {
        AsyncUtil.goAsync(new Callable<Result<List<BookEvaluate>>>() {
            @Override
            public Result<List<BookEvaluate>> call() throws Exception {
                return getSuggestByBookIdRemote(bookId);
            }
        }, callback);
    }

    /**
     * Posts an evaluation: userId goes as _USER_ID and the driver's id as _SUGGESTER_ID. Only
     * error and errormsg are filled, so callers judge success by an error of 0.
     */
    public Result<Boolean> suggestByBookId(String content, Long userId, int evaluate, Long bookId) {
        Result<Boolean> result = new Result<Boolean>();
        try {

            JSONObject param = new JSONObject();
            param.put("action", "proxyAction");
            param.put("method", "query");
            param.put("op", "suggestByBookId");
            param.put("cityId", TaxiState.Driver.cityId);
            param.put("content", content);
            param.put("evaluate", evaluate);
            param.put("_USER_ID", userId);
            param.put("_SUGGESTER_ID", TaxiState.Driver.id);
            param.put("type", 7);
            param.put("bookId", bookId);
            ETLog.d(TAG, "suggestByBookId:req:" + param.toString());
            JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id, param);
            ETLog.d(TAG, "suggestByBookId:res:" + jObj.toString());
            int error = jObj.getInt("error");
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
     * The passengerId parameter is forwarded as the userId of the blocking call.
     */
    public void suggestByBookId(final String content, final Long passengerId, final int evaluate, final Long bookId, LoadCallback<Result<Boolean>> callback) {
        AsyncUtil.goAsync(new Callable<Result<Boolean>>() {
            @Override
            public Result<Boolean> call() {
                return suggestByBookId(content, passengerId, evaluate, bookId);
            }
        }, callback);
    }

    /**
     * Orders books by use time, earliest first; when either use time is null the pair compares as
     * equal.
     */
    private static class ComparatorUseTime implements Comparator<BookBean> {

        @Override
        public int compare(BookBean object1, BookBean object2) {
            if (object1.getUseTime() != null && object2.getUseTime() != null) {
                // Long.compare avoids the overflow that subtracting two millisecond values and
                // casting to int could cause.
                return Long.compare(object1.getUseTime().getTime(), object2.getUseTime().getTime());
            }
            return 0;
        }

    }

    /**
     * Arguments are swapped so later replies come first. For example, reply times 1000 and 2000
     * give Long.compare(2000, 1000) = 1, which puts the 1000 book after the 2000 one.
     */
    private static class ComparatorReplyTime implements Comparator<BookBean> {
        @Override
        public int compare(BookBean object1, BookBean object2) {
            if (object1.getReplyTime() != null && object2.getReplyTime() != null) {
                return Long.compare(object2.getReplyTime().getTime(), object1.getReplyTime().getTime());
            }
            return 0;
        }
    }

    /**
     * Orders books by forecast distance, largest first; a null distance on either side makes the
     * pair equal.
     */
    private static class ComparatorDistance implements Comparator<BookBean> {

        @Override
        public int compare(BookBean object1, BookBean object2) {
            if (object1.getForecastDistance() != null && object2.getForecastDistance() != null) {
                // Subtracting in reverse gives descending order. For example, distances 300 and
                // 500 give 500 - 300 = 200, which sorts the 300 book after the 500 one.
                return object2.getForecastDistance().intValue() - object1.getForecastDistance().intValue();
            }
            return 0;
        }

    }

    /**
     * Orders books by price, highest first, comparing only the intValue of each price, so values
     * that share an integer part compare as equal.
     */
    private static class ComparatorEarnst implements Comparator<BookBean> {

        @Override
        public int compare(BookBean object1, BookBean object2) {
            if (object1.getPrice() != null && object2.getPrice() != null) {
                return object2.getPrice().intValue() - object1.getPrice().intValue();
            }
            return 0;
        }

    }

    /**
     * Orders books by distance from their start point to a fixed reference point, nearest first.
     */
    private static class ComparatorNeer implements Comparator<BookBean> {

        /**
         * Reference point for the distance comparison; the int arguments from getList are
         * autoboxed into these fields.
         */
        private Integer lng;
        private Integer lat;

        public ComparatorNeer(Integer lng, Integer lat) {
            this.lng = lng;
            this.lat = lat;
        }

        @Override
        public int compare(BookBean object1, BookBean object2) {

            // The start coordinates are unboxed, so a book without them throws here, and getList's
            // catch absorbs that.
            double distance1 = Util.getDistance(object1.getStartLongitude().intValue(),
                    object1.getStartLatitude().intValue(), lng.intValue(), lat.intValue());
            double distance2 = Util.getDistance(object2.getStartLongitude().intValue(),
                    object2.getStartLatitude().intValue(), lng.intValue(), lat.intValue());

            // Truncating the difference to int makes books less than one unit apart compare as
            // equal. For example, distances 12.7 and 12.2 give (int) 0.5 = 0.
            return (int) (distance1 - distance2);
        }

    }
}

// Stands in for the taxi service's server: the in-memory state and every request it answers.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * Drivers, bookings, balances, prepaid cards, evaluations, messages, stored files and the SMS
 * outbox, kept in memory. Answers the app's TCP actions, its UDP frames, the account and recharge
 * calls and the admin operations (the passenger app's and the dispatcher's part). One lock: every
 * entry point is synchronized.
 */
public class TaxiService {

	// Message codes, as the app's Const has them.
	static final int UDP_LOCATION_UP = 101;
	static final int UDP_MESSAGE = 201, UDP_PARAM = 202, UDP_BOOK_STATE_CHANGED = 203;

	/** A driver; the non-transient fields are TaxiBean's, sent with upper-case keys. */
	static class Driver {
		Long id;
		String phone, taxiCompany, driverName, taxiNumber, drivingPermit, cityId, cityName, avatarUrl;
		transient String permitUrl;
		/** Cents. */
		transient long balance;
		transient long points, score;
		transient List<JsonObject> logs = new ArrayList<JsonObject>();
	}

	/**
	 * A booking; the non-transient fields are BookBean's (NewBookBean's with upper-case keys). The
	 * initialised ones are what the passenger app always sends, for an admin call that leaves them out.
	 */
	static class Book {
		Long id;
		Integer bookState, state, forecastPrice, points, bookType = 1, price = -1, forecastDistance = 0, carType = 1;
		long bookFlags;
		int priceMode;
		String fee, onlinePayment, startAddress, endAddress;
		Integer startLongitude = 0, startLatitude = 0, endLongitude = 0, endLatitude = 0;
		Long useTime, replyTime, passengerId, replyerId;
		String passengerName, passengerPhone = "13800000000", replyerName, replyerPhone;
		Integer replyerType, evaluate, taxiEvaluate;
		String audioName = "", audioIp, order_type = "0", evaluateContent, taxiEvaluateContent;
		int audioPort, stairsup, stairsdown, specialGoods;
		long replyTimeout = 15000;
		transient int cityId, paid;
		transient long timeout, createTime;
		transient String vCode;
		/** When each bookFlags bit was set. */
		transient TreeMap<Integer, Long> actions = new TreeMap<Integer, Long>();
	}

	/** What the UDP frames told about one client. */
	static class Channel {
		transient InetSocketAddress address;
		int status = -1, lng, lat, cityId;
	}

	private final StandInServer server;
	private final Gson gson = new Gson();
	private final Random random = new Random();
	final Map<Long, Driver> drivers = new LinkedHashMap<Long, Driver>();
	final Map<Long, Book> books = new LinkedHashMap<Long, Book>();
	final Map<Long, Channel> channels = new HashMap<Long, Channel>();
	final List<JsonObject> evaluations = new ArrayList<JsonObject>();
	final List<JsonObject> outbox = new ArrayList<JsonObject>();
	final List<JsonObject> suggestions = new ArrayList<JsonObject>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<String, JsonObject> cards = new HashMap<String, JsonObject>();
	final Map<String, String> recharges = new HashMap<String, String>();
	final List<String> activities = new ArrayList<String>();
	private long nextId = 1000, nextNotice = 1;
	/** Charged to a driver's balance for each booking taken, in cents. */
	int handleFee = 100;
	String welcomeFile;
	JsonObject version = new JsonObject();

	TaxiService(StandInServer server) {
		this.server = server;
		version.addProperty("newVersion", 0);
		version.addProperty("force", false);
		version.addProperty("msg", "");
		version.addProperty("fullUrl", "");
	}

	// ---- TCP

	/** One TCP frame in, the reply body out: the JSON reply, or the raw file of getSpeexFile. */
	synchronized byte[] tcp(int code, long clientId, byte[] body, String baseUrl) {
		JsonObject reply;
		try {
			JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			if ("getSpeexFile".equals(getString(req, "method"))) {
				byte[] file = files.get(getString(req, "audioName"));
				return file == null ? new byte[0] : file;
			}
			reply = action(clientId, req, baseUrl);
		} catch (Exception e) {
			reply = error(99, "请求错误: " + e);
		}
		log("tcp " + clientId + " -> " + reply);
		return reply.toString().getBytes(StandardCharsets.UTF_8);
	}

	private JsonObject action(long sender, JsonObject q, String baseUrl) {
		String action = getString(q, "action"), method = getString(q, "method");
		if ("proxyAction".equals(action)) {
			return query(getString(q, "op"), q, baseUrl);
		}
		JsonObject r = ok();
		if ("scheduleAction".equals(action)) {
			return schedule(method, sender, q);
		} else if ("userAction".equals(action) && "regTaxi".equals(method)) {
			String phone = getString(q, "phone");
			if (phone == null || findDriver(Long.parseLong(phone)) != null) {
				return error(1, "该手机号已注册");
			}
			Driver d = gson.fromJson(q, Driver.class);
			d.avatarUrl = getString(q, "avatarImage");
			d.permitUrl = getString(q, "oplPicutre");
			r.addProperty("taxiId", addDriver(d).id);
		} else if ("utilAction".equals(action) && "sendMms".equals(method)) {
			JsonObject sms = new JsonObject();
			sms.addProperty("phone", getString(q, "phone"));
			sms.addProperty("content", getString(q, "content"));
			sms.addProperty("time", System.currentTimeMillis());
			outbox.add(sms);
		} else if ("suggestAction".equals(action)) {
			q.addProperty("_CREATE_TIME", System.currentTimeMillis());
			suggestions.add(q);
		} else if ("versionAction".equals(action) && "updateClient".equals(method)) {
			for (Map.Entry<String, JsonElement> e : version.entrySet()) {
				r.add(e.getKey(), e.getValue());
			}
		} else {
			return error(1, "未知请求 " + action + "/" + method);
		}
		return r;
	}

	private JsonObject schedule(String method, long sender, JsonObject q) {
		JsonObject r = ok();
		if ("getActiveBookList".equals(method)) {
			int city = getInt(q, "cityId", 0), size = getInt(q, "size", Integer.MAX_VALUE);
			long maxId = getLong(q, "maxId", 0);
			JsonArray list = new JsonArray();
			for (Book b : books.values()) {
				if (b.cityId == city && isOpen(b) && b.id > maxId && list.size() < size) {
					list.add(gson.toJsonTree(b));
				}
			}
			r.add("books", list);
			return r;
		} else if ("getBookListByReplyer".equals(method)) {
			r.add("books", gson.toJsonTree(taken(getLong(q, "replyerId", -1))));
			return r;
		}
		Book b = books.get(getLong(q, "bookId", -1));
		if (b == null) {
			return error(1, "订单不存在");
		}
		if ("getScheduleBook".equals(method)) {
			r = gson.toJsonTree(b).getAsJsonObject();
			r.addProperty("error", 0);
			r.addProperty("errormsg", "");
			return r;
		} else if ("handleBook".equals(method)) {
			Driver d = findDriver(getLong(q, "replyerId", getLong(q, "taxiId", sender)));
			if (d == null) {
				return error(2, "司机不存在");
			}
			if (!isOpen(b)) {
				return error(4, "订单已被抢或已取消");
			}
			if (d.balance < handleFee) {
				return error(3, "余额不足，请充值");
			}
			if (handleFee > 0) {
				credit(d, 1, -handleFee, "接单信息费(订单" + b.id + ")");
			}
			b.bookState = 5;
			setFlag(b, 2);
			b.replyerId = d.id;
			b.replyerName = getString(q, "replyerName");
			b.replyerPhone = getString(q, "replyerPhone");
			b.replyerType = 1;
			b.replyTime = System.currentTimeMillis();
			JsonObject extra = new JsonObject();
			extra.addProperty("clientId", d.id);
			pushToCity(b, extra, d.id);
			r.addProperty("bookState", b.bookState);
			r.addProperty("bookFlags", b.bookFlags);
			r.addProperty("passengerPhone", b.passengerPhone);
			return r;
		}
		if (b.replyerId == null || b.replyerId != sender) {
			return error(5, "不是您的订单");
		}
		if ("finishBookByTaxi".equals(method)) {
			if (b.vCode == null || !b.vCode.equals(getString(q, "vCode"))) {
				return error(6, "验证码错误");
			}
			setFlag(b, 27);
			complete(b);
		} else if ("finishBookComfirmByTaxi".equals(method)) {
			long add = getLong(q, "bookFlags", 0);
			for (int bit = 0; bit < 63; bit++) {
				if ((add & (1L << bit)) != 0) {
					setFlag(b, bit);
				}
			}
			if (flag(b, 25)) {
				b.bookState = 9;
			} else if (flag(b, 5)) {
				b.bookState = 4;
			} else if (flag(b, 7) && flag(b, 8)) {
				complete(b);
			}
		} else if ("posPayBookByTaxi".equals(method) || "initiatePayByTaxi".equals(method)) {
			setFlag(b, "posPayBookByTaxi".equals(method) ? 16 : 29);
			b.state = b.bookState;
			r.addProperty("state", b.bookState);
		} else if ("cancelBookByTaxi".equals(method)) {
			setFlag(b, getInt(q, "reason", 18) == 17 ? 17 : 18);
			b.bookState = 6;
		} else {
			return error(1, "未知请求 scheduleAction/" + method);
		}
		r.addProperty("bookState", b.bookState);
		r.addProperty("bookFlags", b.bookFlags);
		return r;
	}

	private JsonObject query(String op, JsonObject q, String baseUrl) {
		JsonObject r = ok();
		JsonArray datas = new JsonArray();
		r.add("datas", datas);
		Book b = books.get(getLong(q, "bookId", -1));
		if ("getTaxiInfo".equals(op)) {
			Driver d = findDriver(getLong(q, "taxiId", -1));
			if (d != null) {
				datas.add(upper(gson.toJsonTree(d).getAsJsonObject()));
			}
		} else if ("getHistoryBookListByTaxiId".equals(op)) {
			List<Book> list = taken(getLong(q, "taxiId", -1));
			Collections.sort(list, new Comparator<Book>() {
				public int compare(Book a, Book c) {
					return Long.compare(c.useTime, a.useTime);
				}
			});
			if ("asc".equalsIgnoreCase(getString(q, "order"))) {
				Collections.reverse(list);
			}
			for (Book x : page(list, getInt(q, "startId", 0))) {
				datas.add(upper(gson.toJsonTree(x).getAsJsonObject()));
			}
		} else if ("getStatByTaxiId".equals(op)) {
			JsonObject stat = new JsonObject();
			long id = getLong(q, "taxiId", -1);
			stat.addProperty("_TAXI_ID", id);
			stat.addProperty("_HANDLE_COUNT", taken(id).size());
			stat.addProperty("_COMPLETE_COUNT", completed(id));
			datas.add(stat);
		} else if ("getEvaluateList".equals(op) || "getSuggestByUserId".equals(op)) {
			long who = getLong(q, "getEvaluateList".equals(op) ? "objectId" : "userId", -1);
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject e : evaluations) {
				if (getLong(e, "_OBJECT_ID", -2) == who) {
					list.add(e);
				}
			}
			Collections.reverse(list);
			if ("asc".equalsIgnoreCase(getString(q, "order"))) {
				Collections.reverse(list);
			}
			for (JsonObject e : page(list, getInt(q, "startId", 0))) {
				datas.add(e);
			}
		} else if ("getWelcome".equals(op)) {
			if (welcomeFile == null || !files.containsKey(welcomeFile)) {
				return error(1, "没有欢迎语音");
			}
			CRC32 crc = new CRC32();
			crc.update(files.get(welcomeFile));
			JsonObject w = new JsonObject();
			w.addProperty("_MP3", baseUrl + "/files/" + welcomeFile);
			w.addProperty("_MP3_CRC", Long.toHexString(crc.getValue()));
			datas.add(w);
		} else if ("getLogUrl".equals(op) || "getPictureUploadUrl".equals(op)) {
			JsonObject u = new JsonObject();
			u.addProperty("url", baseUrl + "/upload");
			datas.add(u);
		} else if (b == null) {
			return error(1, "订单不存在");
		} else if ("getBookInfoByTaxi".equals(op)) {
			datas.add(upper(gson.toJsonTree(b).getAsJsonObject()));
		} else if ("getBookActionTimeList".equals(op)) {
			for (Map.Entry<Integer, Long> a : b.actions.entrySet()) {
				if (flag(b, a.getKey())) {
					JsonObject t = new JsonObject();
					t.addProperty("_ACTION", a.getKey());
					t.addProperty("_CREATE_TIME", a.getValue());
					datas.add(t);
				}
			}
		} else if ("getSuggestByBookId".equals(op)) {
			for (JsonObject e : evaluations) {
				if (getLong(e, "_BOOK_ID", -2) == b.id) {
					datas.add(e);
				}
			}
		} else if ("suggestByBookId".equals(op)) {
			b.taxiEvaluate = getInt(q, "evaluate", 100);
			b.taxiEvaluateContent = getString(q, "content");
			evaluations.add(evaluation(b, getLong(q, "_SUGGESTER_ID", 0), b.passengerId, b.taxiEvaluate, b.taxiEvaluateContent));
		} else if ("getPriceByBookId".equals(op)) {
			JsonObject p = new JsonObject();
			p.addProperty("price", b.paid > 0 ? b.paid : Math.max(0, b.price));
			datas.add(p);
		} else {
			return error(1, "未知查询 " + op);
		}
		return r;
	}

	// ---- UDP

	/** One UDP frame from a client: remembers where it is and what it reported. */
	synchronized void udp(int code, long clientId, byte[] body, InetSocketAddress from) {
		Channel c = channels.get(clientId);
		if (c == null) {
			c = new Channel();
			channels.put(clientId, c);
		}
		c.address = from;
		if (code == UDP_LOCATION_UP && (body.length == 20 || body.length == 12)) {
			// big-endian ints: [lng, lat,] 255, status, cityId
			ByteBuffer v = ByteBuffer.wrap(body);
			if (body.length == 20) {
				c.lng = v.getInt(0);
				c.lat = v.getInt(4);
			}
			c.status = v.getInt(body.length - 8);
			c.cityId = v.getInt(body.length - 4);
		}
		log("udp " + code + " from " + clientId + "@" + from + " "
				+ (code == UDP_LOCATION_UP ? body.length + " bytes" : new String(body, StandardCharsets.UTF_8)));
	}

	private boolean inCity(Channel c, int cityId) {
		return c.status == 0 && c.cityId == cityId;
	}

	/** Sends BOOK_STATE_CHANGED for the booking's current state to one client; false if it is unknown. */
	private boolean pushState(long clientId, Book b, JsonObject extra) {
		JsonObject n = new JsonObject();
		n.addProperty("id", nextNotice++);
		n.addProperty("bookId", b.id);
		n.addProperty("bookState", b.bookState);
		n.addProperty("bookFlags", b.bookFlags);
		n.addProperty("price", b.price);
		if (extra != null) {
			for (Map.Entry<String, JsonElement> e : extra.entrySet()) {
				n.add(e.getKey(), e.getValue());
			}
		}
		return push(clientId, UDP_BOOK_STATE_CHANGED, n);
	}

	/** To the on-duty drivers of the booking's city but one; returns how many. */
	private int pushToCity(Book b, JsonObject extra, long except) {
		int sent = 0;
		for (Map.Entry<Long, Channel> c : channels.entrySet()) {
			if (c.getKey() != except && inCity(c.getValue(), b.cityId) && pushState(c.getKey(), b, extra)) {
				sent++;
			}
		}
		return sent;
	}

	/** To the replyer if the booking has one, else to the on-duty drivers of its city. */
	private int pushToConcerned(Book b) {
		if (b.replyerId != null) {
			return pushState(b.replyerId, b, null) ? 1 : 0;
		}
		return pushToCity(b, null, -1);
	}

	/** Sends one frame to a client whose UDP address is known; false if none is. */
	private boolean push(long clientId, int code, JsonObject body) {
		Channel c = channels.get(clientId);
		if (c == null) {
			return false;
		}
		server.push(c.address, code, clientId, body.toString().getBytes(StandardCharsets.UTF_8));
		log("push " + code + " to " + clientId + ": " + body);
		return true;
	}

	// ---- HTTP: /YdAccount/do and /YdRecharge/do

	synchronized JsonObject account(JsonObject q) {
		String method = getString(q, "method");
		JsonObject r = ok();
		if ("findActivity".equals(method)) {
			JsonArray list = new JsonArray();
			for (String a : activities) {
				list.add(a);
			}
			r.add("datas", list);
			return r;
		} else if ("rechargeRefresh".equals(method)) {
			String status = recharges.get(getString(q, "rechargeId"));
			r.addProperty("datas", status == null ? "invalid" : status);
			return r;
		}
		Driver d = findDriver(getLong(q, "uId", -1));
		if (d == null) {
			return error(2, "司机不存在");
		}
		if ("findAcctLog".equals(method)) {
			int type = getInt(q, "acctType", 1);
			long from = day(getString(q, "startDate"), 0), to = day(getString(q, "endDate"), 1);
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject e : d.logs) {
				long t = getLong(e, "date", 0);
				if (getInt(e, "acctType", 0) == type && t >= from && t < to) {
					list.add(e);
				}
			}
			Collections.reverse(list);
			int count = getInt(q, "count", 10), start = (getInt(q, "page", 1) - 1) * count;
			JsonObject datas = new JsonObject();
			datas.addProperty("money", type == 1 ? yuan(d.balance) : String.valueOf(type == 2 ? d.points : d.score));
			datas.add("logs", gson.toJsonTree(list.subList(Math.min(start, list.size()), Math.min(start + count, list.size()))));
			r.add("datas", datas);
		} else if ("rechargeSubmit".equals(method)) {
			String id = "R" + nextId++, status = "ready";
			JsonObject card = cards.get(getString(q, "sn"));
			if (getInt(q, "pMode", 3) == 3) {
				if (card == null || !String.valueOf(getString(card, "password")).equals(getString(q, "password"))) {
					status = "invalid";
				} else if (card.has("used") || getInt(card, "amount", 0) != getInt(q, "fee", -1)) {
					status = "failure";
				} else {
					status = "success";
					card.addProperty("used", System.currentTimeMillis());
					credit(d, 1, 100L * getInt(card, "amount", 0), "充值卡充值 " + getString(card, "sn"));
				}
			}
			recharges.put(id, status);
			JsonObject datas = new JsonObject();
			datas.addProperty("rechargeId", id);
			datas.addProperty("requestStr", "");
			r.add("datas", datas);
		} else {
			return error(1, "未知请求 " + method);
		}
		return r;
	}

	/** Cash pay of a booking (payModeId 7); other pay modes stay unpaid. */
	synchronized JsonObject recharge(JsonObject q) {
		Book b = books.get(getLong(q, "bookId", -1));
		if (b == null) {
			return error(1, "订单不存在");
		}
		String id = "R" + nextId++;
		recharges.put(id, "ready");
		if (getInt(q, "payModeId", 0) == 7) {
			recharges.put(id, "success");
			b.paid = getInt(q, "money", 0);
			setFlag(b, 30);
		}
		JsonObject r = ok(), datas = new JsonObject();
		datas.addProperty("rechargeId", id);
		r.add("datas", datas);
		return r;
	}

	// ---- admin: the passenger app and the dispatcher

	synchronized JsonObject admin(String op, JsonObject q, byte[] body) {
		JsonObject r = ok();
		if ("addDriver".equals(op)) {
			Driver d = addDriver(gson.fromJson(q, Driver.class));
			if (q.has("balance")) {
				credit(d, 1, getLong(q, "balance", 0), "初始余额");
			}
			r.addProperty("taxiId", d.id);
			return r;
		} else if ("addMoney".equals(op)) {
			Driver d = findDriver(getLong(q, "driverId", -1));
			if (d == null) {
				return error(2, "司机不存在");
			}
			credit(d, 1, getLong(q, "amount", 0), q.has("desc") ? getString(q, "desc") : "充值");
			r.addProperty("balance", d.balance);
			return r;
		} else if ("addCard".equals(op)) {
			JsonObject card = new JsonObject();
			card.addProperty("sn", getString(q, "sn"));
			card.addProperty("password", getString(q, "password"));
			card.addProperty("amount", getInt(q, "amount", 0));
			cards.put(getString(q, "sn"), card);
			return r;
		} else if ("createBooking".equals(op)) {
			Book b = gson.fromJson(q, Book.class);
			b.id = nextId++;
			b.cityId = getInt(q, "cityId", 1);
			b.bookState = 1;
			b.bookFlags = 0;
			setFlag(b, 0);
			b.createTime = System.currentTimeMillis();
			b.useTime = b.useTime != null ? b.useTime : b.createTime + 15 * 60 * 1000L;
			b.passengerId = b.passengerId != null ? b.passengerId : 900000 + b.id;
			b.vCode = String.valueOf(1000 + random.nextInt(9000));
			b.timeout = getLong(q, "timeout", 30000);
			books.put(b.id, b);
			JsonObject extra = new JsonObject();
			extra.addProperty("timeout", b.timeout);
			extra.addProperty("replyTimeout", b.replyTimeout);
			r.addProperty("bookId", b.id);
			r.addProperty("vCode", b.vCode);
			r.addProperty("pushed", pushToCity(b, extra, -1));
			return r;
		} else if ("sendMessage".equals(op) || "sendParam".equals(op)) {
			JsonObject msg;
			if ("sendMessage".equals(op)) {
				msg = new JsonObject();
				msg.addProperty("id", nextNotice++);
				msg.addProperty("body", getString(q, "body"));
				msg.addProperty("url", q.has("url") ? getString(q, "url") : "");
				msg.addProperty("isTTS", getInt(q, "isTTS", 0));
			} else {
				msg = q.has("params") ? JsonParser.parseString(getString(q, "params")).getAsJsonObject() : new JsonObject();
			}
			int sent = 0;
			for (Long id : channels.keySet()) {
				if (!q.has("driverId") || id == getLong(q, "driverId", -1)) {
					push(id, "sendMessage".equals(op) ? UDP_MESSAGE : UDP_PARAM, msg);
					sent++;
				}
			}
			r.addProperty("pushed", sent);
			return r;
		} else if ("storeFile".equals(op) || "setWelcome".equals(op)) {
			if (body.length > 0) {
				files.put(getString(q, "name"), body);
			}
			if (!files.containsKey(getString(q, "name"))) {
				return error(1, "没有文件 " + getString(q, "name"));
			}
			if ("setWelcome".equals(op)) {
				welcomeFile = getString(q, "name");
			}
			return r;
		} else if ("setVersion".equals(op)) {
			for (String k : new String[] { "newVersion", "force", "msg", "fullUrl" }) {
				if (q.has(k)) {
					version.add(k, q.get(k));
				}
			}
			version.addProperty("newVersion", getInt(version, "newVersion", 0));
			version.addProperty("force", "true".equals(getString(version, "force")));
			return r;
		} else if ("setHandleFee".equals(op)) {
			handleFee = getInt(q, "fee", handleFee);
			return r;
		} else if ("addActivity".equals(op)) {
			activities.add(getString(q, "text"));
			return r;
		} else if ("sms".equals(op)) {
			r.add("datas", gson.toJsonTree(outbox));
			return r;
		} else if ("suggestions".equals(op)) {
			r.add("datas", gson.toJsonTree(suggestions));
			return r;
		} else if ("driver".equals(op)) {
			Driver d = findDriver(getLong(q, "driverId", -1));
			if (d == null) {
				return error(2, "司机不存在");
			}
			r.add("datas", upper(gson.toJsonTree(d).getAsJsonObject()));
			r.addProperty("balance", d.balance);
			r.addProperty("permitUrl", d.permitUrl);
			Channel c = channels.get(d.id);
			if (c != null) {
				r.add("channel", gson.toJsonTree(c));
				r.addProperty("address", String.valueOf(c.address));
			}
			return r;
		}
		Book b = books.get(getLong(q, "bookId", -1));
		if (b == null) {
			return error(1, "订单不存在");
		}
		if ("cancelBooking".equals(op)) {
			setFlag(b, 1);
			if (b.replyerId != null && "notcome".equals(getString(q, "reason"))) {
				setFlag(b, 9);
				b.bookState = 6;
			} else {
				setFlag(b, 10);
				b.bookState = 4;
			}
		} else if ("confirmBoarding".equals(op)) {
			setFlag(b, 8);
			b.bookState = 6;
		} else if ("agreeEnd".equals(op)) {
			setFlag(b, 6);
			b.bookState = 4;
		} else if ("endBooking".equals(op)) {
			setFlag(b, 8);
			complete(b);
		} else if ("pay".equals(op)) {
			b.paid = getInt(q, "amount", Math.max(0, b.price));
			setFlag(b, 30);
		} else if ("evaluate".equals(op)) {
			b.evaluate = getInt(q, "value", 100);
			b.evaluateContent = getString(q, "content");
			evaluations.add(evaluation(b, b.passengerId, b.replyerId, b.evaluate, b.evaluateContent));
			return r;
		} else if (!"booking".equals(op)) {
			return error(1, "未知操作 " + op);
		}
		if (!"booking".equals(op)) {
			r.addProperty("pushed", pushToConcerned(b));
		}
		r.add("datas", gson.toJsonTree(b));
		r.addProperty("vCode", b.vCode);
		r.addProperty("paid", b.paid);
		return r;
	}

	/** A page of the stored honours: drivers by completed bookings. */
	synchronized String honours() {
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>荣誉榜</title></head><body><h3>荣誉榜</h3><ol>");
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Driver d : drivers.values()) {
			rows.add(new Object[] { completed(d.id), d.driverName + " " + d.taxiNumber });
		}
		Collections.sort(rows, new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				return (Integer) b[0] - (Integer) a[0];
			}
		});
		for (Object[] row : rows) {
			sb.append("<li>").append(row[1]).append(": ").append(row[0]).append(" 单</li>");
		}
		return sb.append("</ol></body></html>").toString();
	}

	synchronized String storeUpload(String fileName, byte[] data) {
		String name = "up" + nextId++ + "_" + (fileName == null ? "file" : fileName.replaceAll("[^A-Za-z0-9._-]", "_"));
		files.put(name, data);
		return name;
	}

	synchronized byte[] file(String name) {
		return files.get(name);
	}

	// ---- helpers

	private Driver addDriver(Driver d) {
		if (d.id == null || drivers.containsKey(d.id)) {
			d.id = d.phone != null && d.phone.matches("\\d{1,18}") && !drivers.containsKey(Long.parseLong(d.phone))
					? Long.parseLong(d.phone) : nextId++;
		}
		drivers.put(d.id, d);
		return d;
	}

	/** By id, or by phone number (the app's login looks a driver up by the number). */
	private Driver findDriver(long idOrPhone) {
		Driver d = drivers.get(idOrPhone);
		if (d == null) {
			for (Driver x : drivers.values()) {
				if (String.valueOf(idOrPhone).equals(x.phone)) {
					return x;
				}
			}
		}
		return d;
	}

	/** Adds to the money account (acctType 1, cents) or the coin account (2) and logs it. */
	private void credit(Driver d, int acctType, long amount, String desc) {
		String sign = amount >= 0 ? "+" : "";
		if (acctType == 1) {
			d.balance += amount;
		} else {
			d.points += amount;
		}
		JsonObject e = new JsonObject();
		e.addProperty("acctType", acctType);
		e.addProperty("date", System.currentTimeMillis());
		e.addProperty("value", sign + (acctType == 1 ? yuan(amount) : String.valueOf(amount)));
		e.addProperty("desc", desc);
		d.logs.add(e);
	}

	/** The bookings a driver has taken, in the order they were made. */
	private List<Book> taken(long driverId) {
		List<Book> list = new ArrayList<Book>();
		for (Book b : books.values()) {
			if (b.replyerId != null && b.replyerId == driverId) {
				list.add(b);
			}
		}
		return list;
	}

	private int completed(long driverId) {
		int done = 0;
		for (Book b : taken(driverId)) {
			done += b.bookState == 7 ? 1 : 0;
		}
		return done;
	}

	/** Completed: the driver gets the booking's coins. */
	private void complete(Book b) {
		b.bookState = 7;
		Driver d = b.replyerId == null ? null : drivers.get(b.replyerId);
		if (d != null && b.points != null && b.points != 0) {
			credit(d, 2, b.points, "完成订单" + b.id);
		}
	}

	private JsonObject evaluation(Book b, long suggester, Long object, Integer value, String content) {
		JsonObject e = new JsonObject();
		e.addProperty("_ID", nextId++);
		e.addProperty("_TYPE", 7);
		e.addProperty("_BOOK_ID", b.id);
		e.addProperty("_USER_ID", b.passengerId);
		e.addProperty("_SUGGESTER_ID", suggester);
		e.addProperty("_OBJECT_ID", object);
		e.addProperty("_EVALUATE", value);
		e.addProperty("_CONTENT", content);
		e.addProperty("_CREATE_TIME", System.currentTimeMillis());
		return e;
	}

	private boolean isOpen(Book b) {
		return b.bookState == 1 && b.useTime >= System.currentTimeMillis();
	}

	private void setFlag(Book b, int bit) {
		if (!flag(b, bit)) {
			b.bookFlags |= 1L << bit;
			b.actions.put(bit, System.currentTimeMillis());
		}
	}

	private static boolean flag(Book b, int bit) {
		return (b.bookFlags & (1L << bit)) != 0;
	}

	private static <T> List<T> page(List<T> list, int start) {
		return list.subList(Math.min(Math.max(start, 0), list.size()), Math.min(Math.max(start, 0) + 10, list.size()));
	}

	/** Bean keys as the proxy queries give them: passengerPhone to _USER_PHONE, taxiNumber to _TAXI_NUMBER. */
	private static JsonObject upper(JsonObject o) {
		JsonObject u = new JsonObject();
		for (Map.Entry<String, JsonElement> e : o.entrySet()) {
			String k = e.getKey().replace("passenger", "user").replace("stairs", "stairs_");
			u.add("_" + k.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(), e.getValue());
		}
		return u;
	}

	/** Start of the day "y-M-d" (plus days), or 0 / far future when absent. */
	private static long day(String date, int plusDays) {
		try {
			return new SimpleDateFormat("y-M-d").parse(date).getTime() + plusDays * 24L * 3600 * 1000;
		} catch (Exception e) {
			return plusDays == 0 ? 0 : Long.MAX_VALUE;
		}
	}

	private static String yuan(long cents) {
		return String.format("%.2f", cents / 100.0);
	}

	static JsonObject ok() {
		return error(0, "");
	}

	static JsonObject error(int code, String msg) {
		JsonObject r = new JsonObject();
		r.addProperty("error", code);
		r.addProperty("errormsg", msg);
		return r;
	}

	static String getString(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static long getLong(JsonObject o, String k, long def) {
		try {
			return Long.parseLong(getString(o, k));
		} catch (Exception e) {
			return def;
		}
	}

	static int getInt(JsonObject o, String k, int def) {
		return (int) getLong(o, k, def);
	}

	static void log(String msg) {
		System.out.println("[server] " + msg);
	}
}

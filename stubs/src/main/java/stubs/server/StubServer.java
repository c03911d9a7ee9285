package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the residents' app server and the SDK's record server, on 127.0.0.1.
 * POST /GZAPP/&lt;Port&gt;: SOAP 1.1, every method the app calls (any namespace), JSON text in &lt;return&gt;.
 * GET /GZAPP/&lt;path&gt;: attachments taken by addFJ. POST /thirdapi/ThirdRecord/Uprecord: open records.
 * Users, houses, messages, attachments, key requests and notices are kept in memory; areas,
 * communities and key types come from stubs/server-data.json, the locks from stubs/locks.json.
 */
public class StubServer {
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private final HttpServer http;
	private final JSONObject data = (JSONObject) resource("server-data.json");
	private final JSONArray locks = (JSONArray) resource("locks.json");
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private final List<JSONObject> houses = new ArrayList<JSONObject>();
	private final List<JSONObject> messages = new ArrayList<JSONObject>();
	private final List<JSONObject> applies = new ArrayList<JSONObject>();
	private final List<JSONObject> notices = new ArrayList<JSONObject>();
	private final List<JSONObject> records = new ArrayList<JSONObject>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** attachment id → its path under /GZAPP/ */
	private final Map<String, String> fjPaths = new HashMap<String, String>();
	private int nextId = 1;

	private StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/GZAPP/", this::gzapp);
		http.createContext("/thirdapi/ThirdRecord/Uprecord", this::uprecord);
	}

	public static StubServer start(int port) throws IOException {
		StubServer server = new StubServer(port);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	/** the open records uploaded so far */
	public synchronized List<JSONObject> records() {
		return new ArrayList<JSONObject>(records);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		start(port);
		System.out.println("StubServer listening on http://127.0.0.1:" + port + "/");
	}

	private synchronized void gzapp(HttpExchange ex) throws IOException {
		if ("GET".equals(ex.getRequestMethod())) {
			byte[] file = files.get(ex.getRequestURI().getPath().substring("/GZAPP/".length()));
			send(ex, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
			return;
		}
		String method = "?", ns = "", answer;
		int status = 200;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Node body = f.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()))
					.getDocumentElement().getElementsByTagNameNS(SOAP_ENV, "Body").item(0);
			Element call = firstElement(body);
			method = call.getLocalName();
			ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
			// the app's parameters come from a HashMap, in no fixed order: arg0, arg1... by name
			Map<String, String> named = new TreeMap<String, String>();
			for (Element e = firstElement(call); e != null; e = next(e)) {
				named.put(e.getLocalName(), e.getTextContent());
			}
			List<String> args = new ArrayList<String>(named.values());
			String result = soap(method, args).toString();
			answer = "<ns:" + method + "Response xmlns:ns=\"" + escape(ns) + "\"><return>" + escape(result) + "</return></ns:" + method + "Response>";
		} catch (Exception e) {
			status = 500;
			answer = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(method + ": " + e) + "</faultstring></soap:Fault>";
		}
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body>" + answer + "</soap:Body></soap:Envelope>";
		send(ex, status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	/** One SOAP method: its answer (a JSONObject or JSONArray). */
	private Object soap(String method, List<String> args) throws Exception {
		String arg0 = args.isEmpty() ? "" : args.get(0);
		switch (method) {
		case "login": {
			JSONObject login = new JSONObject(arg0).getJSONObject("login");
			String name = login.getString("username");
			for (JSONObject u : users.values()) {
				if ((name.equals(u.getString("yhsjh")) || name.equals(u.getString("yhnc"))) && login.getString("password").equals(u.getString("yhkl"))) {
					return userAnswer(u, "登录成功");
				}
			}
			return code("0", "用户名或密码错误");
		}
		case "queryPhone":
			return phoneTaken(arg0) ? code("0", "该手机号已注册") : code("1", "该手机号可以注册");
		case "register": {
			JSONObject u = new JSONObject(arg0).getJSONObject("register");
			if (phoneTaken(u.getString("yhsjh"))) {
				return code("0", "该手机号已注册");
			}
			u.put("yhid", id()).put("keys", new JSONArray());
			users.put(u.getString("yhid"), u);
			return userAnswer(u, "注册成功");
		}
		case "getArea":
			return data.getJSONArray("areas");
		case "getCommunity": {
			JSONArray list = new JSONArray();
			JSONArray all = data.getJSONArray("communities");
			for (int i = 0; i < all.length(); i++) {
				if (arg0.equals(all.getJSONObject(i).getString("dwbm"))) {
					list.put(all.getJSONObject(i));
				}
			}
			return list;
		}
		case "getHouses":
			return of(houses, arg0, false);
		case "addHouse": {
			JSONObject h = new JSONObject(arg0).getJSONObject("addHouse");
			JSONObject c = community(h.getString("xqid"));
			if (c == null) {
				return code("0", "小区不存在");
			}
			for (String k : new String[] { "xqmc", "sssqmc", "wygsmc", "xqmj", "jcsj" }) {
				h.put(k, c.getString(k));
			}
			for (String k : new String[] { "dh", "dyh", "lch", "fh", "fwmj", "fwzt", "jssj" }) {
				h.put(k, "");
			}
			h.put("fwid", id()).put("sfsp", "否").put("kssj", now()).put("dqzt", "待审核");
			houses.add(h);
			notice(h.getString("yhid"), "地址审核", "您提交的地址" + c.getString("xqmc") + h.getString("ldh") + "-" + h.getString("mph") + "已收到，正在审核", "地址");
			return code("1", "添加成功");
		}
		case "getretroaction":
			return of(messages, arg0, true);
		case "addFJ": {
			String id = id(), path = "fj/" + id + "_" + args.get(1);
			files.put(path, Base64.getMimeDecoder().decode(arg0));
			fjPaths.put(id, path);
			return code("1", "上传成功").put("id", id);
		}
		case "addRetroaction": {
			JSONObject m = new JSONObject(arg0).getJSONObject("yjfk");
			JSONArray fj = new JSONArray();
			for (String id : m.optString("fjids").replace("-", "").split("\\|")) {
				if (fjPaths.containsKey(id)) {
					fj.put(new JSONObject().put("path", fjPaths.get(id)));
				}
			}
			m.put("xxid", id()).put("xxfj", fj);
			messages.add(m);
			notice(m.getString("yhid"), "留言已收到", "您的留言“" + m.getString("bt") + "”已收到，我们会尽快处理", "留言");
			return code("1", "提交成功");
		}
		case "getAllType":
			return new JSONObject().put("sblxList", data.getJSONArray("sblxList"));
		case "Apply": {
			JSONObject k = new JSONObject(arg0).getJSONObject("key");
			JSONObject u = users.get(k.getString("yhid"));
			if (u == null) {
				return code("0", "用户不存在");
			}
			String xqid = k.optString("xqid");
			if (xqid.isEmpty()) {
				JSONObject h = currentHouse(u.getString("yhid"));
				xqid = h == null ? "" : h.getString("xqid");
			}
			k.put("xqid", xqid);
			applies.add(k);
			for (int i = 0; i < locks.length(); i++) {
				JSONObject lock = locks.getJSONObject(i);
				if (xqid.equals(lock.getString("xqid"))) {
					u.getJSONArray("keys").put(new JSONObject().put("name", lock.getString("lockName"))
							.put("community", community(xqid).getString("xqmc")).put("key", keyString(lock)));
				}
			}
			notice(u.getString("yhid"), "钥匙申请", "您的钥匙申请已收到，重新登录后可使用", "钥匙");
			return code("1", "申请已提交");
		}
		case "getTsxxs":
			return of(notices, arg0, true);
		default:
			throw new IllegalArgumentException("unknown method");
		}
	}

	/** the login / register answer: the user's fields, current address and keys */
	private JSONObject userAnswer(JSONObject u, String msg) throws Exception {
		JSONObject a = code("1", msg);
		for (String k : new String[] { "yhid", "yhxm", "yhnc", "yhsjh", "keys" }) {
			a.put(k, u.get(k));
		}
		JSONObject h = currentHouse(u.getString("yhid"));
		a.put("curraddress", h == null ? "" : h.getString("xqmc") + h.getString("ldh") + "-" + h.getString("mph"));
		return a.put("curraddressxqid", h == null ? "" : h.getString("xqid"));
	}

	/** the house with sfmr "是", else the first */
	private JSONObject currentHouse(String yhid) throws Exception {
		JSONArray list = of(houses, yhid, false);
		for (int i = 0; i < list.length(); i++) {
			if ("是".equals(list.getJSONObject(i).optString("sfmr"))) {
				return list.getJSONObject(i);
			}
		}
		return list.length() == 0 ? null : list.getJSONObject(0);
	}

	/** key string id&#time&#ssid&#enc(serverId)&#enc(dataPassword)&#mac, enc keyed by the padded id */
	public static String keyString(JSONObject lock) throws Exception {
		String id = lock.getString("id");
		int n = id.length() > 32 ? 0 : id.length() % 16 == 0 ? 0 : id.length() < 16 ? 16 - id.length() : 32 - id.length();
		StringBuilder padded = new StringBuilder(id);
		for (int i = 0; i < n; i++) {
			padded.append('0');
		}
		byte[] key = new byte[16];
		byte[] seed = padded.toString().getBytes(StandardCharsets.UTF_8);
		System.arraycopy(seed, 0, key, 0, Math.min(16, seed.length));
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		StringBuilder s = new StringBuilder(id + "&#" + lock.getString("time") + "&#" + lock.getString("ssid"));
		for (String text : new String[] { lock.getString("serverId"), lock.getString("dataPassword") }) {
			byte[] plain = text.getBytes(StandardCharsets.UTF_8);
			byte[] block = new byte[(plain.length + 15) / 16 * 16];
			System.arraycopy(plain, 0, block, 0, plain.length);
			s.append("&#");
			for (byte b : aes.doFinal(block)) {
				s.append(String.format("%02X", b));
			}
		}
		return s.append("&#").append(lock.getString("mac")).toString();
	}

	private synchronized void uprecord(HttpExchange ex) throws IOException {
		String answer = "{\"code\":0}";
		try {
			String arr = null;
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				if (pair.startsWith("record_arr=")) {
					arr = URLDecoder.decode(pair.substring(11), "UTF-8");
				}
			}
			JSONArray list = new JSONArray(arr);
			List<JSONObject> got = new ArrayList<JSONObject>();
			for (int i = 0; i < list.length(); i++) {
				got.add(list.getJSONObject(i));
			}
			records.addAll(got);
		} catch (Exception e) {
			answer = "{\"code\":1}";
		}
		send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
	}

	private void notice(String yhid, String title, String text, String kind) throws Exception {
		notices.add(new JSONObject().put("tsid", id()).put("yhid", yhid).put("tsyhid", yhid).put("tsbt", title)
				.put("tsnr", text).put("tsbz", "").put("tssj", now()).put("sfck", "否").put("tslb", kind));
	}

	/** the user's entries, in order or newest first */
	private static JSONArray of(List<JSONObject> list, String yhid, boolean newestFirst) {
		JSONArray a = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			JSONObject o = list.get(newestFirst ? list.size() - 1 - i : i);
			if (yhid.equals(o.optString("yhid"))) {
				a.put(o);
			}
		}
		return a;
	}

	private JSONObject community(String xqid) throws Exception {
		JSONArray all = data.getJSONArray("communities");
		for (int i = 0; i < all.length(); i++) {
			if (xqid.equals(all.getJSONObject(i).getString("xqid"))) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	private boolean phoneTaken(String phone) throws Exception {
		for (JSONObject u : users.values()) {
			if (phone.equals(u.getString("yhsjh"))) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject code(String code, String msg) throws Exception {
		return new JSONObject().put("code", code).put("msg", msg);
	}

	private String id() {
		return String.valueOf(nextId++);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static Object resource(String name) {
		try {
			return new JSONTokener(new String(StubServer.class.getResourceAsStream("/stubs/" + name).readAllBytes(), StandardCharsets.UTF_8)).nextValue();
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	private static Element firstElement(Node parent) {
		Node n = parent.getFirstChild();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	private static Element next(Element e) {
		Node n = e.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}

// Stand-in for Amazon DynamoDB, API 2011-12-05 (X-Amz-Target: DynamoDB_20111205.<Op>) as aws-java-sdk 1.3.33 speaks it:
// a small in-memory server (JDK HttpServer + Jackson 1.9) answering GetItem, PutItem, UpdateItem, DeleteItem, Query and
// BatchGetItem with Expected conditions. The tables' key schema is read from the classpath file dynamodb-tables.txt
// (<table> <hashName> <S|N> [<rangeName> <S|N>]). Test classpath only; started by StandIns.
package com.ixratec.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DynamoDBStandIn implements HttpHandler {

	public static final String SCHEMA = "dynamodb-tables.txt";
	private static final String ERROR_PREFIX = "com.amazonaws.dynamodb.v20111205#";
	private static final ObjectMapper JSON = new ObjectMapper();

	/** A service error answered with status 400. */
	static class Fault extends RuntimeException {
		final String type;

		Fault(String type, String message) {
			super(message);
			this.type = type;
		}
	}

	/** One table: hash value -> (range value, "" without range key) -> item, ranges sorted by their type. */
	static class Table {
		final String name, hashName, hashType, rangeName, rangeType;
		final Map<String, TreeMap<String, ObjectNode>> items = new HashMap<String, TreeMap<String, ObjectNode>>();
		final Comparator<String> order;

		Table(String[] f) {
			name = f[0];
			hashName = f[1];
			hashType = f[2];
			rangeName = f.length > 3 ? f[3] : null;
			rangeType = f.length > 4 ? f[4] : null;
			order = "N".equals(rangeType) ? new Comparator<String>() {
				public int compare(String a, String b) {
					return new BigDecimal(a).compareTo(new BigDecimal(b));
				}
			} : new Comparator<String>() {
				public int compare(String a, String b) {
					// String range keys are ordered by String.compareTo, which uses UTF-16 code
					// units, while DynamoDB orders by UTF-8 bytes; the two disagree for some
					// characters outside the Basic Multilingual Plane.
					return a.compareTo(b);
				}
			};
		}
	}

	private final Map<String, Table> tables = new HashMap<String, Table>();

	/** Loads the key schema file from the classpath. */
	public DynamoDBStandIn() throws IOException {
		InputStream in = DynamoDBStandIn.class.getClassLoader().getResourceAsStream(SCHEMA);
		if (in == null) {
			throw new IOException(SCHEMA + " not on the classpath");
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			for (String line; (line = reader.readLine()) != null;) {
				int hash = line.indexOf('#');
				String[] f = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
				if (f.length == 3 || f.length == 5) {
					tables.put(f[0], new Table(f));
				} else if (f.length > 1) {
					throw new IOException(SCHEMA + ": bad line: " + line);
				}
			}
		} finally {
			reader.close();
		}
	}

	/** Starts on 127.0.0.1:port (0 = a free port) and returns the port. */
	public synchronized int start(int port) throws IOException {
		System.setProperty("sun.net.httpserver.nodelay", "true"); // the JDK server otherwise stalls ~50 ms an answer
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "dynamodb-stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server.getAddress().getPort();
	}

	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		ObjectNode answer;
		try {
			String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
			JsonNode request = JSON.readTree(exchange.getRequestBody());
			// The operation is the text after the first dot of X-Amz-Target; the API version
			// before it and the request signature go unchecked, whereas DynamoDB refuses requests
			// without a valid signature.
			String op = target == null ? "" : target.substring(target.indexOf('.') + 1);
			synchronized (this) {
				answer = dispatch(op, request);
			}
		} catch (Fault f) {
			status = 400;
			answer = error(f.type, f.getMessage());
		} catch (RuntimeException e) {
			status = 400; // not 500: the SDK would retry it ten times
			answer = error("ValidationException", String.valueOf(e));
		}
		byte[] body = JSON.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
		exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static ObjectNode error(String type, String message) {
		ObjectNode e = JSON.createObjectNode();
		e.put("__type", ERROR_PREFIX + type);
		e.put("message", message);
		return e;
	}

	ObjectNode dispatch(String op, JsonNode req) {
		if ("GetItem".equals(op)) {
			return getItem(req);
		} else if ("PutItem".equals(op)) {
			return putItem(req);
		} else if ("UpdateItem".equals(op)) {
			return updateItem(req);
		} else if ("DeleteItem".equals(op)) {
			return deleteItem(req);
		} else if ("Query".equals(op)) {
			return query(req);
		} else if ("BatchGetItem".equals(op)) {
			return batchGetItem(req);
		}
		// Operations such as Scan, CreateTable or ListTables, which DynamoDB serves, end here with
		// UnknownOperationException; tables exist only as the schema file lists them.
		throw new Fault("UnknownOperationException", "Operation not supported by the stand-in: " + op);
	}

	// ---- operations

	private ObjectNode getItem(JsonNode req) {
		Table t = table(req.path("TableName").getTextValue());
		ObjectNode item = find(t, req.get("Key"));
		// AttributesToGet is ignored and the whole item is returned, whereas DynamoDB returns only
		// the named attributes.
		ObjectNode res = result();
		if (item != null) {
			res.put("Item", item);
		}
		return res;
	}

	private ObjectNode putItem(JsonNode req) {
		Table t = table(req.path("TableName").getTextValue());
		// Item size and attribute values are not validated, so items that DynamoDB would reject,
		// such as oversized ones, are stored as sent.
		ObjectNode item = (ObjectNode) req.get("Item");
		String hash = keyValue(item.get(t.hashName), t.hashType, t.hashName);
		String range = t.rangeName == null ? "" : keyValue(item.get(t.rangeName), t.rangeType, t.rangeName);
		ObjectNode old = get(t, hash, range);
		checkExpected(old, req.get("Expected"));
		store(t, hash, range, item);
		// ReturnValues is ignored here and in updateItem and deleteItem, so no Attributes field is
		// ever sent, whereas DynamoDB returns old or new values on request.
		return result();
	}

	private ObjectNode updateItem(JsonNode req) {
		Table t = table(req.path("TableName").getTextValue());
		JsonNode key = req.get("Key");
		String[] k = key(t, key);
		String hash = k[0], range = k[1];
		ObjectNode old = get(t, hash, range);
		checkExpected(old, req.get("Expected"));
		ObjectNode item = JSON.createObjectNode();
		if (old != null) {
			item.putAll(old);
		} else {
			item.put(t.hashName, key.get("HashKeyElement"));
			if (t.rangeName != null) {
				item.put(t.rangeName, key.get("RangeKeyElement"));
			}
		}
		Iterator<Map.Entry<String, JsonNode>> updates = req.path("AttributeUpdates").getFields();
		while (updates.hasNext()) {
			Map.Entry<String, JsonNode> u = updates.next();
			String name = u.getKey();
			String action = u.getValue().has("Action") ? u.getValue().get("Action").getTextValue() : "PUT";
			JsonNode value = u.getValue().get("Value");
			JsonNode current = item.get(name);
			if ("PUT".equals(action)) {
				item.put(name, value);
			} else if ("DELETE".equals(action)) {
				if (value == null) {
					item.remove(name);
				} else if (current != null) {
					Set<String> left = members(current);
					left.removeAll(members(value));
					if (left.isEmpty()) {
						item.remove(name);
					} else {
						item.put(name, set(typeOf(value), left));
					}
				}
			} else { // ADD
				String type = typeOf(value);
				if ("N".equals(type)) {
					BigDecimal sum = new BigDecimal(value.get("N").getTextValue());
					if (current != null) {
						sum = sum.add(new BigDecimal(current.get("N").getTextValue()));
					}
					ObjectNode n = JSON.createObjectNode();
					n.put("N", number(sum.toString()));
					item.put(name, n);
				} else {
					Set<String> all = current == null ? new TreeSet<String>() : members(current);
					all.addAll(members(value));
					item.put(name, set(type, all));
				}
			}
		}
		store(t, hash, range, item); // an update always leaves the item in place, as DynamoDB does
		return result();
	}

	private ObjectNode deleteItem(JsonNode req) {
		Table t = table(req.path("TableName").getTextValue());
		JsonNode key = req.get("Key");
		String[] k = key(t, key);
		String hash = k[0], range = k[1];
		ObjectNode old = get(t, hash, range);
		checkExpected(old, req.get("Expected"));
		if (old != null) {
			TreeMap<String, ObjectNode> ranges = t.items.get(hash);
			ranges.remove(range);
			if (ranges.isEmpty()) {
				t.items.remove(hash);
			}
		}
		return result();
	}

	private ObjectNode query(JsonNode req) {
		Table t = table(req.path("TableName").getTextValue());
		String hash = keyValue(req.get("HashKeyValue"), t.hashType, t.hashName);
		TreeMap<String, ObjectNode> ranges = t.items.get(hash);
		NavigableMap<String, ObjectNode> view = ranges == null ? new TreeMap<String, ObjectNode>(t.order) : ranges;
		if (req.has("ScanIndexForward") && !req.get("ScanIndexForward").getBooleanValue()) {
			view = view.descendingMap();
		}
		JsonNode start = req.get("ExclusiveStartKey");
		if (start != null && t.rangeName != null) {
			view = view.tailMap(keyValue(start.get("RangeKeyElement"), t.rangeType, t.rangeName), false);
		}
		JsonNode condition = req.get("RangeKeyCondition");
		// Only Limit bounds a page; DynamoDB also ends a page after 1 MB of data, which this stub
		// does not do.
		int limit = req.has("Limit") ? req.get("Limit").getIntValue() : Integer.MAX_VALUE;
		ArrayNode items = JSON.createArrayNode();
		String last = null;
		boolean more = false;
		for (Map.Entry<String, ObjectNode> e : view.entrySet()) {
			if (condition != null && !matches(t, e.getKey(), condition)) {
				continue;
			}
			if (items.size() == limit) {
				more = true;
				break;
			}
			items.add(e.getValue());
			last = e.getKey();
		}
		ObjectNode res = result();
		res.put("Count", items.size());
		res.put("Items", items);
		if (more) {
			ObjectNode lastKey = res.putObject("LastEvaluatedKey");
			lastKey.putObject("HashKeyElement").put(t.hashType, hash);
			lastKey.putObject("RangeKeyElement").put(t.rangeType, last);
		}
		return res;
	}

	private ObjectNode batchGetItem(JsonNode req) {
		ObjectNode res = JSON.createObjectNode();
		ObjectNode responses = res.putObject("Responses");
		Iterator<Map.Entry<String, JsonNode>> requests = req.path("RequestItems").getFields();
		while (requests.hasNext()) {
			Map.Entry<String, JsonNode> r = requests.next();
			Table t = table(r.getKey());
			ObjectNode answer = responses.putObject(t.name);
			ArrayNode items = answer.putArray("Items");
			for (JsonNode key : r.getValue().path("Keys")) {
				ObjectNode item = find(t, key);
				if (item != null) {
					items.add(item);
				}
			}
			answer.put("ConsumedCapacityUnits", 1.0);
		}
		// UnprocessedKeys is always empty and no cap on the number of keys applies, whereas
		// DynamoDB may return keys it did not process and limits a request to 100 items.
		res.putObject("UnprocessedKeys");
		return res;
	}

	// ---- helpers

	private Table table(String name) {
		Table t = name == null ? null : tables.get(name);
		if (t == null) {
			throw new Fault("ResourceNotFoundException", "Requested resource not found: Table: " + name + " not found");
		}
		return t;
	}

	private static ObjectNode result() {
		ObjectNode res = JSON.createObjectNode();
		// Every answer reports 1.0 capacity unit whatever the item count or size, as batchGetItem
		// does per table; DynamoDB reports units by the amount of data read or written.
		res.put("ConsumedCapacityUnits", 1.0);
		return res;
	}

	/** The key's value as stored (numbers normalised); ValidationException when missing or of another type. */
	private static String keyValue(JsonNode attr, String type, String name) {
		if (attr == null || !attr.has(type)) {
			throw new Fault("ValidationException", "One or more parameter values were invalid: the key " + name
					+ " is missing or not of type " + type + ": " + attr);
		}
		String value = attr.get(type).getTextValue();
		return "N".equals(type) ? number(value) : value;
	}

	/** {hash, range} of a Key {HashKeyElement, RangeKeyElement}; the range is "" in a table without range key. */
	private static String[] key(Table t, JsonNode key) {
		String hash = keyValue(key == null ? null : key.get("HashKeyElement"), t.hashType, t.hashName);
		String range = t.rangeName == null ? "" : keyValue(key.get("RangeKeyElement"), t.rangeType, t.rangeName);
		return new String[] { hash, range };
	}

	private ObjectNode find(Table t, JsonNode key) {
		String[] k = key(t, key);
		return get(t, k[0], k[1]);
	}

	private static ObjectNode get(Table t, String hash, String range) {
		TreeMap<String, ObjectNode> ranges = t.items.get(hash);
		return ranges == null ? null : ranges.get(range);
	}

	private static void store(Table t, String hash, String range, ObjectNode item) {
		TreeMap<String, ObjectNode> ranges = t.items.get(hash);
		if (ranges == null) {
			ranges = new TreeMap<String, ObjectNode>(t.order);
			t.items.put(hash, ranges);
		}
		ranges.put(range, item);
	}

	private static void checkExpected(ObjectNode old, JsonNode expected) {
		if (expected == null) {
			return;
		}
		Iterator<Map.Entry<String, JsonNode>> conditions = expected.getFields();
		while (conditions.hasNext()) {
			Map.Entry<String, JsonNode> c = conditions.next();
			JsonNode current = old == null ? null : old.get(c.getKey());
			JsonNode exists = c.getValue().get("Exists");
			JsonNode value = c.getValue().get("Value");
			boolean ok;
			if (exists != null && !exists.getBooleanValue()) {
				ok = current == null;
			} else if (value != null) {
				ok = current != null && canonical(current).equals(canonical(value));
			} else {
				ok = current != null;
			}
			if (!ok) {
				throw new Fault("ConditionalCheckFailedException", "The conditional request failed");
			}
		}
	}

	private static boolean matches(Table t, String range, JsonNode condition) {
		String op = condition.path("ComparisonOperator").getTextValue();
		List<String> values = new ArrayList<String>();
		for (JsonNode v : condition.path("AttributeValueList")) {
			values.add(keyValue(v, t.rangeType, t.rangeName));
		}
		int c = t.order.compare(range, values.get(0));
		if ("LE".equals(op)) {
			return c <= 0;
		} else if ("GE".equals(op)) {
			return c >= 0;
		} else if ("BETWEEN".equals(op)) {
			return c >= 0 && t.order.compare(range, values.get(1)) <= 0;
		}
		// EQ, LT, GT and BEGINS_WITH, which DynamoDB accepts on a range key, fail here with
		// ValidationException.
		throw new Fault("ValidationException", "Range key operator not supported by the stand-in: " + op);
	}

	private static String typeOf(JsonNode attr) {
		return attr.getFieldNames().next();
	}

	/** Set members, numbers normalised. */
	private static Set<String> members(JsonNode attr) {
		String type = typeOf(attr);
		Set<String> out = new TreeSet<String>();
		for (JsonNode m : attr.get(type)) {
			out.add("NS".equals(type) ? number(m.getTextValue()) : m.getTextValue());
		}
		return out;
	}

	private static ObjectNode set(String type, Set<String> members) {
		ObjectNode out = JSON.createObjectNode();
		ArrayNode array = out.putArray(type);
		for (String m : members) {
			array.add(m);
		}
		return out;
	}

	private static String canonical(JsonNode attr) {
		String type = typeOf(attr);
		if ("N".equals(type)) {
			return "N:" + number(attr.get(type).getTextValue());
		} else if (type.length() == 2) {
			return type + ":" + members(attr);
		}
		return type + ":" + attr.get(type).getTextValue();
	}

	private static String number(String n) {
		BigDecimal d = new BigDecimal(n.trim());
		return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
	}
}

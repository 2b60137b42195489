/*
 * Stand-in for the web ticket sales service of VBSWebTicketing (AppConfig.MobileTicketingServiceBaseUrl,
 * set by a test to http://www.cycle-net.example/sales/): POST "login" and "purchase" with a JSON body
 * {email, password[, ticketType]}. Ticket types and prices come from stubs/server/data/sales. Logins are
 * refused and purchases left unpaid unless a test registers the account and lets it pay.
 */
package com.ixvatro.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInSales implements StandInServer.Route {

	private static final String PREFIX = "/sales/";

	/** E-mail -> password of the accounts a test has registered; everyone else is refused. */
	public static final Map<String, String> accounts = new ConcurrentHashMap<>();
	/** Accounts whose orders a test lets the billing accept as paid; all others stay unpaid. */
	public static final Set<String> paying = ConcurrentHashMap.newKeySet();
	/** Paid orders, as e-mail + " " + ticket type + " " + price, for tests. */
	public static final List<String> orders = new CopyOnWriteArrayList<>();

	private final AtomicInteger nextOrder = new AtomicInteger(1);

	@Override
	public StandInServer.Answer answer(String host, String path, Map<String, String> q, byte[] body) throws IOException {
		if (!"www.cycle-net.example".equals(host) || !path.startsWith(PREFIX))
			return null;
		String json = new String(body, StandardCharsets.UTF_8);
		String email = field(json, "email");
		boolean known = email != null && accounts.containsKey(email) && accounts.get(email).equals(field(json, "password"));
		String command = path.substring(PREFIX.length());
		if (command.equals("login"))
			return known ? json(200, "{\"success\":true}") : refused("Anmeldung abgelehnt");
		if (!command.equals("purchase"))
			return null;
		if (!known)
			return refused("Anmeldung abgelehnt");
		String price = price(field(json, "ticketType"));
		if (price == null)
			return refused("Unbekannte Fahrkartenart");
		if (!paying.contains(email))
			return refused("Zahlung nicht erfolgt");
		int order = nextOrder.getAndIncrement();
		orders.add(email + " " + field(json, "ticketType") + " " + price);
		return json(200, "{\"success\":true,\"order\":" + order + ",\"price\":" + price + ",\"redirectUrl\":\"http://www.cycle-net.example" + PREFIX
				+ "orders/" + order + "\"}");
	}

	private static String price(String ticketType) throws IOException {
		for (String line : Files.readAllLines(new File(StandInServer.DATA, "sales/tickettypes.csv").toPath(), StandardCharsets.UTF_8)) {
			String[] cols = line.split(";");
			if (cols.length == 2 && cols[0].equals(ticketType))
				return cols[1];
		}
		return null;
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : null;
	}

	/** Refusals come as an answer with success false, as the client reads them. */
	private static StandInServer.Answer refused(String message) {
		return json(200, "{\"success\":false,\"error\":\"" + message + "\"}");
	}

	private static StandInServer.Answer json(int code, String text) {
		return new StandInServer.Answer(code, "application/json", text.getBytes(StandardCharsets.UTF_8));
	}
}

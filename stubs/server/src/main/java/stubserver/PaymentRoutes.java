/*
 * Serves the points, donation and subscription endpoints from in-memory StubServer tables, running
 * each handler under a lock on s.data, and leaves every order unpaid until a test calls one of the
 * mark methods. Unlike a real payment backend it moves no money: the gateway and bank pages only
 * show an order's status, and bank account numbers, transaction ids and signatures are all built
 * locally.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Points (balance, vouchers, top-up codes, gifts, KlikPay and Mandiri orders, purchase history), donations (the donation
 * box, payment methods and banks, the card gateway page, manual transfer, virtual accounts, proofs, lists, donators) and
 * subscriptions (plans, orders, details, history). Every order stays unpaid / awaiting verification until a test calls
 * markPaid, markDonationVerified or markSubscriptionPaid: no HTTP endpoint marks anything paid.
 */
public class PaymentRoutes {

	static final String DATE = "yyyy-MM-dd HH:mm:ss";
	static final String CARD = "01", VIRTUAL_ACCOUNT = "02", MANUAL = "03";
	static final int IN_PROCESS = 1, VERIFIED = 3;

	static void register(final StubServer s) {
		// ---- points
		on(s, "balance/vouchers", call -> {
			JSONArray list = new JSONArray();
			for (JSONObject v : rows(s, "vouchers")) {
				if (v.optInt("status", 1) != 1) continue;
				list.put(new JSONObject().put("Voucher", new JSONObject().put("id", v.getInt("id")).put("price", v.getInt("price"))
						.put("value", v.getInt("value")).put("status", v.optInt("status", 1)).put("created", v.optString("created"))));
			}
			return StubServer.ok(list);
		});
		on(s, "balance/topup_code", call -> {
			JSONObject user = s.user(call);
			if (user == null) return unauthorized();
			String code = call.param("code") == null ? "" : call.param("code").trim();
			JSONObject card = code.isEmpty() ? null : s.find("voucher_codes", "code", code);
			if (card == null) return StubServer.fail(400, "The voucher code is not valid");
			if (!card.isNull("used_by")) return StubServer.fail(400, "This voucher code has already been used");
			card.put("used_by", user.getInt("id")).put("used_at", now());
			int balance = addBalance(user, card.getInt("value"));
			newPurchase(s, "TOP", user.getInt("id"), "Code", card.getInt("id"), card.getInt("value"), "code").put("value", card.getInt("value")).put("status", 1);
			return StubServer.ok("Your balance has been topped up with " + card.getInt("value") / 1000 + " points. Your balance is now "
					+ balance / 1000 + " points.");
		});
		on(s, "balance/gift", call -> {
			JSONObject user = s.user(call);
			if (user == null) return unauthorized();
			int amount = intParam(call, "balance", 0);
			JSONObject friend = s.find("users", "id", intParam(call, "user_id", 0));
			if (amount <= 0) return StubServer.fail(400, "Choose the points to send");
			if (friend == null || friend.getInt("id") == user.getInt("id")) return StubServer.fail(404, "Choose a friend to send the points to");
			if (user.optInt("balance") < amount) return StubServer.fail(400, "You do not have enough points");
			addBalance(user, -amount);
			addBalance(friend, amount);
			JSONObject gift = newPurchase(s, "GFT", user.getInt("id"), "Gift", friend.getInt("id"), amount, "gift");
			gift.put("recipient_id", friend.getInt("id")).put("status", 1);
			return StubServer.ok(new JSONObject().put("balance", user.getInt("balance")).put("sent", amount)
					.put("recipient_id", friend.getInt("id")).put("order_id", gift.getString("code")));
		});
		on(s, "balance/klikpay_parameters", call -> {
			JSONObject user = s.user(call);
			if (user == null) return unauthorized();
			JSONObject order = productOrder(s, call, user, "KP", "klikpay");
			if (order == null) return StubServer.fail(404, "Product not found");
			String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date());
			// The signature is the hex String.hashCode of code, price and date, with no secret
			// key, and nothing in this file checks it afterwards; a real bank gateway verifies a
			// keyed signature of its own.
			String signature = Integer.toHexString((order.getString("code") + order.getInt("price") + date).hashCode());
			return StubServer.ok(new JSONObject().put("klikPayCode", "IJKT01").put("transactionNo", order.getString("code"))
					.put("totalAmount", order.getInt("price") + ".00").put("transactionDate", date).put("currency", "IDR").put("payType", "01")
					.put("callback", s.url() + "klikpay/return?transactionNo=" + order.getString("code"))
					.put("descp", order.getString("description")).put("signature", signature).put("klikPayUrl", s.url() + "klikpay/pay"));
		});
		// These pages only print the order and whether it is paid. Unlike a real bank payment page
		// they take no payment and never change the order.
		on(s, "/klikpay/pay", call -> purchasePage(s, call.param("transactionNo")));
		on(s, "/klikpay/return", call -> purchasePage(s, call.param("transactionNo")));
		on(s, "balance/mandiri_matm", call -> {
			JSONObject user = s.user(call);
			if (user == null) return unauthorized();
			String phone = call.param("phone") == null ? "" : call.param("phone").replaceAll("[\\s-]", "");
			if (!phone.matches("\\+?[0-9]{8,15}")) return StubServer.fail(400, "Enter a valid phone number");
			JSONObject order = productOrder(s, call, user, "MDR", "mandiri");
			if (order == null) return StubServer.fail(404, "Product not found");
			// No payment request reaches the phone. The order only gets a made-up transaction id
			// and a PENDING status, even though the reply's confirm text says a request was sent.
			order.put("phone", phone).put("mandiri_traxid", "MT" + order.getInt("id")).put("mandiri_statuscd", "PENDING");
			JSONObject reply = StubServer.ok(new JSONObject().put("transactionNo", order.getString("code")).put("status", "unpaid")
					.put("amount", order.getInt("price")).put("phone", phone));
			reply.getJSONObject("meta").put("confirm", "Payment request " + order.getString("code") + " of " + rupiah(order.getInt("price"))
					+ " was sent to " + phone + ". Confirm it in your Mandiri app; the order stays unpaid until the payment arrives.");
			return reply;
		});
		on(s, "balance/histories", call -> {
			JSONObject user = s.user(call);
			if (user == null) return unauthorized();
			int uid = user.getInt("id");
			boolean byMonth = "month".equals(call.param("group_by"));
			int month = intParam(call, "month", 0);
			int year = Calendar.getInstance().get(Calendar.YEAR);
			List<JSONObject> bundles = new ArrayList<>();
			int topup = 0, usage = 0;
			for (JSONObject p : rows(s, "purchases")) {
				if (p.optInt("status") != 1) continue;
				if (byMonth) {
					Calendar c = calendar(p.optString("order_date"));
					if (c == null || c.get(Calendar.YEAR) != year || c.get(Calendar.MONTH) + 1 != month) continue;
				}
				String type = p.optString("product_type");
				if (p.optInt("user_id") == uid) {
					if (type.equals("Voucher") || type.equals("Code")) topup += p.optInt("value");
					if (type.equals("Gift") || type.equals("Book") || type.equals("Library")) usage += p.optInt("price");
				} else if (type.equals("Gift") && p.optInt("recipient_id") == uid) {
					topup += p.optInt("price");
				}
				if (p.optInt("user_id") != uid || !(type.equals("Book") || type.equals("Library"))) continue;
				JSONObject product = s.find(type.equals("Book") ? "books" : "libraries", "id", p.optInt("product_key"));
				if (product != null) bundles.add(orderBundle(p, type, product));
			}
			bundles.sort((a, b) -> b.optJSONObject("Order").optString("order_date").compareTo(a.optJSONObject("Order").optString("order_date")));
			int perPage = intParam(call, "per_page", Math.max(1, bundles.size()));
			int page = Math.max(1, intParam(call, "page", 1));
			int offset = (page - 1) * perPage;
			JSONObject keyed = new JSONObject();
			for (int i = offset; i < Math.min(bundles.size(), offset + perPage); i++) keyed.put(String.valueOf(i), bundles.get(i));
			return StubServer.ok(new JSONObject().put("current_page", page).put("current_page_result", keyed.length()).put("offset", offset)
					.put("limit", perPage).put("total_result", bundles.size()).put("num_pages", (bundles.size() + perPage - 1) / perPage)
					.put("total_topup", topup).put("total_purchase", usage).put("group_by", byMonth ? "month" : "all")
					.put("month", byMonth ? month : 0).put("data", keyed));
		});

		// ---- donations: books and the box
		on(s, "books/donation", call -> {
			List<Object> items = new ArrayList<>();
			for (JSONObject book : rows(s, "books")) {
				if (donatable(book)) items.add(new JSONObject().put("Book", BookRoutes.bookJson(s, book)));
			}
			return page(call, items, "data", 10);
		});
		on(s, "donations/box/add", call -> {
			JSONObject user = s.user(call);
			if (user == null) return unauthorized();
			JSONObject book = s.find("books", "id", intParam(call, "book_id", 0));
			JSONObject library = s.find("libraries", "id", intParam(call, "library_id", 0));
			int qty = intParam(call, "qty", 0);
			if (book == null) return StubServer.fail(404, "Book not found");
			if (!donatable(book)) return StubServer.fail(400, "This book cannot be donated");
			if (library == null) return StubServer.fail(400, "Choose the ePustaka to donate to");
			if (qty < 1) return StubServer.fail(400, "Enter the number of copies");
			JSONObject entry = null;
			for (JSONObject e : boxOf(s, user)) {
				if (e.getInt("book_id") == book.getInt("id") && e.getInt("library_id") == library.getInt("id")) entry = e;
			}
			if (entry == null) {
				entry = new JSONObject().put("id", s.nextId("donation_boxes")).put("user_id", user.getInt("id")).put("book_id", book.getInt("id"))
						.put("library_id", library.getInt("id")).put("qty", 0).put("price", book.optInt("price")).put("created", now());
				s.table("donation_boxes").put(entry);
			}
			entry.put("qty", entry.getInt("qty") + qty);
			return StubServer.ok(donationBook(s, entry));
		});
		on(s, "donations/box/edit", call -> {
			JSONObject user = s.user(call);
			if (user == null) return unauthorized();
			JSONObject entry = boxEntry(s, user, intParam(call, "donation_box_id", 0));
			if (entry == null) return StubServer.fail(404, "This book is no longer in your donation box");
			int qty = intParam(call, "qty", 0);
			JSONObject library = s.find("libraries", "id", intParam(call, "library_id", 0));
			if (library == null) return StubServer.fail(400, "Choose the ePustaka to donate to");
			if (qty < 1) return StubServer.fail(400, "Enter the number of copies");
			entry.put("qty", qty).put("library_id", library.getInt("id"));
			return StubServer.ok(donationBook(s, entry));
		});
		on(s, "donations/box/delete", call -> {
			JSONObject user = s.user(call);
			if (user == null) return unauthorized();
			JSONObject entry = boxEntry(s, user, intParam(call, "donation_box_id", 0));
			if (entry == null) return StubServer.fail(404, "This book is no longer in your donation box");
			remove(s.table("donation_boxes"), entry);
			return StubServer.ok(boxJson(s, user, boxOf(s, user)));
		});
		on(s, "donations/box", call -> {
			JSONObject user = s.user(call);
			if (user == null) return unauthorized();
			List<JSONObject> box = boxOf(s, user);
			int perPage = Math.max(1, intParam(call, "per_page", 10));
			int from = (Math.max(1, intParam(call, "page", 1)) - 1) * perPage;
			if (from >= box.size()) return StubServer.fail(404, "Your donation box is empty");
			JSONObject data = boxJson(s, user, box.subList(from, Math.min(box.size(), from + perPage)));
			return StubServer.ok(data.put("total_donation_cost", boxCost(box)).put("total_result", box.size()));
		});

		// ---- donations: payment
		on(s, "donations/payment_methods", call -> {
			if (s.user(call) == null) return unauthorized();
			JSONArray methods = new JSONArray();
			for (JSONObject m : rows(s, "payment_methods")) {
				if (m.optInt("status", 1) != 1) continue;
				JSONArray banks = new JSONArray();
				for (JSONObject b : banksOf(s, m)) banks.put(bankJson(s, b, null, 0, 0));
				methods.put(methodJson(s, m).put("bank_list", banks));
			}
			return StubServer.ok(new JSONObject().put("payment_methods", methods));
		});
		on(s, "donations/save", call -> {
			JSONObject user = s.user(call);
			if (user == null) return unauthorized();
			JSONObject method = activeMethod(s, call);
			if (method == null) return StubServer.fail(400, "Choose a payment method");
			JSONObject bank = chosenBank(s, method, call.param("bankCd"));
			if (bank == null && !banksOf(s, method).isEmpty()) return StubServer.fail(400, "Choose a bank");
			List<JSONObject> box = boxOf(s, user);
			if (box.isEmpty()) return StubServer.fail(400, "Your donation box is empty");
			int id = s.nextId("donations");
			JSONArray items = new JSONArray();
			for (JSONObject e : box) {
				items.put(new JSONObject().put("id", e.getInt("id")).put("book_id", e.getInt("book_id")).put("library_id", e.getInt("library_id"))
						.put("qty", e.getInt("qty")).put("price", e.getInt("price")));
				remove(s.table("donation_boxes"), e);
			}
			int cost = boxCost(box);
			int reward = method.getString("code").equals(MANUAL) ? uniqueCode(id) : 0;
			JSONObject donation = new JSONObject().put("id", id).put("order_id", orderCode("DON", id)).put("user_id", user.getInt("id"))
					.put("payment_method_id", method.getInt("id")).put("payment_method_code", method.getString("code"))
					.put("bank_code", bank == null ? JSONObject.NULL : bank.getString("code")).put("total_donation_cost", cost)
					.put("reward", reward).put("total_payment", cost + reward).put("status", IN_PROCESS).put("created", now()).put("modified", now())
					.put("va_number", bank != null && method.getString("code").equals(VIRTUAL_ACCOUNT) ? vaNumber(bank, 1, user, id) : JSONObject.NULL)
					.put("items", items).put("proof", JSONObject.NULL);
			s.table("donations").put(donation);
			JSONObject data = new JSONObject().put("total_donation_cost", cost).put("Books", donationBooks(s, donation))
					.put("payment_methods", new JSONArray().put(methodJson(s, method))).put("Donations", donationOrder(s, donation));
			paymentParts(s, data, donation, method, bank, "donation");
			return StubServer.ok(data);
		});
		// The card page shows only the amount due and the status, with no card form. An order
		// reaches paid only through markDonationVerified or markSubscriptionPaid.
		on(s, "/ionpay/pay", call -> gatewayPage(s, call.param("referenceNo")));
		on(s, "/v3/donations/ionpay/callback", call -> html("Payment " + esc(call.param("referenceNo")),
				"<p>Transaction " + esc(call.param("referenceNo")) + ": " + esc(statusOf(s, call.param("referenceNo"))) + "</p>"));
		on(s, "donations/confirmation", call -> {
			JSONObject user = s.user(call);
			if (user == null) return unauthorized();
			JSONObject donation = findOwn(s, "donations", user, call.param("order_id"));
			if (donation == null) return StubServer.fail(404, "Donation not found");
			JSONObject method = s.find("payment_methods", "id", donation.optInt("payment_method_id"));
			JSONObject bank = donation.isNull("bank_code") ? null : chosenBank(s, method, donation.optString("bank_code"));
			String expired = fmt(addDays(parse(donation.getString("created")), 2));
			JSONObject tutorial = bank != null && bank.has("tutorial") ? bank.getJSONObject("tutorial")
					: new JSONObject().put("atm", "").put("ibanking", "").put("mbanking", "");
			boolean va = VIRTUAL_ACCOUNT.equals(donation.optString("payment_method_code"));
			JSONObject result = new JSONObject().put("kode_status_pembayaran", donation.getInt("status"))
					.put("status_pembayaran", statusText(donation.getInt("status"))).put("payment_method", method == null ? "" : method.getString("name"))
					.put("payMethod", donation.optString("payment_method_code")).put("referenceNo", donation.getString("order_id"))
					.put("transDt", donation.getString("created")).put("expired_date", expired).put("amount", donation.getInt("total_payment"))
					.put("bank_name", bank == null ? (method == null ? "" : method.getString("name")) : bank.getString("bank_name"))
					.put("bank_branch", bank == null ? "" : bank.optString("bank_branch")).put("bankCd", bank == null ? "" : bank.getString("code"))
					.put("account_number", bank == null ? "" : va ? donation.optString("va_number") : bank.optString("account_number"))
					.put("bankVacctNo", va ? donation.optString("va_number") : "").put("logo", bank == null ? "" : s.url() + bank.optString("logo"))
					.put("description", bank == null ? "" : bank.optString("descriptions")).put("tutorial", tutorial);
			return StubServer.ok(new JSONObject().put("Donations", donationOrder(s, donation)).put("Payment_result", result)
					.put("Donations_list", donationBooks(s, donation))
					.put("Payment", new JSONObject().put("payment_method", result.getString("payment_method")).put("Total", donation.getInt("total_payment"))
							.put("transaction_date", donation.getString("created")).put("expired_date", expired)));
		});
		on(s, "donations/upload_confirmation", call -> {
			JSONObject user = s.user(call);
			if (user == null) return unauthorized();
			JSONObject donation = null;
			for (JSONObject d : rows(s, "donations")) {
				if (d.optInt("user_id") != user.getInt("id")) continue;
				if (String.valueOf(d.getInt("id")).equals(call.param("id_donation")) || d.getString("order_id").equals(call.param("order_id"))) donation = d;
			}
			if (donation == null) return StubServer.fail(404, "Donation not found");
			if (donation.getInt("status") == VERIFIED) return StubServer.fail(400, "This donation is already verified");
			String image = imageOf(call);
			if (image == null) return StubServer.fail(400, "Choose a photo of your transfer receipt");
			donation.put("proof", image).put("proof_uploaded", now()).put("modified", now());
			return StubServer.ok("Your proof of payment was received; the donation awaits verification");
		});
		on(s, "donations/verifying", call -> {
			JSONObject user = s.user(call);
			if (user == null) return unauthorized();
			List<Object> rows = confirmations(s, user, d -> d.getInt("status") == IN_PROCESS);
			if (rows.isEmpty()) return StubServer.fail(404, "No donation is awaiting verification");
			return page(call, rows, "Confirmations", 10);
		});
		on(s, "donations/unverified", call -> {
			JSONObject user = s.user(call);
			if (user == null) return unauthorized();
			return page(call, confirmations(s, user, d -> d.getInt("status") == IN_PROCESS && d.isNull("proof")), "Confirmations", 10);
		});
		on(s, "donations/verified", call -> {
			JSONObject user = s.user(call);
			if (user == null) return unauthorized();
			return page(call, confirmations(s, user, d -> d.getInt("status") == VERIFIED), "Confirmations", 10);
		});
		on(s, "donations/donators", call -> {
			JSONObject user = s.user(call);
			if (user == null) return unauthorized();
			int bookId = intParam(call, "book_id", 0);
			Map<Integer, Integer> copies = new LinkedHashMap<>();
			for (JSONObject d : rows(s, "donations")) {
				if (d.getInt("status") != VERIFIED) continue;
				JSONArray items = d.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					if (items.getJSONObject(i).getInt("book_id") != bookId) continue;
					copies.merge(d.getInt("user_id"), items.getJSONObject(i).getInt("qty"), Integer::sum);
				}
			}
			List<Object> donators = new ArrayList<>();
			for (Map.Entry<Integer, Integer> e : copies.entrySet()) {
				JSONObject donor = s.find("users", "id", e.getKey());
				if (donor == null) continue;
				donators.add(new JSONObject().put("id", donor.getInt("id")).put("name", donor.optString("name")).put("username", donor.optString("username"))
						.put("avatar", donor.optString("avatar")).put("address", donor.optString("address")).put("city", donor.optString("city"))
						.put("total_copy", e.getValue()).put("status_follow", follows(s, user, donor)));
			}
			return page(call, donators, "Donator", 10);
		});
		on(s, "donations/user_books", call -> {
			JSONObject user = s.user(call);
			if (user == null) return unauthorized();
			List<Object> books = new ArrayList<>();
			List<Integer> seen = new ArrayList<>();
			for (JSONObject d : rows(s, "donations")) {
				if (d.optInt("user_id") != user.getInt("id") || d.getInt("status") != VERIFIED) continue;
				JSONArray items = d.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject book = s.find("books", "id", items.getJSONObject(i).getInt("book_id"));
					if (book == null || seen.contains(book.getInt("id"))) continue;
					seen.add(book.getInt("id"));
					books.add(new JSONObject().put("Book", copy(book)).put("Item", new JSONObject().put("id", d.getInt("id"))
							.put("type", "donation").put("out", "").put("date", d.getString("created"))));
				}
			}
			return page(call, books, "data", 10);
		});

		// ---- subscriptions
		on(s, "subscriptions", call -> {
			if (s.user(call) == null) return unauthorized();
			String lang = call.param("language");
			JSONArray plans = new JSONArray(), all = new JSONArray();
			for (JSONObject p : rows(s, "subscription_plans")) {
				all.put(p);
				if (lang != null && lang.equalsIgnoreCase(p.optString("lang"))) plans.put(p);
			}
			return StubServer.ok(new JSONObject().put("subscription_type", plans.length() > 0 ? plans : all));
		});
		on(s, "subscriptions/save", call -> {
			JSONObject user = s.user(call);
			if (user == null) return unauthorized();
			JSONObject plan = s.find("subscription_plans", "id", intParam(call, "subscribe_type_id", 0));
			if (plan == null) return StubServer.fail(404, "Choose a subscription plan");
			JSONObject method = activeMethod(s, call);
			if (method == null) return StubServer.fail(400, "Choose a payment method");
			JSONObject bank = chosenBank(s, method, call.param("bankCd"));
			if (bank == null && !banksOf(s, method).isEmpty()) return StubServer.fail(400, "Choose a bank");
			int id = s.nextId("subscriptions");
			int cost = plan.getInt("price");
			int reward = method.getString("code").equals(MANUAL) ? uniqueCode(id) : 0;
			JSONObject sub = new JSONObject().put("id", id).put("order_id", orderCode("SUB", id)).put("user_id", user.getInt("id"))
					.put("plan_id", plan.getInt("id")).put("payment_method_id", method.getInt("id")).put("payment_method_code", method.getString("code"))
					.put("bank_code", bank == null ? JSONObject.NULL : bank.getString("code")).put("price", cost).put("reward", reward)
					.put("total_payment", cost + reward).put("status", IN_PROCESS).put("start", "").put("end", "").put("created", now())
					.put("va_number", bank != null && method.getString("code").equals(VIRTUAL_ACCOUNT) ? vaNumber(bank, 2, user, id) : JSONObject.NULL);
			s.table("subscriptions").put(sub);
			JSONObject data = new JSONObject().put("Total_payment", cost + reward)
					.put("Payment_method", new JSONObject().put("code", Integer.parseInt(method.getString("code"))).put("name", method.getString("name")))
					.put("Subscription", new JSONObject().put("order_id", sub.getString("order_id")).put("total_payment", cost + reward)
							.put("total_subscription_cost", cost).put("reward", reward).put("payment_method_id", method.getInt("id"))
							.put("payment_method", method.getString("name")).put("payment_maethod", method.getString("name")))
					.put("Account_destination", bank == null ? new JSONArray() : new JSONArray().put(bankJson(s, bank, sub, reward, cost + reward)));
			paymentParts(s, data, sub, method, bank, "subscription");
			return StubServer.ok(data);
		});
		on(s, "subscriptions/confirmation", call -> {
			JSONObject user = s.user(call);
			if (user == null) return unauthorized();
			JSONObject sub = findOwn(s, "subscriptions", user, call.param("subscription_code"));
			if (sub == null) return StubServer.fail(404, "Subscription not found");
			JSONObject method = s.find("payment_methods", "id", sub.optInt("payment_method_id"));
			JSONObject bank = sub.isNull("bank_code") ? null : chosenBank(s, method, sub.optString("bank_code"));
			JSONObject bankJson = bank != null ? bankJson(s, bank, sub, sub.getInt("reward"), sub.getInt("total_payment"))
					: new JSONObject().put("bank_name", method == null ? "" : method.getString("name")).put("account_number", "")
							.put("reward", sub.getInt("reward")).put("total_payment", sub.getInt("total_payment"))
							.put("tutorial", new JSONObject().put("atm", "").put("ibanking", "").put("mbanking", ""));
			return StubServer.ok(new JSONObject().put("bank", bankJson).put("subscription", detailSubscription(s, sub, method)));
		});
		on(s, "subscriptions/history", call -> {
			JSONObject user = s.user(call);
			if (user == null) return unauthorized();
			List<JSONObject> subs = new ArrayList<>();
			for (JSONObject sub : rows(s, "subscriptions")) {
				if (sub.optInt("user_id") == user.getInt("id")) subs.add(sub);
			}
			// orders awaiting payment first, then the paid periods in order, so the last entry is the newest period (SubscribtionStatus shows it)
			subs.sort((a, b) -> periodKey(a).compareTo(periodKey(b)));
			JSONArray list = new JSONArray();
			for (JSONObject sub : subs) list.put(historyEntry(s, sub));
			return StubServer.ok(new JSONObject().put("subscriptions", list));
		});

		// ---- pictures of the payment methods and banks
		for (String table : new String[] { "payment_methods", "banks" }) {
			JSONArray rows = s.data.optJSONArray(table);
			for (int i = 0; rows != null && i < rows.length(); i++) {
				final String path = rows.optJSONObject(i).optString(table.equals("banks") ? "logo" : "icon");
				// Each payment-method icon and bank logo path answers with a 64x64 PNG of a single
				// colour, taken from the path's hash, instead of the real picture. If ImageIO
				// fails, the body is empty.
				if (!path.isEmpty()) s.on("/" + path, call -> new StubServer.Raw("image/png", square(path)));
			}
		}
	}

	// ---- what tests call (only java.lang types)

	/** Marks a points order (KlikPay or Mandiri) paid and credits what it bought; false if there is no such unpaid order. */
	public static boolean markPaid(StubServer s, String orderId) throws JSONException {
		synchronized (s.data) {
			JSONObject order = s.find("purchases", "code", orderId);
			if (order == null || order.optInt("status") == 1) return false;
			order.put("status", 1).put("modified", now()).put("mandiri_statuscd", order.has("phone") ? "PAID" : JSONObject.NULL);
			JSONObject user = s.find("users", "id", order.getInt("user_id"));
			if (order.getString("product_type").equals("Voucher") && user != null) addBalance(user, order.optInt("value"));
			return true;
		}
	}

	/** Marks a donation verified (kode_status_pembayaran 3); false if there is no such donation in process. */
	public static boolean markDonationVerified(StubServer s, String orderId) throws JSONException {
		synchronized (s.data) {
			JSONObject donation = s.find("donations", "order_id", orderId);
			if (donation == null || donation.getInt("status") == VERIFIED) return false;
			donation.put("status", VERIFIED).put("modified", now()).put("verified", now());
			return true;
		}
	}

	/** Marks a subscription paid: it starts now (or when the user's running one ends) and lasts its plan's days. */
	public static boolean markSubscriptionPaid(StubServer s, String orderId) throws JSONException {
		synchronized (s.data) {
			JSONObject sub = s.find("subscriptions", "order_id", orderId);
			if (sub == null || sub.getInt("status") == VERIFIED) return false;
			JSONObject plan = s.find("subscription_plans", "id", sub.getInt("plan_id"));
			Date start = new Date();
			for (JSONObject other : rows(s, "subscriptions")) {
				Date end = parse(other.optString("end"));
				if (other.optInt("user_id") == sub.getInt("user_id") && other.getInt("status") == VERIFIED && end != null && end.after(start)) start = end;
			}
			sub.put("status", VERIFIED).put("start", fmt(start)).put("end", fmt(addDays(start, plan == null ? 30 : plan.getInt("duration"))));
			return true;
		}
	}

	/** The newest order id of a user: kind "purchase", "donation" or "subscription"; null if none. */
	public static String lastOrderId(StubServer s, int userId, String kind) throws JSONException {
		synchronized (s.data) {
			String table = kind.equals("purchase") ? "purchases" : kind.equals("donation") ? "donations" : "subscriptions";
			String id = null;
			for (JSONObject row : rows(s, table)) {
				if (row.optInt("user_id") == userId) id = row.getString(table.equals("purchases") ? "code" : "order_id");
			}
			return id;
		}
	}

	/** "unpaid", "paid", "in process", "verified", or "unknown" for an order id of any kind. */
	public static String statusOf(StubServer s, String orderId) throws JSONException {
		synchronized (s.data) {
			JSONObject order = orderId == null ? null : s.find("purchases", "code", orderId);
			if (order != null) return order.optInt("status") == 1 ? "paid" : "unpaid";
			JSONObject other = orderId == null ? null : s.find("donations", "order_id", orderId);
			if (other == null && orderId != null) other = s.find("subscriptions", "order_id", orderId);
			return other == null ? "unknown" : other.getInt("status") == VERIFIED ? "verified" : "in process";
		}
	}

	/** A user's points balance (raw; the app shows it divided by 1000). */
	public static int balance(StubServer s, int userId) throws JSONException {
		synchronized (s.data) {
			JSONObject user = s.find("users", "id", userId);
			return user == null ? 0 : user.optInt("balance");
		}
	}

	/** Whether a proof of payment was uploaded for a donation. */
	public static boolean hasProof(StubServer s, String orderId) throws JSONException {
		synchronized (s.data) {
			JSONObject donation = s.find("donations", "order_id", orderId);
			return donation != null && !donation.isNull("proof");
		}
	}

	/** Copies of a book in a user's donation box (0 if it is not there). */
	public static int boxCopies(StubServer s, int userId, int bookId) throws JSONException {
		synchronized (s.data) {
			int copies = 0;
			for (JSONObject e : rows(s, "donation_boxes")) {
				if (e.optInt("user_id") == userId && e.optInt("book_id") == bookId) copies += e.optInt("qty");
			}
			return copies;
		}
	}

	/** Puts copies of a book for a library in a user's donation box (as donations/box/add does); returns the entry's id. */
	public static int addToBox(StubServer s, int userId, int bookId, int libraryId, int qty) throws JSONException {
		synchronized (s.data) {
			JSONObject book = s.find("books", "id", bookId);
			int id = s.nextId("donation_boxes");
			s.table("donation_boxes").put(new JSONObject().put("id", id).put("user_id", userId).put("book_id", bookId).put("library_id", libraryId)
					.put("qty", qty).put("price", book == null ? 0 : book.optInt("price")).put("created", now()));
			return id;
		}
	}

	// ---- helpers

	interface Test {
		boolean on(JSONObject row) throws JSONException;
	}

	static void on(final StubServer s, String path, final StubServer.Handler handler) {
		s.on(path, call -> {
			synchronized (s.data) {
				return handler.handle(call);
			}
		});
	}

	static JSONObject unauthorized() throws JSONException {
		return StubServer.fail(401, "Invalid access token");
	}

	static List<JSONObject> rows(StubServer s, String table) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		JSONArray rows = s.table(table);
		for (int i = 0; i < rows.length(); i++) list.add(rows.getJSONObject(i));
		return list;
	}

	static void remove(JSONArray rows, JSONObject row) {
		for (int i = 0; i < rows.length(); i++) {
			if (rows.opt(i) == row) {
				rows.remove(i);
				return;
			}
		}
	}

	static JSONObject copy(JSONObject row) throws JSONException {
		return new JSONObject(row.toString());
	}

	static int intParam(StubServer.Call call, String key, int fallback) {
		try {
			return Integer.parseInt(call.param(key).trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	/** A page of items: data.<key> plus the paging fields the lists read. */
	static JSONObject page(StubServer.Call call, List<Object> items, String key, int defaultPerPage) throws JSONException {
		int perPage = Math.max(1, intParam(call, "per_page", intParam(call, "per_pages", defaultPerPage)));
		int page = Math.max(1, intParam(call, "page", 1));
		int from = Math.min(items.size(), (page - 1) * perPage);
		List<Object> slice = items.subList(from, Math.min(items.size(), from + perPage));
		return StubServer.ok(new JSONObject().put(key, new JSONArray(slice)).put("current_page", page).put("per_page", perPage)
				.put("num_pages", (items.size() + perPage - 1) / perPage).put("total_result", items.size()).put("offset", from)
				.put("limit", perPage).put("current_page_result", slice.size()));
	}

	static String now() {
		return fmt(new Date());
	}

	static String fmt(Date date) {
		return new SimpleDateFormat(DATE, Locale.US).format(date);
	}

	static Date parse(String text) {
		try {
			return text == null || text.isEmpty() ? null : new SimpleDateFormat(DATE, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	static Calendar calendar(String text) {
		Date date = parse(text);
		if (date == null) return null;
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c;
	}

	static Date addDays(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date == null ? new Date() : date);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	static String elapsed(String created) {
		Date date = parse(created);
		if (date == null) return "";
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes < 1) return "a moment ago";
		if (minutes < 60) return minutes + " minutes ago";
		if (minutes < 24 * 60) return minutes / 60 + " hours ago";
		return minutes / (24 * 60) + " days ago";
	}

	static String rupiah(int amount) {
		return "Rp " + String.format(Locale.US, "%,d", amount).replace(',', '.');
	}

	static String orderCode(String prefix, int id) {
		return prefix + "-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "-" + String.format(Locale.US, "%04d", id);
	}

	/** The few rupiah added to a manual transfer so the admin can tell the transfers apart. */
	static int uniqueCode(int id) {
		return 100 + (id * 137) % 900;
	}

	/** prefix of the bank, 1 for a donation or 2 for a subscription, the user, the order. */
	static String vaNumber(JSONObject bank, int kind, JSONObject user, int id) throws JSONException {
		return bank.optString("va_prefix", "8800") + kind + String.format(Locale.US, "%06d%04d", user.getInt("id"), id);
	}

	static int addBalance(JSONObject user, int amount) throws JSONException {
		user.put("balance", user.optInt("balance") + amount);
		return user.getInt("balance");
	}

	static JSONObject newPurchase(StubServer s, String prefix, int userId, String type, int key, int price, String method) throws JSONException {
		int id = s.nextId("purchases");
		JSONObject order = new JSONObject().put("id", id).put("code", orderCode(prefix, id)).put("user_id", userId).put("product_type", type)
				.put("product_key", key).put("price", price).put("qty", 1).put("qty_days", "").put("purchase_type", "buy")
				.put("payment_method", method).put("status", 0).put("order_date", now()).put("modified", now());
		s.table("purchases").put(order);
		return order;
	}

	/** An unpaid order for the product a KlikPay or Mandiri payment is asked for, or null if there is no such product. */
	static JSONObject productOrder(StubServer s, StubServer.Call call, JSONObject user, String prefix, String method) throws JSONException {
		String type = call.param("product_type") == null ? "Voucher" : call.param("product_type");
		int key = intParam(call, "product_key", 0);
		JSONObject order;
		if (type.equalsIgnoreCase("Voucher")) {
			JSONObject voucher = s.find("vouchers", "id", key);
			if (voucher == null) return null;
			order = newPurchase(s, prefix, user.getInt("id"), "Voucher", key, voucher.getInt("price"), method);
			order.put("value", voucher.getInt("value")).put("description", "Voucher " + voucher.getInt("value") / 1000 + " points");
		} else if (type.equalsIgnoreCase("Book")) {
			JSONObject book = s.find("books", "id", key);
			if (book == null) return null;
			order = newPurchase(s, prefix, user.getInt("id"), "Book", key, book.optInt("price"), method);
			order.put("description", "Book " + book.optString("title"));
		} else if (type.equalsIgnoreCase("Library")) {
			JSONObject library = s.find("libraries", "id", key);
			if (library == null) return null;
			order = newPurchase(s, prefix, user.getInt("id"), "Library", key, library.optInt("fee"), method);
			order.put("description", "Join " + library.optString("name"));
		} else {
			return null;
		}
		return order;
	}

	static JSONObject orderBundle(JSONObject p, String type, JSONObject product) throws JSONException {
		JSONObject order = new JSONObject().put("id", p.getInt("id")).put("code", p.getString("code")).put("user_id", p.getInt("user_id"))
				.put("order_date", p.getString("order_date")).put("created", p.getString("order_date")).put("modified", p.optString("modified"))
				.put("payment_method", p.optString("payment_method")).put("status", p.optInt("status") == 1 ? "paid" : "unpaid")
				.put("total", p.optInt("price")).put("store_type", "").put("store_key", "").put("userKey", String.valueOf(p.getInt("user_id")))
				.put("mandiri_phone", p.optString("phone")).put("mandiri_traxid", p.optString("mandiri_traxid"));
		JSONObject detail = new JSONObject().put("id", p.getInt("id")).put("order_id", p.getInt("id")).put("key", p.optInt("product_key"))
				.put("product_id", String.valueOf(p.optInt("product_key"))).put("type", type).put("purchase_type", p.optString("purchase_type", "buy"))
				.put("qty", p.optInt("qty", 1)).put("qty_days", p.optString("qty_days")).put("price", p.optInt("price"))
				.put("net_price", p.optInt("price")).put("discount_percent", 0).put("discount_price", 0).put("tax_percent", 0).put("tax_value", 0)
				.put("created", p.getString("order_date")).put("modified", p.optString("modified"));
		return new JSONObject().put("Order", order).put("OrderDetail", detail).put(type, copy(product));
	}

	static String purchasePageBody(JSONObject order) throws JSONException {
		return "<p>Transaction " + esc(order.getString("code")) + "</p><p>" + esc(order.optString("description")) + "</p><p>Amount "
				+ rupiah(order.getInt("price")) + "</p><p id=\"status\">" + (order.optInt("status") == 1 ? "paid" : "unpaid") + "</p>";
	}

	static Object purchasePage(StubServer s, String transactionNo) throws JSONException {
		JSONObject order = transactionNo == null ? null : s.find("purchases", "code", transactionNo);
		return html("KlikPay", order == null ? "<p>Unknown transaction</p>" : purchasePageBody(order));
	}

	static StubServer.Raw html(String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ esc(title) + "</title></head><body>" + body + "</body></html>";
		return new StubServer.Raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	static String esc(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String enc(String text) throws Exception {
		return URLEncoder.encode(text == null ? "" : text, "UTF-8");
	}

	// ---- payment methods and banks

	static List<JSONObject> banksOf(StubServer s, JSONObject method) throws JSONException {
		List<JSONObject> banks = new ArrayList<>();
		if (method == null) return banks;
		for (JSONObject b : rows(s, "banks")) {
			if (b.optInt("payment_method_id") == method.getInt("id")) banks.add(b);
		}
		return banks;
	}

	static JSONObject activeMethod(StubServer s, StubServer.Call call) throws JSONException {
		JSONObject method = s.find("payment_methods", "id", intParam(call, "payment_method_id", 0));
		return method != null && method.optInt("status", 1) == 1 ? method : null;
	}

	static JSONObject chosenBank(StubServer s, JSONObject method, String code) throws JSONException {
		if (code == null || code.isEmpty()) return null;
		for (JSONObject b : banksOf(s, method)) {
			if (b.getString("code").equalsIgnoreCase(code)) return b;
		}
		return null;
	}

	static JSONObject methodJson(StubServer s, JSONObject m) throws JSONException {
		return new JSONObject().put("id", m.getInt("id")).put("code", m.getString("code")).put("name", m.getString("name"))
				.put("icon", m.optString("icon").isEmpty() ? "" : s.url() + m.optString("icon")).put("status", m.optInt("status", 1));
	}

	/** A bank as DonationBankAccount reads it; for a virtual-account order account_number is the order's VA number. */
	static JSONObject bankJson(StubServer s, JSONObject b, JSONObject order, int reward, int total) throws JSONException {
		String account = order != null && !order.isNull("va_number") && order.has("va_number") ? order.getString("va_number") : b.optString("account_number");
		return new JSONObject().put("id", b.getInt("id")).put("code", b.getString("code")).put("bank_name", b.getString("bank_name"))
				.put("bank_branch", b.optString("bank_branch")).put("account_number", account).put("logo", s.url() + b.optString("logo"))
				.put("type", b.optString("type")).put("descriptions", b.optString("descriptions")).put("reward", reward).put("total_payment", total)
				.put("tutorial", b.has("tutorial") ? b.getJSONObject("tutorial") : new JSONObject().put("atm", "").put("ibanking", "").put("mbanking", ""));
	}

	/** Adds Payment_url (card gateway) or Payment_result (virtual account) to a saved donation's or subscription's answer. */
	static void paymentParts(StubServer s, JSONObject data, JSONObject order, JSONObject method, JSONObject bank, String kind) throws Exception {
		String code = method.getString("code");
		String ref = order.getString("order_id");
		if (code.equals(CARD)) data.put("Payment_url", s.url() + "ionpay/pay?referenceNo=" + enc(ref));
		if (code.equals(VIRTUAL_ACCOUNT) && bank != null) {
			Date created = parse(order.getString("created"));
			data.put("Payment_result", new JSONObject().put("resultCd", "0000").put("resultMsg", "VA created, awaiting payment")
					.put("tXid", "TX" + ref.replace("-", "")).put("bankVacctNo", order.getString("va_number")).put("referenceNo", ref)
					.put("transDt", new SimpleDateFormat("yyyyMMdd", Locale.US).format(created))
					.put("transTm", new SimpleDateFormat("HHmmss", Locale.US).format(created)).put("amount", String.valueOf(order.getInt("total_payment")))
					.put("description", "Payment for " + kind + " " + ref).put("callbackUrl", callback(s, order)).put("bankCd", bank.getString("code"))
					.put("payMethod", code).put("bank_name", bank.getString("bank_name")).put("logo", s.url() + bank.optString("logo"))
					.put("bank_description", bank.optString("descriptions"))
					.put("tutorial", bank.has("tutorial") ? bank.getJSONObject("tutorial") : new JSONObject().put("atm", "").put("ibanking", "").put("mbanking", "")));
		}
	}

	static String callback(StubServer s, JSONObject order) throws Exception {
		Date created = parse(order.getString("created"));
		String ref = order.getString("order_id");
		boolean paid = order.getInt("status") == VERIFIED;
		return s.url() + "v3/donations/ionpay/callback?resultCd=" + (paid ? "0000" : "9999") + "&resultMsg=" + enc(paid ? "SUCCESS" : "UNPAID")
				+ "&tXid=" + enc("TX" + ref.replace("-", "")) + "&referenceNo=" + enc(ref)
				+ "&transDt=" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(created) + "&transTm=" + new SimpleDateFormat("HHmmss", Locale.US).format(created)
				+ "&amount=" + order.getInt("total_payment") + "&description=" + enc("Payment " + ref);
	}

	/** The card gateway's page for an order: what is due, its status, and for a paid order only the link back to the app. */
	static Object gatewayPage(StubServer s, String ref) throws Exception {
		JSONObject order = ref == null ? null : s.find("donations", "order_id", ref);
		if (order == null && ref != null) order = s.find("subscriptions", "order_id", ref);
		if (order == null) return html("Payment", "<p>Unknown transaction</p>");
		return html("Payment " + ref, "<p>Order " + esc(ref) + "</p><p>Amount " + rupiah(order.getInt("total_payment")) + "</p><p id=\"status\">"
				+ (order.getInt("status") == VERIFIED ? "paid</p><p><a id=\"back\" href=\"" + esc(callback(s, order)) + "\">Back to the app</a></p>"
						: "unpaid</p>"));
	}

	static byte[] square(String name) {
		try {
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
			for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	// ---- donations

	static boolean donatable(JSONObject book) {
		return book.optBoolean("donation", true) && book.optInt("price") > 0;
	}

	static List<JSONObject> boxOf(StubServer s, JSONObject user) throws JSONException {
		List<JSONObject> box = new ArrayList<>();
		for (JSONObject e : rows(s, "donation_boxes")) {
			if (e.optInt("user_id") == user.getInt("id")) box.add(e);
		}
		return box;
	}

	static JSONObject boxEntry(StubServer s, JSONObject user, int id) throws JSONException {
		for (JSONObject e : boxOf(s, user)) {
			if (e.getInt("id") == id) return e;
		}
		return null;
	}

	static int boxCost(List<JSONObject> entries) throws JSONException {
		int total = 0;
		for (JSONObject e : entries) total += e.getInt("qty") * e.getInt("price");
		return total;
	}

	static JSONObject boxJson(StubServer s, JSONObject user, List<JSONObject> entries) throws JSONException {
		JSONArray books = new JSONArray(), methods = new JSONArray();
		for (JSONObject e : entries) books.put(donationBook(s, e));
		for (JSONObject m : rows(s, "payment_methods")) {
			if (m.optInt("status", 1) == 1) methods.put(methodJson(s, m));
		}
		return new JSONObject().put("total_donation_cost", boxCost(boxOf(s, user))).put("Books", books).put("payment_methods", methods);
	}

	/** A box entry or donated item as DonationBook reads it. */
	static JSONObject donationBook(StubServer s, JSONObject entry) throws JSONException {
		JSONObject book = s.find("books", "id", entry.getInt("book_id"));
		JSONObject library = s.find("libraries", "id", entry.getInt("library_id"));
		Object authors = book == null ? "" : book.opt("authors");
		if (authors instanceof JSONArray) {
			List<String> names = new ArrayList<>();
			for (int i = 0; i < ((JSONArray) authors).length(); i++) {
				Object a = ((JSONArray) authors).get(i);
				names.add(a instanceof JSONObject ? ((JSONObject) a).optString("name") : String.valueOf(a));
			}
			authors = String.join(", ", names);
		}
		return new JSONObject().put("id", entry.getInt("id")).put("donation_box_id", entry.getInt("id")).put("book_id", entry.getInt("book_id"))
				.put("title", book == null ? "" : book.optString("title")).put("cover", book == null ? "" : book.optString("cover"))
				.put("authors", authors == null ? "" : String.valueOf(authors)).put("qty", entry.getInt("qty")).put("price", entry.getInt("price"))
				.put("library_id", entry.getInt("library_id")).put("library_name", library == null ? "" : library.optString("name"));
	}

	static JSONArray donationBooks(StubServer s, JSONObject donation) throws JSONException {
		JSONArray list = new JSONArray(), items = donation.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) list.put(donationBook(s, items.getJSONObject(i)));
		return list;
	}

	static JSONObject donationOrder(StubServer s, JSONObject d) throws JSONException {
		JSONObject method = s.find("payment_methods", "id", d.optInt("payment_method_id"));
		return new JSONObject().put("id", d.getInt("id")).put("order_id", d.getString("order_id")).put("total_donation_cost", d.getInt("total_donation_cost"))
				.put("reward", d.getInt("reward")).put("total_payment", d.getInt("total_payment")).put("payment_method_id", d.optInt("payment_method_id"))
				.put("payment_method", method == null ? "" : method.getString("name")).put("payment_method_code", d.optString("payment_method_code"))
				.put("status", d.getInt("status")).put("created", d.getString("created"));
	}

	static JSONObject findOwn(StubServer s, String table, JSONObject user, String orderId) throws JSONException {
		JSONObject row = orderId == null ? null : s.find(table, "order_id", orderId);
		return row != null && row.optInt("user_id") == user.getInt("id") ? row : null;
	}

	static String statusText(int status) {
		return status == VERIFIED ? "Verified" : "In process";
	}

	static List<Object> confirmations(StubServer s, JSONObject user, Test test) throws JSONException {
		List<Object> list = new ArrayList<>();
		for (JSONObject d : rows(s, "donations")) {
			if (d.optInt("user_id") != user.getInt("id") || !test.on(d)) continue;
			JSONObject method = s.find("payment_methods", "id", d.optInt("payment_method_id"));
			int copies = 0;
			JSONArray items = d.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) copies += items.getJSONObject(i).getInt("qty");
			String state = d.getInt("status") == VERIFIED ? "verified" : d.isNull("proof") ? "awaiting your payment" : "awaiting verification";
			list.add(0, new JSONObject().put("id", d.getInt("id")).put("Order_ID", d.getString("order_id"))
					.put("payment_method_name", method == null ? "" : method.getString("name")).put("payment_method_code", d.optString("payment_method_code"))
					.put("created", d.getString("created")).put("modified", d.optString("modified", d.getString("created")))
					.put("total_payment", d.getInt("total_payment")).put("type", "Donation").put("elapsed_time", elapsed(d.getString("created")))
					.put("status_pembayaran_code", d.getInt("status"))
					.put("message", "Donation " + d.getString("order_id") + " of " + copies + (copies == 1 ? " copy, " : " copies, ")
							+ rupiah(d.getInt("total_payment")) + ": " + state));
		}
		return list;
	}

	/** The photo of a proof upload: the app posts a data URI as the raw body, which the server's form parser splits at its first '='. */
	static String imageOf(StubServer.Call call) {
		String uri = call.body.optString("image", null);
		for (Iterator<String> keys = call.body.keys(); uri == null && keys.hasNext(); ) {
			String key = keys.next();
			if (!key.startsWith("data:")) continue;
			String value = call.body.optString(key);
			// the form decoder turned base64's '+' into spaces
			uri = (value.isEmpty() ? key : key + "=" + value).replace(' ', '+');
		}
		if (uri == null) return null;
		String base64 = uri.substring(uri.indexOf(',') + 1);
		try {
			byte[] bytes = Base64.getMimeDecoder().decode(base64);
			boolean png = bytes.length > 8 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
			boolean jpeg = bytes.length > 3 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8;
			return png || jpeg ? Base64.getEncoder().encodeToString(bytes) : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	static boolean follows(StubServer s, JSONObject user, JSONObject other) throws JSONException {
		for (JSONObject f : rows(s, "follows")) {
			if (f.optInt("user_id") == user.getInt("id") && "User".equalsIgnoreCase(f.optString("recipient_type"))
					&& f.optInt("recipient_key") == other.getInt("id")) return true;
		}
		return false;
	}

	// ---- subscriptions

	static JSONObject detailSubscription(StubServer s, JSONObject sub, JSONObject method) throws JSONException {
		JSONObject plan = s.find("subscription_plans", "id", sub.getInt("plan_id"));
		boolean paid = sub.getInt("status") == VERIFIED;
		return new JSONObject().put("id", sub.getInt("id")).put("subscription_code", sub.getString("order_id")).put("user_id", sub.getInt("user_id"))
				.put("subscribe_type_id", sub.getInt("plan_id")).put("subscribe_type", plan == null ? "" : plan.getString("name"))
				.put("subscription_descriptions", plan == null ? "" : plan.optString("descriptions"))
				.put("duration", plan == null ? 0 : plan.getInt("duration")).put("payment_method_id", sub.optInt("payment_method_id"))
				.put("payment_method", method == null ? "" : method.getString("name")).put("payment_status", paid ? "Paid" : "Waiting for payment")
				.put("start", sub.optString("start")).put("end", sub.optString("end")).put("total_price", sub.getInt("total_payment"))
				.put("message", paid ? "Your subscription runs until " + sub.optString("end") : "Pay " + rupiah(sub.getInt("total_payment")) + " to start your subscription");
	}

	static String periodKey(JSONObject sub) {
		return sub.optInt("status") == VERIFIED ? "1" + sub.optString("start") : "0" + sub.optString("created");
	}

	static JSONObject historyEntry(StubServer s, JSONObject sub) throws JSONException {
		JSONObject plan = s.find("subscription_plans", "id", sub.getInt("plan_id"));
		JSONObject method = s.find("payment_methods", "id", sub.optInt("payment_method_id"));
		int duration = plan == null ? 0 : plan.getInt("duration");
		Date start = parse(sub.optString("start")), end = parse(sub.optString("end"));
		int spent = start == null ? 0 : (int) Math.max(0, Math.min(duration, (System.currentTimeMillis() - start.getTime()) / 86400000L));
		SimpleDateFormat shown = new SimpleDateFormat("d MMM yyyy", Locale.US);
		boolean paid = sub.getInt("status") == VERIFIED;
		return new JSONObject().put("id", sub.getInt("id")).put("Order_ID", sub.getString("order_id")).put("name", plan == null ? "" : plan.getString("name"))
				.put("duration", duration).put("days_spent", spent).put("start", sub.optString("start")).put("end", sub.optString("end"))
				.put("formatted_start_date", start == null ? "-" : shown.format(start)).put("formatted_end_date", end == null ? "-" : shown.format(end))
				.put("rewards", sub.getInt("reward")).put("total_payment", sub.getInt("total_payment"))
				.put("payment_method_code", sub.optString("payment_method_code")).put("payment_method_id", sub.optInt("payment_method_id"))
				.put("payment_method_name", method == null ? "" : method.getString("name")).put("elapsed_time", elapsed(sub.getString("created")))
				.put("created", sub.getString("created")).put("status_pembayaran_code", sub.getInt("status"))
				.put("message", "Subscription " + sub.getString("order_id") + " (" + (plan == null ? "" : plan.getString("name")) + "): "
						+ (paid ? "paid" : "waiting for payment"));
	}
}

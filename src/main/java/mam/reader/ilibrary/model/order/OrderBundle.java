/*
 * Parses a combined JSON object that holds an order, its detail line, a book and a library under
 * the capitalized keys below. Each part is handed to that type's own fromJson. Any part whose key
 * is absent stays null in the bundle.
 */
package mam.reader.ilibrary.model.order;

import mam.reader.ilibrary.model.book.Book;
import mam.reader.ilibrary.model.elibrary.Library;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderBundle {
	static String KEY_BOOK = "Book";
	static String KEY_LIBRARY = "Library";
	static String KEY_ORDER = "Order";
	static String KEY_ORDER_DETAIL = "OrderDetail";

	public static OrderBundle fromJson(JSONObject obj) {
		OrderBundle ob = new OrderBundle();
		// A JSONException anywhere in this block makes the whole method return null and discards
		// the parts already parsed. This happens, for example, when a key holds something other
		// than an object. Callers must check for a null bundle as well as for null parts.
		try {
			if (obj.has(KEY_ORDER)) {
				ob.setOrder(Order.fromJson(obj.getJSONObject(KEY_ORDER)));
			}
			if (obj.has(KEY_ORDER_DETAIL)) {
				ob.setOrderDetail(OrderDetail.fromJson(obj
						.getJSONObject(KEY_ORDER_DETAIL)));
			}
			if (obj.has(KEY_BOOK)) {
				ob.setBook(Book.fromJson(obj.getJSONObject(KEY_BOOK)));
			}
			if (obj.has(KEY_LIBRARY)) {
				ob.setLibrary(Library.fromJson(obj.getJSONObject(KEY_LIBRARY)));
			}
		} catch (JSONException jex) {
			return null;
		}
		return ob;
	}

	Book book;
	Library library;
	Order order;
	OrderDetail orderDetail;

	public Book getBook() {
		return book;
	}

	public Library getLibrary() {
		return library;
	}

	public Order getOrder() {
		return order;
	}

	public OrderDetail getOrderDetail() {
		return orderDetail;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	public void setLibrary(Library library) {
		this.library = library;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

	public void setOrderDetail(OrderDetail orderDetail) {
		this.orderDetail = orderDetail;
	}

}

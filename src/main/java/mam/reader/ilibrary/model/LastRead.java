/*
 * Pairs a book id with a page number; both stay 0 until their setters are called.
 */
package mam.reader.ilibrary.model;

public class LastRead {

	private long bookId;
	private int pageNo;

	public long getBookId() {
		return bookId;
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
}

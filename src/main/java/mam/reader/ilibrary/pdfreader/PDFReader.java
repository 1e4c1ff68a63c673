package mam.reader.ilibrary.pdfreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFView;

/**
 * Page view of the PDF reader screen. It shows an opened Radaee document through a PDFView, turns
 * the page on a swipe along the direction of the view type (up/down for VIEW_TYPE_DOWN, left/right
 * for the others) and asks the screen to toggle its bars on a single tap.
 */
public class PDFReader extends View implements PDFView.PDFViewListener {

	public static final int VIEW_TYPE_DOWN = 0;
	public static final int VIEW_TYPE_SIDE = 1;
	public static final int VIEW_TYPE_PAPER = 2;

	public interface PdfReaderListener {
		public void onBarToggleRequested();

		public void onLoadFinished();

		public void onViewReady();

		public void onPageChanged(int index);

		public void onTextSelected(String text);

		public void onPageScrolled(int index);

		public void onPdfViewEvent(PDFView pdfView, Page.Annotation event);
	}

	PDFView pdfView;
	Document document;
	PdfReaderListener listener;
	GestureDetector gestureDetector;
	int viewType = VIEW_TYPE_DOWN;
	boolean viewReady;

	public PDFReader(Context context) {
		super(context);
		init(context);
	}

	public PDFReader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	void init(Context context) {
		pdfView = new PDFView();
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (listener != null)
					listener.onBarToggleRequested();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null)
					return false;
				float distance = viewType == VIEW_TYPE_DOWN ? e2.getY() - e1.getY() : e2.getX() - e1.getX();
				if (Math.abs(distance) < getResources().getDisplayMetrics().density * 48)
					return false;
				// Swiping back (down or right) goes to the previous page.
				gotoPage(pdfView.vGetCurrentPage() + (distance > 0 ? -1 : 1));
				return true;
			}
		});
	}

	/**
	 * Shows the document from its first page. With fitPage the page starts fitted to the view,
	 * otherwise at one pixel per PDF point.
	 */
	public void open(Document document, boolean fitPage, PdfReaderListener listener) {
		this.document = document;
		this.listener = listener;
		pdfView.vOpen(document, Color.LTGRAY, this);
		pdfView.vSetScale(fitPage ? 0 : 1);
		if (listener != null)
			listener.onLoadFinished();
	}

	public Document getDocument() {
		return document;
	}

	public PDFView getPDFView() {
		return pdfView;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	public void gotoPage(int page) {
		pdfView.vGotoPage(page);
	}

	public void setScale(float scale) {
		pdfView.vSetScale(scale);
	}

	@Override
	public void OnPDFPageChanged(int pageno) {
		if (listener != null) {
			listener.onPageScrolled(pageno);
			listener.onPageChanged(pageno);
		}
	}

	@Override
	public void OnPDFInvalidate(boolean post) {
		if (post)
			postInvalidate();
		else
			invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		pdfView.vResize(w, h);
		if (!viewReady && w > 0 && h > 0) {
			viewReady = true;
			if (listener != null)
				listener.onViewReady();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		pdfView.vDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}
}

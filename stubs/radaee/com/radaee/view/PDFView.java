/*
 * Stand-in for com.radaee.view.PDFView of the Radaee PDF SDK (not served by any registry).
 * The SDK renders pages natively. This stand-in shows one page at a time, centred in the view at
 * the current scale, as a blank sheet of the page's proportions carrying its page number; it is
 * drawn by the view that hosts it.
 */
package com.radaee.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.radaee.pdf.Document;

public class PDFView
{
	public interface PDFViewListener
	{
		void OnPDFPageChanged( int pageno );
		void OnPDFInvalidate( boolean post );
	}

	private static final float MAX_ZOOM = 4;

	private Document m_doc;
	private PDFViewListener m_listener;
	private int m_back_color;
	private int m_w;
	private int m_h;
	private int m_pageno;
	private float m_scale;
	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public void vOpen( Document doc, int back_color, PDFViewListener listener )
	{
		m_doc = doc;
		m_back_color = back_color;
		m_listener = listener;
		m_pageno = -1;
		vInvalidate();
	}
	public void vResize( int w, int h )
	{
		m_w = w;
		m_h = h;
		vSetScale(m_scale);
	}
	public int vGetPageCount()
	{
		return m_doc == null ? 0 : m_doc.GetPageCount();
	}
	/**
	 * @return 0 based page NO. shown, or -1 before the first vGotoPage.
	 */
	public int vGetCurrentPage()
	{
		return m_pageno;
	}
	/**
	 * @param pageno 0 based page NO.; values out of range are ignored.
	 */
	public void vGotoPage( int pageno )
	{
		if( pageno < 0 || pageno >= vGetPageCount() ) return;
		boolean changed = pageno != m_pageno;
		m_pageno = pageno;
		vSetScale(m_scale);
		if( changed && m_listener != null ) m_listener.OnPDFPageChanged(pageno);
	}
	/**
	 * @return pixels per PDF point of the current page.
	 */
	public float vGetScale()
	{
		return m_scale;
	}
	/**
	 * sets pixels per PDF point, kept between the scale that fits the page in the view and
	 * MAX_ZOOM times that; before the view has a size the value is only kept.
	 */
	public void vSetScale( float scale )
	{
		float min = vGetMinScale();
		if( min > 0 )
		{
			if( scale < min ) scale = min;
			if( scale > min * MAX_ZOOM ) scale = min * MAX_ZOOM;
		}
		m_scale = scale;
		vInvalidate();
	}
	public float vGetMinScale()
	{
		if( m_w <= 0 || m_h <= 0 || m_pageno < 0 ) return 0;
		float pw = m_doc.GetPageWidth(m_pageno);
		float ph = m_doc.GetPageHeight(m_pageno);
		return Math.min(m_w / pw, m_h / ph);
	}
	public void vDraw( Canvas canvas )
	{
		canvas.drawColor(m_back_color);
		if( m_pageno < 0 || m_scale <= 0 ) return;
		float pw = m_doc.GetPageWidth(m_pageno) * m_scale;
		float ph = m_doc.GetPageHeight(m_pageno) * m_scale;
		float left = (m_w - pw) / 2;
		float top = (m_h - ph) / 2;
		RectF page = new RectF(left, top, left + pw, top + ph);
		m_paint.setStyle(Paint.Style.FILL);
		m_paint.setColor(Color.WHITE);
		canvas.drawRect(page, m_paint);
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(1);
		m_paint.setColor(Color.LTGRAY);
		canvas.drawRect(page, m_paint);
		m_paint.setStyle(Paint.Style.FILL);
		m_paint.setColor(Color.GRAY);
		m_paint.setTextAlign(Paint.Align.CENTER);
		m_paint.setTextSize(Math.max(12, pw / 12));
		canvas.drawText((m_pageno + 1) + " / " + vGetPageCount(), page.centerX(), page.centerY(), m_paint);
	}
	private void vInvalidate()
	{
		if( m_listener != null ) m_listener.OnPDFInvalidate(false);
	}
}

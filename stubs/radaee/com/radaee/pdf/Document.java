/*
 * Stand-in for com.radaee.pdf.Document of the Radaee PDF SDK (not served by any registry).
 * Opening, page count, page sizes and the outline are handed on to PDFBox.
 */
package com.radaee.pdf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

public class Document
{
	public class Outline
	{
		protected PDOutlineItem item;

		protected Outline(PDOutlineItem item)
		{
			this.item = item;
		}
		/**
		 * @return label of the outline item.
		 */
		public String GetTitle()
		{
			return item.getTitle();
		}
		/**
		 * @return next item on the same level, or null.
		 */
		public Outline GetNext()
		{
			PDOutlineItem next = item.getNextSibling();
			if( next == null ) return null;
			return new Outline(next);
		}
		/**
		 * @return 0 based page NO. the item jumps to, or -1 when it has no page destination.
		 */
		public int GetDest()
		{
			if( m_doc == null ) return -1;
			try
			{
				PDPage page = item.findDestinationPage(m_doc);
				if( page == null ) return -1;
				return m_doc.getPages().indexOf(page);
			}
			catch( IOException e )
			{
				return -1;
			}
		}
	}

	private PDDocument m_doc;

	public Document()
	{
	}
	/**
	 * open document, trying the password as user and then as owner password.
	 * @return 0: succeeded, -1: password needed or wrong, -3: damaged or invalid format,
	 * -10: access denied or invalid file path.
	 */
	public int Open( String path, String password )
	{
		if( m_doc != null ) return 0;
		try
		{
			m_doc = PDDocument.load(new File(path), password == null ? "" : password);
			return 0;
		}
		catch( InvalidPasswordException e )
		{
			return -1;
		}
		catch( FileNotFoundException e )
		{
			return -10;
		}
		catch( IOException e )
		{
			return -3;
		}
	}
	public void Close()
	{
		if( m_doc != null )
		{
			try
			{
				m_doc.close();
			}
			catch( IOException e )
			{
			}
		}
		m_doc = null;
	}
	public int GetPageCount()
	{
		if( m_doc == null ) return 0;
		return m_doc.getNumberOfPages();
	}
	public float GetPageWidth( int pageno )
	{
		float[] size = page_size(pageno);
		return size == null ? 1 : size[0];
	}
	public float GetPageHeight( int pageno )
	{
		float[] size = page_size(pageno);
		return size == null ? 1 : size[1];
	}
	private float[] page_size( int pageno )
	{
		if( m_doc == null || pageno < 0 || pageno >= m_doc.getNumberOfPages() ) return null;
		PDPage page = m_doc.getPage(pageno);
		PDRectangle box = page.getCropBox();
		float w = box.getWidth();
		float h = box.getHeight();
		if( w <= 0 || h <= 0 ) return null;
		if( page.getRotation() % 180 != 0 ) return new float[]{h, w};
		return new float[]{w, h};
	}
	/**
	 * @return first root outline item, or null if the document has no outline.
	 */
	public Outline GetOutlines()
	{
		if( m_doc == null ) return null;
		PDDocumentOutline outline = m_doc.getDocumentCatalog().getDocumentOutline();
		if( outline == null ) return null;
		PDOutlineItem first = outline.getFirstChild();
		if( first == null ) return null;
		return new Outline(first);
	}
}

/*
 * Html.fromHtml calls handleTag for each opening and closing tag it does not handle itself. An
 * opening li or strike tag places a zero-length mark at the current end of the output. The
 * matching closing tag finds the last such mark of its kind and replaces it with the real span
 * over the text added since.
 */
package mam.reader.ilibrary.util;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.BulletSpan;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

/**
 * Handles the tags Html.fromHtml leaves out: list items (ul/ol/li) become bulleted lines and
 * strike/del/s become struck-through text.
 */
public class HtmlTagHandler implements Html.TagHandler
{
	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader)
	{
		if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol"))
		{
			// Both the opening and the closing list tag only make sure the list starts and ends on
			// its own line.
			newLine(output);
		} else if (tag.equalsIgnoreCase("li"))
		{
			if (opening)
			{
				newLine(output);
				start(output, new ListItem());
			} else
			{
				// The break is added before closing so that it falls inside the span and the
				// bullet covers the whole item line. For example, "Intro" followed by <li>A</li>
				// gives "Intro\nA\n" with a bullet over "A\n".
				newLine(output);
				// 15 is the gap in pixels between the bullet and the text.
				end(output, ListItem.class, new BulletSpan(15));
			}
		} else if (tag.equalsIgnoreCase("strike") || tag.equalsIgnoreCase("del") || tag.equalsIgnoreCase("s"))
		{
			if (opening)
				start(output, new Strike());
			else
				end(output, Strike.class, new StrikethroughSpan());
		}
	}

	private static void newLine(Editable output)
	{
		// Empty output, or output already ending in a line break, gets nothing added, so nested
		// list tags do not stack blank lines.
		if (output.length() > 0 && output.charAt(output.length() - 1) != '\n')
			output.append("\n");
	}

	private static void start(Editable output, Object mark)
	{
		int len = output.length();
		output.setSpan(mark, len, len, Spannable.SPAN_MARK_MARK);
	}

	private static void end(Editable output, Class<?> kind, Object span)
	{
		Object mark = lastMark(output, kind);
		// A closing tag with no open mark of its kind is ignored.
		if (mark == null)
			return;
		int where = output.getSpanStart(mark);
		output.removeSpan(mark);
		int len = output.length();
		// An item or strike with no text between its tags gets no span.
		if (where != len)
			output.setSpan(span, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private static Object lastMark(Editable output, Class<?> kind)
	{
		Object[] marks = output.getSpans(0, output.length(), kind);
		for (int i = marks.length - 1; i >= 0; i--)
		{
			if (output.getSpanFlags(marks[i]) == Spannable.SPAN_MARK_MARK)
				return marks[i];
		}
		return null;
	}

	private static class ListItem
	{
	}

	private static class Strike
	{
	}
}

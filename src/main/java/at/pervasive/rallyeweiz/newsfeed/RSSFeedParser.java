package at.pervasive.rallyeweiz.newsfeed;

import android.annotation.SuppressLint;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * RSS feed parser using SAXParser. Parses an RSS feed whose item descriptions
 * follow the structure expected below.
 */
public final class RSSFeedParser {
	/**
	 * This is an inner class, so instances exist only through a parser. Only the handler creates
	 * them.
	 */
	public final class RSSNewsItem {
		public String title;
		public long timestamp;
		public String time_string;
		public String link;
		public String summary;
		public String main_text;
		public String image_url;
		public int idx;
	}

	public interface RSSFeedParserListener {
		public void itemReady(RSSNewsItem item);
	}
	
	@SuppressLint("SimpleDateFormat")
	private final static SimpleDateFormat PUB_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
	private RSSFeedParserListener listener;
	private SAXParser parser;
	private int start_from;
	private int limit;

	/**
	 * counter is never reset by parse(), so each instance handles one stream. NewsFeedFragment
	 * creates a new parser per task.
	 */
	DefaultHandler handler = new DefaultHandler() {
		private RSSNewsItem item;
		private StringBuilder txt = new StringBuilder();
		private boolean in_item = false;
		private int counter = 0;
		
		public final void startDocument() throws SAXException {
		}

		public final void endDocument() throws SAXException {
		}

		// SAX may split an element's text into several calls, so the text is collected until the
		// element ends.
		public final void characters(char[] ch, int start, int length) throws SAXException {
			txt.append(ch, start, length);
		}

		public final void startElement(String uri, String tag, String elem_name, Attributes attrs) throws SAXException {
			if (tag.equalsIgnoreCase("item")) {
				in_item = true;
				item = new RSSNewsItem();
			}
		}

		public final void endElement(String uri, String tag, String elem_name) throws SAXException {
			if (tag.equalsIgnoreCase("item")) {
				in_item = false;
				// With start_from 10 and limit 20, items 0–9 are counted but not delivered, items
				// 10–19 are delivered, and parsing stops after the 20th.
				if(counter >= start_from) {
					listener.itemReady(item);
				}
				counter++;
				if(counter >= limit) {
					// Throwing is the only way to stop SAX early. parse() recognises this exact
					// message.
					throw new SAXException("Parsing cancelled");
				}
			} else if(in_item && counter >= start_from && counter < limit) {
				String text = txt.toString().trim();
				if (tag.equalsIgnoreCase("title")) {
					item.title = text;
				} else if (tag.equalsIgnoreCase("link")) {
					item.link = text;
				} else if (tag.equalsIgnoreCase("description")) {
					// Useful data is using format [ID, summary, main_text, tile_image]
					String parts[] = text.split("\n###\n");
					int idx = -1;
					if(parts.length > 0) {
						try {
							idx = Integer.parseInt(parts[0].trim());
						} catch(NumberFormatException e) {
							// keep -1 for an invalid index
						}
					}
					item.idx = idx;
					item.summary = parts.length > 1? parts[1].trim() : "";
					item.main_text = parts.length > 2? parts[2].trim() : "";
					item.image_url = parts.length > 3? parts[3].trim() : "";
				} else if (tag.equalsIgnoreCase("pubDate")) {
					try {
						// kk is the hour from 1 to 24. The date is read in the device's default
						// time zone, and a failure stores -1.
						item.timestamp = PUB_DATE_FORMAT.parse(text).getTime();
					} catch (ParseException e) {
						item.timestamp = -1;
					}
				}
			}
			// The buffer is cleared at every end tag so one element's text does not leak into the
			// next. trim() drops the whitespace between tags.
			txt.setLength(0);			
		}
	};

	public RSSFeedParser(RSSFeedParserListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Parse rss items from given input xml stream, from the `start_from`th entry
	 * up to (not including) the `limit`th one.
	 * Call back `itemReady` on retrieving each element.
	 * @param xml_in - input stream to parse
	 * @param limit - stop after this many items counted from the start of the feed
	 * @param start_from - skip this number of items from start
	 */
	public final void parse(InputStream xml_in, int limit, int start_from) {
		this.limit = limit;
		this.start_from = start_from;
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness makes SAX pass the local name as tag, which the handler compares
		// against.
		spf.setNamespaceAware(true);
		try {
			// External entities are turned off where supported. A parser that rejects these
			// features is still used.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// feature not supported by this parser
		}
		try {
			parser = spf.newSAXParser();
			parser.parse(xml_in, handler);
		} catch (SAXException e) {
			// Both the limit stop and any other failure end quietly. Items already passed to
			// itemReady stay delivered.
			if(e.getMessage().equals("Parsing cancelled")) {
				// item limit reached, stop quietly
			}
		} catch (Exception e) {
			// parsing failed, items delivered so far stay
		}
	}
}

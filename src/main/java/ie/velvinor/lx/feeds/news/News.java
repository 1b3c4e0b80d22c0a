package ie.velvinor.lx.feeds.news;

/**
 * A news item: where it comes from ("twitter", "RSS", "manager" or another source), its date as
 * the feed writes it ("yyyy-MM-dd HH:mm", or "yyyy-MM-dd") and its text.
 */
public class News {

	private String source;
	private String date;
	private String content;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}

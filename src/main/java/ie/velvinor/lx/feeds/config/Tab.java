/*
 * Plain holder for one tab's format, name, label, url and timestamp.
 */
package ie.velvinor.lx.feeds.config;

public class Tab {
	public FormatEnum formatEnum;
	public String name;
	public String label;
	public String url;
	public String timestamp;
}

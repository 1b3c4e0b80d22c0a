package ie.velvinor.lx.feeds.information;

import ie.velvinor.lx.feeds.LXFeed;

/**
 * The detail of one information item, fetched by its key.
 */
public class InformationDetailFeed extends LXFeed {

	private Information information;

	public Information getInformation() {
		return information;
	}

	public void setInformation(Information information) {
		this.information = information;
	}
}

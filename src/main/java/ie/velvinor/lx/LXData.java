package ie.velvinor.lx;

import java.io.InputStream;

/**
 * Holds a raw feed stream.
 */
public class LXData<T extends InputStream> {

	private T data;

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}

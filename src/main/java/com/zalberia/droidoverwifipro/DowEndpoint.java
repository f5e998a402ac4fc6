package com.zalberia.droidoverwifipro;

/**
 * A browser that reached DoWService: its User-Agent and its address.
 */
public class DowEndpoint {
	public String name;
	/**
	 * DoWService and DowEndpointAdapter deduplicate endpoints on this address.
	 */
	public String address;

	public DowEndpoint(String name, String address) {
		this.name = name;
		this.address = address;
	}
}

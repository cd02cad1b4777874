package com.mivenex.ble;

/** One frame from the key module: its type, sequence, payload and the whole packet (hex). */
public class BtMsg {
	/**
	 * All fields are strings; nothing here parses or checks them.
	 */
	public String type, trcd, trsq, msg, pack;
}
